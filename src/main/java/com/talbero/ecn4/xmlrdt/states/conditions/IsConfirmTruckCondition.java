/*
 * Decides whether a state transition should lead to the confirm-truck step, by passing a reported
 * XML-RDT message through a chain of checks that each return false early. The context and message
 * come from the state context's request attributes, and only the first che position is inspected.
 * The che and a work instruction are then loaded through separate read actions, each run by
 * execute(). The work instruction key comes from the payload's lifted keys when any exist,
 * otherwise from the che's current dispatch work assignment. Once rail loads and rail-car slots
 * are excluded, the result is true for the ITV carry case or for a straddle working to a grid
 * area.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.BiMap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Return true if a confirm truck is required. False otherwise
 * <p/>Confirm truck is only considered when the first che position matches the NO_SLOT pattern, carries no CHID
 * and the work instruction (from the payload or the current dispatch) is neither a rail load nor planned to a
 * valid rail car slot. It is then required if a carry UTR ID is required or a straddle is working to the grid.
 */
public class IsConfirmTruckCondition extends AbstractStateTransitionCondition {
    private static final Logger LOGGER = Logger.getLogger(IsConfirmTruckCondition.class);

    /**
     * One shared instance is used by isCarryUTRIDRequired, which passes it the same from and to
     * states and state context that accept received.
     */
    static final IsNOSLOTCondition IS_NO_SLOT_CONDITION = new IsNOSLOTCondition();


    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        //check confirm truck is appropriate
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        assert context != null : "State context does not have a valid CONTEXT attribute";


        final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        // Assertions only run when the JVM enables them; otherwise a missing MESSAGE attribute
        // fails at the first call on contextMessage below.
        assert contextMessage != null;

