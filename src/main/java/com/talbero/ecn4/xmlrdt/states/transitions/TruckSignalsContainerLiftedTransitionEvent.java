/*
 * Handles an ITV's container-lifted signal in three steps. perform first marks the truck's
 * matching work instructions CARRY_COMPLETE in a write action. It then reads the instructions that
 * remain after filtering by CARRY_UNDERWAY, together with an invalid-plan flag. Finally it chooses
 * between the inherited state transition and a job step status update. The CONTEXT and MESSAGE
 * request attributes and the che name in the message are all required. The write must finish
 * before the read so that the read sees the updated move stages. An invalid plan only produces a
 * warning and never blocks the transition.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.conditions.IsITVSignalledContainerLiftedStillCarryingCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.TruckLocationHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Handle transitioning to the state where the truck is fully unladen
 *
 */
public final class TruckSignalsContainerLiftedTransitionEvent extends AbstractTruckFullyUnLadenTransitionEvent {


    /**
     * Used only to decide whether a truck on non-vessel moves has reached every destination of its
     * carry-underway instructions.
     */
    @NotNull
    private final TruckLocationHelper _truckLocationHelper = new TruckLocationHelper();

    /**
     * Package-private, so instances can only be created from within this package.
     */
    TruckSignalsContainerLiftedTransitionEvent() {
    }

