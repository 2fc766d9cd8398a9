package com.talbero.ecn4.model.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {

    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

    @NotNull
    protected final IEcn4Context _context;
    @NotNull
    private final ContainerHandler _containerHandler;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;
    @NotNull
    private final PointOfWorkHandler _pointOfWorkHandler;
    @NotNull
    private final Dispatcher _dispatcher;

    /**
     * Runs as one write action; any failure is logged and rethrown as Ecn4Exception, and then the
     * end of undo is not logged.
     */
    public void undoWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                   final boolean inApplyDispatchLock) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Undoing %s...", inWorkAssignment.toLogString()));
        }
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // Works on the current stored version, not on the possibly stale argument.
                final WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                final Che che = currentWorkAssignment.getChe();
                final CheECState ecState = (che != null) ? che.getECState() : null;
                // One timestamp taken before the loop is used as the che state's last time.
                final Date currentTime = new Date();
                if (che == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                }
                // An empty list is only logged; the che state reset and the removal still run.
                List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(_context);
                if (workInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", currentWorkAssignment.toLogString()));
                }
                for (final WorkInstruction workInstruction : workInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Undoing " + workInstruction.toLogString() + "...");
                    }
                    // Each instruction's move stage is rolled back before its dispatch flag and
                    // assignment link for the che kind are cleared.
                    _workInstructionHandler.rollbackMoveStage(workInstruction);
                    if (che != null) {
                        workExecution.setEcStateDispatchByCheKind(che, false);
                        workExecution.setWorkAssignmentByCheKind(che, null);
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("...successfully undid " + workInstruction.toLogString());
                    }
                }
                // A logged out che keeps its job step state; any other state is reset to IDLE.
                if (ecState != null && JobStepStatus.LOGGED_OUT != ecState.getJobStepStateEnum()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Undoing " + che.toLogString());
                    }
                    ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                    ecState.setLastTime(currentTime);
                    // clear nominated chassis and chassis fetch bit for truck tractors
                    if (CheKind.isTT(che.getCheKind()) && ecState.getHasTrailerEnum() == HasTrailer.HAS_NOMINATED_TRAILER) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Clearing nominated chassis information, and chassis fetch bit for " + che.toLogString());
                        }
                        ecState.setHasTrailerEnum(HasTrailer.DOES_NOT_HAVE_TRAILER);
                        ecState.setAttachedChassisId("");
                        ecState.setChassisFetchReq(false);
                    }
                    // inApplyDispatchLock sets manual dispatch on the che so the che can hold off
                    // further automatic dispatch after the undo.
                    ecState.setManualDispatch(inApplyDispatchLock);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("...successfully undid " + che.toLogString());
                    }
                }
                //Update all changes we've made to objects.
                for (final WorkInstruction workInstruction : workInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                }
                final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                // The assignment is removed even when it has no che or no instructions, both of
                // which are only logged.
                workAssignmentMapper.remove(currentWorkAssignment);
                if (ecState != null) {
                    final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);
                }
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        // The error is logged here before being wrapped, so callers need not log it again.
        if (actionResult.hasException()) {
            final String message = "Error undoing work assignment";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...undid %s", inWorkAssignment.toLogString()));
        }
    }

    /**
     * Detaches the work instruction from the work assignment, leaving its move stage unchanged.
     */
    public void undispatchWorkInstructionLeaveMoveStage(@NotNull final WorkAssignment inWorkAssignment,
                                                        @NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Detaching %s from %s leaving the move stage unchanged...", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
        // TRUE means the move stage is left unchanged.
        undispatchWorkInstruction(inWorkAssignment, inWorkInstruction, Boolean.TRUE);
    }

    /**
     * Detaches the work instruction from the work assignment, rolls back its move stage and updates
     * completion data for the work assignment. A carry underway move is reset to PLANNED, or to
     * CARRY_READY for a rail or vessel discharge sitting in a transfer zone.
     */
    public void undispatchWorkInstruction(@NotNull final WorkAssignment inWorkAssignment,
                                          @NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Detaching %s from %s...", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
        undispatchWorkInstruction(inWorkAssignment, inWorkInstruction, Boolean.FALSE);
    }

    /**
     * Runs as one write action; a failure is logged and rethrown as Ecn4Exception.
     */
    private void undispatchWorkInstruction(@NotNull final WorkAssignment inWorkAssignment,
                                           @NotNull final WorkInstruction inWorkInstruction,
                                           final boolean inIgnoreMoveStage) throws Ecn4Exception {
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                // The current version is used for the work execution, but the move kind and
                // container are read from the argument.
                final WorkInstruction currentWorkInstruction = _workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                final WorkExecution workExecution = currentWorkInstruction.getWorkExecution();
                final Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                }
                // The public overload passes TRUE here to skip both the CARRY_UNDERWAY reset and
                // rollbackMoveStage; only the assignment links and dispatch flags are cleared.
                if (inIgnoreMoveStage == false) {
                    if (WorkExecutionMoveStage.CARRY_UNDERWAY == workExecution.getMoveStageEnum()) {
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                        final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
                        if (moveKind != null && moveKind.isRailOrVesselDischarge()) {
                            final Container container = inWorkInstruction.getContainer();
                            final PositionableHandler positionableHandler = new PositionableHandler(_context);
                            final IXpsYardBin fromBin = positionableHandler.getBin(container);
                            // The CARRY_READY override applies only when the container sits in a
                            // yard stack whose block is a transfer zone block; any other bin
                            // leaves the stage at PLANNED.
                            if (fromBin instanceof XpsYardStack) {
                                final IXpsYardBlock fromBlock = fromBin.getBlock();
                                if (fromBlock instanceof XpsTransferZoneBlock) {
                                    // The second setMoveStageEnum call replaces the PLANNED set
                                    // just above, so order matters: PLANNED must come first as the
                                    // default.
                                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                                }
                            }
                        }
                    }
                    // Runs after the CARRY_UNDERWAY handling, so the rollback sees the stage
                    // already reset to PLANNED or CARRY_READY.
                    _workInstructionHandler.rollbackMoveStage(currentWorkInstruction);
                }
                // A null che clears both the ITV and the che side, since the kind of the detached
                // assignment cannot be told; otherwise only the side matching the che kind is
                // cleared.
                if (che == null || CheKind.isTT(che.getCheKind())) {
                    workExecution.setItvWorkAssignment(null);
                    workExecution.setEcStateItvDispatch(false);
                }
                if (che == null || !CheKind.isTT(che.getCheKind())) {
                    workExecution.setCheWorkAssignment(null);
                    workExecution.setEcStateDispatch(false);
                }
                final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                workExecutionMapper.update(workExecution);
                // Completion data is recomputed after the detach so the assignment no longer
                // counts this instruction.
                currentWorkAssignment.updateCompletionData(_context);
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error detaching work instruction from work assignment";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...detached %s from %s", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
    }

    private void dispatchToITVWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                             @NotNull final WorkInstruction inWorkInstruction) {
        // Runs inside the caller's action; it writes nothing to the mappers itself.
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        workExecution.setItvWorkAssignment(inWorkAssignment);
        final Che dispatchedChe = inWorkAssignment.getChe();
        dispatchWorkInstruction(inWorkInstruction, dispatchedChe);
        inWorkAssignment.updateCompletionData(_context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...assigned and dispatched %s to %s", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
    }

    /**
     * The eligibility check runs before any field is changed, so a rejected che leaves the
     * instruction as it was.
     */
    private void validateAndDispatchITVWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                                      @NotNull final WorkInstruction inWorkInstruction) {
        final Che dispatchedChe = inWorkAssignment.getChe();
        validateTTEligible(inWorkInstruction, dispatchedChe);
        dispatchToITVWorkAssignment(inWorkAssignment, inWorkInstruction);
    }

    /**
     * Eligibility of the new che is checked before the old assignment is touched, so a failing
     * check leaves the instruction on its old assignment.
     */
    private void rollbackExistingAndDispatchToNewWorkAssignment(@NotNull final WorkAssignment inRollBackWorkAssignment,
                                                                @NotNull final WorkAssignment inNewWorkAssignment,
                                                                @NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
        final Che dispatchedChe = inNewWorkAssignment.getChe();
        // if the new itv candidate has too many open jobs, then do not proceed
        validateTTEligible(inWorkInstruction, dispatchedChe);
        undispatchWorkInstruction(inRollBackWorkAssignment, inWorkInstruction);
        dispatchToITVWorkAssignment(inNewWorkAssignment, inWorkInstruction);
    }


    /**
     * The trailing 0 is passed through to the dispatcher's max dispatch check unchanged.
     */
    private void validateTTEligible(@NotNull final WorkInstruction inWorkInstruction,
                                    @NotNull final Che inChe) {
        _dispatcher.doMaxAllowedDispatchesCheck(inWorkInstruction, inChe,
                _dispatcher.getMaximumNumberOfDispatchedJobs(), 0);
    }


    /**
     * Reset the move stage of the given work instruction to PLANNED, unconditionally
     */
    public void resetMoveStage(@NotNull final WorkInstruction inWorkInstruction) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Resetting move stage %s..", inWorkInstruction.toLogString()));
        }
        AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(_context) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                final WorkInstruction latestWorkInstruction = _workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                final WorkExecution workExecution = latestWorkInstruction.getWorkExecution();
                // PLANNED is set whatever the current stage is, unlike undispatchWorkInstruction,
                // which resets only CARRY_UNDERWAY.
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                workExecutionMapper.update(workExecution);
            }
        };
        final ActionResult<Boolean> result = action.execute();
        // Failures are rethrown as is, without the logging and wrapping used by the other
        // operations.
        result.throwExceptionIfExists();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("....Successfully reset move stage %s...", inWorkInstruction.toLogString()));
        }
    }

    /**
     * Returns null when the container has no next instruction, belongs to a twin fetch or is not
     * dispatched to a che assignment.
     */
    @Nullable
    private WorkAssignment getWorkAssignmentIfDispatchedAsSingle(@NotNull final Container inContainer) throws Ecn4Exception {
        final AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(_context) {
            @Override
            protected void run(ActionResult<WorkAssignment> inResult) {
                final Container currentContainer = _containerHandler.getRequiredCurrentVersion(inContainer);
                final WorkInstruction currentWorkInstruction = currentContainer.getNextWorkInstruction(_context);
                if (currentWorkInstruction == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has no work instruction", currentContainer.toLogString()));
                    }
                    return;
                }
                final WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForFetch(currentWorkInstruction);
                // Twin moves are never reported as single, even when dispatched.
                if (relatedWorkInstruction != null) {
                    //This is an instruction part of a Twin Instruction Order.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("twin discharge for %s", currentContainer.toLogString()));
                    }
                    return;
                }
                final WorkExecution currentWorkExecution = currentWorkInstruction.getWorkExecution();
                final WorkAssignment currentWorkAssignment = currentWorkExecution.getCheWorkAssignment();
                if (currentWorkAssignment == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has not been dispatched", currentWorkInstruction.toLogString()));
                    }
                    return;
                }
                // Replicated so the result can be used outside the read action.
                inResult.setResultValue(DomainObjectHandler.replicate(currentWorkAssignment, 0));
            }
        };
        ActionResult<WorkAssignment> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Unable to extract work instruction from " + inContainer.toLogString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        final WorkAssignment outWorkAssignment = actionResult.getResultValue();
        return outWorkAssignment;
    }

    /**
     * Finds dispatched work assignments whose containers were discharged at a point of work other than
     * the planned one, waits for the work instructions to move to the new queue, then cancels the
     * assignment on the che and undoes it.
     */
    public void checkForDischargeFromWrongPow(@NotNull final List<Container> inDischargeContainers) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for Discharge from Wrong pow for " + Ecn4Util.concatenateLogStrings(inDischargeContainers));
        }
        final AbstractReadAction<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>> action = new AbstractReadAction<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>>(_context) {
            @Override
            protected void run(final ActionResult<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>> inResult) {
                // Containers with no current version are dropped silently.
                final List<Container> currentContainers = new ArrayList<>();
                for (Container container : inDischargeContainers) {
                    container = _containerHandler.getCurrentVersion(container);
                    if (container != null) {
                        currentContainers.add(container);
                    }
                }
                List<WorkAssignment> retWorkAssignment = new ArrayList<>();
                List<WorkInstruction> retWorkInstructions = new ArrayList<>();
                List<Long> retFetchCheIds = new ArrayList<>();
                final List<WorkInstruction> workInstructions = _containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);
                for (final WorkInstruction workInstruction : workInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    final WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
                    if (workAssignment == null) {
                        // only proceed if the instruction is work assigned
                        continue;
                    }
                    final Long fetchCheID = workExecution.getFetchCheId();
                    // A fetch che id of 0 means the container has no fetch che and is skipped; a
                    // null value here would throw on unboxing.
                    if (fetchCheID.longValue() == 0) {
                        // no fetch che, exclude this container.
                        continue;
                    }
                    final WorkQueue workQueue = workInstruction.getQueue();
                    if (workQueue == null) {
                        continue;
                    }
                    PointOfWork currentPointOfWork = workQueue.getCurrentPointOfWork(_context);
                    if (currentPointOfWork == null) {
                        // no current point of work, leave as is.
                        continue;
                    }
                    // Only a point of work whose che differs from the fetch che counts as a
                    // discharge at the wrong pow.
                    if (currentPointOfWork.getCheId().equals(fetchCheID)) {
                        // the fetch is at the planned pow, leave as is.
                        continue;
                    }
                    final Che che = workAssignment.getChe();
                    // A work assignment is collected once even if several of its instructions
                    // qualify, keeping the three result lists aligned one entry per assignment.
                    if (che == null || retWorkAssignment.contains(workAssignment)) {
                        // no che, or the work assignment was already collected, leave as is.
                        continue;
                    }
                    retWorkAssignment.add(workAssignment);
                    retWorkInstructions.add(workInstruction);
                    retFetchCheIds.add(fetchCheID);
                    if (LOGGER.isDebugEnabled()) {
                        final Container container = workInstruction.getContainer();
                        final PointOfWork newPointOfWork = _pointOfWorkHandler.getPOWByCheID(fetchCheID);
                        final String newPointOfWorkName = (newPointOfWork != null) ? newPointOfWork.getName() : "";
                        LOGGER.debug(String.format("Found dispatched container %s planned discharged in pow %s actually discharged on %s reset che %s ",
                                container.getEquipmentId(), currentPointOfWork.getName(), newPointOfWorkName, che.getNaturalKey()));
                    }
                }
                // Results are replicated so they can be used after the read action ends.
                inResult.setResultValue(new TripleValue<>(DomainObjectHandler.replicate(retWorkAssignment, 0),
                        DomainObjectHandler.replicate(retWorkInstructions, 0), retFetchCheIds));
            }
        };
        final ActionResult<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error Detecting Discharge from wrong POW";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        final TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>> result = actionResult.getResultValue();
        assert result != null;
        final List<WorkAssignment> workAssignments = result.getFirst();
        // The list is always set by the read action, so this return is reached only if it yields
        // null.
        if (workAssignments == null) {
            return;
        }
        final List<WorkInstruction> workInstructions = result.getSecond();
        assert workInstructions != null;
        final List<Long> fetchCheIDs = result.getThird();
        assert fetchCheIDs != null;

        // Blocks until each collected instruction shows up in a queue at one of the fetch che
        // points of work, or until its 5 second gate expires, before any cancel is pushed.
        waitForWorkInstructionUpdatefromXPS(workInstructions, fetchCheIDs);
        for (final WorkAssignment workAssignment : workAssignments) {
            final Che che = workAssignment.getChe();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Pushing cancel of %s to %s", workAssignment.toLogString(), che.toLogString()));
            }
            // The cancel goes to the che before the assignment is undone and removed from the
            // store.
            pushCancel(che.getNaturalKey(), CheResetStyle.ABANDON_JOB, ImmutableList.of());
            // Passing false leaves manual dispatch off on the che state after the undo.
            undoWorkAssignment(workAssignment, false);
        }
    }

    private void waitForWorkInstructionUpdatefromXPS(@NotNull final List<WorkInstruction> inWorkInstructions,
                                                     @NotNull final List<Long> inFetchCheIDs) {
        // A set because the same fetch che id can appear once per collected instruction.
        final Set<Long> fetchCheIDs = new HashSet<>(inFetchCheIDs);
        final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
        for (final WorkInstruction workInstruction : inWorkInstructions) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Waiting for %s to be updated to new queue by SPARCS...", workInstruction.toLogString()));
            }
            // Each instruction gets its own 5 second wait, so n instructions can take up to 5n
            // seconds in total.
            gate.waitFor(5, TimeUnit.SECONDS, WorkInstruction.class, new IDomainObjectFilter() {
                @Override
                public boolean accept(@NotNull IDomainObject inCandidate) {
                    final WorkInstruction workInstructionCandidate = (WorkInstruction) inCandidate;
                    if (workInstructionCandidate.equalsByKey(workInstruction) == false) {
                        return false;
                    }
                    final WorkQueue workQueue = workInstructionCandidate.getQueue();
                    if (workQueue == null) {
                        return false;
                    }
                    PointOfWork currentPointOfWork = workQueue.getCurrentPointOfWork(_context);
                    if (currentPointOfWork == null) {
                        return false;
                    }
                    // Accepts when the instruction's current point of work belongs to any
                    // collected fetch che, not necessarily its own.
                    if (currentPointOfWork.getCheId() != null && fetchCheIDs.contains(currentPointOfWork.getCheId())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...received update for WI moving queue, %s was moved to %s", workInstruction.toLogString(), workInstructionCandidate.toLogString()));
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }
}
