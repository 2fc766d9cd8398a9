/*
 * Resets one che's operational state according to a CheResetStyle. resetChe is the only entry
 * point and works in one of four ways. NONE does nothing. ABANDON_JOB removes carry-underway work
 * instructions from the requested keys and pushes a cancel through EcOperations. CANCEL_JOB and
 * COMPLETE_JOB push a type 2630 message through XmlRdtHelper. Every other style does a full reset:
 * EC state and work assignments in one write action, then the state machine, the AEMS status
 * observer and the equipment queue messages, with the last captured error rethrown at the end.
 * Model reads and writes go through AbstractReadAction and AbstractWriteAction, whose ActionResult
 * carries values and exceptions back out of run, and the only state shared across calls is
 * _context.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ResetOperations {

    /**
     * The context supplies the mappers, the XmlRdt manager and key generator, the equipment queue
     * manager and the ASC service that the operations below reach through it.
     */
    public ResetOperations(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    /**
     * Reset Che
     */
    public void resetChe(@NotNull Che inChe, @NotNull CheResetStyle inResetStyle, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) throws Ecn4Exception {
        // NONE returns before the che's work instructions are even loaded, so nothing is read,
        // pushed or changed.
        if (CheResetStyle.NONE.equals(inResetStyle)) {
            return;
        }

        // Loads the che's current work instructions and the point of work of the first one in a
        // read action. The point of work is null when the che has no instructions, and only the
        // full-reset branch uses it, in updateEquipmentQueueMessages.
        DoubleValue<PointOfWork, List<WorkInstruction>> actionResult = getPointOfWorkAndWorkInstructions(inChe);
        PointOfWork cheWIPow = actionResult.getFirst();
        List<WorkInstruction> workInstructions = actionResult.getSecond();
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        // Set only when a requested key was dropped because its instruction is carry underway.
        // This separates "every request was dropped" from "the caller passed an empty list".
        boolean foundKeyToSkip = false;

        if (CheResetStyle.ABANDON_JOB.equals(inResetStyle)) {

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Trying to find laden containers that shouldn't be cancelled"));
            }

            // Checks every current work instruction of the che, not only the requested ones;
            // removing a key that is not in the list leaves the list unchanged. The caller's list
            // is edited in place, so it must support remove.
            for(WorkInstruction workInstruction : workInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                if(WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Can't complete Cancel push operation for %s, Che is in CARRY_UNDERWAY", workInstruction.toLogString()));
                    }
                    foundKeyToSkip = true;
                    inKeyHolders.remove(workInstruction.getKeyHolder());
                }
            }

            // For example, with keys [A, B] where A is carry underway, the list becomes [B] and
            // the cancel is pushed for B alone. If both are carry underway the list ends up empty
            // and nothing is pushed. An empty list passed in with no carry-underway instruction
            // still reaches pushCancel.
            if (foundKeyToSkip && inKeyHolders.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Unable to abandon job while Che is in CARRY_UNDERWAY");
                }
                return;
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Pushing cancel of %s", inChe.toLogString()));
            }

            EcOperations ecOperations = new EcOperations(_context);
            // The cancel covers the possibly shortened key list, not the original request.
            ecOperations.pushCancel(inChe.getNaturalKey(), CheResetStyle.ABANDON_JOB, inKeyHolders);
        } else {
            // All keys are joined into one string, which becomes the WIID attribute of whichever
            // message is pushed below.
            String keyHolders = Ecn4Util.concatenateKeys(inKeyHolders);

            if (CheResetStyle.CANCEL_JOB.equals(inResetStyle)) {
                CheNaturalKey cheNaturalKey = inChe.getNaturalKey();
                // Throws Ecn4Exception before anything is pushed if the first requested key is not
                // on the che's current work assignment.
                validateWIToCancel(cheNaturalKey, inKeyHolders, "Laden");

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Pushing cancel X of %s", inChe.toLogString()));
                }

                // Each push takes a fresh MSID from the key generator. The che's natural key fills
                // CHID and the action is X.
                XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'><workinstruction WIID='%s'/></che></message>", keyGenerator.nextKey(), cheNaturalKey, "X", keyHolders), _context);

            } else if (CheResetStyle.COMPLETE_JOB.equals(inResetStyle)) {
                // Only STRAD che kinds may complete a job. Any other kind is logged as a warning
                // and the method returns normally, so the caller gets no exception.
                if (!CheKind.STRAD.equals(inChe.getCheKindEnum())) {
                    LOGGER.warn(String.format("Received completeJob reset request for unsupported che type %s, need strad", inChe.toErrorString()));
                    return;
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Pushing complete job of %s", inChe.toLogString()));
                }

                XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='ecn4:completeJob'><workinstruction WIID='%s'/></che></message>", keyGenerator.nextKey(), inChe.getNaturalKey(), keyHolders), _context);
            } else {

                // Decided before any state changes, because resetCheState and resetCheECState
                // clear assignments, queue membership and related fields unless this is true.
                boolean preserveWorkAssignment = getPreserveWorkAssignment(inChe, inResetStyle);

                // Errors from the write action are returned rather than thrown, so the state
                // machine, observer and queue steps below still run. Each later failure overwrites
                // this variable, so only the last error is reported.
                Throwable exception = resetCheState(inChe, inResetStyle, preserveWorkAssignment);

                try {
                    // should not reset state for automated equipment
                    if (CheKind.isAutomatedEquipment(inChe.getCheKind())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Avoided resetting state machine of %s because AUTOMATED equipment", inChe.toLogString()));
                        }
                    } else {
                        resetStateMachine(inChe);
                    }
                } catch (Exception e) {
                    String message = String.format("Error resetting state machine for %s", inChe.toLogString());
                    LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                    exception = e;
                }

                try {
                    // clear the status observer also. For Aems only.
                    if (_context.getAscService() instanceof AemsManager) {
                        IStatusObserver statusObserver = ((AemsManager) _context.getAscService()).getStatusObserver();
                        statusObserver.remove(inChe);
                        statusObserver.offer(inChe);
                    }
                } catch (Exception e) {
                    String message = String.format("Error resetting aems observer for %s", inChe.toLogString());
                    LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                    exception = e;
                }

                // Runs even when an earlier step failed. If it throws, that exception leaves the
                // method in place of the one captured above.
                updateEquipmentQueueMessages(inChe, cheWIPow);

                // Ecn4Exceptions are passed on as they are, other exceptions get wrapped.
                if (exception != null) {
                    // The captured error is thrown only after every step has been attempted; a
                    // non-Ecn4Exception is wrapped with the che's natural key in the message.
                    if (exception instanceof Ecn4Exception) {
                        throw (Ecn4Exception) exception;
                    } else {
                        String message = String.format("Error resetting Che >%s<", inChe.getNaturalKey());
                        throw new Ecn4Exception(message, exception);
                    }
                }
            }
        }
    }

    /**
     * Runs the whole EC-state reset inside one write action and returns the action's exception, or
     * null, instead of throwing. Inside the action the EC state is edited and saved through the
     * mapper first, then assignments and the await listener are cleared unless preserved, then
     * transient markers are cleared.
     */
    private Throwable resetCheState(@NotNull final Che inChe, @NotNull final CheResetStyle inResetStyle, final boolean inPreserveWorkAssignment) {
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                resetCheECState(inChe, inResetStyle, inPreserveWorkAssignment, _context);

                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                // The in-memory changes made by resetCheECState are written back here; without
                // this call they would not reach the mapper.
                cheECStateMapper.update(inChe.getECState());

                try {
                    if (!inPreserveWorkAssignment) {
                        resetWorkAssignments(inChe);
                        removeAwaitListener(inChe);
                    }
                } catch (Ecn4Exception e) {
                    String message = String.format("Error resetting work assignment for %s", inChe.toLogString());
                    LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                    // Recorded on the result rather than rethrown, so resetTransientState below
                    // still runs and the caller sees the error through getException.
                    inResult.setException(e);
                }

                resetTransientState(inChe);

            }
        };

        ActionResult<Void> actionResult = action.execute();
        Throwable exception = actionResult.getException();
        return exception;
    }

    /**
     * Edits the che's EC state fields in memory; the caller saves them. Job step is set to IDLE
     * and the comms-fail, manual-dispatch and first-lift flags are cleared for every style.
     */
    private static void resetCheECState(@NotNull Che inChe, @NotNull CheResetStyle inResetStyle, boolean inPreserveWorkAssignment, @NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Resetting che ec state for %s", inChe.toLogString()));
        }

        CheECState ecState = inChe.getECState();
        ecState.setJobStepStateEnum(JobStepStatus.IDLE);
        ecState.setMessageStatus(1L);
        ecState.setTalkStatus(0L);
        ecState.setFirstLiftTookPlace(false);
        ecState.setInCommsFail(false);
        ecState.setManualDispatch(false);

        // When the work assignment is preserved, the trailer flag, truck-insert wait, QC queue
        // position and queue membership are kept.
        if (!inPreserveWorkAssignment) {
            ecState.setHasTrailerEnum(HasTrailer.UNKNOWN);
            ecState.setWaitingForTruckInsert(false);
            ecState.setRelativeQueuePositionForQC(0.0f);

            // Runs inside the caller's write action, while each queue removal runs its own write
            // action.
            removeCheFromEveryEquipmentQueue(inChe, inContext);
        }

        // OUT_OF_SERVICE sets that status and stamps the out-of-service time. ABANDON_JOB leaves
        // status and timestamps untouched, and every other style becomes UNAVAILABLE with the
        // availability time stamped.
        if (CheResetStyle.OUT_OF_SERVICE.equals(inResetStyle)) {
            ecState.setCheStatusEnum(CheStatus.OUT_OF_SERVICE);
            ecState.setTimeOutOfService(new Date());
        } else if (!CheResetStyle.ABANDON_JOB.equals(inResetStyle)) {
            ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
            ecState.setTimeAvailableUnavailable(new Date());
        }

        // For example, LOGOUT without preservation zeroes the last WI reference and section index
        // and empties the last yard position, plan position and chassis id. It also clears
        // overheight gear, sets qualifiers and sets assigned che to 0. COMPLETE_JOB keeps the
        // overheight gear flag.
        if (!CheResetStyle.ABANDON_JOB.equals(inResetStyle)) {

            if (!inPreserveWorkAssignment) {
                ecState.setLastWorkInstructionReference(0L);
                ecState.setLastYardPosition("");
            }

            ecState.setCurrentPositionSectionIndex(0L);
            ecState.setPlanPosition("");
            if (!CheResetStyle.COMPLETE_JOB.equals(inResetStyle)) {
                ecState.setHasOverheightGear(false);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Resetting the overheight gear boolean for %s", inChe.toLogString()));
                }
            }

            ecState.setCheQualifiers("V ");
            ecState.setAttachedChassisId("");
            ecState.setAssignedChe(0l);
        }

        // Only non-automated ches reset with LOGOUT or ABORT are logged off. A failure there is
        // logged and swallowed so the rest of the reset is unaffected.
        if (!CheKind.isAutomatedEquipment(inChe.getCheKind()) && (CheResetStyle.LOGOUT.equals(inResetStyle) || CheResetStyle.ABORT.equals(inResetStyle))) {
            EcOperations ecOperations = new EcOperations(inContext);
            try {
                ecOperations.logoffUserFromChe(inChe, null);
            } catch (Exception ignored) {
                LOGGER.error(String.format("Error reset handler: logging off che %s", inChe.toErrorString()));
            }
        }
    }

    /**
     * Removes a TT or strad from the equipment queue of every point of work.
     */
    private static void removeCheFromEveryEquipmentQueue(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
        // Che kinds other than TT and strad return immediately without touching any queue.
        if (!CheKind.isTT(inChe.getCheKind()) && !CheKind.isStrad(inChe.getCheKind())) {
            return;
        }

        IPointOfWorkMapper pointOfWorkMapper = inContext.getPointOfWorkMapper();
        List<PointOfWork> pointOfWorks = pointOfWorkMapper.getAll();
        // Goes through every point of work from the mapper, so the che leaves each queue it might
        // sit in, not only its current work point.
        for (final PointOfWork pointOfWork : pointOfWorks) {
            IEquipmentQueue equipmentQueue = inContext.getEquipmentQueueManager().getQueue(pointOfWork, inContext);

            final IEquipmentQueue equipmentQueueFinal = equipmentQueue;

            // Each removal is a separate write action built on the queue itself rather than on the
            // context.
            AbstractAction<Void> equipmentQueueWriteAction = new AbstractWriteAction<Void>(equipmentQueue) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    equipmentQueueFinal.remove(inChe);
                }
            };

            ActionResult<Void> equipmentQueueResult = equipmentQueueWriteAction.execute();
            // The first failed removal throws and ends the loop, so queues later in the list keep
            // the che.
            equipmentQueueResult.throwExceptionIfExists();
        }
    }

    /**
     * Checks that the first requested work instruction belongs to the current
     * work assignment of the che.
     */
    private void validateWIToCancel(final CheNaturalKey inCheNaturalKey, final List<IKeyHolder<WorkInstruction>> inKeyHolders, String inJobType) throws Ecn4Exception {
        // Reads the che again by natural key in a read action. A missing che or a che without a
        // current work assignment yields an empty list, which then fails the match below.
        final CheHandler cheHandler = new CheHandler(_context);
        AbstractAction<List<WorkInstruction>> workInstructions = new AbstractReadAction<List<WorkInstruction>>(_context) {

            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);

                if (che == null) {
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                    return;
                }

                WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                List<WorkInstruction> currentWorkInstructions = workAssignment != null ? workAssignment.getWorkInstructions(_context) : Collections.<WorkInstruction>emptyList();
                inResult.setResultValue(currentWorkInstructions);
            }
        };

        ActionResult<List<WorkInstruction>> workInstructionsResult = workInstructions.execute();
        workInstructionsResult.throwExceptionIfExists();

        List<WorkInstruction> beforeCancelWorkInstructions = workInstructionsResult.getResultValue();

        if (beforeCancelWorkInstructions == null) {
            throw new Ecn4Exception("Cancel " + inJobType + " Job has failed: The beforecancelwork instructions were null");
        }

        boolean foundMatch = false;
        // Only the first requested key is compared, by equals on the key holder. An empty request
        // list leaves foundMatch false and so always throws.
        if (!inKeyHolders.isEmpty()) {
            final IKeyHolder<WorkInstruction> requestWiKeyHolder = inKeyHolders.get(0);
            foundMatch = Iterables.any(beforeCancelWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                    return inWorkInstruction.getKeyHolder().equals(requestWiKeyHolder);
                }
            });
        }

        if (!foundMatch) {
            // The message lists the che's current instructions next to the requested keys for
            // diagnosis.
            String message = String.format("Cancel %s Job has failed: %s(%s) is not assigned to %s", inJobType, Ecn4Util.concatenateLogStrings(beforeCancelWorkInstructions), inKeyHolders, inCheNaturalKey);
            throw new Ecn4Exception(message);
        }
    }

    @NotNull
    private DoubleValue<PointOfWork, List<WorkInstruction>> getPointOfWorkAndWorkInstructions(@NotNull final Che inChe) {
        // The che is re-read through getRequiredCurrentVersion, so the instructions reflect its
        // current version rather than the passed-in object.
        final CheHandler cheHandler = new CheHandler(_context);

        AbstractAction<DoubleValue<PointOfWork, List<WorkInstruction>>> getPowAction = new AbstractReadAction<DoubleValue<PointOfWork, List<WorkInstruction>>>(_context) {
            @Override
            protected void run(ActionResult<DoubleValue<PointOfWork, List<WorkInstruction>>> inResult) {
                Che currentChe = cheHandler.getRequiredCurrentVersion(inChe);
                List<WorkInstruction> cheWIList = cheHandler.getCheWorkInstructions(currentChe);
                PointOfWork workPow;
                if (cheWIList.isEmpty()) {
                    workPow = null;
                } else {
                    // Only the first instruction's current point of work is used; instructions at
                    // other work points do not affect it.
                    workPow = cheWIList.get(0).getCurrentPow(_context);
                }

                // Both values go through DomainObjectHandler.replicate before leaving the read
                // action.
                inResult.setResultValue(new DoubleValue<PointOfWork, List<WorkInstruction>>(DomainObjectHandler.replicate(workPow, 0), DomainObjectHandler.replicate(cheWIList, 0)));
            }

        };

        ActionResult<DoubleValue<PointOfWork, List<WorkInstruction>>> actionResult = getPowAction.execute();
        actionResult.throwExceptionIfExists();

        PointOfWork cheWIPow = actionResult.getResultValue().getFirst();
        List<WorkInstruction> workInstructions = actionResult.getResultValue().getSecond();

        return new DoubleValue<PointOfWork, List<WorkInstruction>>(cheWIPow, workInstructions);
    }

    /**
     * True only for a TT reset with ABORT whose current assignments all have instructions at or
     * past CARRY_UNDERWAY, with at least one exactly at CARRY_UNDERWAY. For example, two
     * instructions, one CARRY_UNDERWAY and one at a later stage, give true, while any instruction
     * at an earlier stage gives false.
     */
    private boolean getPreserveWorkAssignment(@NotNull final Che inChe, @NotNull final CheResetStyle inResetStyle) {

        if (!CheKind.isTT(inChe.getCheKind())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Reset %s is not a TT - don't preserve the WAs.", inChe.toLogString()));
            }
            return false;
        }

        if (!CheResetStyle.ABORT.equals(inResetStyle)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Reset style for %s is not a ABORT, instead %s - don't preserve the WAs.", inChe.toLogString(), inResetStyle));
            }
            return false;
        }

        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                List<WorkAssignment> workAssignments = inChe.getCurrentWorkAssignments(_context);
                if (workAssignments.isEmpty()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Reset %s has no work assignments - the cannot be preserved.", inChe.toLogString()));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                boolean hasWorkInstruction = false;
                boolean hasOneCarryUnderway = false;

                // Preserve only if no WI is before carry underway and at least one is carry underway
                for (WorkAssignment workAssignment : workAssignments) {
                    // Assignments without instructions are skipped, but if every assignment is
                    // empty the check after the loop refuses preservation.
                    List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
                    if (workInstructions.isEmpty()) {
                        continue;
                    }
                    hasWorkInstruction = true;
                    for (WorkInstruction workInstruction : workInstructions) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                        // A null move stage refuses preservation at once and is logged as an
                        // error, since it cannot be ordered against CARRY_UNDERWAY.
                        if (workExecutionMoveStage == null) {
                            LOGGER.error(String.format("Reset %s WE move stage is null for %s  - work assignment is not preserved", inChe.toErrorString(), workInstruction.toErrorString()));
                            inResult.setResultValue(false);
                            return;
                        }
                        // Ordering comes from the move stage's isBefore, so any earlier stage
                        // fails the whole check immediately.
                        if (workExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) { // this is less than WorkExecutionMoveStage.CARRY_UNDERWAY
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace(String.format("Reset %s has 1 WI which is before carry underway WA is not preserved", inChe.toLogString()));
                            }
                            inResult.setResultValue(false);
                            return;
                        } else if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecutionMoveStage)) {
                            hasOneCarryUnderway = true;
                        }
                    }
                }

                if (!hasWorkInstruction) {
                    WorkAssignment firstWorkAssignment = workAssignments.get(0);
                    LOGGER.error(String.format("Reset %s with WA %s has no work instructions - work assignment is not preserved", inChe.toErrorString(), firstWorkAssignment.toErrorString()));
                    inResult.setResultValue(false);
                    return;
                }

                if (!hasOneCarryUnderway) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Reset %s has no WIs which are carry underway - work assignment is not preserved", inChe.toLogString()));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Reset %s - Preserve the WA", inChe.toLogString()));
                }
                inResult.setResultValue(true);
            }
        };

        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        Boolean preserveWA = actionResult.getResultValue();

        // A missing result counts as false, so assignments are reset rather than kept.
        return preserveWA != null ? preserveWA.booleanValue() : false;

    }

    /**
     * Cancel the current WAs of this CHE
     */
    private void resetWorkAssignments(@NotNull Che inChe) throws Ecn4Exception {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Resetting WA(s) for %s", inChe.toLogString()));
        }

        EcOperations ecOperations = new EcOperations(_context);

        // Each current assignment is undone through EcOperations. The first failure throws out of
        // the loop and leaves the remaining assignments in place; resetCheState catches and
        // records it.
        List<WorkAssignment> workAssignments = inChe.getCurrentWorkAssignments(_context);

        for (WorkAssignment workAssignment : workAssignments) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Cancelling %s for %s", workAssignment.toLogString(), inChe.toLogString()));
            }
            ecOperations.undoWorkAssignment(workAssignment, false);
        }
    }

    private void resetTransientState(@NotNull Che inChe) {

        // Clears che-specific markers that are not part of the EC state: on tbd units by natural
        // key and on containers by the che itself.
        TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(_context);
        ContainerHandler containerHandler = new ContainerHandler(_context);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Resetting transient state for %s", inChe.toLogString()));
        }

        CheNaturalKey cheNaturalKey = inChe.getNaturalKey();
        tbdUnitHandler.clearIsConsideredByChe(cheNaturalKey);

        containerHandler.clearIsInventoriedByCheOnly(inChe);
    }

    /**
     * Resets the XML-RDT state machine of the che and pushes its current state.
     */
    private void resetStateMachine(@NotNull Che inChe) throws Ecn4Exception {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Resetting state machine for %s", inChe.toLogString()));
        }

        CheNaturalKey cheNaturalKey = inChe.getNaturalKey();
        // The machine is reset before its state is pushed, so the pushed state is the post-reset
        // one.
        _context.getXmlRdtManager().resetStateMachine(cheNaturalKey);
        XmlRdtHelper.pushCurrentState(cheNaturalKey, _context);
    }

    /**
     * Clears the state scope listener from the state context of a TT.
     */
    private void removeAwaitListener(Che inChe) {
        // Only TTs have their await listener removed; other kinds return without touching the
        // state context.
        if (!CheKind.isTT(inChe.getCheKind())) {
            return;
        }

        IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), _context);
        removeAwaitListener(stateContext);

    }

    /**
     * Public so a caller holding only a state context can clear its listener.
     */
    public void removeAwaitListener(@NotNull IStateContext inIStateContext) {
        // clearAttribute returns the removed value, and a null result means no listener was set,
        // which is only logged. A non-null value must be an IDomainModelEventListener for the cast
        // below.
        Object stateScopeListener = inIStateContext.clearAttribute(StateAttributeKey.STATE_SCOPE_LISTENER);

        if (stateScopeListener == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Transition configured with a state scope %S listener to clear, but none was found. ", inIStateContext));
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Clearing scope listener for %s", inIStateContext));
            }
            ((IDomainModelEventListener) stateScopeListener).detach();
        }
    }

    /**
     * Updates the dynamic VMT messages of the che and the user messages of the
     * equipment queue of its work point.
     */
    private void updateEquipmentQueueMessages(@NotNull Che inChe, PointOfWork inCheWIPow) {
        // VMT messages are refreshed for every che, including one with no work point.
        DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(_context);
        msgHandler.updateDynamicVMTMessages(inChe);

        AbstractAction<IEquipmentQueue> getEquipQueueAction = new AbstractReadAction<IEquipmentQueue>(_context) {

            @Override
            protected void run(@NotNull ActionResult<IEquipmentQueue> inResult) {
                // With no work point the action sets no value, so equipmentQueue stays null and
                // the user-message update is skipped.
                if (inCheWIPow == null)
                    return;
                IEquipmentQueue equipmentQueue = _context.getEquipmentQueueManager().getQueue(inCheWIPow, _context);
                inResult.setResultValue(equipmentQueue);
            }
        };
        ActionResult<IEquipmentQueue> queueActionResult = getEquipQueueAction.execute();
        queueActionResult.throwExceptionIfExists();
        IEquipmentQueue equipmentQueue = queueActionResult.getResultValue();

        if (equipmentQueue != null) {
            EcOperations ecOperations = new EcOperations(_context);
            ecOperations.updateEquipmentQueueUserMessagesInContext(equipmentQueue);
        }
    }

    @NotNull
    private final IEcn4Context _context;

    private final static Logger LOGGER = Logger.getLogger(ResetOperations.class);

}