        // This guard must stay before get(0), which would otherwise fail on an empty position
        // list.
        if (contextMessage.getChePositions().isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("No Che Position in context message");
            }
            return false;

        }
        // Only the first che position decides the outcome; any further positions in the message
        // are ignored.
        final XmlRdtPosition chePos = contextMessage.getChePositions().get(0);

        // matches() requires the whole position name to fit the NO_SLOT pattern, not just a part
        // of it.
        final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(chePos.getPositionName());
        if (!m.matches()) {

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("NO_SLOT pattern not found");
            }

            return false;
        }
        //Is chid mentioned in the xmlrdt
        if (StringUtils.isNotBlank(chePos.getCheId())) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Attribute CHID >" + chePos.getCheId() + "< found in xmlrdt");
            }
            return false;
        }
        final CheNaturalKey cheKey = contextMessage.getCheName();
        if (cheKey == null) {

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Che Information not found in xmlrdt");
            }
            return false;
        }

        final CheHandler cheHandler = new CheHandler(context);
        // The che lookup by natural key runs inside a read action; a null che from this action
        // ends the check with false.
        AbstractAction<Che> actionChe = new AbstractReadAction<Che>(context) {
            @Override
            protected void run(ActionResult<Che> inResult) {

                inResult.setResultValue(DomainObjectHandler.replicate(cheHandler.getCheByNaturalKey(cheKey), 0));
            }
        };

        ActionResult<Che> resultChe = actionChe.execute();
        final Che che = resultChe.getResultValue();
        if (che == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Che >" + cheKey + "< not found in Domain Model");
            }
            return false;
        }

        final XmlRdtPayloadView reported = new XmlRdtPayloadView(contextMessage, context);
        // The lifted keys map each reported jpos type to a work instruction key; a BiMap also
        // keeps the keys unique on the value side.
        final BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> liftedWIKeys = reported.asWIKeys();
        //check the xmlrdt
        final XmlRdtJposType xmlRdtJposType = getPositionType(chePos);
        // A position with neither a job position enum nor a non-blank position on truck gives null
        // here, which is logged as an error.
        if (xmlRdtJposType == null) {
            LOGGER.error(String.format("jpos type not found in the request "));
            return false;
        }
        // retrieve workinstruction from the payload, otherwise from the current dispatch
        final IKeyHolder<WorkInstruction> workInstructionKey = !liftedWIKeys.isEmpty() ?
                liftedWIKeys.get(xmlRdtJposType) : getDispatchWIKey(che, context);

        if (workInstructionKey == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("WorkInstruction Key not found in payload");
            }
            return false;
        }

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(context) {

            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                inResult.setResultValue(workInstructionHandler.get(workInstructionKey));
            }
        };

        ActionResult<WorkInstruction> result = action.execute();
        // Any failure captured by the action is rethrown before the value is read, so a lookup
        // error propagates instead of reading as "not found".
        result.throwExceptionIfExists();
        final WorkInstruction workInstruction = result.getResultValue();

        if (workInstruction == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("WorkInstruction >" + workInstructionKey + "< not found in Domain Model");
            }

            return false;
        }

        final WorkInstructionMoveKind workInstructionMoveKind = workInstruction.getMoveKindEnum();
        // Rail loads (RLOD) never get confirm truck, whatever their slot.
        if (workInstructionMoveKind != null && WorkInstructionMoveKind.RLOD.equals(workInstructionMoveKind)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("WorkInstruction >" + workInstructionMoveKind + "< is not allowed");
            }

            return false;

        }

        // The rail-car check re-reads the current version of the work instruction, so the slot
        // tested is the latest one rather than the copy loaded above.
        AbstractAction<Boolean> actionRailCar = new AbstractReadAction<Boolean>(context) {

            @Override
            protected void run(ActionResult<Boolean> inResult) {
                final WorkInstruction latestCopyWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(workInstruction);
                String locSlot = latestCopyWorkInstruction.getLocSlot();
                if (StringUtils.isEmpty(locSlot)) {
                    LOGGER.error(String.format("%s has an empty loc slot - assume non valid rail car slot", latestCopyWorkInstruction.toLogString()));
                    inResult.setResultValue(false);
                    return;
                }
                inResult.setResultValue(workInstructionHandler.isValidRailCarSlot(locSlot));
            }
        };
        ActionResult<Boolean> resultRailCar = actionRailCar.execute();
        resultRailCar.throwExceptionIfExists();
        Boolean validRailSlot = resultRailCar.getResultValue();

        //don't show confirm truck if the work instruction is planned to a rail car slot.
        if (validRailSlot != null && validRailSlot) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("No confirm truck:  workInstruction %s planned to rail slot >%s<", workInstruction.toLogString(), workInstruction.getLocSlot()));
            }
            return false;
        }
        //Confirm truck needs to be shown for ITV flip containers scenario.
        if (isCarryUTRIDRequired(workInstruction, inFrom, inTo, inStateContext)) {
            return true;
        }

        if (!CheKind.STRAD.equals(che.getCheKindEnum())) {
            return false;
        }
        //work instruction to grid is valid condition otherwise false
        AreaType straddleTruckAreaType = AreaType.forLocType(workInstruction.getLocType(), workInstruction.getLocSlot(), context);
        return AreaType.Grid.equals(straddleTruckAreaType);
    }


    /**
     * Retrieve the workinstruction that is associated with the current dispatch WA
     *
     * @param inChe     Che object
     * @param inContext ECN4 context
     * @return key of the earliest work instruction of the Che's current dispatch WA, or null if there is none
     */
    @Nullable
    private IKeyHolder<WorkInstruction> getDispatchWIKey(final Che inChe, final IEcn4Context inContext) {
        AbstractAction<IKeyHolder<WorkInstruction>> action = new AbstractReadAction<IKeyHolder<WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<IKeyHolder<WorkInstruction>> inResult) {
                // Returning without setting a value leaves the result null, which the caller
                // treats as "no work instruction key".
                WorkAssignment dispatchWA = inChe.getCurrentWorkAssignment(inContext);
                if (dispatchWA == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("associated dispatch WA not found");
                    }
                    return;
                }

                WorkInstruction earliestWorkInstruction = dispatchWA.getEarliestWorkInstruction(inContext);
                if (earliestWorkInstruction == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("No earliest workinstruction is associted with dispatched WA >" + dispatchWA.toLogString() + "<");
                    }
                    return;
                }
                inResult.setResultValue(earliestWorkInstruction.getKeyHolder());
            }
        };
        ActionResult<IKeyHolder<WorkInstruction>> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Extract the position type from xmlrdt
     *
     * @param inXmlRdtPosition XmlRdt position
     * @return position type
     */
    @Nullable
    private XmlRdtJposType getPositionType(@NotNull XmlRdtPosition inXmlRdtPosition) {
        // A job position enum takes precedence; the position on truck is mapped to a jpos type
        // only when no enum is set.
        if (inXmlRdtPosition.getJobPositionEnum() != null) {
            return inXmlRdtPosition.getJobPositionEnum();
        } else if (StringUtils.isNotBlank(inXmlRdtPosition.getPositionOnTruck()) && inXmlRdtPosition.getPositionOnTruck() != null) {
            return XmlRdtJposType.getXmlRdtJposType(inXmlRdtPosition.getPositionOnTruck());
        } else {
            return null;
        }
    }

    /**
     * Checks whether the work instruction is associated with an ITV so that a carry UTR ID is required.
     *
     * @param inWorkInstruction work instruction
     * @param inFrom            from state
     * @param inTo              to state
     * @param inStateContext    state context
     * @return true if CarryUTRID is required, false otherwise
     */
    private boolean isCarryUTRIDRequired(@NotNull final WorkInstruction inWorkInstruction,final StateId inFrom, final StateId inTo, final IStateContext inStateContext) {

        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        // A work instruction whose work execution has no ITV work assignment never needs a carry
        // UTR ID.
        final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
        if (itvWorkAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("... %s has no ITV work Assignment", inWorkInstruction.toLogString()));
            }
            return false;
        }
        final Che itv = itvWorkAssignment.getChe();
        // isTT is tested on the raw che kind; the enum form is fetched only for the log message.
        if (!CheKind.isTT(itv.getCheKind())) {
            final CheKind cheKind = itv.getCheKindEnum();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...%s is not dispatched to an ITV but to a %s", inWorkInstruction.toLogString(), cheKind));
            }
            return false;
        }
        final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        // RECV moves onto the ITV are treated as a flip receive and never need a carry UTR ID
        // here.
        if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("assume %s is a flip RECV being placed onto %s", inWorkInstruction.toLogString(), itv.toLogString()));
            }
            return false;
        }

        final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
        // The ITV counts as laden once the move stage is carry underway or later; both following
        // checks depend on this flag.
        final boolean isItvLaden = WorkExecutionMoveStage.isCarryUnderwayOrGreater(workExecutionMoveStage);

        // A DLVR whose container is already on the laden ITV is excluded.
        if (WorkInstructionMoveKind.DLVR.equals(moveKind) && isItvLaden) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is a flip DLVR already on %s", inWorkInstruction.toLogString(), itv.toLogString()));
            }
            return false;
        }

        // A NO_SLOT match excludes the case only while the ITV is not yet laden; a laden ITV falls
        // through to true.
        if(IS_NO_SLOT_CONDITION.accept(inFrom,inTo,inStateContext) && !isItvLaden) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("PDS do match NO_SLOT"));
            }
            return false;
        }


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...%s is associated with ITV %s", inWorkInstruction.toLogString(), itv.toLogString()));
        }
        // Reached, for example, by a DLVR on an ITV that is not yet laden and whose position does
        // not match NO_SLOT, or by any other move kind on a TT.
        return true;
    }

}
