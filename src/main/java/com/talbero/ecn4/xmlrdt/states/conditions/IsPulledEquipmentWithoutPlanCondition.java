/*
 * Decides, as a state-transition condition, whether a CHE's pull counts as a move of equipment
 * that has no plan. accept reads the context and XML RDT message from the state context. It
 * gathers equipment ids from the pull position, then from the message units, and falls back to
 * known chassis on the CHE positions, building PulledData from them. If the single dispatched unit
 * matches what is pulled it returns false; otherwise isEquipmentWithOutPlan checks each pulled
 * unit's active work instruction. Lookups run inside AbstractReadAction.execute and are read back
 * from its ActionResult.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.PulledData;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * the following class will give the decision for doing Chassis Housekeeping transaction when out of gate pull chassis
 */

public class IsPulledEquipmentWithoutPlanCondition extends AbstractStateTransitionCondition {
    /**
     * Returns true only when the pull is not the dispatched job and no pulled unit has an active
     * work instruction. It throws IllegalArgumentException when the context, message, CHE tag or
     * CHE name is missing, and lets the plan check's recorded exception propagate.
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        // Context and message are required request attributes, so a missing one fails here at once
        // rather than as a NullPointerException further down.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        if (message.getChe() == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE tag information has not been supplied.");
        }

        // The CHE name is later the key passed to PulledData.getPulledData.
        CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
        }

        XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // A blank form id marks a PDS message; the flag only steers the debug log below.
        String formId = messageWrapper.getFormId();
        boolean isPdsMessage = StringUtils.isBlank(formId);
        if (!isPdsMessage) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("No PDS message found");
            }
        }

        // Equipment ids are gathered in order: units at the pull position first, then units named
        // in the message. Duplicates are not removed.
        List<String> unitKeys = new ArrayList<String>();
        //add the unit in position
        final ContainerHandler containerHandler = new ContainerHandler(context);
        // A blank pull position skips the location lookup entirely; pullPosition is effectively
        // final, which lets the anonymous action capture it.
        String pullPosition = getPositionFromPullMessage(message.getChe());
        if (!StringUtils.isBlank(pullPosition)){
            AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(context) {
                @Override
                protected void run(@NotNull ActionResult<List<Container>> inResult) {
                    inResult.setResultValue(containerHandler.getPrimaryUnitsFromLocSlot(pullPosition,context));
                }
            };

            ActionResult<List<Container>> actionResult = action.execute();
            // A null list from the slot lookup adds no keys.
            List<Container> primaryUnitsInPos = actionResult.getResultValue();
            if(primaryUnitsInPos!=null){
                for(Container primaryUnit : primaryUnitsInPos){
                    unitKeys.add(primaryUnit.getEquipmentId());
                }
            }
        }
        //add the units in message
        List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
        // Units with a blank equipment id are skipped rather than added as empty keys.
        for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits) {
            if(StringUtils.isNotBlank(xmlRdtUnit.getEquipmentId())){
                unitKeys.add(xmlRdtUnit.getEquipmentId());
            }
        }
        //no units found so far: add the known chassis in the CHE positions
        List<XmlRdtPosition> xmlRdtPositions =  message.getChePositions();
        // Position chassis are a fallback, used only when neither the position nor the message
        // gave a unit, and a chassis counts only if a container with that natural key exists.
        // Example: positions with chassis "A" (known), "B" (unknown) and "" give unitKeys = ["A"].
        if(unitKeys.isEmpty()) {
            for (XmlRdtPosition position : xmlRdtPositions) {
                String chassisID = position.getChassisID();
                if(StringUtils.isNotBlank(chassisID)) {
                    if (ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context) != null) {
                        unitKeys.add(chassisID);
                    }
                }
            }
        }
        // The CHE's trailer state is read only for the debug log that follows.
        final CheHandler cheHandler = new CheHandler(context);
        Che itv = cheHandler.getChe(message.getChe());
        boolean isTrailerAttached = itv.getCheECState().isTrailerAttached();
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("check the trailer status %s for the che %s", isTrailerAttached, itv.toLogString()));
        }

        // PulledData, built from the CHE name and the collected keys, supplies the pulled units,
        // pulled work instructions, dispatched units and chassis id that both checks below read.
        PulledData pulledData = PulledData.getPulledData(itvName, unitKeys, context);
        boolean isDispatchedAndPulledSame = isPullingDispatchedEquipment(itv, pulledData, context);
        // Pulling exactly the dispatched job means the equipment already has a plan, so the plan
        // check is skipped and the transition is refused.
        if(isDispatchedAndPulledSame){
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("Pulling dispatched job, Equipment has a valid and dispatched plan");
            }
            return false;
        }

        return isEquipmentWithOutPlan(pulledData, itv, context);
    }

    /**
     * Returns true when no pulled unit has an active work instruction, and false at the first one
     * whose plan has no gate truck transaction. An empty pull, or a unit reserved for a gate
     * transaction, sets a user message on the CHE and throws XmlRdtStateTransitionException inside
     * the action. throwExceptionIfExists then rethrows it to the caller.
     */
    private boolean isEquipmentWithOutPlan(@NotNull final PulledData inPulledData, @NotNull final Che inChe, final IEcn4Context inContext) {
        AbstractAction<Boolean> validateDispatchAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {

                if(inPulledData.getPulledUnits().isEmpty()){
                    // The error is attached to the CHE's natural key before the throw, as well as
                    // being carried by the exception.
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_UNITS_SPECIFIED_FOR_TRUCK_PULL, null, "");
                    XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtError, inContext);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
                // Each pulled unit is cast to Container. The first unit with an active work
                // instruction decides the result, and later units are not looked at.
                for (IUnit unit : inPulledData.getPulledUnits()) {
                    Container pulledContainer = (Container) unit;
                    WorkInstruction pulledEqtWorkInstruction = pulledContainer.getActiveWorkInstruction(inContext);
                    if (pulledEqtWorkInstruction != null) {
                        // A non-zero gate truck transaction gkey marks the unit as reserved for a
                        // gate delivery. The log and the error both carry the first pulled unit's
                        // equipment id.
                        if(pulledEqtWorkInstruction.getGateTruckTransactionGkey() != 0){
                            if(LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("...Che pulls %s of delivery (has transaction gkey) is not allowed, reserved for %s", inPulledData.getPulledUnits().get(0).getEquipmentId(),
                                        pulledEqtWorkInstruction.toLogString()));
                            }
                            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PULL_NOT_ALLOWED_GATE, null, inPulledData.getPulledUnits().get(0).getEquipmentId());
                            XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtError, inContext);
                            throw new XmlRdtStateTransitionException(xmlRdtError, true);
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }
                }

                // Reached only when every pulled unit lacks an active work instruction.
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...Che pulls non planned equipment %s", inPulledData.getPulledUnits().get(0).getEquipmentId()));
                }
                inResult.setResultValue(Boolean.TRUE);
            }
        };

        ActionResult<Boolean> actionResult = validateDispatchAction.execute();
        actionResult.throwExceptionIfExists();
        Boolean isEquipmentWithOutPlan = actionResult.getResultValue();
        // A null result counts as false, so an action that set no value never reports equipment
        // without a plan.
        return (isEquipmentWithOutPlan != null && isEquipmentWithOutPlan);
    }

    /**
     * Returns the unit itself when it is a chassis-like container or a container with a non-blank
     * chassis id. Returns null for no unit, a non-container, or a container with neither.
     */
    @Nullable
    private  Container getChassis( @Nullable IUnit inIUnitToSwap, @NotNull IEcn4Context inContext) {

        //with no chassis
        if (inIUnitToSwap == null) {
            return null;
        }

        //with no chassis
        if (!inIUnitToSwap.isAContainer()) {
            return null;
        }

        Container chassisOrContainer = (Container) inIUnitToSwap;
        if (chassisOrContainer.isChassisLike()) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pulling the chassis %s ", chassisOrContainer.getEquipmentId()));
            }
            return chassisOrContainer;
        }

        if (StringUtils.isNotBlank(chassisOrContainer.getChassis())) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pulling the mounted chassis chassis %s ", chassisOrContainer.getEquipmentId()));
            }
            return chassisOrContainer;
        }

        return null;
    }

    /**
     * True only for a one-to-one match: at most one pulled work instruction, exactly one
     * dispatched unit, at least one pulled unit, and the first pulled unit matching the dispatched
     * one. Example: two dispatched units return false before any unit is compared.
     */
    private boolean isPullingDispatchedEquipment(@NotNull final Che inITV, @NotNull final PulledData inPulledData, @NotNull IEcn4Context inContext) {
        //multiple WIS
        if (inPulledData.getPulledWorkInstructions().size() > 1) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");
            }
            return false;
        }

        //No dispatched Equipment
        if (inPulledData.getDispatchedUnits().isEmpty()) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");
            }
            return false;
        }

        //multiple WIS
        if (inPulledData.getDispatchedUnits().size() > 1) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis housekeeping move");
            }
            return false;
        }
        //no unit that is pulled
        if(inPulledData.getPulledUnits().size()==0){
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("....No pulled units with dispatched equipment");
            }
            return false;
        }

        // Only the first pulled unit is compared; further pulled units play no part in this
        // decision.
        IUnit pulledUnit = inPulledData.getPulledUnits().get(0);

        if(pulledUnit==null){
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("....No pulled equipment");
            }
            return false;
        }

        IUnit dispatchedUnit = inPulledData.getDispatchedUnits().get(0);
        if (dispatchedUnit == null) {
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug("....No dispatched equipment");
            }
            return false;
        }

        if (dispatchedEquipmentPulled(inITV, dispatchedUnit, pulledUnit, inPulledData, inContext)) {
            return true;
        }

        return false;
    }

    /**
     * checks if the dispatched equipment is pulled or not
     * @param inITV - che that pulls
     * @param inDispatchedUnit - equipment that got assigned
     * @param inPulledUnit - unit that is pulled
     * @param inPulledData - data of the pull
     * @param inContext -
     * @return - check if in pulled equipments, we pull the dispatched equipment.
     */
    private boolean dispatchedEquipmentPulled(@NotNull Che inITV, @NotNull IUnit inDispatchedUnit, @NotNull IUnit inPulledUnit, @NotNull final PulledData inPulledData, @NotNull final IEcn4Context inContext) {
        // Matching is tried in three steps: the same key; the dispatched container's chassis equal
        // to the pull's chassis id; and, only in the confirm-pulled state, the chassis assigned on
        // the dispatched unit's work instruction.
        if (inDispatchedUnit.equalsByKey(inPulledUnit)) {
            return true;
        }
        //dispatched laden container and pulled chassis
        if (inDispatchedUnit.isAContainer()) {
            Container dispatchedEquipment = (Container) inDispatchedUnit;
            // The isNotBlank guard means a blank chassis on the dispatched container never counts
            // as a match.
            if (StringUtils.isNotBlank(dispatchedEquipment.getChassis())
                    && dispatchedEquipment.getChassis().equals(inPulledData.getChassisId())) {
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug(String.format("dispatched container %s and pulled laden container %s are same",
                            dispatchedEquipment.getEquipmentId(), inPulledData.getChassisId()));
                }
                return true;
            }
        }
        //now check if the dispatched WI has an assigned chassis that is pulled
        if(isConfirmingPulledEquipment(inITV, inContext)) {
            AbstractAction<Container> action = new AbstractReadAction<Container>(inContext) {
                @Override
                protected void run(ActionResult<Container> inResult) {
                    // Without an active work instruction the result value is left unset, so
                    // wiAssignedChassis below is null.
                    WorkInstruction wi = inDispatchedUnit.getActiveWorkInstruction(inContext);
                    if (wi == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("....No plans associated with dispatched unit %s", inDispatchedUnit.toString()));
                        }
                        return;
                    }
                    String chassidId = wi.getAssignedChassId();
                    if (StringUtils.isEmpty(chassidId)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("....No assigned chassis for dispatched plan %s", wi.toLogString()));
                        }
                    }
                    ContainerHandler containerHandler = new ContainerHandler(inContext);
                    inResult.setResultValue(containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassidId)));
                }
            };
            ActionResult<Container> actionResult = action.execute();
            // Rethrows any exception recorded during the read action before its result is used.
            actionResult.throwExceptionIfExists();
            Container wiAssignedChassis = actionResult.getResultValue();
            if (inPulledUnit.equalsByKey(wiAssignedChassis)) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks whether the current state is 'FORM_CONFIRM_CONTAINER_PULLED'
     * @param inChe - che trying to pull
     * @param inContext -
     * @return - true if the current state is confirm container pulled
     */
    private boolean isConfirmingPulledEquipment(@NotNull Che inChe, @NotNull IEcn4Context inContext){
        // The CHE's own state machine is fetched from the manager by the CHE's natural key, and
        // the state name is compared ignoring case.
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(inChe.getNaturalKey());
        StateId currentState = stateMachine.getCurrentState();
        return "FORM_CONFIRM_CONTAINER_PULLED".equalsIgnoreCase(currentState.getName());
    }

    /**
     * Every debug message in this class is guarded by isDebugEnabled, so String.format runs only
     * when debug logging is on.
     */
    private static final Logger LOGGER = Logger.getLogger(IsPulledEquipmentWithoutPlanCondition.class);
}
