/*
 * Decides whether a CHE may give up its current job for another one, and carries out that
 * exchange. It covers four situations: a lift at the row, empty at a row, empty at the ship, and
 * empty at a grid. The check methods walk a fixed chain of gates, and each gate returns either a
 * specific WorkAssignmentSwapState or the unchanged work assignment. The swap methods then either
 * exchange the CHEs of two existing work assignments through swapWorkAssignments, or undo the
 * current assignment and dispatch a new one through swapToNewWorkAssignment. After a swap,
 * resetWorkAssignmentDetails recomputes dispatch times and job estimates on the affected CHE EC
 * states. The empty-delivery and chassis swaps send a request and then block until the cache shows
 * the new work instruction pointing at the selected container.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentTwinDispatchValidator;
import com.talbero.ecn4.equipment.impl.EquipmentTwinDispatchValidator;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.MultiComparator;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one set of handlers, a dispatcher and an indexer, all built from the same context, and
 * uses them for every check and swap. Public check methods either only read state or wrap their
 * work in a write action. Private swap helpers change work assignments and CHE EC states directly,
 * so they must run inside a write action opened by a caller.
 */
public class SwapOperations {


    /**
     * Every collaborator gets the same context, so checks and swaps see one consistent view of the
     * cache. The indexer is looked up by name and cast; if something of another type is registered
     * under that name, the cast throws ClassCastException when the object is constructed.
     */
    public SwapOperations(@NotNull IEcn4Context inContext) {
        _context = inContext;
        _workInstructionHandler = new WorkInstructionHandler(_context);
        _workAssignmentHandler = new WorkAssignmentHandler(_context);
        _rehandleOperations = new RehandleOperations(_context);
        _ecOperations = new EcOperations(_context);
        _cheHandler = new CheHandler(_context);
        _workInstructionByWorkExecutionIndexer = (WorkInstructionByWorkExecutionIndexer) _context.getIndexer("WorkInstructionByWorkExecution");
        _dispatcher = new Dispatcher(inContext);
    }

    /**
     * Returns false in one case only. That case is when the current job's first work instruction
     * is twinned and the target set is neither a twinned set nor a twin discharge set. Every other
     * combination returns true, including a single current instruction against a twinned target
     * pair. An empty target collection is an IllegalArgumentException, and a current assignment
     * without work instructions is an Ecn4Exception.
     */
    public boolean checkForLiftVsPlan(
            @NotNull final WorkAssignment inCurrentWA,
            @NotNull final Collection<WorkInstruction> inTargetContainerWIs)
            throws Ecn4Exception {
        if (inTargetContainerWIs.isEmpty()) {
            throw new IllegalArgumentException("Expected target work instructions, none given");
        }


        // The current job is judged only by its first work instruction, so a twin flag on a later
        // instruction in the same assignment does not affect the result.
        WorkInstruction firstCurrentWI = inCurrentWA.getFirstWorkInstruction(_context);
        if (firstCurrentWI == null) {
            throw new Ecn4Exception(String.format("...cannot swap job because work Assignment %s has no work instructions",
                    inCurrentWA.toErrorString()));
        }

        boolean isTargetWorkInstructionSetTwinned = _workInstructionHandler
                .isTwinnedWorkInstructionSet(inTargetContainerWIs,
                        _context);

        boolean isTargetDischargeWISetTwinned = _workInstructionHandler
                .isTwinDischargeWorkInstuctionSet(inTargetContainerWIs);

        if (firstCurrentWI.isTwinned() &&
                !isTargetWorkInstructionSetTwinned &&
                !isTargetDischargeWISetTwinned) {
            return false;
        }
        return true;
    }