    /**
     * Order matters here: setCarryComplete commits its stage updates before the carry-underway
     * list is read, so the branch below is chosen on the post-update move stages.
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck laden transition action from [%s] to [%s]...",
                    inFrom, inTo));
        }
        // CONTEXT attribute
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        // MESSAGE attribute
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name in lift message is null");
        }
        // Must run before the read below. An unknown che, or one with no current work assignment,
        // fails inside this call and stops perform before any transition.
        setCarryComplete(context, message);

        // The flag comes from WorkAssignment.isPlannedToInvalidLogicalBlock. When there is no
        // current work assignment, the pair is an empty list and FALSE, which falls through to the
        // final else branch.
        DoubleValue<List<WorkInstruction>, Boolean> retVal = getCarryUnderwayWorkInstructionsAndIncorrectPlan(cheName, context);
        List<WorkInstruction> carryUnderwayWorkInstructions = retVal.getFirst();
        assert carryUnderwayWorkInstructions != null;
        Boolean incorrectPlan = retVal.getSecond();

        // An incorrect plan is tolerated: only a warning is logged and the transition still goes
        // ahead.
        if (Boolean.TRUE.equals(incorrectPlan)) {
            LOGGER.warn(XmlRdtError.getDescription(XmlRdtErrorCode.CANNOT_COMPLETE_TO_EC_OR_FTD) + "...allowing override for non-compliant XMLRDT clients");
        }
        // Only the first instruction decides the branch for the whole list; an empty list leaves
        // it null and leads to the last branch.
        WorkInstruction firstWorkInstruction = carryUnderwayWorkInstructions.isEmpty() ? null : carryUnderwayWorkInstructions.get(0);
        // Vessel moves take the transition without any truck location check.
        if (firstWorkInstruction != null && IsITVSignalledContainerLiftedStillCarryingCondition.isVesselMove(firstWorkInstruction)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("LoadMoves will go carry complete %s", Ecn4Util.concatenateLogStrings(carryUnderwayWorkInstructions)));
            }
            perform(inFrom, inTo, context, message);
        } else if (firstWorkInstruction != null && !_truckLocationHelper.isTruckAtAllDestinations(cheName, carryUnderwayWorkInstructions, context)) {
            // Non-vessel truck that has not yet reached at least one destination: no state
            // transition is performed here, only the che's job step status is updated through
            // EcOperations.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("truck is not fully unladen updating job step state"));
            }

            EcOperations ecOperations = new EcOperations(context);
            ecOperations.updateCheJobStepStatus(cheName);
        } else {
            // Reached when there are no carry-underway instructions or the truck is at all of
            // their destinations.
            perform(inFrom, inTo, context, message);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Runs in a write action over each work instruction of the che's current work assignment.
     * Vessel moves not yet COMPLETE become CARRY_COMPLETE unconditionally. Other moves become
     * CARRY_COMPLETE only when their destination slot lies in the same yard block and section as
     * the che's last yard position. An unknown che or a missing work assignment throws
     * IllegalArgumentException.
     */
    private static void setCarryComplete(@NotNull final IEcn4Context context,
                                         @NotNull final XmlRdtMessageWrapper message) {
        CheNaturalKey cheName = message.getCheName();

        if (cheName == null) {
            throw new IllegalArgumentException("Che Name in lift message is null");
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", cheName));
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                if (workAssignment == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", cheName));
                }

                // The che's location is its last yard position resolved to bin, block and section;
                // a position that resolves to no bin leaves both block and section null.
                CheECState cheECState = che.getCheECState();
                String chePosition = cheECState.getLastYardPosition();
                IXpsYardBin cheBin = Ecn4Util.getBinFromSlot(chePosition, context);
                IXpsYardBlock cheBlock = cheBin != null ? cheBin.getBlock() : null;
                IXpsYardSection cheSection = cheBin == null ? null : XpsYardModel.getSection(cheBin);

                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(context);
                IWorkExecutionMapper workExecutionMapper = context.getWorkExecutionMapper();

                for (WorkInstruction workInstruction : workInstructions) {
                    if (IsITVSignalledContainerLiftedStillCarryingCondition.isVesselMove(workInstruction)) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // A vessel move already COMPLETE is left untouched, so its stage is not
                        // moved back to CARRY_COMPLETE.
                        if (!WorkExecutionMoveStage.COMPLETE.equals(workExecution.getMoveStageEnum())) {
                            updateMoveStageToCarryComplete(workInstruction);
                        }
                        continue;
                    }
                    // This returns from run rather than continuing. Once a non-vessel move meets
                    // an unresolved che position, no later instruction in the list is updated,
                    // vessel move or not, while earlier updates stay.
                    if (cheBlock == null) {
                        LOGGER.warn(String.format(String.format("Che last known position %s does not resolve to bin. Not updating move stage to be carry complete", chePosition)));
                        return;
                    }

                    String toPos = workInstruction.getLocSlot();

                    IXpsYardBin toBin = Ecn4Util.getBinFromSlot(toPos, context);
                    IXpsYardBlock toBlock = toBin == null ? null : toBin.getBlock();
                    IXpsYardSection toSection = toBin == null ? null : XpsYardModel.getSection(toBin);

                    // Only this instruction is skipped; the loop carries on with the next one.
                    if (toBlock == null) {
                        LOGGER.warn(String.format(String.format("The to position %s of %s does not resolve to bin. Not updating move stage to be carry complete", toPos, workInstruction.toLogString())));
                        continue;
                    }
                    // to carry complete, block and section must match that of the che
                    if (toBlock.equals(cheBlock) && ((cheSection == null && toSection == null) || (toSection != null && toSection.equals(cheSection)))) {
                        // Example: a che in block A section 2 matches a destination in block A
                        // section 2 but not one in block A section 3. When the che's section is
                        // null, only a destination in the same block whose section is also null
                        // matches. A null destination section never matches a non-null che
                        // section.
                        updateMoveStageToCarryComplete(workInstruction);
                        continue;
                    }

                    // A destination that does not match keeps its current stage and is only
                    // logged.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Did not set to carry complete %s che is not at location when signal lifted because to block/section %s does not match che last known pos %s", workInstruction.toLogString(), toBlock.getBlockName(), cheBlock.getBlockName()));
                    }
                }
            }

            // Sets CARRY_COMPLETE and stamps the carry-complete history time with the current
            // time. It then persists the work execution through the context's work execution
            // mapper, inside the enclosing write action.
            private void updateMoveStageToCarryComplete(
                    @NotNull WorkInstruction inWorkInstruction) {
                IWorkExecutionMapper workExecutionMapper = context.getWorkExecutionMapper();
                WorkExecution workExecution = inWorkInstruction.getWorkExecution();
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);

                //add the CARRY_COMPLETE history date
                Date nowDate = new Date();
                workExecution.setHistoryCarryCompleteTime(nowDate);
                workExecutionMapper.update(workExecution);
            }
        };

        // execute runs the write action; throwExceptionIfExists then raises a failure captured
        // from run, such as the IllegalArgumentException for an unknown che.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }


    /**
     * Reads, inside a read action, the che's current work instructions filtered by the
     * CARRY_UNDERWAY move stage, paired with whether the work assignment is planned to an invalid
     * logical block. An unknown che throws; a che without a current work assignment yields an
     * empty list and FALSE. The list goes through DomainObjectHandler.replicate before it leaves
     * the action.
     */
    @NotNull
    private DoubleValue<List<WorkInstruction>, Boolean> getCarryUnderwayWorkInstructionsAndIncorrectPlan(
            @NotNull final CheNaturalKey inCheNaturalKey,
            @NotNull final IEcn4Context inContext) {
        AbstractReadAction<DoubleValue<List<WorkInstruction>, Boolean>> action = new AbstractReadAction<DoubleValue<List<WorkInstruction>, Boolean>>(inContext) {
            @Override
            protected void run(ActionResult<DoubleValue<List<WorkInstruction>, Boolean>> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Che %s in lift transition is invalid", inCheNaturalKey));
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    inResult.setResultValue(new DoubleValue<List<WorkInstruction>, Boolean>(Collections.emptyList(), Boolean.FALSE));
                    return;
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                workInstructionHandler.filterWIListByMoveStage(workInstructions, WorkExecutionMoveStage.CARRY_UNDERWAY);
                Boolean incorrectPlan = workAssignment.isPlannedToInvalidLogicalBlock(inContext);
                inResult.setResultValue(new DoubleValue<List<WorkInstruction>, Boolean>(DomainObjectHandler.replicate(workInstructions, 0), incorrectPlan));
            }
        };
        // A failure recorded in the result is raised here, so the value read below is expected to
        // be set; the assert checks that only when assertions are enabled.
        ActionResult<DoubleValue<List<WorkInstruction>, Boolean>> result = action.execute();
        result.throwExceptionIfExists();
        DoubleValue<List<WorkInstruction>, Boolean> retVal = result.getResultValue();
        assert retVal != null;
        return retVal;
    }

    /**
     * Shared by perform and by the static setCarryComplete, including its anonymous write action.
     */
    private static final Logger LOGGER = Logger.getLogger(TruckSignalsContainerLiftedTransitionEvent.class);
}
