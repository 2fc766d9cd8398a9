package com.talbero.ecn4.model.impl;
import com.google.common.collect.ImmutableList;
import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ConstantConditions")
public class EcOperations {

    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

    @NotNull
    protected final IEcn4Context _context;

    @NotNull
    private final CheHandler _cheHandler;

    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;

    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;

    /**
     * This method is called when the dispatching Client logic requests an WorkAssignment to be dispatched to a Che.
     *
     * @param inWorkAssignment the work assignment to be dispatched
     * @param inWorkInstructionKeys keys of the work instructions to be dispatched
     * @param inManuallyDispatched true if manually dispatched; otherwise false
     * @throws Ecn4Exception If the dispatch action fails.
     */
    public void dispatchWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                       @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                       final Boolean inManuallyDispatched) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dispatching " + inWorkAssignment.toLogString() + "...");
        }
        final AbstractWriteAction<Void> dispatchAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // The work assignment is read again inside the write action so that its CHE and
                // state come from the current version, not the caller's copy. An exception thrown
                // here makes the action fail, and it is then raised as an Ecn4Exception below.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set",
                                                                            currentWorkAssignment.toErrorString()));
                }

                List<WorkInstruction> workInstructions = _workInstructionHandler.getActiveWorkInstructions(inWorkInstructionKeys);
                if (workInstructions.isEmpty()) {
                    throw new IllegalArgumentException(String.format("%s has no WorkInstruction set",
                                                                            currentWorkAssignment.getNaturalKey()));
                }

                // Only a dispatch to a CHE that is not a TT clears the finish and step times of
                // the truck linked to the work instructions. A TT dispatch sets its own times
                // below.
                if (!CheKind.isTT(che.getCheKind())) {
                    updateDispatchTruckChe(workInstructions);
                }

                CheECState ecState = che.getECState();
                // The dispatch time stamped here is the one copied into every work execution
                // history entry in dispatchWorkInstruction, so it has to be set before that loop
                // runs.
                ecState.setTimeDispatch(new Date());

                // Qualifiers are the location type followed by a space.
                Character locType = workInstructions.get(0).getLocType();
                if (locType != null) {
                    ecState.setCheQualifiers(locType + " ");
                }

                // Set the anticipated distances, times etc.
                Long distanceToStart = _cheHandler.calcDistanceToJobStart(che, currentWorkAssignment);
                ecState.setToJobDistance(distanceToStart);

                Long distanceToCarry = _cheHandler.calcDistanceOfJobCarry(che, currentWorkAssignment);
                ecState.setJobDistance(distanceToCarry);

                Date liftTime = _cheHandler.calcEstimatedJobLiftTime(che, currentWorkAssignment);
                ecState.setTimeLift(liftTime);

                Date finishTime = _cheHandler.calcFinishTime(che, currentWorkAssignment);
                ecState.setTimeFinish(finishTime);

                Date jobStepCompleteTime = _cheHandler.calcJobStepCompleteTime(che, currentWorkAssignment);
                ecState.setJobStepCompleteTime(jobStepCompleteTime);

                boolean cheNeedsOHFrame = _cheHandler.calcIfCheNeedsOHFrame(che, currentWorkAssignment);
                ecState.setHasOverheightGear(cheNeedsOHFrame);

                // The flag is only ever set to true here and never cleared on dispatch, so a job
                // once dispatched manually keeps the CHE marked against swaps until something else
                // resets it.
                if(inManuallyDispatched){ //Setting the manual dispatch flag, so that it would not be swaped by other job
                    ecState.setManualDispatch(inManuallyDispatched);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Setting ManualDispatch attribute for CheEcState of Che %s this should prevent swaps", che.toLogString()));
                    }
                }

                // A TT gets the handler that belongs to it
                CheHandler cheHandler = CheKind.isTT(che.getCheKind()) ? CheHandler.getCheHandler(che, _context) : _cheHandler;
                JobStepStatus newState = cheHandler.getCurrentJobStepState(che, currentWorkAssignment);
                ecState.setJobStepStateEnum(newState);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                // The CHE state is stored before the work instructions are dispatched, because
                // each dispatch reads the dispatch time back from the current CHE.
                cheECStateMapper.update(ecState);

                // Each work instruction is dispatched within the same write action. A failure in
                // any of them fails the whole dispatch.
                for (WorkInstruction workInstruction : workInstructions) {
                    dispatchWorkInstruction(workInstruction, che);
                }
            }
        };

        ActionResult<Void> actionResult = dispatchAction.execute();

        // Failures inside the action are returned in the result rather than thrown, so they are
        // logged and rethrown here.
        if (actionResult.hasException()) {
            final String message = "Error dispatching work assignment";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(("...dispatched %s"), inWorkAssignment.toLogString()));
        }
    }

    /**
     * Invalidates TFNS and JBST of the TT carrying the given work instructions so that the dispatching client
     * recalculates them.
     *
     * @param inWorkInstructions the work instructions being dispatched
     */
    private void updateDispatchTruckChe(List<WorkInstruction> inWorkInstructions) {
        // The loop stops at the first work instruction that has no open ITV assignment or whose
        // truck is not a TT. A missing truck CHE on an open ITV assignment fails the dispatch.
        for (WorkInstruction workInstruction : inWorkInstructions) {
            WorkExecution we = workInstruction.getWorkExecution();
            WorkAssignment itvWA = we.getItvWorkAssignment();
            if (itvWA == null) {
                return;
            }

            if (itvWA.isFinalized()) {
                return;
            }

            Che truckChe = itvWA.getChe();
            if (truckChe == null) {
                throw new IllegalArgumentException(String.format("%s has no truck Che set",
                        itvWA.toErrorString()));
            }

            if (!CheKind.isTT(truckChe.getCheKind())) {
                return;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Invalidating %s TFNS and JBST for %s dspatching client will recalculate",
                        truckChe.toLogString(), workInstruction.toLogString()));
            }

            // A date that never occurs effectively clears the value
            Date neverOccurredDate = BentoInstant.convertMillisToDate(Long.MAX_VALUE);

            ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
            CheECState ecState = truckChe.getECState();
            ecState.setTimeFinish(neverOccurredDate);
            ecState.setJobStepCompleteTime(neverOccurredDate);
            cheECStateMapper.update(ecState);
        }
    }

    /**
     * This method dispatches a work instruction to a Che. It's not meant to be called by anything outside this service.
     *
     * @param inWorkInstruction the work instruction to be dispatched
     * @param inChe the Che the work instruction should be assigned to
     */
    @SuppressWarnings({"ConstantConditions", "UnusedParameters"})
    private void dispatchWorkInstruction(@NotNull final WorkInstruction inWorkInstruction,
                                         @NotNull final Che inChe) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dispatching " + inWorkInstruction.toLogString() + " to " + inChe.toLogString() + "...");
        }
        // Both the work instruction and the CHE are reloaded to their current versions before the
        // work execution is changed.
        WorkInstruction currentWorkInstruction = _workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
        Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);

        WorkExecution workExecution = currentWorkInstruction.getWorkExecution();
        CheECState ecState = currentChe.getCheECState();
        CheOperatingMode currentCheOperatingMode = currentChe.getCheOperatingModeEnum();
        // A missing operating mode is treated as UNKNOWN and a missing move kind as OTHR. Both
        // fall into the default cases, which add no history entries beyond the dispatch time.
        CheOperatingMode operatingMode = (currentCheOperatingMode != null ? currentCheOperatingMode : CheOperatingMode.UNKNOWN);
        WorkInstructionMoveKind moveKind = (currentWorkInstruction.getMoveKindEnum() != null ?
                                                   currentWorkInstruction.getMoveKindEnum() : WorkInstructionMoveKind.OTHR);


        // A TT dispatch marks the ITV dispatch and the fetch. Other CHEs mark the EC dispatch and
        // are recorded as FETCH, except for RECV moves.
        if (CheKind.isTT(inChe.getCheKind())) {
            workExecution.setEcStateItvDispatch(true);
            workExecution.setSetFetch(currentWorkInstruction, _context);
        } else {
            workExecution.setEcStateDispatch(true);
            if (!WorkInstructionMoveKind.RECV.equals(moveKind)) {
                workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
            }
        }
        workExecution.setHistoryDispatchTime(ecState.getTimeDispatch());

        switch (operatingMode) {
            case REQUIRE_HANDLER:
            case CRANE:
                // Carry equipment, or a crane moving within its own block, is the carry CHE
                if (CheKind.isCarryEquipment(inChe.getCheKind()) || currentWorkInstruction.isPlannedToSameBlock(_context)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                }

                // Before the carry is underway the CHE is the FETCH, afterwards it is the PUT
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // A null move stage counts as not before CARRY_UNDERWAY, so the CHE falls through
                // to the PUT branch. RECV moves also go to PUT even when the carry has not
                // started.
                if ((moveStage != null && moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY))
                        && !WorkInstructionMoveKind.RECV.equals(moveKind)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
                    // A carry CHE id of 0 means no carry CHE has been set. The extra PUT entry for
                    // an ASC is only written once one exists.
                    if (workExecution.getCarryCheId() != 0L) {
                        // An ASC is also the PUT once a carry CHE is set
                        if (CheKind.ASC.equals(inChe.getCheKindEnum())) {
                            workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                        }
                    }
                }
                else {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                }
                break;

            // A truck records only the carry dispatch time. No history CHE is set for it.
            case TRUCK:
                // Only the carry dispatch time is recorded
                workExecution.setCarryCheDispatchTime(ecState.getTimeDispatch());
                break;

            case SELF_COMPLETE:
                workExecution.setCarryCheDispatchTime(ecState.getTimeDispatch());
                // For a rail or vessel discharge, the CHE is both the PUT and the CARRY. Vessel
                // equipment on a DSCH move is also the FETCH.
                if (moveKind.isRailOrVesselDischarge()) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), false);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    if (CheKind.isVesselEquipment(inChe.getCheKind()) && WorkInstructionMoveKind.DSCH.equals(moveKind)) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), true);
                    }
                }
                else if (WorkInstructionMoveKind.LOAD.equals(moveKind) || WorkInstructionMoveKind.RLOD.equals(moveKind)) {

                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    if (CheKind.isVesselEquipment(inChe.getCheKind()) && WorkInstructionMoveKind.LOAD.equals(moveKind)) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                    }
                }
                else if (WorkInstructionMoveKind.DLVR.equals(moveKind)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), true);

                    // Carry equipment is also the carry CHE
                    if (CheKind.isCarryEquipment(inChe.getCheKind())) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    }
                }
                else if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
                    // RECV as a PUT
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                    // Carry equipment is also the carry CHE
                    if (CheKind.isCarryEquipment(inChe.getCheKind())) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    }
                }
                else {
                    // For move kinds not handled above, the old put and fetch distances and
                    // dispatch times are cleared first. The CHE is then recorded as FETCH, PUT and
                    // CARRY for the whole move.
                    workExecution.setHistoryPutCheDistance(0L);
                    workExecution.setPutCheDispatchTime(null);

                    workExecution.setHistoryFetchCheDistance(0L);
                    workExecution.setFetchCheDispatchTime(null);

                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                }
                break;

            default:
                break;
        }

        // The anticipated CHEs are guessed after all history entries are set, so the guess can use
        // them.
        workExecution.guessAnticipatedChes(currentWorkInstruction, inChe, _context);
        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
        workExecutionMapper.update(workExecution);
        // The set flags are reset only after the mapper update, so the update still sees which
        // fields changed during this dispatch.
        workExecution.resetSetBooleans();

        // This runs after the work execution has been written, so the TBD unit is marked only once
        // the dispatch history is stored.
        if (currentWorkInstruction.isDispatchedToTbdUnit()) {
            processTBDUnitDispatch(inChe, currentWorkInstruction);
        }
        registerDispatchECEvent(currentChe, currentWorkInstruction);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...dispatched " + inWorkInstruction.toLogString() + " to " + inChe.toLogString());
        }
    }

    /**
     * Marks the unit as considered by the particular crane or ITV
     * @param inChe Crane or ITV
     * @param inCurrentWorkInstruction Dispatched work instruction
     */
    private void processTBDUnitDispatch(@NotNull Che inChe, @NotNull WorkInstruction inCurrentWorkInstruction) {
        // The cast assumes that a work instruction dispatched to a TBD unit always carries a
        // TbdUnit. A null unit is only logged, and the dispatch still goes on.
        TbdUnit tbdUnit = (TbdUnit)inCurrentWorkInstruction.getUnit();
        if (tbdUnit == null) {
            LOGGER.error(String.format("%s is dispatched to a null TBD unit", inCurrentWorkInstruction.toErrorString()));
            return;
        }
        tbdUnit.setIsConsideredByChe(inChe);
        ITbdUnitMapper tbdUnitMapper = _context.getTbdUnitMapper();
        tbdUnitMapper.update(tbdUnit);
    }

    public void completeWorkAssignmentResetRequest(@NotNull final WorkAssignment inWorkAssignment) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
        }

        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che workChe = currentWorkAssignment.getChe();

                // The CHE may be missing. Completion still goes ahead, and the state reset to IDLE
                // at the end is skipped.
                CheECState ecState = (workChe != null ? workChe.getECState() : null);

                final Date currentTime = new Date();
                List<WorkAssignment.CompletionData> completionData = currentWorkAssignment.getCompletionData();
                if (workChe == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s",
                                                     currentWorkAssignment.toLogString()));
                }

                List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(_context);

                // Missing work instructions are only logged.
                if (currentWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s",
                                                     currentWorkAssignment.toLogString()));
                }

                // REJECTED and COMPLETED assignments are only logged as warnings. They are still
                // marked COMPLETED and their work instructions are completed again.
                WorkAssignmentStatus status = currentWorkAssignment.getStatusEnum();
                if (status != null && status.equals(WorkAssignmentStatus.REJECTED)) {
                    LOGGER.warn(String.format("Handle Exception Case: Work assignment %s being cancelled is REJECTED",
                                                     currentWorkAssignment.toLogString()));
                }
                if (status != null && status.equals(WorkAssignmentStatus.COMPLETED)) {
                    LOGGER.warn(String.format("Handle Exception Case: Work assignment %s being cancelled is COMPLETED",
                                                     currentWorkAssignment.toLogString()));
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Validation of all %d completion data elements successful", completionData.size()));
                }

                currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);

                // Completion is done without a put position or unit data, and with an empty list,
                // using a single timestamp for all the work instructions.
                completeWorkInstructions(currentWorkInstructions, workChe, null, null, ImmutableList.of(), currentTime);

                // Remove the remaining associations of promoted work instructions.
                removePromotedWorkInstructions(workChe, currentWorkInstructions);

                IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                workAssignmentMapper.update(currentWorkAssignment);
                for (WorkInstruction workInstruction : currentWorkInstructions) {
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    // Each work execution is forced to COMPLETE, whatever stage it had reached.
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                }

                if (ecState != null) {
                    // Put the CHE back into idle
                    ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                    final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);
                }

            }
        };

        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error completing " + inWorkAssignment.toErrorString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
        }
    }

    /**
     * Frees the ITV from which a handler lifted its carried work instructions: carries underway are set to
     * CARRY_COMPLETE and the extra truck state changes are handled.
     *
     * @param inWorkAssignment the work assignment of the handler
     * @param inUnits the units involved
     * @throws Ecn4Exception If the action fails.
     */
    public void freeTruckFromWorkInstruction(@NotNull WorkAssignment inWorkAssignment, @NotNull List<IUnit> inUnits) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Freeing Truck from WI %s...", inWorkAssignment.toLogString()));
        }

        // A new CheHandler is created for this call, and the action uses it to find the carried
        // work instructions.
        final CheHandler cheHandler = new CheHandler(_context);

        final AbstractAction<DoubleValue<DischargeInfo, List<String>>> action = new AbstractWriteAction<DoubleValue<DischargeInfo, List<String>>>(_context) {

            @Override
            protected void run(final ActionResult<DoubleValue<DischargeInfo, List<String>>> inResult) {
                WorkAssignment workCheWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che workChe = workCheWorkAssignment.getChe();

                if (workChe == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", workCheWorkAssignment.toLogString()));
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null, Collections.<String>emptyList()));
                    return;
                }

                // Only a CHE in REQUIRE_HANDLER mode frees a truck. Every other case returns a
                // null DischargeInfo, so the extra truck state changes below are skipped.
                if (!CheOperatingMode.REQUIRE_HANDLER.equals(workChe.getCheOperatingModeEnum())) {
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null, Collections.<String>emptyList()));
                    return;
                }


                List<WorkInstruction> carriedWorkInstructions = cheHandler.getCheCarriedWorkInstructions(workChe);

                if (carriedWorkInstructions.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Handle Exception Case: No work instruction(s) associated with %s",
                                                          workCheWorkAssignment.toLogString()));
                    }
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null, Collections.<String>emptyList()));
                    return;
                }

                // The set of source ITVs is passed to the DischargeInfo empty. It is not filled
                // here.
                Set<CheNaturalKey> sourceItvs = new HashSet<CheNaturalKey>();
                Che liftedFromItv = getLiftedFromItv(workChe, carriedWorkInstructions, _context);

                if(liftedFromItv != null) {
                    List<String> tkposes = new ArrayList<String>();
                    DischargeInfo dischargeInfo = new DischargeInfo(null, liftedFromItv.getNaturalKey(), inUnits, sourceItvs);

                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();

                    for (WorkInstruction workInstruction : carriedWorkInstructions) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // Only carries that are underway move to CARRY_COMPLETE. Work instructions
                        // at any other stage are left unchanged.
                        if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Setting %s to have ms CARRY_COMPLETE", workInstruction.toLogString()));
                            }

                            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
                            workExecutionMapper.update(workExecution);
                        }
                    }

                    // The position list returned here is empty. It is still passed on with the
                    // DischargeInfo.
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(dischargeInfo , tkposes));
                } else {
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null , Collections.<String>emptyList()));
                }
            }
        };

        final ActionResult<DoubleValue<DischargeInfo, List<String>>> actionResult = action.execute();

        if (actionResult.hasException()) {
            final String message = "Error freeing truck " + inWorkAssignment.toErrorString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        final DoubleValue<DischargeInfo, List<String>> retVal = actionResult.getResultValue();
        assert retVal != null;
        final DischargeInfo dischargeInfo = retVal.getFirst();

        if(dischargeInfo != null) {
            final List<String> tkposes = retVal.getSecond();
            assert tkposes != null;
            // The extra truck state changes run after the write action has finished, and only when
            // an ITV was found.
            handleExtraTruckStateChanges(dischargeInfo, tkposes);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...freed truck %s", inWorkAssignment.toLogString()));
            }
        }
    }
}