    /**
     * Runs the lift-time gates in a fixed order and returns the first failing state, so callers
     * can show the specific reason. It returns SWAPPABLE_WITH_ANOTHER_CHE when the target already
     * has a non-finalized work assignment for this CHE kind that passed the earlier gates. It
     * returns SWAPPABLE when the target has no assignment or only a finalized one. Argument
     * problems throw instead of returning a state.
     */
    @NotNull
    public WorkAssignmentSwapState checkForSwapOnLift(
            @NotNull final WorkAssignment inCurrentWA,
            @NotNull final Collection<WorkInstruction> inTargetContainerWIs)
            throws Ecn4Exception {


        Che currentChe = inCurrentWA.getChe();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("For %s check for swap at row for %s...",
                    currentChe.toLogString(), inCurrentWA.toLogString()));
        }
        if (currentChe == null) {
            throw new IllegalArgumentException("Expected che for WA, NULL che");
        }

        if (inTargetContainerWIs.isEmpty()) {
            throw new IllegalArgumentException("Expected target work instructions, none given");
        }

        // The twinned test is computed once and reused both by the straddle capability gate and by
        // the two-container gate further down.
        boolean isTargetWorkInstructionSetTwinned = _workInstructionHandler.isTwinnedWorkInstructionSet(inTargetContainerWIs,
                _context);

        // Twin-lift capability is enforced here only for straddles. Other CHE kinds pass this gate
        // even when the target set is twinned.
        if (currentChe.getCheKindEnum() == CheKind.STRAD) {
            if (isTargetWorkInstructionSetTwinned && !currentChe.getTwinLiftCapable()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...cannot swap twin job to %s because che is not twincarry capable",
                            Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
                }

                return WorkAssignmentSwapState.CHE_IS_NOT_TWIN_LIFT_CAPABLE;
            }
        }

        WorkInstruction firstCurrentWI = inCurrentWA.getFirstWorkInstruction(_context);
        if (firstCurrentWI == null) {
            throw new Ecn4Exception(String.format("...cannot swap job because work Assignment %s has no work instructions",
                    inCurrentWA.toErrorString()));
        }

        boolean isTargetDischargeWISetTwinned = _workInstructionHandler.isTwinDischargeWorkInstuctionSet(inTargetContainerWIs);
        boolean isTargetContainersSetPaired = _workInstructionHandler.isPairedWorkInstructionSet(inTargetContainerWIs);

        // A pair of targets must be related in one of three ways: twinned, twin discharge, or
        // paired. Two unrelated containers return WORKINSTRUCTION_NOT_MARKED_FOR_TWIN_CARRY. Sets
        // of one, or of more than two, skip this gate.
        if (inTargetContainerWIs.size() == 2) {
            if (!isTargetWorkInstructionSetTwinned && !isTargetDischargeWISetTwinned && !isTargetContainersSetPaired) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...cannot swap job to %s because they are not twin carry",
                            Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
                }

                return WorkAssignmentSwapState.WORKINSTRUCTION_NOT_MARKED_FOR_TWIN_CARRY;
            }
        }

        Collections.sort(new ArrayList<WorkInstruction>(inTargetContainerWIs), WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER);
        // The target is the first element in the iteration order of the given collection. The
        // caller's ordering therefore decides which work instruction drives every check below.
        WorkInstruction firstTargetWI = Iterables.get(inTargetContainerWIs, 0);

        if (firstTargetWI == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Che cannot swap job, because its target work instruction is null"));
            }
            return WorkAssignmentSwapState.CONTAINER_HAS_NO_WORKINSTRUCTION;
        }

        // A work execution with no move stage is reported as WORKEXECUTION_STAGE_TOO_ADVANCED, not
        // as a separate state. The null check must stay ahead of the isBefore calls below, which
        // receive this stage as their argument.
        WorkExecutionMoveStage moveStage = firstTargetWI.getWorkExecution().getMoveStageEnum();
        if (moveStage == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...cannot swap job to %s because its move stage is null",
                        Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
            }

            return WorkAssignmentSwapState.WORKEXECUTION_STAGE_TOO_ADVANCED;
        }

        // Rail loads after CARRY_COMPLETE cannot be swapped
        if (WorkInstructionMoveKind.RLOD.equals(firstTargetWI.getMoveKindEnum()) &&
                WorkExecutionMoveStage.CARRY_COMPLETE.isBefore(moveStage)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...cannot swap job to %s because its move stage %s is too advanced for rail load",
                        Ecn4Util.concatenateLogStrings(inTargetContainerWIs),
                        moveStage.toString()));
            }

            return WorkAssignmentSwapState.WORKEXECUTION_STAGE_TOO_ADVANCED;
        }

        // General stage limit: a non-rail target past CARRY_READY is refused. There are two
        // exceptions: a require-handler straddle whose target is dispatched to an ITV, and both
        // jobs being within the CHE's put range with one of them already in a carry stage. Rail
        // loads are left to the CARRY_COMPLETE limit above. Example: a vessel discharge at
        // CARRY_UNDERWAY with neither exception applying returns WORKEXECUTION_STAGE_TOO_ADVANCED.
        if  (!isStraddleRequireHandlerModeAndMoveIsDispatchedToITV(currentChe, firstTargetWI) &&
                !isBothInCheRangeAndCarried(currentChe, firstTargetWI, firstCurrentWI) &&
                WorkExecutionMoveStage.CARRY_READY.isBefore(moveStage) &&
                !WorkInstructionMoveKind.RLOD.equals(firstTargetWI.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...cannot swap job to %s because its move stage %s is too advanced",
                        Ecn4Util.concatenateLogStrings(inTargetContainerWIs),
                        moveStage.toString()));
            }

            return WorkAssignmentSwapState.WORKEXECUTION_STAGE_TOO_ADVANCED;
        }


        // The queue is needed both for the DSP_AQU activity check and for the queue equality test
        // on loads, so a missing queue stops the check here.
        WorkQueue targetWorkQueue = firstTargetWI.getQueue();
        if (targetWorkQueue == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...cannot swap job because %s has no work queue",
                        Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
            }

            return WorkAssignmentSwapState.WORKINSTRUCTION_HAS_NO_WORKQUEUE;
        }

        // Any non-SWAPPABLE result from the DSP_AQU check, currently only WORKQUEUE_IS_NOT_ACTIVE,
        // is handed back unchanged to the caller.
        WorkAssignmentSwapState waState = chkForDSPAQUandReturnSwapState(targetWorkQueue, firstTargetWI);
        if (!WorkAssignmentSwapState.SWAPPABLE.equals(waState)) {
            return waState;
        }

        // Queue and sequence rules apply only when the current job is a rail or vessel load.
        // Discharge and yard jobs skip straight to the target's existing work assignment.
        WorkInstructionMoveKind currentMoveKind = firstCurrentWI.getMoveKindEnum();
        WorkQueue currentQueue = firstCurrentWI.getQueue();
        // Swapping between loads must stay on the same work queue. A current instruction without a
        // queue never equals the target queue, so the swap is refused with WORKQUEUE_DO_NOT_MATCH.
        if (currentMoveKind != null && currentMoveKind.isRailOrVesselLoad()) {
            if (!targetWorkQueue.equalsByKey(currentQueue)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...cannot swap job to %s because its work %s queue does not match dispatched %s",
                             Ecn4Util.concatenateLogStrings(inTargetContainerWIs),
                            targetWorkQueue.toLogString(),
                            currentQueue != null ? currentQueue.toLogString() : ""));
                }

                return WorkAssignmentSwapState.WORKQUEUE_DO_NOT_MATCH;
            }

            // The tolerance is STR_LST for LOAD moves and STR_LSR for other rail or vessel loads,
            // plus one for every extra target work instruction. Example: LOAD with STR_LST = 3 and
            // two targets gives 3 + 1 = 4. An absolute sequence difference of 5 then returns
            // GREATER_THAN_LOAD_SEQUENCE_SWAP_TOLERANCE, while a difference of 4 passes.
            SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);

            // If the load sequence exceeds the swap tolerance, do not allow swap
            Integer swapTolerance = sharedParameterHandler.getIntEcParameterDefaultZero((
                    WorkInstructionMoveKind.LOAD.equals(currentMoveKind) ?
                            EcParameter.STR_LST
                            : EcParameter.STR_LSR))
                    + (inTargetContainerWIs.size() - 1);

            if (swapTolerance != null &&
                    java.lang.Math.abs(_workInstructionHandler.getDifferenceInSequence(firstCurrentWI, firstTargetWI)) > swapTolerance) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...cannot swap job to %s because the sequence#s %d,%d is outside the load sequence swap tolerance %d",
                            Ecn4Util.concatenateLogStrings(inTargetContainerWIs),
                            firstCurrentWI.getSequence(), firstTargetWI.getSequence(), swapTolerance));
                }

                return WorkAssignmentSwapState.GREATER_THAN_LOAD_SEQUENCE_SWAP_TOLERANCE;
            }

        }


        // The first target's work execution is looked up once and serves both the assignment
        // lookup and the dispatched test below.
        WorkExecution targetWE = firstTargetWI.getWorkExecution();

        // The target's existing work assignment is fetched by getWorkAssignmentByCheKind with the
        // current CHE. A null result means the target has no work assignment to trade, and the
        // method falls through to SWAPPABLE so a new assignment is dispatched.
        WorkAssignment targetWA = targetWE.getWorkAssignmentByCheKind(currentChe);
        if (targetWA != null) {
            Che targetChe = targetWA.getChe();
            // The target already belongs to another assignment of this very CHE. If it is
            // dispatched there, a swap would give the CHE the same container twice, so the swap is
            // refused.
            if (targetChe.getNaturalKey().equals(currentChe.getNaturalKey()) &&
                    !targetWA.getNaturalKey().equals(inCurrentWA.getNaturalKey())) {
                if (targetWE.isDispatched(targetChe)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...cannot swap job to %s because already dispatched to the same CHE",
                                Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
                    }

                    return WorkAssignmentSwapState.WORKINSTRUCTION_ALREADY_DISPATCHED;
                }
            }

            // Both gates here apply only when the target is held by a different CHE. That CHE must
            // not already be empty at the row, and none of the target containers may be under
            // inventory by any CHE.
            if (!targetChe.getNaturalKey().equals(currentChe.getNaturalKey())) {
                CheECState targetECState = targetChe.getECState();
                JobStepStatus targetJobStepStatus = targetECState.getJobStepStateEnum();
                if (JobStepStatus.EMPTY_AT_ROW.equals(targetJobStepStatus)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...cannot swap job to %s because those containers CHE %s is already in the row!?",
                                Ecn4Util.concatenateLogStrings(inTargetContainerWIs),
                                targetChe.toLogString()));
                    }

                    return WorkAssignmentSwapState.CHE_IS_ALREADY_AT_ROW;
                }
                WorkAssignmentSwapState potentialLiftSwapState = getIsContainerBeingInventoried(inTargetContainerWIs);
                if (potentialLiftSwapState != WorkAssignmentSwapState.SWAPPABLE) {
                    return potentialLiftSwapState;
                }
            }

            // A non-finalized target assignment is reported as SWAPPABLE_WITH_ANOTHER_CHE, which
            // makes swapWorkAssignmentOnLift exchange CHEs. A finalized one is only logged and
            // falls through to SWAPPABLE, so a fresh assignment is created instead.
            if (!targetWA.isFinalized()) {
                //SwapToExistingWorkAssignment.
                return WorkAssignmentSwapState.SWAPPABLE_WITH_ANOTHER_CHE;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Target WorkAssignment is finalized %s, status %s",
                            targetWA.toLogString(),
                            targetWA.getStatusEnum()));
                }
            }

        }

        return WorkAssignmentSwapState.SWAPPABLE;
    }

    /**
     * Check if the straddle is in require-handler mode and the target move is dispatched to an ITV
     *
     */
    private boolean isStraddleRequireHandlerModeAndMoveIsDispatchedToITV(@NotNull Che inCurrentChe, @NotNull WorkInstruction inFirstTargetWI) {
        // True only for a straddle in REQUIRE_HANDLER operating mode whose target work execution
        // has its ITV dispatch flag set. For any other kind or mode the method returns false
        // before looking at the target, and in that case the straddle stage limit in
        // checkForSwapOnLift applies.
        CheKind cheKind = inCurrentChe.getCheKindEnum();

        if (!CheKind.STRAD.equals(cheKind)) {
            return false;
        }

        CheOperatingMode cheOperatingMode = inCurrentChe.getCheOperatingModeEnum();

        if (!CheOperatingMode.REQUIRE_HANDLER.equals(cheOperatingMode)) {
            return false;
        }

        WorkExecution workExecution = inFirstTargetWI.getWorkExecution();
        boolean isWiDispatchedToITV = workExecution.getEcStateItvDispatch();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...cheOperatingMode >%s< cheKind >%s< isWiDispatchedToITV >%s< ", cheOperatingMode.toString(), cheKind.toString(), isWiDispatchedToITV));
        }

        return isWiDispatchedToITV;
    }

    /**
     * Stages that count as carried for the in-range exception of the lift stage check.
     */
    private static final EnumSet<WorkExecutionMoveStage> CARRY_MOVE_STAGES = EnumSet.of(
            WorkExecutionMoveStage.CARRY_UNDERWAY,
            WorkExecutionMoveStage.CARRY_COMPLETE);

    /**
     * The range test requires both work instructions to pass isPutChe for this CHE, while the
     * carried test needs only one of the two work executions to be in CARRY_UNDERWAY or
     * CARRY_COMPLETE. Example: both in range, target at CARRY_READY and current at CARRY_UNDERWAY
     * gives true.
     */
    private boolean isBothInCheRangeAndCarried(
            @NotNull Che inCurrentChe,
            @NotNull WorkInstruction inFirstTargetWI,
            @NotNull WorkInstruction inFirstCurrentWI) {
        CheHandler cheHandler = new CheHandler(_context);
        // A fresh CheHandler is created per call rather than reusing the field; both are built
        // from the same context.
        boolean areBothInCheRange = cheHandler.isPutChe(inCurrentChe, inFirstTargetWI)
                && cheHandler.isPutChe(inCurrentChe, inFirstCurrentWI);

        WorkExecutionMoveStage firstTargetMoveStage = inFirstTargetWI.getWorkExecution().getMoveStageEnum();
        WorkExecutionMoveStage firstCurrentMoveStage = inFirstCurrentWI.getWorkExecution().getMoveStageEnum();
        boolean areBothCarried = CARRY_MOVE_STAGES.contains(firstTargetMoveStage)
                || CARRY_MOVE_STAGES.contains(firstCurrentMoveStage);

        return areBothInCheRange && areBothCarried;
    }

    /**
     * Applies the DSP_AQU rule to one target. With value 1 (or null) the queue must be blue. With
     * value 2 the queue must be blue unless the move is a rail or vessel discharge. Any other
     * value allows the swap whatever the queue state. The only non-SWAPPABLE result is
     * WORKQUEUE_IS_NOT_ACTIVE. The check is used both at lift time and as a candidate filter at
     * the ship.
     */
    @NotNull
    public WorkAssignmentSwapState chkForDSPAQUandReturnSwapState(@NotNull final WorkQueue inTargetWorkQueue,
                                                                  @NotNull final WorkInstruction inFirstTargetWI) {

        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);

        Integer dspAQU = sharedParameterHandler.getEcParameter(EcParameter.DSP_AQU);
        if(dspAQU == null){
            LOGGER.error("The value of DSP_AQU is null, assuming it has a value of 1, and therefor jobs cannot swap unless the queue is blue");
        }
        // A missing parameter is treated as 1, the strictest case, and is logged as an error on
        // every call. Example: DSP_AQU = 2 with a discharge move on a non-blue queue returns
        // SWAPPABLE, while the same move with DSP_AQU = 1 returns WORKQUEUE_IS_NOT_ACTIVE.
        switch (dspAQU == null ? 1 : dspAQU) {
            case 1:
                if (!inTargetWorkQueue.getQIsBlue()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...cannot swap job to %s because its work queue %s is not active",
                                inFirstTargetWI.toLogString(),
                                inTargetWorkQueue.toLogString()));
                    }

                    return WorkAssignmentSwapState.WORKQUEUE_IS_NOT_ACTIVE;
                }
                break;

            case 2:
                // if the DSPAQU = 2 and the target is not Blue
                // Can Not swap if not discharge

                WorkInstructionMoveKind workInstructionMoveKind = inFirstTargetWI.getMoveKindEnum();
                // allowing rail or vessel discharges regardless of the queue
                if (workInstructionMoveKind == null || !workInstructionMoveKind.isRailOrVesselDischarge()) {
                    // A move kind that is null or not a rail or vessel discharge falls back to the
                    // same blue-queue requirement as value 1.
                    if (!inTargetWorkQueue.getQIsBlue()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...cannot swap job to %s because its work queue %s is not active",
                                    inFirstTargetWI.toLogString(),
                                    inTargetWorkQueue.toLogString()));
                        }
                        return WorkAssignmentSwapState.WORKQUEUE_IS_NOT_ACTIVE;
                    }
                } else {
                    if (LOGGER.isTraceEnabled())
                        LOGGER.trace(String.format("DSPAQU is set to 2: allow swap to %s is a Discharge move",
                                inFirstTargetWI.toLogString()));
                }
                break;

            // Value 0 is the case named in the trace message, but negative values and values above
            // 2 land here too and also allow the swap.
            default:
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace(String.format("DSPAQU is set to 0: allow swap to %s",
                            inFirstTargetWI.toLogString()));
                break;
        }

        return WorkAssignmentSwapState.SWAPPABLE;
    }

    /**
     * Static, so the lift, row, ship and grid checks can all share it. Returns
     * CONTAINER_IS_INVENTORIED at the first target container with an inventorying CHE and stops
     * scanning. An empty collection returns SWAPPABLE.
     */
    public static WorkAssignmentSwapState getIsContainerBeingInventoried(@NotNull final Collection<WorkInstruction> inTargetContainerWIs) {
        WorkAssignmentSwapState potentialliftSwapState = WorkAssignmentSwapState.SWAPPABLE;
        //Does not allow lift if a container is being inventoried by a CHE.
        for (WorkInstruction targetWI : inTargetContainerWIs) {
            // Each work instruction is expected to have a container; the getter result is used
            // without a null check.
            Container targetContainer = targetWI.getContainer();

            Che inventoryChe = targetContainer.getInventoriedByChe();
            if (inventoryChe != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...cannot swap job to %s because container %s is being inventoried by CHE %s",
                            Ecn4Util.concatenateLogStrings(inTargetContainerWIs),
                            targetContainer.toLogString(),
                            inventoryChe.toLogString()));
                }
                potentialliftSwapState = WorkAssignmentSwapState.CONTAINER_IS_INVENTORIED;
                return potentialliftSwapState;
            }
        }
        return potentialliftSwapState;
    }

    /**
     * Builds the set of work instruction keys the CHE will take, then dispatches them as a new
     * assignment. The exception is a non-discharge target that already has an assignment and a
     * SWAPPABLE_WITH_ANOTHER_CHE state; there the two assignments exchange CHEs instead. Every
     * twin or paired companion passes validateEquipmentType before it is added, and a validation
     * exception aborts the swap before anything is dispatched.
     */
    public WorkAssignment swapWorkAssignmentOnLift(
            @NotNull final WorkAssignment inCurrentWA,
            @NotNull final Collection<WorkInstruction> inTargetContainerWIs,
            @NotNull final WorkAssignmentSwapState inWorkAssignmentSwapState)
            throws Ecn4Exception {


        final Che currentChe = inCurrentWA.getChe();
        IEquipmentTwinDispatchValidator dispatchValidator = new EquipmentTwinDispatchValidator();
        dispatchValidator.setContext(_context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("For %s swap on lift at row for %s...",
                    currentChe.toLogString(), inCurrentWA.toLogString()));
        }

        if (inTargetContainerWIs.isEmpty()) {
            throw new IllegalArgumentException("Expected target work instructions, none given");
        }

        // The state must come from checkForSwapOnLift; refused states are rejected here, before
        // any work assignment is touched.
        if (!WorkAssignmentSwapState.isSwappable(inWorkAssignmentSwapState)) {
            throw new IllegalArgumentException("Invalid WorkAssignment Swap State");
        }

        // The lead target is taken in the caller's iteration order; it decides which existing
        // assignment is looked up below.
        final WorkInstruction firstTargetWI = Iterables.get(inTargetContainerWIs, 0);

        WorkAssignment targetWA =
                firstTargetWI.getWorkExecution().getWorkAssignmentByCheKind(currentChe);
        boolean isTargetWorkInstructionSetTwinned = _workInstructionHandler.isTwinnedWorkInstructionSet(inTargetContainerWIs,
                _context);
        boolean isTargetDischargeWISetTwinned = _workInstructionHandler.isTwinDischargeWorkInstuctionSet(inTargetContainerWIs);
        boolean isTargetContainersSetPaired = _workInstructionHandler.isPairedWorkInstructionSet(inTargetContainerWIs);

        // An ImmutableSet builder drops duplicate keys, so a companion returned again later in
        // this method is not dispatched twice.
        ImmutableSet.Builder<IKeyHolder<WorkInstruction>> wiKeys = new ImmutableSet.Builder<IKeyHolder<WorkInstruction>>();
        wiKeys.add(firstTargetWI.getKeyHolder());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...swapped %s onto job %s.",
                    currentChe.toLogString(), Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
        }

        // If the target container are twin marked and also paired , add both to swapped container keys.
        // But in-case of Discharge, skip the paired check.

        if ((isTargetContainersSetPaired && !isTargetDischargeWISetTwinned)) {

            // Paired, non-discharge targets add the second element of the caller's collection.
            // This is positional: the collection must hold the partner at index 1.
            WorkInstruction secondTargetWI = Iterables.get(inTargetContainerWIs, 1);

            if (null != secondTargetWI) {
                // The two containers' equipment types are validated as a pair against the first
                // target before the second key is accepted.
                dispatchValidator.validateEquipmentType(firstTargetWI.getContainer(), secondTargetWI.getContainer(), firstTargetWI);
                wiKeys.add(secondTargetWI.getKeyHolder());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...and also eligible for swap %s onto job %s as well, since Both container are paired",
                            currentChe.toLogString(), secondTargetWI.toLogString()));
                }
            }
        }

        // The twin discharge branch wins over the existing-assignment branch. A twin discharge
        // pair is therefore always dispatched as a new assignment, even if the target already
        // belonged to another CHE.
        if (isTargetDischargeWISetTwinned) {

            WorkInstruction secondTargetWI = Iterables.get(inTargetContainerWIs, 1);

            if (null != secondTargetWI) {
                dispatchValidator.validateEquipmentType(firstTargetWI.getContainer(), secondTargetWI.getContainer(), firstTargetWI);
                wiKeys.add(secondTargetWI.getKeyHolder());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...and also eligible for swap %s onto job %s as well, since Both container Move kind is Discharge",
                            currentChe.toLogString(), secondTargetWI.toLogString()));
                }
            }
        } else
        {
            // Existing assignment path: CHE ownership of the two assignments is exchanged and the
            // method returns early, so the keys collected above are not used.
            if (targetWA != null &&
                    WorkAssignmentSwapState.isSwappableWithAnotherChe(inWorkAssignmentSwapState)) {
                //SwapToExistingWorkAssignment.
                WorkAssignment newWorkAssignment =
                        swapWorkAssignments(inCurrentWA, targetWA, true);

                // swapWorkAssignments changed the CHE on the stored assignment, so a fresh copy is
                // fetched. Otherwise the reset would read the CHE from the stale argument.
                WorkAssignment wa1 = _workAssignmentHandler.getRequiredCurrentVersion(inCurrentWA);
                resetWorkAssignmentDetails(wa1, newWorkAssignment,
                        SWAP_TO_EXISTING_WA, PLANNED_WORK_ASSIGNMENT);

                return newWorkAssignment;
            } else {
                // Calling this method will check to see if the target has a twin along with it.
                // If it does we well add it to the set of wiKeys and then dispatch the set.
                if (isTargetWorkInstructionSetTwinned) {
                    // For a twinned set, the companion comes from getTwinCompanionForCarry rather
                    // than from the caller's collection, so it is found even when only one target
                    // was passed in.
                    WorkInstruction secondTargetWI =
                            _workInstructionHandler.getTwinCompanionForCarry(firstTargetWI, _context);

                    if (null != secondTargetWI) {
                        dispatchValidator.validateEquipmentType(firstTargetWI.getContainer(), secondTargetWI.getContainer(), firstTargetWI);
                        wiKeys.add(secondTargetWI.getKeyHolder());
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...and also swapped %s onto job %s as well.",
                                    currentChe.toLogString(), secondTargetWI.toLogString()));
                        }
                    }
                }
            }
        }

        // The current assignment is undone and the collected keys are dispatched to the same CHE.
        // The reset then carries the old dispatch time over, because PLANNED_WORK_ASSIGNMENT is
        // true.
        WorkAssignment newWorkAssignment = swapToNewWorkAssignment(inCurrentWA, wiKeys.build());

        resetWorkAssignmentDetails(inCurrentWA, newWorkAssignment,
                SWAP_TO_NEW_WA, PLANNED_WORK_ASSIGNMENT);

        return newWorkAssignment;
    }

    /**
     * Variant of the lift swap that moves a CHE assignment and its planned ITV assignment
     * together. It returns the CHE's and the ITV's resulting assignments, in that order. Three
     * cases apply. If the target has a CHE assignment and the state allows another CHE, both pairs
     * exchange CHEs. If the target has only an ITV assignment, the ITVs exchange and the CHE gets
     * a new one. Otherwise both get new assignments built from the same keys.
     */
    public DoubleValue<WorkAssignment, WorkAssignment> swapCheAndItvWorkAssignmentOnLift(
            @NotNull final WorkAssignment inCurrentCheWorkAssignment,
            @NotNull final Collection<WorkInstruction> inTargetContainerWIs,
            @NotNull final WorkAssignmentSwapState inWorkAssignmentSwapState)
            throws Ecn4Exception {


        Che currentChe = inCurrentCheWorkAssignment.getChe();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("For %s swap on lift at row for %s...",
                    currentChe.toLogString(), inCurrentCheWorkAssignment.toLogString()));
        }

        if (inTargetContainerWIs.isEmpty()) {
            throw new IllegalArgumentException("Expected target work instructions, none given");
        }

        if (!WorkAssignmentSwapState.isSwappable(inWorkAssignmentSwapState)) {
            throw new IllegalArgumentException("Invalid WorkAssignment Swap State");
        }

        WorkInstruction firstTargetWI = Iterables.get(inTargetContainerWIs, 0);
        // Lookup of the target's existing assignment for the current CHE; it is used only to
        // decide between exchanging CHEs and dispatching anew.
        WorkAssignment secondCheWorkAssignment = firstTargetWI.getWorkExecution().getWorkAssignmentByCheKind(currentChe);
      
        IEquipmentTwinDispatchValidator dispatchValidator = new EquipmentTwinDispatchValidator();
        dispatchValidator.setContext(_context);

        // The key set is built before any branch, and it includes validated twin, twin-discharge
        // or paired companions. The existing-assignment branch ignores it.
        ImmutableSet.Builder<IKeyHolder<WorkInstruction>> wiKeys = identifySwapTarget(inTargetContainerWIs, currentChe, dispatchValidator, firstTargetWI);
        WorkAssignment targetItvWorkAssignment = firstTargetWI.getWorkExecution().getItvWorkAssignment();
        // The ITV assignment that goes with the current CHE job. Without one the method throws
        // before changing anything.
        WorkAssignment plannedItvWorkAssignment = _workAssignmentHandler.getItvWorkAssignmentFromCheWorkAssignment(inCurrentCheWorkAssignment);

        if (plannedItvWorkAssignment == null) {
            throw new Ecn4Exception("Original Itv work assignment should not be null");
        }

        // Exchanging both pairs updates job steps only on the CHE side, because
        // swapCheAndItvWorkAssignments passes false for the ITV exchange.
        if (secondCheWorkAssignment != null &&
                WorkAssignmentSwapState.isSwappableWithAnotherChe(inWorkAssignmentSwapState)) {
            //SwapToExistingWorkAssignment.
            final DoubleValue<WorkAssignment, WorkAssignment> swappedWorkAssignment =
                    swapCheAndItvWorkAssignments(inCurrentCheWorkAssignment, plannedItvWorkAssignment,
                            secondCheWorkAssignment, targetItvWorkAssignment);

            resetCheAndItvWorkAssignmentDetails(inCurrentCheWorkAssignment, plannedItvWorkAssignment,
                    secondCheWorkAssignment, targetItvWorkAssignment, SWAP_TO_EXISTING_WA, PLANNED_WORK_ASSIGNMENT);

            return swappedWorkAssignment;
        } else {
            // Only the target has an ITV assignment: the two ITV assignments exchange CHEs without
            // a job step update, and the CHE takes the target keys as a new assignment.
            if (targetItvWorkAssignment != null) {
                WorkAssignment swappedItvWorkAssignment =
                        swapWorkAssignments(plannedItvWorkAssignment,
                                targetItvWorkAssignment, false);
                WorkAssignment swappedCheWorkAssignment = swapToNewWorkAssignment(inCurrentCheWorkAssignment, wiKeys.build());

                resetWorkAssignmentDetails(plannedItvWorkAssignment, swappedItvWorkAssignment,
                        SWAP_TO_EXISTING_WA, PLANNED_WORK_ASSIGNMENT);

                resetWorkAssignmentDetails(inCurrentCheWorkAssignment, swappedCheWorkAssignment,
                        SWAP_TO_NEW_WA, PLANNED_WORK_ASSIGNMENT);

                return new DoubleValue<WorkAssignment, WorkAssignment>(swappedCheWorkAssignment, swappedItvWorkAssignment);
            } else {
                // builder.build() is called twice on the same builder. An ImmutableSet builder may
                // be built repeatedly, so both dispatches receive the same keys.
                WorkAssignment swappedCheWorkAssignment = swapToNewWorkAssignment(inCurrentCheWorkAssignment, wiKeys.build());
                WorkAssignment swappedItvWorkAssignment = swapToNewWorkAssignment(plannedItvWorkAssignment,wiKeys.build());

                resetWorkAssignmentDetails(inCurrentCheWorkAssignment, swappedCheWorkAssignment,
                        SWAP_TO_NEW_WA, PLANNED_WORK_ASSIGNMENT);

                resetWorkAssignmentDetails(inCurrentCheWorkAssignment, swappedItvWorkAssignment,
                        SWAP_TO_NEW_WA, PLANNED_WORK_ASSIGNMENT);

                return new DoubleValue<WorkAssignment, WorkAssignment>(swappedCheWorkAssignment, swappedItvWorkAssignment);
            }
        }
    }

    /**
     * Chooses the work instruction keys for a lift swap in the same way as
     * swapWorkAssignmentOnLift, but without the existing-assignment branch. The first target is
     * always included. A paired or twin discharge partner is taken from index 1 of the collection,
     * and a twin companion from getTwinCompanionForCarry. Each partner is validated before its key
     * is added.
     */
    @NotNull
    public ImmutableSet.Builder<IKeyHolder<WorkInstruction>> identifySwapTarget(
            @NotNull final Collection<WorkInstruction> inTargetContainerWIs,
            Che inCurrentChe,
            IEquipmentTwinDispatchValidator inDispatchValidator,
            WorkInstruction inFirstTargetWI)
            throws XmlRdtStateTransitionException {
        ImmutableSet.Builder<IKeyHolder<WorkInstruction>> wiKeys = new ImmutableSet.Builder<IKeyHolder<WorkInstruction>>();
        wiKeys.add(inFirstTargetWI.getKeyHolder());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...swapped %s onto job %s.",
                    inCurrentChe.toLogString(), Ecn4Util.concatenateLogStrings(inTargetContainerWIs)));
        }

        boolean isTargetWorkInstructionSetTwinned = _workInstructionHandler.isTwinnedWorkInstructionSet(inTargetContainerWIs,
                _context);
        boolean isTargetDischargeWISetTwinned = _workInstructionHandler.isTwinDischargeWorkInstuctionSet(inTargetContainerWIs);
        boolean isTargetContainersSetPaired = _workInstructionHandler.isPairedWorkInstructionSet(inTargetContainerWIs);

        if ((isTargetContainersSetPaired && !isTargetDischargeWISetTwinned)) {

            WorkInstruction secondTargetWI = Iterables.get(inTargetContainerWIs, 1);

            if (null != secondTargetWI) {
                inDispatchValidator.validateEquipmentType(inFirstTargetWI.getContainer(), secondTargetWI.getContainer(), inFirstTargetWI);
                wiKeys.add(secondTargetWI.getKeyHolder());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...and also eligible for swap %s onto job %s as well, since Both container are paired",
                            inCurrentChe.toLogString(), secondTargetWI.toLogString()));
                }
            }
        }

        if (isTargetDischargeWISetTwinned) {

            WorkInstruction secondTargetWI = Iterables.get(inTargetContainerWIs, 1);

            if (null != secondTargetWI) {
                inDispatchValidator.validateEquipmentType(inFirstTargetWI.getContainer(), secondTargetWI.getContainer(), inFirstTargetWI);
                wiKeys.add(secondTargetWI.getKeyHolder());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...and also eligible for swap %s onto job %s as well, since Both container Move kind is Discharge",
                            inCurrentChe.toLogString(), secondTargetWI.toLogString()));
                }
            }
        } else
        {
            if (isTargetWorkInstructionSetTwinned) {
                WorkInstruction secondTargetWI =
                        _workInstructionHandler.getTwinCompanionForCarry(inFirstTargetWI, _context);

                if (null != secondTargetWI) {
                    inDispatchValidator.validateEquipmentType(inFirstTargetWI.getContainer(), secondTargetWI.getContainer(), inFirstTargetWI);
                    wiKeys.add(secondTargetWI.getKeyHolder());

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...and also swapped %s onto job %s as well.",
                                inCurrentChe.toLogString(), secondTargetWI.toLogString()));
                    }
                }
            }
        }
        // The builder is returned unbuilt, so the caller can build the same key set more than
        // once.
        return wiKeys;
    }

    /**
     * Searches for the oldest waiting straddle that is empty at the ship at the quay point of work
     * 'inQuayPointOfWorkNaturalKey'. Straddles that are not available, manually dispatched without
     * swap allowed, without an active work assignment or already discharged to a different crane lane
     * are skipped. If 'inNotEarlierThanChe' is waiting empty at the ship, only straddles whose wait started
     * after it are returned; otherwise the oldest waiting straddle will be returned (if one exists).
     *
     * @param inQuayPointOfWorkNaturalKey
     * @param inNotEarlierThanChe
     * @param inCraneLane
     * @return // A CHE or null if no suitable candidates were found
     */
    @Nullable
    public Che findOldestWaitingCheAtQuayForSwap(
            @NotNull final PointOfWorkNaturalKey inQuayPointOfWorkNaturalKey,
            @Nullable final Che inNotEarlierThanChe,
            final Long inCraneLane) {
        // Only straddles are scanned. The list order matters only when two CHEs share the same
        // wait time, because ties keep the earlier one.
        CheHandler cheHandler = new CheHandler(_context);
        List<Che> cheList = cheHandler.getChesByKind(CheKind.STRAD);

        // The start value is the current time, so the first eligible CHE always enters the
        // selection block below.
        Date earliestWaitTime = new Date();
        Che oldestWaitingChe = null;

        final Date notEarlierThanWaitTime;
        // A reference time exists only if the reference CHE is itself available and EMPTY_AT_SHIP.
        // In every other case the plain oldest waiting CHE is returned.
        if (inNotEarlierThanChe == null ||
                !inNotEarlierThanChe.getECState().isAvailable() ||
                !JobStepStatus.EMPTY_AT_SHIP.equals(inNotEarlierThanChe.getECState().getJobStepStateEnum())) {
            notEarlierThanWaitTime = null;
        } else {
            notEarlierThanWaitTime = inNotEarlierThanChe.getECState().getLastJobstepTransition();
        }

        for (Che che : cheList) {
            if (!che.getECState().isAvailable()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s EC state status is at %s instead of %s. Skipping...",
                            che.toLogString(), che.getECState().getCheStatusEnum(), CheStatus.WORKING));
                }
                continue;
            }

            if (!JobStepStatus.EMPTY_AT_SHIP.equals(che.getECState().getJobStepStateEnum())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s EC state job step is at %s instead of %s. Skipping...",
                            che.toLogString(), che.getECState().getJobStepStateEnum(), JobStepStatus.EMPTY_AT_SHIP));
                }

                // Side effect during the scan: a CHE heading to the ship has its accept-container
                // attributes cleared, even though it is then skipped.
                if (JobStepStatus.EMPTY_TO_SHIP.equals(che.getECState().getJobStepStateEnum())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s EC state job step is at %s, reset accept container list...",
                                che.toLogString(), che.getECState().getJobStepStateEnum()));
                    }

                    AcceptContainerOperations.clearAcceptContainerAttributes(che.getNaturalKey(),_context);
                }
                continue;
            }

            if (!isSwapAllowedForManualDispatch(che.getECState())) {
                continue;
            }

            WorkAssignment cheWA = che.getCurrentWorkAssignment(_context);
            if (cheWA == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s doesn't have an active work assignment. Skipping...",
                            che.toLogString()));
                }
                continue;
            }
            // A CHE with a point of work must be at exactly this quay point. Without one, its last
            // position must end with the key's string form. A CHE with neither a point of work nor
            // a last position is not filtered here.
            PointOfWork chePointOfWork = che.getPow();
            if (chePointOfWork != null) {
                PointOfWorkNaturalKey chePointOfWorkNaturalKey = chePointOfWork.getNaturalKey();
                if (!chePointOfWorkNaturalKey.equals(inQuayPointOfWorkNaturalKey)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s EC state pow is %s instead of %s. Skipping...",
                                che.toLogString(), chePointOfWorkNaturalKey, inQuayPointOfWorkNaturalKey));
                    }
                    continue;
                }
            } else {
                if (che.getECState().getLastPosition() != null) {
                    if (!che.getECState().getLastPosition().endsWith(inQuayPointOfWorkNaturalKey.toString())) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("%s EC state last position is %s, doesn't end with %s. Skipping...",
                                    che.toLogString(), che.getECState().getLastPosition(), inQuayPointOfWorkNaturalKey));
                        }
                        continue;
                    }
                }
            }

            WorkInstruction firstWorkInstruction = cheWA.getFirstWorkInstruction(_context);
            // The current job counts as discharged when its first work instruction is at
            // CARRY_READY. Only such CHEs are held to the crane lane.
            boolean currentIsDischarged =
                    (firstWorkInstruction != null)
                            && WorkExecutionMoveStage.CARRY_READY.equals(firstWorkInstruction.getWorkExecution().getMoveStageEnum());

            if (currentIsDischarged && inCraneLane != null
                    && !inCraneLane.equals(firstWorkInstruction.getWorkExecution().getCraneLane())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s current WA has already discharged to different crane lane. Skipping...",
                            che.toLogString()));
                }
                continue;
            }

            // Selection by wait start. Example with no reference: CHEs that started waiting at
            // t=5, t=1 and t=3 are visited in that order. t=5 is taken first, t=1 replaces it, and
            // t=3 is not earlier than t=1, so the t=1 CHE is returned.
            if ((oldestWaitingChe == null)
                    || che.getECState().getLastJobstepTransition().before(earliestWaitTime)) {
                earliestWaitTime = che.getECState().getLastJobstepTransition();
                // Only accept a CHE whose wait started after the notEarlierThanChe's
                if (notEarlierThanWaitTime != null && !earliestWaitTime.after(notEarlierThanWaitTime)) {
                    // earliestWaitTime is updated before this test, so the time of a CHE skipped
                    // here still bounds the CHEs visited after it.
                    continue;
                }
                oldestWaitingChe = che;
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s is the oldest waiting che",
                    oldestWaitingChe != null ? oldestWaitingChe.toLogString() : "NULL CHE"));
        }

        return oldestWaitingChe;
    }

    /**
     *
     * @param inWorkAssignment
     * @return inWorkAssignment.... or the new WorkAssignment that is a swap candidate
     */
    @NotNull
    public WorkAssignment checkForWorkAssignmentSwapAtShipNoLaneChangeIfLaneKnown(
            @NotNull final WorkAssignment inWorkAssignment) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Checking for swap of %s...",
                    inWorkAssignment.toLogString()));
        }


        // Inside one write action, the method reads the current version of the assignment. If the
        // CHE is carrying any work instruction, it keeps its job. Otherwise, and when manual
        // dispatch allows swaps, it looks for a ship swap only while the CHE is EMPTY_AT_SHIP.
        // Lane change is disabled here, so a discharged container already selected on the quay
        // keeps the CHE in that crane lane.
        AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(_context) {
            @Override
            protected void run(final ActionResult<WorkAssignment> inResult) throws Ecn4Exception {
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);

                Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set",
                            currentWorkAssignment.toErrorString()));
                }


                CheHandler cheHandler = new CheHandler(_context);

                List<WorkInstruction> cheWorkInstructions =
                        cheHandler.getCheCarriedWorkInstructions(che);

                // Check if any container is carried. If true then no swap is allowed.
                WorkAssignment assignedWorkAssignment;
                if (!cheWorkInstructions.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format( "Che %s is carry underway, No swap necessary", che.toLogString()));
                    }
                    assignedWorkAssignment = currentWorkAssignment;
                } else {
                    CheECState ecState = che.getECState();

                    if (!isSwapAllowedForManualDispatch(ecState)) {
                        assignedWorkAssignment = currentWorkAssignment;
                    } else {
                        JobStepStatus jobStepState = ecState.getJobStepStateEnum() != null ?
                                ecState.getJobStepStateEnum() : JobStepStatus.BAD_JOB_STEP;

                        if (jobStepState == JobStepStatus.EMPTY_AT_SHIP) {
                            assignedWorkAssignment = checkForSwapAtShip(currentWorkAssignment, false/*isLaneChangeAllowed*/);
                        } else {
                            assignedWorkAssignment = currentWorkAssignment;
                        }
                    }
                }

                inResult.setResultValue((WorkAssignment) assignedWorkAssignment.replicate(0));
            }
        };

        // Exceptions raised inside run are kept in the result and rethrown here, so callers see
        // them as if thrown directly.
        ActionResult<WorkAssignment> actionResult = action.execute();
        actionResult.throwExceptionIfExists();


        WorkAssignment assignedWorkAssignment = actionResult.getResultValue();
        assert assignedWorkAssignment != null;

        // Comparison is by key only, so a result that is the same assignment under a newer version
        // still counts as no swap.
        if (!assignedWorkAssignment.equalsByKey(inWorkAssignment)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for swap of %s. Decided swap with %s necessary",
                        inWorkAssignment.toLogString(),
                        assignedWorkAssignment.toLogString()));
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for swap of %s. Decided no swap necessary.",
                        inWorkAssignment.toLogString()));
            }
        }

        return assignedWorkAssignment;
    }

    /**
     *
     * @param inWorkAssignment
     * @return inWorkAssignment.... or the new WorkAssignment that is a swap candidate
     */
    @NotNull
    public WorkAssignment checkForWorkAssignmentSwap(
            @NotNull final WorkAssignment inWorkAssignment) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Checking for swap of %s...",
                    inWorkAssignment.toLogString()));
        }


        // Chooses the swap check by job step: EMPTY_AT_ROW uses the row check, EMPTY_AT_SHIP the
        // ship check with lane change allowed, and EMPTY_AT_GRID the grid check. Any other step, a
        // null step (mapped to BAD_JOB_STEP), or a manually dispatched CHE without the swap
        // setting keeps the current assignment.
        AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(_context) {
            @Override
            protected void run(final ActionResult<WorkAssignment> inResult) throws Ecn4Exception {
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);

                Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set",
                            currentWorkAssignment.toErrorString()));
                }

                CheECState ecState = che.getECState();

                WorkAssignment assignedWorkAssignment;
                if (!isSwapAllowedForManualDispatch(ecState)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s with %s was manually dispatched, no swaps allowed",
                                        che.toLogString(), currentWorkAssignment.toErrorString()));
                    }
                    assignedWorkAssignment = currentWorkAssignment;
                } else {
                    JobStepStatus jobStepState = ecState.getJobStepStateEnum() != null ?
                            ecState.getJobStepStateEnum() : JobStepStatus.BAD_JOB_STEP;

                    if (jobStepState == JobStepStatus.EMPTY_AT_ROW) {
                        assignedWorkAssignment = checkForSwapAtRow(currentWorkAssignment);
                    } else if (jobStepState == JobStepStatus.EMPTY_AT_SHIP) {
                        assignedWorkAssignment = checkForSwapAtShip(currentWorkAssignment, true/*isLaneChangeAllowed*/);
                    } else if (jobStepState == JobStepStatus.EMPTY_AT_GRID) {
                        assignedWorkAssignment = checkForSwapAtGrid(currentWorkAssignment);
                    } else {
                        assignedWorkAssignment = currentWorkAssignment;
                    }
                }

                inResult.setResultValue((WorkAssignment) assignedWorkAssignment.replicate(0));
            }
        };

        ActionResult<WorkAssignment> actionResult = action.execute();
        actionResult.throwExceptionIfExists();


        WorkAssignment assignedWorkAssignment = actionResult.getResultValue();
        assert assignedWorkAssignment != null;

        if (!assignedWorkAssignment.equalsByKey(inWorkAssignment)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for swap of %s. Decided swap with %s necessary",
                        inWorkAssignment.toLogString(),
                        assignedWorkAssignment.toLogString()));
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for swap of %s. Decided no swap necessary.",
                        inWorkAssignment.toLogString()));
            }
        }

        return assignedWorkAssignment;
    }

    /**
     * Looks at the first container blocking the current job at the row and, if allowed, makes the
     * CHE take that container's next work instruction instead. The gates are the same slot as the
     * target, a hold, no next instruction, an invalid logical block, a twin flag mismatch, a TIP
     * or TQ delivery against a transfer-area delivery, a stage past CARRY_READY, suspension, a
     * missing or non-blue queue, and different truck visits. Any failed gate returns the
     * assignment unchanged. The CONTAINER_KEYS attribute is cleared first on every call, whatever
     * the outcome.
     */
    @NotNull
    private WorkAssignment checkForSwapAtRow(@NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        Che swapChe = inWorkAssignment.getChe();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("For %s check for swap at row for %s...", swapChe.toLogString(), inWorkAssignment.toLogString()));
        }
        // Clearing the Container Keys on CHE State Attributes.
        XmlRdtHelper.clearStateAttribute(swapChe.getNaturalKey(), StateAttributeKey.CONTAINER_KEYS, _context);

        Container firstBlockingContainer = _rehandleOperations.checkRehandleByWorkAssignment(inWorkAssignment);

        if (firstBlockingContainer == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...no container in the way of %s", inWorkAssignment.toLogString()));
            }

            return inWorkAssignment;
        } else {
            // A blocking container in the same slot as one of the job's own targets means no
            // separate move is needed, so the job is kept.
            if (isBlockingContainerInSamePositionAsTarget(firstBlockingContainer, inWorkAssignment)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...no swap because %s is in the same position as the target %s",
                            firstBlockingContainer.toLogString(), inWorkAssignment.toLogString()));
                }

                return inWorkAssignment;
            }
            if (firstBlockingContainer.hasHold()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap %s because it has hold", firstBlockingContainer.toLogString()));
                }
                return inWorkAssignment;
            }
            WorkInstruction firstWorkInstruction = inWorkAssignment.getFirstWorkInstruction(_context);
            WorkInstruction cntrWI = firstBlockingContainer.getNextWorkInstruction(_context);

            if (cntrWI == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...blocking %s has no work instruction",
                            firstBlockingContainer.toLogString()));
                }

                return inWorkAssignment;
            }


            if (cntrWI.isPlannedToInvalidLogicalBlock(_context)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("no swap needed for intruder container %s", cntrWI.getContainer().getNaturalKey()));
                }
                return inWorkAssignment;
            }

            // Twin carry flags must match. Example: a dispatched twin job cannot take a single
            // blocking move, and a single job cannot take a twin-marked one. A missing first work
            // instruction counts as not twin for this test.
            boolean dispatchedTwinCarry = (firstWorkInstruction != null) ? firstWorkInstruction.getTwinIntendedCarry() : false;
            if (cntrWI.getTwinIntendedCarry() && !dispatchedTwinCarry) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because it is marked for twin carry",
                            cntrWI.toLogString()));
                }

                return inWorkAssignment;
            }


            if (!cntrWI.getTwinIntendedCarry() && dispatchedTwinCarry) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because it is not marked for twin carry",
                            cntrWI.toLogString()));
                }

                return inWorkAssignment;
            }

            if (firstWorkInstruction == null) {

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Swapped to WI is null, therfor not checking for truck visit swap of %s",
                            cntrWI.toLogString()));
                }
                return inWorkAssignment;
            }

            // A blocking delivery planned to TIP or TQ is not swapped onto a job that is a
            // delivery planned to the transfer area.
            if (_workInstructionHandler.isDeliveryPlannedToTIPorTQJob(cntrWI) &&
                    _workInstructionHandler.isDeliveryPlannedToTransferArea(firstWorkInstruction)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because the " +
                                    "blocking move is a delivery move planned to TIP or TQ "
                                    + "and original move %s is delivery move planned to Transfer Grid",
                            cntrWI.toLogString(), firstWorkInstruction.toLogString()));
                }

                return inWorkAssignment;
            }

            WorkExecutionMoveStage moveStage = cntrWI.getWorkExecution().getMoveStageEnum();
            // Unlike the lift check, there is no exception for carried or ITV-dispatched moves
            // here: anything past CARRY_READY, or without a stage, keeps the current job.
            if (moveStage == null || WorkExecutionMoveStage.CARRY_READY.isBefore(moveStage)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because its move stage is too advanced",
                            cntrWI.toLogString()));
                }

                return inWorkAssignment;
            }

            if (cntrWI.isSuspended()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because the WI is bypassed",
                            cntrWI.toLogString()));
                }

                return inWorkAssignment;
            }

            WorkQueue workQueue = cntrWI.getQueue();
            if (workQueue == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job because %s has no work queue",
                            cntrWI.toLogString()));
                }

                return inWorkAssignment;
            }

            if (!workQueue.getQIsBlue()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because its work queue is not active",
                            cntrWI.toLogString()));
                }

                return inWorkAssignment;
            }

            if (differentTruckVisits(cntrWI, firstWorkInstruction)) {
                return inWorkAssignment;
            }
            return checkForSwapAtRowAdvanced(inWorkAssignment, firstWorkInstruction, workQueue, cntrWI, swapChe);
        }
    }

    /**
     * Returns true, which refuses the row swap, only when all of these hold: STR_DBR is set and
     * non-zero, both truck visit gkeys are non-zero, the two moves are not both DLVR, and the
     * gkeys differ. Example: STR_DBR = 1, gkeys 10 and 11, moves DLVR and RECV gives true. With
     * both moves DLVR the answer is false whatever the gkeys.
     */
    private boolean differentTruckVisits(@NotNull WorkInstruction inCntrWI, @Nullable WorkInstruction inFirstWorkInstruction) {
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
        Integer strDBRInteger = sharedParameterHandler.getEcParameter(EcParameter.STR_DBR);
        if(strDBRInteger==null){
            LOGGER.error(String.format("Could not find EC Parameter STR_DBR not checking for different truck visits"));
            return false;
        }
        if (strDBRInteger == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("STRDBR is 0, therefore not checking truck visit swap of %s", inCntrWI.toLogString()));
            }

            return false;
        }

        if (inFirstWorkInstruction.getGateTruckVisitGkey() == 0L) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("GateTruckVisitGkey of inFirstWorkInstruction %s is 0, therefore not checking for truck visit swap",
                        inFirstWorkInstruction.toLogString()));
            }
            return false;
        }
        if (inCntrWI.getGateTruckVisitGkey() == 0L) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("GateTruckVisitGkey of inCntrWI %s is 0, therefore not checking for truck visit swap",
                        inCntrWI.toLogString()));
            }
            return false;
        }

        if (WorkInstructionMoveKind.DLVR.equals(inFirstWorkInstruction.getMoveKindEnum()) &&
                WorkInstructionMoveKind.DLVR.equals(inCntrWI.getMoveKindEnum())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...can swap job to %s because both are deliveries",
                        inCntrWI.toLogString()));
            }
            return false;
        }

        // equals is used on the boxed values, so equal gkeys match even when they are different
        // Long objects.
        if (!inFirstWorkInstruction.getGateTruckVisitGkey().equals(inCntrWI.getGateTruckVisitGkey())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...cannot swap job to %s because truck visit gkeys are different",
                        inCntrWI.toLogString()));
            }
            return true;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...can swap %s with %s because we assume they are part of the same truck visit %d",
                    inCntrWI.toLogString(), inFirstWorkInstruction.toLogString(), inFirstWorkInstruction.getGateTruckVisitGkey()));
        }
        return false;
    }

    /**
     * Final row gates. For rail or vessel loads, the queue must match and the sequence difference
     * must stay within STR_LST or STR_LSR. Then, if the blocking move belongs to another
     * non-finalized assignment, the two assignments exchange CHEs. Otherwise the blocking work
     * instruction and its twin companion are dispatched as a new assignment for this CHE.
     */
    private WorkAssignment checkForSwapAtRowAdvanced(@NotNull WorkAssignment inWorkAssignment,
                                                     @Nullable WorkInstruction inFirstWorkInstruction,
                                                     @NotNull WorkQueue inWorkQueue,
                                                     @NotNull WorkInstruction inContainerWI, @NotNull Che inSwapChe)
            throws Ecn4Exception {
        WorkAssignment swapWA;
        if (inFirstWorkInstruction == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("First Work Instruction is Null. Cannot swap job %s with null",
                        inContainerWI.toLogString()));
            }
            return inWorkAssignment;
        }
        WorkInstructionMoveKind moveKind = inFirstWorkInstruction.getMoveKindEnum();
        if (moveKind != null && moveKind.isRailOrVesselLoad()) {
            // Unlike the lift check, the tolerance here is the raw parameter, with no allowance
            // for a second container. A missing parameter disables the test. Example: STR_LST = 2
            // and sequences 14 and 17 differ by 3, so the job is kept.
            SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);

            // If the load sequence exceeds the swap tolerance, do not allow swap
            Integer swapTolerance = sharedParameterHandler.getEcParameter((
                    WorkInstructionMoveKind.LOAD.equals(moveKind) ?
                            EcParameter.STR_LST
                            : EcParameter.STR_LSR));

            if (!inWorkQueue.equalsByKey(inFirstWorkInstruction.getQueue())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...cannot swap job to %s because its work queue does not match dispatched",
                            inContainerWI.toLogString()));
                }
                return inWorkAssignment;
            }
            if (swapTolerance != null &&
                    java.lang.Math.abs(_workInstructionHandler.getDifferenceInSequence(inFirstWorkInstruction, inContainerWI)) > swapTolerance) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...cannot swap job to %s because the sequence#s %d,%d is outside the " +
                                    " %s load sequence swap tolerance %d",
                            inContainerWI.toLogString(),
                            inFirstWorkInstruction.getSequence(),
                            inContainerWI.getSequence(), (WorkInstructionMoveKind.LOAD.equals(moveKind) ?
                                    "vessel Load" : "Rail Load"), swapTolerance));
                }
                return inWorkAssignment;
            }
        }

        // The blocking move's existing CHE assignment decides between exchanging with another CHE
        // and creating a new assignment.
        swapWA = inContainerWI.getWorkExecution().getCheWorkAssignment();
        if (swapWA != null) {
            if (!swapWA.isFinalized()) {
                if (swapWA.equalsByKey(inWorkAssignment)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("...cannot swap job to %s because already dispatched to the same CHE",
                                inContainerWI.toLogString()));
                    }
                    return inWorkAssignment;
                }
                Che otherChe = swapWA.getChe();
                CheECState otherECState = otherChe.getECState();
                if (JobStepStatus.EMPTY_AT_ROW.equals(otherECState.getJobStepStateEnum())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("...cannot swap job to %s because dispatched CHE is already in the row",
                                inContainerWI.toLogString()));
                    }
                    return inWorkAssignment;
                } else {
                    // Lift vs Lift Swap Check
                    WorkAssignmentSwapState potentialLiftSwapState = getIsContainerBeingInventoried(Arrays.asList(inContainerWI));
                    if (potentialLiftSwapState != WorkAssignmentSwapState.SWAPPABLE) {
                        return inWorkAssignment;
                    }
                }
                return swapWorkAssignments(inWorkAssignment, swapWA, true);
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Found work assignment %s to be finalized state in the work assignment mapper. " +
                            "This is expected, it has not yet been garbage collected", inWorkAssignment.toLogString()));
                }
            }
        }

        WorkInstruction twinWI = _workInstructionHandler.getTwinCompanionForCarry(inContainerWI, _context);

        ImmutableSet.Builder<IKeyHolder<WorkInstruction>> wiKeys = new ImmutableSet.Builder<IKeyHolder<WorkInstruction>>();
        wiKeys.add(inContainerWI.getKeyHolder());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...swapped %s onto job %s.",
                    inSwapChe.toLogString(), inContainerWI.toLogString()));
        }

        if (twinWI != null) {
            wiKeys.add(twinWI.getKeyHolder());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...and also swapped %s onto job %s as well.",
                        inSwapChe.toLogString(), twinWI.toLogString()));
            }
        }

        CheNaturalKey cheNaturalKey = inWorkAssignment.getChe().getNaturalKey();
        Set<IKeyHolder<WorkInstruction>> workInstructionKeys = wiKeys.build();
        // Only the lead key set is validated, before anything changes. The shift marker is written
        // only when the dispatch is expected to succeed.
        if (validateDispatchWorkAssignment(cheNaturalKey, workInstructionKeys)) {
            setTargetContainer(inSwapChe, inFirstWorkInstruction, inContainerWI);
            return swapToNewWorkAssignment(inWorkAssignment, wiKeys.build());
        } else {
            return inWorkAssignment;
        }
    }

    /**
     * Reads both work instructions in a read action. If the blocking move is a SHFT, it stores the
     * original first job's container key as the CHE's CONTAINER_KEYS state attribute. For any
     * other move kind, or a null kind, nothing is written, and the attribute stays cleared from
     * checkForSwapAtRow.
     */
    private void setTargetContainer(Che inSwapChe, @NotNull final WorkInstruction inFirstWorkInstruction,
                                    @NotNull final WorkInstruction inContainerWI) {
        AbstractAction<DoubleValue<ContainerNaturalKey, Boolean>> action =
                new AbstractReadAction<DoubleValue<ContainerNaturalKey, Boolean>>(_context) {
                    @Override
                    protected void run(final ActionResult<DoubleValue<ContainerNaturalKey, Boolean>> inResult) {
                        ContainerNaturalKey firstContainer = inFirstWorkInstruction.getContainer().getNaturalKey();
                        WorkInstructionMoveKind shiftMove = DomainObjectHandler.replicate(inContainerWI, 0)
                                .getMoveKindEnum();
                        DoubleValue<ContainerNaturalKey, Boolean> result =
                                new DoubleValue<ContainerNaturalKey, Boolean>(firstContainer, shiftMove != null ?
                                        DomainObjectHandler.replicate(inContainerWI, 0).getMoveKindEnum().equals(WorkInstructionMoveKind.SHFT) : Boolean.FALSE);
                        inResult.setResultValue(result);
                    }
                };
        ActionResult<DoubleValue<ContainerNaturalKey, Boolean>> resultVal = action.execute();
        ContainerNaturalKey targetContainer = resultVal.getResultValue().getFirst();
        Boolean isShiftMove = resultVal.getResultValue().getSecond();
        // Auto-unboxing is safe here because the read action always sets a non-null Boolean.
        if (isShiftMove) {
            XmlRdtHelper.setStateAttribute(inSwapChe.getNaturalKey(), StateAttributeKey.CONTAINER_KEYS,
                    new ContainerNaturalKey[]{targetContainer}, _context);
        }
    }

    /**
     * Compares slot strings only. A match against any of the assignment's target containers
     * counts, whatever the row or block context. No target containers gives false.
     */
    private boolean isBlockingContainerInSamePositionAsTarget(@NotNull Container inFirstBlockingContainer, @NotNull WorkAssignment inWorkAssignment) {
        ContainerPosition blockingContainerPosition = inFirstBlockingContainer.getContainerPosition();
        String blockingContainerLocSlot = blockingContainerPosition.getLocSlot();

        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
        List<Container> targetContainers = workAssignmentHandler.getTargetContainers(inWorkAssignment);
        for (Container targetContainer : targetContainers) {
            ContainerPosition targetContainerPosition = targetContainer.getContainerPosition();
            String targetLocSlot = targetContainerPosition.getLocSlot();
            if (targetLocSlot.equals(blockingContainerLocSlot)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds a discharged container at the quay for a CHE that is empty at the ship, and takes it
     * over. It either exchanges with the CHE holding it, or dispatches it with its twin as a new
     * assignment. Work instructions in the resulting assignment other than that container and its
     * twin are undispatched. A twin left elsewhere is moved. If no candidate is found or no change
     * is made, the original assignment is returned.
     */
    @NotNull
    protected WorkAssignment checkForSwapAtShip(@NotNull WorkAssignment inWorkAssignment, boolean inLaneChangeAllowed)
            throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Check for swap at ship for %s...", inWorkAssignment.toLogString()));
        }

        WorkInstruction firstWorkInstruction = DomainObjectHandler.replicate(
                inWorkAssignment.getFirstWorkInstruction(_context),
                0);

        // Go through the list of all work instruction to see if there is a discharged
        // container on the quay which is a candidate for swap
        PointOfWork firstPointOfWork = getFirstPointOfWorkOfWorkAssignment(firstWorkInstruction);

        // Candidates are limited to the point of work of the current job's queue; when that is
        // unknown, any point of work is allowed.
        WorkInstruction cntrWI = findWorkInstructionForSwapAtShip(firstPointOfWork, firstWorkInstruction, inWorkAssignment.getChe(), inLaneChangeAllowed);

        if (cntrWI == null) {
            return inWorkAssignment;
        }
        WorkInstruction twinWI =
                _workInstructionHandler.getTwinCompanionForCarry(cntrWI, _context);

        WorkAssignment swapWA = cntrWI.getWorkExecution().getCheWorkAssignment();

        // An unchanged key means nothing was swapped, so the cleanup below must not run against
        // the CHE's own job.
        WorkAssignment newWorkAssignment = retrieveNewWorkAssignment(inWorkAssignment, swapWA, cntrWI, twinWI);
        if (inWorkAssignment.equalsByKey(newWorkAssignment)) {
            return inWorkAssignment;
        }

        // After an exchange, the new assignment may hold other jobs of the other CHE; only the
        // chosen container and its twin are kept.
        List<WorkInstruction> workAssignmentWorkInstructions = newWorkAssignment.getWorkInstructions(_context);
        for (WorkInstruction workInstruction : workAssignmentWorkInstructions) {
            if (workInstruction.equalsByKey(cntrWI) || (twinWI != null && workInstruction.equalsByKey(twinWI))) {
                continue;
            }
            _ecOperations.undispatchWorkInstruction(newWorkAssignment, workInstruction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Undispatching %s...", workInstruction.toLogString()));
            }
        }

        // A twin that did not come along is undispatched from whichever assignment holds it, then
        // dispatched onto the assignment passed in.
        if (twinWI != null) {
            if (!newWorkAssignment.containsWorkInstruction(twinWI, _context)) {
                if (twinWI.isDispatched()) {
                    WorkAssignment twinWA = twinWI.getWorkExecution().getCheWorkAssignment();
                    if (twinWA != null) {
                        _ecOperations.undispatchWorkInstruction(twinWA, twinWI);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Undispatching %s...", twinWI.toLogString()));
                        }
                    }
                }
              // Move the twin
              _ecOperations.dispatchWorkAssignment(inWorkAssignment, Arrays.asList(twinWI.getKeyHolder()), false);
            }
        }

        return newWorkAssignment;
    }

    /**
     * Returns null when there is no work instruction or no queue. That null later switches off the
     * point-of-work filter in DischargedWIFilter.
     */
    @Nullable
    private PointOfWork getFirstPointOfWorkOfWorkAssignment(@Nullable WorkInstruction inFirstWorkInstruction) {
        PointOfWork firstPointOfWork;
        if (inFirstWorkInstruction == null) {
            LOGGER.debug("Cannot swap because work instruction doesn't exist");
            firstPointOfWork = null;
        } else {
            WorkQueue workQueue = inFirstWorkInstruction.getQueue();
            if (workQueue == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Cannot swap because %s has no work queue",
                            inFirstWorkInstruction.toLogString()));
                }
                firstPointOfWork = null;
            } else {
                firstPointOfWork = DomainObjectHandler.replicate(workQueue.getCurrentPointOfWork(_context), 0);
            }
        }
        return firstPointOfWork;
    }

    /**
     * Three cases. A candidate held by a different CHE's assignment leads to an exchange of CHEs.
     * A candidate with no assignment leads to a new assignment with the candidate and its twin. A
     * candidate already held by this CHE leaves the assignment unchanged.
     */
    @Nullable
    private WorkAssignment retrieveNewWorkAssignment(@NotNull WorkAssignment inWorkAssignment,
                                                     @Nullable WorkAssignment inSwapWorkAssignment,
                                                     @NotNull WorkInstruction inContainerWorkInstruction,
                                                     @Nullable WorkInstruction inTwinWorkInstruction) throws Ecn4Exception {
        if (inSwapWorkAssignment != null && !inWorkAssignment.getChe().equalsByKey(inSwapWorkAssignment.getChe())) {
            return swapWorkAssignments(inWorkAssignment, inSwapWorkAssignment, true);
        } else if (inSwapWorkAssignment == null) {
            // No work assignment yet, so create a new one
            ImmutableSet.Builder<IKeyHolder<WorkInstruction>> wiKeys = new ImmutableSet.Builder<IKeyHolder<WorkInstruction>>();
            wiKeys.add(inContainerWorkInstruction.getKeyHolder());
            if (inTwinWorkInstruction != null) {
                wiKeys.add(inTwinWorkInstruction.getKeyHolder());
            }

            CheNaturalKey cheNaturalKey = inWorkAssignment.getChe().getNaturalKey();
            // Validation covers only the lead key, while the dispatch that follows also includes
            // the twin key.
            Set<IKeyHolder<WorkInstruction>> workInstructionKeys = ImmutableSet.of(inContainerWorkInstruction.getKeyHolder());
            if (validateDispatchWorkAssignment(cheNaturalKey, workInstructionKeys)) {
                return swapToNewWorkAssignment(inWorkAssignment, wiKeys.build());
            }
            else
                return inWorkAssignment;
        } else {
            // (the swap work assignment already belongs to the same CHE)
            return inWorkAssignment;
        }

    }

    @Nullable
    private WorkInstruction findWorkInstructionForSwapAtShip(@Nullable PointOfWork inFirstPointOfWork,
                                                             @Nullable final WorkInstruction inCurrentWorkInstruction,
                                                             @NotNull final Che inCurrentChe, final boolean inLaneChangeAllowed) {
        // The same filter decides both whether the current job itself qualifies and which other
        // discharged work instructions qualify.
        final DischargedWIFilter dischargedWIFilter = new DischargedWIFilter(inFirstPointOfWork, inCurrentChe, _context);

        // The current job is kept as a preferred choice only if it is itself a discharged,
        // swappable candidate.
        final WorkInstruction selectedWorkInstruction = dischargedWIFilter.accept(inCurrentWorkInstruction)
                ? inCurrentWorkInstruction
                : null;

        // Every work instruction in the indexer is passed through the filter, so cost grows with
        // the total number of work instructions in the cache.
        List<WorkInstruction> wiList = Lists.newArrayList(Collections2.filter(
                _workInstructionByWorkExecutionIndexer.getAllDomainObjects(),
                new Predicate<WorkInstruction>() {
                    @Override
                    public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                        return dischargedWIFilter.accept(inWorkInstruction);
                    }
                }));

        // The lane restriction applies only when lane change is disallowed and the current job is
        // itself a candidate. Candidates are then compared by quay crane lane against it.
        final boolean notAllowedToLeaveSelectedCntrLane = selectedWorkInstruction != null && !inLaneChangeAllowed;
        List<WorkInstruction> sortedWorkInstructions = Lists.newArrayList(Collections2.filter(wiList,
                new Predicate<WorkInstruction>() {
                    @Override
                    public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                        if (notAllowedToLeaveSelectedCntrLane &&
                                0 != WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_LANE.compare(inWorkInstruction, selectedWorkInstruction)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(" Filtering %s, would require quay lane change. Skipping...",
                                        inWorkInstruction.toLogString()));
                            }
                            return false;
                        }
                        WorkQueue workQueue = inWorkInstruction.getQueue();
                        // A candidate without a queue gets a null state, which never equals
                        // SWAPPABLE, so it is dropped.
                        WorkAssignmentSwapState waState = workQueue != null ? chkForDSPAQUandReturnSwapState(workQueue, inWorkInstruction) : null;
                        return WorkAssignmentSwapState.SWAPPABLE.equals(waState);
                    }
                }));

        WorkInstruction tierWorkInstruction = getTierWorkInstruction(selectedWorkInstruction, sortedWorkInstructions);
        if (LOGGER.isDebugEnabled()) {
            if (tierWorkInstruction != null) {
                LOGGER.debug(String.format("Found discharged container at the quay for swap at ship - %s",
                        tierWorkInstruction.toLogString()));
            } else {
                LOGGER.debug(String.format("No discharged container found at the quay for swap at ship"));
            }
        }

        // Return the WI to be assigned
        return tierWorkInstruction;
    }

    /**
     * Picks the best discharged candidate. With no candidates, it returns the current job, which
     * may be null. Otherwise it sorts the candidates, takes the highest-tier candidate in the lane
     * of the first one, and keeps the current job only if the sorter ranks it equal to that pick.
     */
    @Nullable
    private WorkInstruction getTierWorkInstruction(@Nullable WorkInstruction inSelectedWorkInstruction, @NotNull List<WorkInstruction> inSortedWorkInstructions) {
        if (inSortedWorkInstructions.isEmpty()) {
            return inSelectedWorkInstruction;
        }
        // STR_TLD switches the sort between two orders. When set, it sorts by lane, then tier in
        // reverse, then discharge time. When not set, it sorts by discharge time alone.
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
        boolean strTLD = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.STR_TLD);
        // Sort so we will get the lowest sort-value work-instruction at the first (zero-based) index
        Comparator<WorkInstruction> dischargedContainerSorter;
        if (strTLD) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Using Crane_lane/Crane_tier/Discharge_time sort for containers at the quay (STRTLD=1)");
            }
            List<Comparator<WorkInstruction>> sortByLaneTierDischargeTimeComparators = Arrays.asList(WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_LANE,
                    WorkInstructionComparators.REVERSE_COMPARE_BY_QUAY_CRANE_TIER,
                    WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_DISCHARGE_TIME);
            dischargedContainerSorter = new MultiComparator<WorkInstruction>(sortByLaneTierDischargeTimeComparators);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Using Discharge_time sort for containers at the quay (STRTLD=0)");
            }
            List<Comparator<WorkInstruction>> sortByDischargeTimeComparators = Arrays.asList(WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_DISCHARGE_TIME);
            dischargedContainerSorter = new MultiComparator<WorkInstruction>(sortByDischargeTimeComparators);
        }
        // The list is sorted in place; the caller builds it fresh, so no shared list is reordered.
        Collections.sort(inSortedWorkInstructions, dischargedContainerSorter);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Sorted list of %d containers at the quay using the sort method indicated by STRTLD",
                    inSortedWorkInstructions.size()));
            int listIndex = 1;
            for (WorkInstruction workInstruction : inSortedWorkInstructions) {
                LOGGER.debug(String.format(" %4d - %s",
                        listIndex,
                        workInstruction.toLogString()));
                listIndex++;
            }
        }

        // The first sorted element fixes the lane. Within that lane, the highest-tier candidate
        // then replaces it.
        WorkInstruction lowestSortValueHighestTierWorkInstruction = findHighestTierWorkInstructionInLane(inSortedWorkInstructions.get(0), inSortedWorkInstructions);

        if (inSelectedWorkInstruction == null) {
            return lowestSortValueHighestTierWorkInstruction;
        } else {
            // Example: the current job's container and the pick share lane, tier and discharge
            // time under the active sorter. The comparison gives 0, and the current job is kept so
            // the CHE stays on it. Any difference switches to the pick.
            if (dischargedContainerSorter.compare(inSelectedWorkInstruction, lowestSortValueHighestTierWorkInstruction) != 0) {
                return lowestSortValueHighestTierWorkInstruction;
            } else {
                return inSelectedWorkInstruction;
            }
        }
    }

    private WorkInstruction findHighestTierWorkInstructionInLane(@NotNull WorkInstruction inCorrectLaneWI,
                                                                 @NotNull List<WorkInstruction> inWorkInstructionList) {
        WorkInstruction currentWICandidate = inCorrectLaneWI;

        // Every element is compared with the running candidate, so after one pass the candidate is
        // the highest tier in the starting lane. The test checks for exactly 1, not any positive
        // value, so it depends on the values the reverse tier comparator returns.
        for (WorkInstruction workInstruction : inWorkInstructionList) {
            // if the quay crane lane is the same, and the tier of the current candidate
            // is less than the tier in the list, then we'll replace it with that
            if (WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_LANE.compare(currentWICandidate, workInstruction) == 0 &&
                    WorkInstructionComparators.REVERSE_COMPARE_BY_QUAY_CRANE_TIER.compare(currentWICandidate, workInstruction) == 1) {
                currentWICandidate = workInstruction;
            }
        }

        return currentWICandidate;
    }

    /**
     * Decides whether a work instruction may be taken at the ship. The instruction must have a
     * queue, be a DSCH move at CARRY_READY, not be planned to an invalid logical block, not be
     * suspended, and, when a point of work is given, be at that point of work. If another CHE
     * holds it, that CHE must not be EMPTY_AT_SHIP and must be of the same kind. Its container
     * must not be under inventory.
     */
    protected static final class DischargedWIFilter
            implements IDomainObjectFilter<WorkInstruction> {
        @Nullable
        private final PointOfWork _firstPointOfWork;
        @NotNull
        private final Che _currentChe;
        @NotNull
        private final IEcn4Context _currentContext;

        DischargedWIFilter(@Nullable PointOfWork inFirstPointOfWork,
                           @NotNull Che inCurrentChe,
                           @NotNull IEcn4Context inContext) {
            _firstPointOfWork = inFirstPointOfWork;
            _currentChe = inCurrentChe;
            _currentContext = inContext;
        }

        /**
         * The first failed test returns false. The order matters because later tests read the work
         * execution and the queue that earlier tests confirmed.
         */
        @Override
        public boolean accept(@Nullable final WorkInstruction inCandidate) {
            if (inCandidate == null) {
                LOGGER.error("Cannot swap because has no work instruction");
                return false;
            }

            WorkQueue workQueue = inCandidate.getQueue();
            if (workQueue == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap because %s has no work queue",
                           inCandidate.toLogString()));
                }
                return false;
            } else if (!WorkInstructionMoveKind.DSCH.equals(inCandidate.getMoveKindEnum())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap because %s is not a discharge",
                            inCandidate.toLogString()));
                }
                return false;
            } else if (!WorkExecutionMoveStage.CARRY_READY.equals(inCandidate.getWorkExecution().getMoveStageEnum())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap because %s has not been discharged",
                            inCandidate.toLogString()));
                }
                return false;
            } else if (inCandidate.isPlannedToInvalidLogicalBlock(_currentContext)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap because %s is planned to invalid logical block",
                            inCandidate.getContainer().getNaturalKey()));
                }
                return false;
            } else if (inCandidate.isSuspended()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap because %s is suspended",
                            inCandidate.toLogString()));
                }
                return false;
            } else if (_firstPointOfWork != null) {
                PointOfWork candidatePOW = workQueue.getCurrentPointOfWork(_currentContext);
                if (candidatePOW == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Cannot swap because %s is in not in any POW",
                                inCandidate.toLogString()));
                    }
                    return false;
                }
                if (!_firstPointOfWork.equalsByKey(candidatePOW)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Cannot swap because %s is in the POW %s instead of %s",
                                inCandidate.toLogString(),
                                candidatePOW.toLogString(),
                                _firstPointOfWork.toLogString()));
                    }
                    return false;
                }
            }

            // Holding CHEs are compared by key. A candidate already on the current CHE, or on no
            // assignment at all, skips both tests.
            WorkAssignment otherWA = inCandidate.getWorkExecution().getCheWorkAssignment();
            Che otherChe = otherWA != null ? otherWA.getChe() : null;
            // Another CHE that is itself empty at the ship keeps its discharged container and is
            // not robbed.
            if (otherChe != null && !otherChe.equalsByKey(_currentChe)) {
                if(JobStepStatus.EMPTY_AT_SHIP.equals(otherWA.getChe().getECState().getJobStepStateEnum()))
                    return false;
                CheKind otherCheKind = otherChe.getCheKindEnum();
                if (otherCheKind != null && !otherCheKind.equals(_currentChe.getCheKindEnum())) {
                    // Can't dispatch a strad to a truck, etc. Leave the WI alone
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Cannot swap because %s is dispatched to %s which is a different type than %s",
                                inCandidate.toLogString(),
                                otherChe.toLogString(),
                                _currentChe.toLogString()));
                    }
                    return false;
                }
            }

            // Lift vs Lift Swap Check
            WorkAssignmentSwapState potentialLiftSwapState = getIsContainerBeingInventoried(Arrays.asList(inCandidate));
            // Inventory is checked last, once per candidate, with a one-element list.
            if (potentialLiftSwapState != WorkAssignmentSwapState.SWAPPABLE) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Cannot swap because %s is being inventoried by CHE",
                                    inCandidate.toLogString()));
                }
                return false;
            }



            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Successfully swapped %s ..", inCandidate.toLogString()));
            }
            return true;
        }
    }

    /**
     * For a CHE empty at a grid, looks for the aft-most planned move from the same grid slot and
     * truck visit. The CHE takes it either by exchanging with its holder or as a new
     * single-instruction assignment. There are several refusals: no such move, the same container
     * as the current job, an invalid logical block, and a twin-intended job on a CHE that is not
     * twin-lift capable.
     */
    @NotNull
    private WorkAssignment checkForSwapAtGrid(@NotNull final WorkAssignment inWorkAssignment) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Check for swap at grid for %s...", inWorkAssignment.toLogString()));
        }

        final WorkInstruction firstWorkInstruction = inWorkAssignment.getFirstWorkInstruction(_context);
        if (firstWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has no work instruction", inWorkAssignment.toLogString()));
            }

            return inWorkAssignment;
        }

        // The current job's own work instruction can pass every filter in findAftMostWI, so the
        // result may be the job itself; the container test below catches that.
        final WorkInstruction cntrWI = findAftMostWI(firstWorkInstruction, inWorkAssignment);
        if (cntrWI == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has no aft-most work instruction", firstWorkInstruction.toLogString()));
            }

            return inWorkAssignment;
        }

        if (cntrWI.getContainer().equalsByKey(firstWorkInstruction.getContainer())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Attempt to swap %s with itself... Container has two or more work instructions", inWorkAssignment.toLogString()));
            }

            return inWorkAssignment;
        }

        if (cntrWI.isPlannedToInvalidLogicalBlock(_context)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("no swap needed for intruder container %s", cntrWI.getContainer().getNaturalKey()));
            }
            return inWorkAssignment;
        }

        {
            // Special check: Do not swap something that is intended twin carry to a CHE that is not marked as being able to carry two
            if (!inWorkAssignment.getChe().getTwinLiftCapable() &&
                    firstWorkInstruction.getTwinIntendedCarry()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is set for twin-carry and CHE cannot twin-carry", inWorkAssignment.toLogString()));
                }

                return inWorkAssignment;
            }
        }

        // swapWA is the candidate's current CHE assignment. It may belong to another CHE, or be
        // null when the move is not yet dispatched.
        WorkAssignment swapWA = cntrWI.getWorkExecution().getCheWorkAssignment();
        if (inWorkAssignment.equalsByKey(swapWA)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Attempt to swap %s with itself... someone twinning from the gate?", inWorkAssignment.toLogString()));
            }

            return inWorkAssignment;
        }


        // Exchanging CHEs updates job steps on both sides, because true is passed.
        if (swapWA != null) {
            WorkAssignment newWorkAssignment = swapWorkAssignments(inWorkAssignment, swapWA, true);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Getting work from another vehicle, using %s", newWorkAssignment.toLogString()));
            }

            return newWorkAssignment;
        } else {
            // A new assignment holds only the candidate's key; no twin companion is added on this
            // path.
            CheNaturalKey cheNaturalKey = inWorkAssignment.getChe().getNaturalKey();
            Set<IKeyHolder<WorkInstruction>> workInstructionKeys = ImmutableSet.of(cntrWI.getKeyHolder());
            if (validateDispatchWorkAssignment(cheNaturalKey, workInstructionKeys)) {
                WorkAssignment newWorkAssignment = swapToNewWorkAssignment(inWorkAssignment, workInstructionKeys);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Creating new %s", newWorkAssignment.toLogString()));
                }
                return newWorkAssignment;
            }
            else
                return inWorkAssignment;
        }
    }

    /**
     * Scans every work instruction in the unit indexer. A candidate must be PLANNED, not
     * suspended, from the same grid slot, planned to the yard, and on the same truck visit. If it
     * is dispatched to another CHE, that CHE must not be EMPTY_AT_GRID and the container must not
     * be under inventory. Among the candidates, the one with the highest numeric position on the
     * truck wins.
     */
    @Nullable
    private WorkInstruction findAftMostWI(
            @NotNull final WorkInstruction inFirstWorkInstruction,
            @NotNull final WorkAssignment inWorkAssignment) {
        // The indexer is fetched on every call by name and cast, unlike the work execution indexer
        // held as a field.
        WorkInstructionByUnitIndexer indexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");

        List<WorkInstruction> wiList = indexer.getAllDomainObjects();

        WorkInstruction aftMostWI = null;

        // Loop over the list of WI's to find the aft-most one planned to the yard from the same grid position and truck visit
        for (WorkInstruction workInstruction : wiList) {
            if (!WorkExecutionMoveStage.PLANNED.equals(workInstruction.getWorkExecution().getMoveStageEnum())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is not planned: %s",
                            workInstruction.toLogString(),
                            workInstruction.getWorkExecution().getMoveStageEnum()));
                }
                continue;
            }

            if (workInstruction.isSuspended()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is suspended", workInstruction.toLogString()));
                }

                continue;
            }

            // A work instruction with a null from-slot never matches, even if the current job's
            // from-slot is also null.
            String fromLocSlot = workInstruction.getFromLocSlot();
            if (fromLocSlot == null || !fromLocSlot.equals(inFirstWorkInstruction.getFromLocSlot())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is from different grid position %s", workInstruction.toLogString(), fromLocSlot));
                }
                continue;
            }

            // The destination must be a yard location; moves to other location types are ignored.
            Character toLocType = workInstruction.getLocType();
            if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(toLocType)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is not planned to the yard %s", workInstruction.toLogString(), toLocType));
                }
                continue;
            }
            Long truckVisit = workInstruction.getTruckVisitReference();
            if (!truckVisit.equals(inFirstWorkInstruction.getTruckVisitReference())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is from different truck visit %s", workInstruction.toLogString(), truckVisit));
                }
                continue;
            }

            // Work instructions already on this CHE skip both tests, so the current job itself
            // stays a candidate.
            WorkAssignment otherWA = workInstruction.getWorkExecution().getCheWorkAssignment();
            if (otherWA != null && !otherWA.getChe().equalsByKey(inWorkAssignment.getChe())) {
                Che otherWaChe = otherWA.getChe();
                JobStepStatus jobStepState = otherWaChe.getCheECState().getJobStepStateEnum();
                
                if(JobStepStatus.EMPTY_AT_GRID.equals(jobStepState)){
                	if (LOGGER.isDebugEnabled()) {
                		LOGGER.debug(String.format("%s is dispatched to %s that is not EMPTY_AT_GRID (%s)", workInstruction.toLogString(), otherWaChe, jobStepState));
                	}
                    continue;
                }
                WorkAssignmentSwapState potentialLiftSwapState = getIsContainerBeingInventoried(Arrays.asList(workInstruction));
                if (potentialLiftSwapState != WorkAssignmentSwapState.SWAPPABLE) {
                    continue;
                }
            }

            // Example: positions "2", "5" and "3" end with "5". A position that does not parse as
            // a number replaces the current pick outright, and a later numeric position can still
            // win only if it beats the last numeric pick.
            try {
                if (aftMostWI == null || Integer.parseInt(workInstruction.getGatePositionOnTruck()) > Integer.parseInt(aftMostWI.getGatePositionOnTruck())) {
                    aftMostWI = workInstruction;
                }
            } catch (NumberFormatException ignored) {
                aftMostWI = workInstruction;
            }
        }

        return aftMostWI;
    }

    /**
     * Dry run of an empty delivery swap: asks the TBD unit merger to validate it and turns an
     * IOException or ValidationException into a CANNOT_SWAP_EMPTY_DELIVERY error. Selecting the
     * container the instruction already holds returns null without validation, as does a
     * successful validation.
     */
    @Nullable
    public XmlRdtError checkSwapEmptyDelivery(
            @NotNull WorkInstruction inWorkInstruction,
            @NotNull Container inSelectedContainer,
            @NotNull IEcn4Context inContext) {
        Container currentContainer = inWorkInstruction.getContainer();
        if (!currentContainer.equalsByKey(inSelectedContainer)) {
            ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
            ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();
            try {
                tbdUnitMerger.validateDelivery(inWorkInstruction, inSelectedContainer);
            } catch (IOException | ValidationException e) {
                return XmlRdtError.create(XmlRdtErrorCode.CANNOT_SWAP_EMPTY_DELIVERY, null,
                        inSelectedContainer.getEquipmentId(), inWorkInstruction.toErrorString(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Sends the swap through the standard messenger, which returns the key of the new work
     * instruction, then blocks until the cache shows that instruction holding the selected
     * container. Any exception, including a wait timeout, becomes a CANNOT_SWAP_EMPTY_DELIVERY
     * error with the exception message. The same container returns null with no request.
     */
    @Nullable
    public XmlRdtError swapEmptyDelivery(
            @NotNull WorkInstruction inWorkInstruction,
            @NotNull Container inSelectedContainer,
            @NotNull IEcn4Context inContext) {
        Container currentContainer = inWorkInstruction.getContainer();
        if (!currentContainer.equalsByKey(inSelectedContainer)) {
            IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
            IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
            try {
                Long newWorkInstructionKey = standardMessenger.swapDelivery(inWorkInstruction, inSelectedContainer);
                waitForSwapped(inWorkInstruction, newWorkInstructionKey, currentContainer, inSelectedContainer, inContext);
            } catch (Exception e) {
                return XmlRdtError.create(XmlRdtErrorCode.CANNOT_SWAP_EMPTY_DELIVERY, null,
                        inSelectedContainer.getEquipmentId(), inWorkInstruction.toErrorString(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Same flow as swapEmptyDelivery, but the request goes through swapChassis; failures are
     * reported with the same CANNOT_SWAP_EMPTY_DELIVERY code.
     */
    @Nullable
    public XmlRdtError swapChassis(
            @NotNull WorkInstruction inWorkInstruction,
            @NotNull Container inSelectedChassis,
            @NotNull IEcn4Context inContext) {
        Container currentContainer = inWorkInstruction.getContainer();
        if (!currentContainer.equalsByKey(inSelectedChassis)) {
            IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
            IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
            try {
                Long newWorkInstructionKey = standardMessenger.swapChassis(inWorkInstruction, inSelectedChassis);
                waitForSwapped(inWorkInstruction, newWorkInstructionKey, currentContainer, inSelectedChassis, inContext);
            } catch (Exception e) {
                return XmlRdtError.create(XmlRdtErrorCode.CANNOT_SWAP_EMPTY_DELIVERY, null,
                        inSelectedChassis.getEquipmentId(), inWorkInstruction.toErrorString(), e.getMessage());
            }
        }
        return null;
    }

    /**
     * Waits through an attribute gate until a WorkInstruction in the cache has the new key and
     * references the selected container. Instructions with other keys are ignored. The new
     * instruction pointing elsewhere is rejected with a reason and keeps the wait going.
     * Exceptions from the gate propagate to the swap methods, which turn them into XmlRdtError
     * values.
     */
    private static void waitForSwapped(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final Long inNewWorkInstructionKey,
            @NotNull final Container inCurrentContainer,
            @NotNull final Container inSelectedContainer,
            @NotNull IEcn4Context inContext) throws Ecn4Exception {
        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
        // The timeout comes from the cache UPDATE_TIMEOUT app setting in milliseconds, defaulting
        // to 5 * 1000 = 5000 ms when unset.
        long delay = inContext.getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5L * 1000);
        gate.waitForRequired(delay, TimeUnit.MILLISECONDS,
                WorkInstruction.class, new AbstractWaitForFilter() {
                    @Override
                    @NotNull
                    public String describe() {
                        return String.format("Verifying work instruction key %s references selected container key %s",
                                inWorkInstruction.getKey(), inCurrentContainer.getKey());
                    }

                    @Override
                    public boolean accept(@NotNull final IDomainObject inCandidate) {
                        WorkInstruction workInstruction = (WorkInstruction) inCandidate;
                        if (!workInstruction.getKey().equals(inNewWorkInstructionKey)) {
                            return false;
                        }
                        Long newContainerKey = workInstruction.getContainer().getKey();
                        Long selectedContainerKey = inSelectedContainer.getKey();
                        // Container keys are compared with equals on boxed Long values, so equal
                        // keys held in different objects still match.
                        if (!newContainerKey.equals(selectedContainerKey)) {
                            reject(workInstruction.toErrorString(), "work instruction does not reference selected container");
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("Expected container key %s, actual container key %s",
                                        selectedContainerKey, newContainerKey));
                            }
                            return false;
                        }

                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Work instruction %s references selected container %s",
                                    workInstruction.toLogString(), inSelectedContainer.toLogString()));
                        }

                        return true;
                    }
                }, false);
    }

    /**
     * Convenience overload that dispatches the new assignment to the CHE of the assignment being
     * replaced.
     */
    @NotNull
    private WorkAssignment swapToNewWorkAssignment(
            @NotNull WorkAssignment inWorkAssignment,
            @NotNull Set<IKeyHolder<WorkInstruction>> inWIKeys)
            throws Ecn4Exception {
        Che che = inWorkAssignment.getChe();
        return swapToNewWorkAssignment(che,inWorkAssignment,inWIKeys);
    }

    /**
     * The order is required. Validation runs first and throws before anything changes. Then the
     * old assignment is undone, the keys are dispatched to the CHE, and finally the job step is
     * set for the new assignment. Swapping undo and dispatch would try to give the CHE a second
     * active assignment.
     */
    @NotNull
    private WorkAssignment swapToNewWorkAssignment(
            @NotNull Che inChe,
            @NotNull WorkAssignment inWorkAssignment,
            @NotNull Set<IKeyHolder<WorkInstruction>> inWIKeys)
            throws Ecn4Exception {

        // Pre-check that the dispatch will be valid before we dispatch the WorkAssignment
        _dispatcher.validateDispatch(inChe.getNaturalKey(), ImmutableList.copyOf(inWIKeys), null, "", "", false);

        _ecOperations.undoWorkAssignment(inWorkAssignment, true);

        WorkAssignment newWorkAssignment =
                _dispatcher.dispatchWorkInstructions(inChe.getNaturalKey(), false,
                        ImmutableList.copyOf(inWIKeys),null, CheMovePurpose.Unknown, "", "",true, false);

        _ecOperations.updateJobStepState(inChe, newWorkAssignment);

        return newWorkAssignment;
    }

    /**
     * Exchanges CHEs between the two CHE assignments with a job step update, and between the two
     * ITV assignments without one. It returns the two assignments now owned by the planned CHE and
     * the planned ITV.
     */
    @NotNull
    private DoubleValue<WorkAssignment, WorkAssignment> swapCheAndItvWorkAssignments(
            @NotNull WorkAssignment inPlannedCheWorkAssignment,
            @NotNull WorkAssignment inPlannedItvWorkAssignment,
            @NotNull WorkAssignment inTargetCheWorkAssignment,
            @NotNull WorkAssignment inTargetItvWorkAssignment)
            throws Ecn4Exception {
        WorkAssignment swappedCheWorkAssignment =
                swapWorkAssignments(inPlannedCheWorkAssignment, inTargetCheWorkAssignment, true);

        WorkAssignment swappedItvWorkAssignment =
                swapWorkAssignments(inPlannedItvWorkAssignment, inTargetItvWorkAssignment, false);

        return new DoubleValue<WorkAssignment, WorkAssignment>(swappedCheWorkAssignment, swappedItvWorkAssignment);

    }

    /**
     * Exchanges the CHEs of two assignments. Example: CHE A holds WA1 and CHE B holds WA2.
     * Afterwards WA1 is on B and WA2 is on A, and WA2 is returned as A's new job. If either side
     * fails validation, the current version of the planned assignment is returned unchanged, and
     * no update is written.
     */
    @NotNull
    private WorkAssignment swapWorkAssignments(
            @NotNull WorkAssignment inPlannedWorkAssignment,
            @NotNull WorkAssignment inTargetWorkAssignment, boolean inIsJobStepStatusUpdate)
            throws Ecn4Exception {
        String message = "Error swapping work assignments";
        // Both assignments are re-read so the CHE exchange and validation work on the current
        // versions, not on possibly stale arguments.
        WorkAssignment wa1 = _workAssignmentHandler.getRequiredCurrentVersion(inPlannedWorkAssignment);
        WorkAssignment wa2 = _workAssignmentHandler.getRequiredCurrentVersion(inTargetWorkAssignment);
        Che che1 = wa1.getChe();
        Che che2 = wa2.getChe();

        if (!validateSwapWorkAssignment(wa1, wa2, che1, che2)) {
            return wa1;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("About to swap %s che %s  with   %s che %s",
                    wa1.toLogString(),che1.toLogString(),  wa2.toLogString(), che2.toLogString()));
        }
        // The exchange happens in memory first and is written through the mapper just after; both
        // updates are needed, or the cache would hold a half-swapped pair.
        wa1.setChe(che2);
        wa2.setChe(che1);


        IWorkAssignmentMapper mapper = _context.getWorkAssignmentMapper();
        mapper.update(wa1);
        mapper.update(wa2);
        // Completion data is refreshed only after both mapper updates, so each assignment sees its
        // new CHE.
        wa1.updateCompletionData(_context);
        wa2.updateCompletionData(_context);

        // Each CHE is recorded as carry CHE on the work executions of the assignment it now holds.
        updateCarryChe(che2, wa1);
        updateCarryChe(che1, wa2);
        // A failure while updating the job steps is logged and rethrown. The CHE exchange above
        // has already been written at that point.
        if (inIsJobStepStatusUpdate) {
            try {
                _ecOperations.updateJobStepState(che2, wa1);
                _ecOperations.updateJobStepState(che1, wa2);

            } catch (Ecn4Exception e) {

                LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                throw e;
            }
        }
        return wa2;
    }

    /**
     * If carry equipment, record the che as carry che in the history of the work executions
     * that have not yet reached carry underway
     *
     * @param inChe            che involved in carry
     * @param inWorkAssignment workAssignment that has just switched from this che
     */
    private void updateCarryChe(@NotNull final Che inChe, @NotNull final WorkAssignment inWorkAssignment) {

        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();

        // Only carry equipment, as decided by CheKind.isCarryEquipment, gets a history entry.
        // Other kinds only log a warning, and an assignment without work instructions stops after
        // a warning.
        if (CheKind.isCarryEquipment(inChe.getCheKind())) {

            List<WorkInstruction> currentWorkInstructions = inWorkAssignment.getWorkInstructions(_context);
            if (currentWorkInstructions.isEmpty()) {
                LOGGER.warn(String.format("No work instruction(s) associated with %s", inWorkAssignment.toLogString()));
                return;
            }
            Date now = TimeUtils.getCurrentTime();
            for (WorkInstruction workInstruction : currentWorkInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // isAfter(moveStage) holds when CARRY_UNDERWAY comes after the execution's stage.
                // Stages before CARRY_UNDERWAY get the new carry CHE stamped with the current
                // time, while CARRY_UNDERWAY and later keep the carry CHE already in their
                // history.
                if (WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(moveStage)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, now, true);
                    workExecutionMapper.update(workExecution);
                } else {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug(String.format("Carry che not updated since %s MoveStage is %s", workExecution.toLogString(), moveStage));
                }
            }
        } else {
            LOGGER.warn(String.format("Carry che not updated since %s is not Carry equipment", inChe.toLogString()));
        }
    }

    /**
     * Returns true when the exchange may go ahead. Each assignment must pass
     * validateWorkInstructionInWorkAssignmentSwap, whose true result means refusal. The target's
     * work instruction keys must also pass dispatch validation for the second CHE. When the key
     * helper returns null, the dispatch check is skipped and the method returns true.
     */
    private boolean validateSwapWorkAssignment(
            @NotNull final WorkAssignment inOldWorkAssignment,
            @NotNull final WorkAssignment inNewWorkAssignment,
            @NotNull Che inChe1,
            @NotNull Che inChe2) {
        //Check that both work assignments can be swapped.
        if (validateWorkInstructionInWorkAssignmentSwap(inOldWorkAssignment, inChe1)) {
            return false;
        }

        if (validateWorkInstructionInWorkAssignmentSwap(inNewWorkAssignment, inChe2)) {
            return false;
        }

        List<WorkInstruction> newWorkInstructions = inNewWorkAssignment.getWorkInstructions(_context);

        List<IKeyHolder<WorkInstruction>> workInstructionKeys =
                WorkInstructionHandler.getWorkInstructionKeys(newWorkInstructions);

        if (workInstructionKeys != null) {
            return validateDispatchWorkAssignment(inChe2.getNaturalKey(),
                    new HashSet<IKeyHolder<WorkInstruction>>(workInstructionKeys));
        }

        return true;
    }

    /**
     * Returns true, meaning refuse, when the assignment is finalized or has no work instructions.
     * It also refuses when the CHE's current assignment is missing or is a different assignment.
     * The last test stops a swap of an assignment that the CHE has since replaced.
     */
    private boolean validateWorkInstructionInWorkAssignmentSwap(
            @NotNull WorkAssignment inWorkAssignment,
            @NotNull final Che inChe) {

        if (inWorkAssignment.isFinalized()) {
            LOGGER.error(String.format( "Cannot Swap %s  because it is finalized", inWorkAssignment.toErrorString()));
            return true;
        } else {
            List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(_context);
            if (workInstructions.isEmpty()) {
                LOGGER.error(String.format("Cannot Swap %s because it has no work instructions", inWorkAssignment.toErrorString()));
                return true;
            }
            WorkAssignment cheWorkAssignment = inChe.getCurrentWorkAssignment(_context);
            if (cheWorkAssignment == null) {

                LOGGER.error(String.format( "Cannot Swap %s with %s because its work assignment is null",
                        inWorkAssignment.toErrorString(),inChe.toErrorString()));
                return true;
            } else if (!cheWorkAssignment.equalsByKey(inWorkAssignment)) {
                LOGGER.error(String.format( "Cannot Swap %s because %s is not equal",
                        inWorkAssignment.toErrorString(),cheWorkAssignment.toErrorString()));
                return true;
            }
        }
        return false;
    }

    /**
     * Re-reads the two planned assignments, whose CHEs may have just been exchanged, and then
     * resets the CHE pair and the ITV pair separately with the same flags.
     */
    public void resetCheAndItvWorkAssignmentDetails(
            @NotNull final WorkAssignment inPlannedCheWorkAssignment,
            @NotNull final WorkAssignment inPlannedItvWorkAssignment,
            @NotNull final WorkAssignment inTargetCheWorkAssignment,
            @NotNull final WorkAssignment inTargetItvWorkAssignment,
            boolean inSwapToNewAssignment,
            final boolean inHadPlannedWorkAssignment){
        WorkAssignment updatedFirstCheWA = _workAssignmentHandler.getRequiredCurrentVersion(inPlannedCheWorkAssignment);
        WorkAssignment updatedFirstItvWA = _workAssignmentHandler.getRequiredCurrentVersion(inPlannedItvWorkAssignment);

        resetWorkAssignmentDetails(updatedFirstCheWA,inTargetCheWorkAssignment,inSwapToNewAssignment,inHadPlannedWorkAssignment);
        resetWorkAssignmentDetails(updatedFirstItvWA,inTargetItvWorkAssignment,inSwapToNewAssignment,inHadPlannedWorkAssignment);
    }

    /**
     * Recomputes estimates after a swap. When a planned assignment existed, its work executions
     * get carry dispatch times. On an exchange, they also get the carry CHE id, and the from-CHE's
     * EC state is refreshed. The target CHE's EC state always gets new job step time, distances,
     * lift time and finish time. The target's work executions get a dispatch time kept from the
     * from-CHE, or a fresh one for a brand new job.
     */
    public void resetWorkAssignmentDetails(
        @Nullable final WorkAssignment inFromWorkAssignment,
        @NotNull final WorkAssignment inTargetWorkAssignment,
        boolean inSwapToNewAssignment,
        final boolean inHadPlannedWorkAssignment) {
        Che targetChe = inTargetWorkAssignment.getChe();
        CheECState targetEcState = targetChe.getCheECState();
        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
        ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();

        // Defaults to the largest representable instant and is replaced by the from-CHE's dispatch
        // time only when a planned assignment exists and that time is set.
        Date fromCheTimeDispatch = BentoInstant.convertMillisToDate(Long.MAX_VALUE);

        // Without a planned assignment, or with a null from-assignment, the from-CHE is left
        // untouched.
        if (inHadPlannedWorkAssignment && inFromWorkAssignment != null) {
            Che fromChe = inFromWorkAssignment.getChe();
            CheECState fromEcState = fromChe.getCheECState();
            fromCheTimeDispatch = fromEcState.getTimeDispatch() != null ? fromEcState.getTimeDispatch() : BentoInstant.convertMillisToDate(Long.MAX_VALUE);
            assert fromCheTimeDispatch != null;

            List<WorkInstruction> fromWorkInstructions = inFromWorkAssignment.getWorkInstructions(_context);
            for (WorkInstruction workInstruction : fromWorkInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();

                // On an exchange, the from-assignment's executions take the target CHE's dispatch
                // time. On a swap to a new assignment, they get the largest instant instead, as
                // the existing comment explains.
                if (!inSwapToNewAssignment) {
                    workExecution.setCarryCheDispatchTime(targetEcState.getTimeDispatch());
                    // Update carry che id unless it is a discharge carried by a truck for a require-handler straddle
                    if (isCarryCheNeedSet(fromChe, workInstruction)){
                        workExecution.setCarryCheId(inFromWorkAssignment.getChe().getCheId());
                    }
                } else {
                    //For swap to new job on Strad, TimeDispatch is not knowable.
                    workExecution.setCarryCheDispatchTime(BentoInstant.convertMillisToDate(Long.MAX_VALUE));
                }

                workExecutionMapper.update(workExecution);
            }

            // The estimates are computed for the from-assignment as it stands now, with whatever
            // CHE it holds after the swap.
            fromEcState.setJobStepCompleteTime(_cheHandler.calcJobStepCompleteTime(fromChe, inFromWorkAssignment));
            fromEcState.setToJobDistance(_cheHandler.calcDistanceToJobStart(fromChe, inFromWorkAssignment));
            fromEcState.setJobDistance(_cheHandler.calcDistanceOfJobCarry(fromChe, inFromWorkAssignment));
            fromEcState.setTimeLift(_cheHandler.calcEstimatedJobLiftTime(fromChe, inFromWorkAssignment));
            fromEcState.setTimeFinish(_cheHandler.calcFinishTime(fromChe, inFromWorkAssignment));
            cheECStateMapper.update(fromEcState);
        }

        // Always update durations on target-che
        targetEcState.setJobStepCompleteTime(_cheHandler.calcJobStepCompleteTime(targetChe, inTargetWorkAssignment));
        // Each estimate is computed from the target CHE and its assignment through CheHandler;
        // these are the values the CHE's job step display relies on.
        targetEcState.setToJobDistance(_cheHandler.calcDistanceToJobStart(targetChe, inTargetWorkAssignment));
        targetEcState.setJobDistance(_cheHandler.calcDistanceOfJobCarry(targetChe, inTargetWorkAssignment));
        targetEcState.setTimeLift(_cheHandler.calcEstimatedJobLiftTime(targetChe, inTargetWorkAssignment));
        targetEcState.setTimeFinish(_cheHandler.calcFinishTime(targetChe, inTargetWorkAssignment));

        List<WorkInstruction> targetWorkInstructions = inTargetWorkAssignment.getWorkInstructions(_context);
        for (WorkInstruction workInstruction : targetWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();

            // Example: a new assignment replacing a planned one keeps the old dispatch time. A new
            // assignment with no planned predecessor sets dispatch time to now, on both the CHE
            // state and the executions, and zeroes the carry distance history.
            if (inSwapToNewAssignment) {
                // We created a new work assignment

                if (inHadPlannedWorkAssignment) {
                    // We are replacing an existing work assignment on the CHE, keep its timeDispatch
                    workExecution.setCarryCheDispatchTime(fromCheTimeDispatch);
                } else {
                    // With no original work assignment, set a new timeDispatch and reset the carry distance
                    Date timeDispatch = new Date();
                    // The target EC state's dispatch time is updated in memory here and written by
                    // the cheECStateMapper update after the loop.
                    targetEcState.setTimeDispatch(timeDispatch);
                    workExecution.setHistoryCarryDistance(0L);
                    workExecution.setCarryCheDispatchTime(timeDispatch);
                }
            } else {
                // We are swapping with an existing work assignment,
                // so keep the original timeDispatch
                workExecution.setCarryCheDispatchTime(fromCheTimeDispatch);
            }

            workExecutionMapper.update(workExecution);
        }

        cheECStateMapper.update(targetEcState);
    }

    /**
     * Returns false in one case only: a DSCH work instruction, a straddle in REQUIRE_HANDLER mode,
     * and a current carry CHE, looked up by id, that is a TRUCK. Every other case, including an
     * unknown carry CHE id, allows the carry CHE id to be updated.
     */
    private boolean isCarryCheNeedSet(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction)
    {
        if (!WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Update carryChe Id, WI >%s< Move kind isn't Discharge", inWorkInstruction.toLogString()));
            }
            return true;
        } else {
            // For Single Straddle, if  the current Carry CHE is a TRUCK
            if(CheKind.STRAD.equals(inChe.getCheKindEnum()) && CheOperatingMode.REQUIRE_HANDLER.equals(inChe.getCheOperatingModeEnum()))
            {
                // The lookup uses the carry CHE id already stored on the work execution, before
                // any update.
                Che carryChe = _cheHandler.getCheByCheID(inWorkInstruction.getWorkExecution().getCarryCheId());
                if (carryChe != null && CheKind.TRUCK.equals(carryChe.getCheKindEnum())) {
                    LOGGER.warn(String.format("Don't update carryChe Id, As current Carry che is Truck and target che is Straddle in require handler operational mode for WI >%s<", inWorkInstruction.toLogString()));
                    // Do not update carry che id when it's discharge and current carry che is a truck and target che is a Strad
                    return false;
                }
                // else straddle already carrying load.> allow to update the carry che id
            }
            // not single strad or not require handler pattern
            return true;
        }
    }

    /**
     * This method either swaps the dischargedContainer to waiting Strad or dispatches the waiting job to a strad.
     */

    public void swapDischargedContainerAtQuayToWaitingStrad(
            @NotNull final CheNaturalKey inCheNaturalKey,
            @NotNull final Collection<IKeyHolder<WorkInstruction>> inIKeyHolder) {
        // The whole takeover runs as one write action. Missing CHE, empty key list and unknown
        // work instruction are logged and end the action without an exception.
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) throws Ecn4Exception {

                final Che straddleChe = _cheHandler.getCheByNaturalKey(inCheNaturalKey);

                if (null == straddleChe) {
                    LOGGER.error(String.format("Unable to swap because can not find che with key %s", inCheNaturalKey));
                    return;
                }

                if (inIKeyHolder.isEmpty()) {

                    LOGGER.error(String.format("Empty Collection...No more Work instructions"));
                    return;
                }

                // Only the first key in iteration order is used to find the holding assignment.
                // All keys are dispatched when a new assignment is created.
                IKeyHolder<WorkInstruction> workInstructionIKeyHolder = (IKeyHolder<WorkInstruction>) CollectionUtils.get(inIKeyHolder, 0);
                final WorkInstruction dischargedWorkInstruction = _workInstructionHandler.get(workInstructionIKeyHolder);

                if (null == dischargedWorkInstruction) {
                    LOGGER.error(String.format("Unable to swap because can not find WI with key %s",workInstructionIKeyHolder.getKey().toString()));
                    return;
                }

                final WorkAssignment straddleCheWorkAssignment = straddleChe.getCurrentWorkAssignment(_context);
                WorkAssignment dischargedWorkAssignment = dischargedWorkInstruction.getWorkExecution().getCheWorkAssignment();

                // With no holding assignment, the straddle's current assignment is undone and
                // replaced by a new one with all the given keys. The straddle's current assignment
                // must not be null for the undo step.
                if (null == dischargedWorkAssignment) {

                    if(LOGGER.isInfoEnabled())
                        LOGGER.info(String.format("%s WorkInstruction does not have a Work Assignment, So creating new WA before" +
                                        "swapping with %s..",
                                inIKeyHolder.toString(), straddleChe.toLogString()));

                    swapToNewWorkAssignment(straddleChe, straddleCheWorkAssignment,
                            ImmutableSet.copyOf(inIKeyHolder));

                    if(LOGGER.isInfoEnabled())
                        LOGGER.info(String.format("Successfully swapped %s with Che %s",
                                inIKeyHolder.toString(), straddleChe.toLogString()));
                    return;
                }

                Che swappableStraddleChe = dischargedWorkAssignment.getChe();

                // The straddle already holds the container, so nothing is changed.
                if (inCheNaturalKey.equals(swappableStraddleChe.getNaturalKey())) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Swappable and Dispatched Ches are same %s.. Skipping the swapping",
                                straddleChe.toLogString()));
                    }
                    return;
                }

                String loggingMessage = String.format("%s che %s  with   %s che %s",
                        dischargedWorkAssignment.toLogString(), swappableStraddleChe.getNaturalKey(),
                        straddleCheWorkAssignment.toLogString(), straddleChe.getNaturalKey());

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("About to swap %s", loggingMessage));
                }

                // The holder's assignment is passed as the planned side, so the holder receives
                // the straddle's old job and the straddle receives the discharged container's job.
                swapWorkAssignments(dischargedWorkAssignment, straddleCheWorkAssignment, true);

                if (LOGGER.isInfoEnabled())
                    LOGGER.info(String.format("Successfully swapped %s", loggingMessage));
            }
        };

        ActionResult<Void> actionResult = action.execute();

        // Failures are logged and not rethrown, so the caller carries on, as the message says,
        // with the next point of work.
        if (actionResult.hasException()) {
            String message = String.format("Swap failed %s with %s  moving to next POW", inCheNaturalKey.toString(),
                    inIKeyHolder.toString());
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);

        }
    }

    /**
     * Turns a dispatch validation failure (Ecn4Exception) into false, logged at info. Other
     * runtime exceptions are not caught. The set is copied into a list because validateDispatch
     * takes a list.
     */
    private boolean validateDispatchWorkAssignment(@NotNull CheNaturalKey inCheNaturalKey, @NotNull Set<IKeyHolder<WorkInstruction>> inWorkInstructionKeys) {
        try {
            _dispatcher.validateDispatch(inCheNaturalKey, new ArrayList<IKeyHolder<WorkInstruction>>(inWorkInstructionKeys), null, "", "", false);
        } catch (Ecn4Exception ecn4exception) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Not eligible to Swap due to %s", ecn4exception.getMessage()));
            }
            return false;
        }

        return true;
    }


    /**
     * Named booleans for the inSwapToNewAssignment and inHadPlannedWorkAssignment arguments of
     * resetWorkAssignmentDetails, so call sites read as intent rather than bare true or false.
     */
    @NotNull
    public static final Boolean SWAP_TO_NEW_WA = true;
    @NotNull
    public static final Boolean SWAP_TO_EXISTING_WA = false;
    @NotNull
    public static final Boolean PLANNED_WORK_ASSIGNMENT = true;
    @NotNull
    public static final Boolean NO_PLANNED_WORK_ASSIGNMENT = false;

    /**
     * App setting key that decides whether a manually dispatched CHE may still be swapped.
     */
    public static final String SETTING_SWAP_ON_MANUAL_DISPATCH = "com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH";
    /**
     * A CHE that is not manually dispatched may always swap. A manually dispatched CHE may swap
     * only if the setting is true, and an unset setting counts as false. It is public so that
     * callers outside the swap checks apply the same rule.
     */
    public boolean isSwapAllowedForManualDispatch(@NotNull final CheECState inCheECState) {
        if (!inCheECState.getManualDispatch()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Swap allowed: %s is NOT Manually dispatched", inCheECState.toLogString()));
            }
            return true;
        }

        AppSetting appSetting = _context.getAppSettings().getSetting(SETTING_SWAP_ON_MANUAL_DISPATCH);
        boolean swapAllowed = appSetting.booleanValue(false);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is Manually dispatched and %s", inCheECState.toLogString(), appSetting));
        }

        return swapAllowed;
    }

    /**
     * Shared by every collaborator built in the constructor, and passed to the actions and helpers
     * that read the cache.
     */
    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;
    @NotNull
    private final RehandleOperations _rehandleOperations;
    @NotNull
    private final EcOperations _ecOperations;
    @NotNull
    private final CheHandler _cheHandler;
    /**
     * Source of all work instructions for the ship candidate search; it is fetched once in the
     * constructor by name.
     */
    @NotNull
    private final WorkInstructionByWorkExecutionIndexer _workInstructionByWorkExecutionIndexer;
    /**
     * Used both to validate dispatches without changing anything and to dispatch the key sets of
     * new assignments.
     */
    @NotNull
    private final Dispatcher _dispatcher;
    /**
     * Used at three levels: trace lines for each rejected candidate, debug lines for swap
     * decisions, and error lines for missing parameters and failed swaps.
     */
    private static final Logger LOGGER = Logger.getLogger(SwapOperations.class);
}
