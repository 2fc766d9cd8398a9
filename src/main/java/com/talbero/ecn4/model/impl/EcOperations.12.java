package com.talbero.ecn4.model.impl;
import com.google.common.collect.ImmutableList;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import java.util.ArrayList;
import java.util.List;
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

    /**
     * Checks if work assignment is for twins, which is suspicious if the user discharged
     * a single container, and un-dispatches the work instruction for the other
     * (un-discharged) container, if suspicion is confirmed.
     */
    public void checkForSingleInsteadOfTwin(@NotNull Container inContainer) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for single container discharged instead of twin: " +
                    inContainer.toLogString());
        }

        AbstractAction<DoubleValue<WorkAssignment, List<WorkInstruction>>> action =
                new AbstractReadAction<DoubleValue<WorkAssignment, List<WorkInstruction>>>(_context) {
                    @Override
                    protected void run(ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> inResult) {

                        // Work with the current version of the container
                        Container currentContainer = _containerHandler.getRequiredCurrentVersion(inContainer);

                        // The next work instruction of the current container version is used, not
                        // the passed-in copy, because the passed-in version may be stale.
                        WorkInstruction currentWorkInstruction = currentContainer.getNextWorkInstruction(_context);

                        if (currentWorkInstruction == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s has no work instruction",
                                        currentContainer.toLogString()));
                            }
                            return;
                        }
                        WorkExecution currentWorkExecution = currentWorkInstruction.getWorkExecution();

                        // A work instruction without a che work assignment has not been
                        // dispatched, so there is no twin to break up.
                        WorkAssignment currentWorkAssignment = currentWorkExecution.getCheWorkAssignment();
                        if (currentWorkAssignment == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s has not been dispatched",
                                        currentWorkInstruction.toLogString()));
                            }
                            return;
                        }


                        List<WorkInstruction> currentAssignmentWorkInstructions =
                                currentWorkAssignment.getWorkInstructions(_context);

                        // The work assignment and its instructions are replicated because they are
                        // used after this read action ends, in a separate write action.
                        inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(
                                DomainObjectHandler.replicate(currentWorkAssignment, 0),
                                DomainObjectHandler.replicate(currentAssignmentWorkInstructions, 0)));
                    }
                };

        ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> readActionResult
                = action.execute();

        if (readActionResult.hasException()) {
            String message = "Unable to extract work instructions from " + inContainer.toLogString();
            Throwable actionException = readActionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        DoubleValue<WorkAssignment, List<WorkInstruction>> resultValue = readActionResult.getResultValue();
        // A null result means the read action returned early: no work instruction or no work
        // assignment.
        if (resultValue == null) {
            return;
        }
        final WorkAssignment workAssignment = resultValue.getFirst();
        if (workAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... no work assignment for discharged container");
            }
            return;
        }

        final List<WorkInstruction> dispatchedWorkInstructions = resultValue.getSecond();
        // A work assignment holding one instruction or fewer is not a twin; only two or more show
        // a twin that was discharged as a single.
        if (dispatchedWorkInstructions ==null || dispatchedWorkInstructions.size() <= 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... the work assignment was not for a twin");
            }
            return;
        }

        // Undispatch the work instructions of the other containers in a separate write action
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("... detected single container discharged instead of twin: " +
                    inContainer.toLogString());
        }

        // Undispatching happens in its own write action, after the read has finished, using the
        // replicated objects.
        AbstractAction<Void> actionUndispatch =
                new AbstractWriteAction<Void>(_context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                        for (WorkInstruction workInstruction : dispatchedWorkInstructions) {
                            // Containers are matched by natural key because the replicated
                            // instructions are separate objects from inContainer; every
                            // instruction except the discharged container's own is undispatched.
                            if (!workInstruction.getContainer().getNaturalKey().equals(inContainer.getNaturalKey())) {
                                if (LOGGER.isDebugEnabled()) {
                                    Che che = workAssignment.getChe();
                                    LOGGER.debug(String.format("... Undispatching undischarged work instruction for container %s from %s",
                                            inContainer.toLogString(), che.toLogString()));
                                }
                                undispatchWorkInstruction(workAssignment, workInstruction);
                            }
                        }
                    }
                };

        // The result of this action is not checked, so a failure to undispatch does not reach the
        // caller as an exception.
        actionUndispatch.execute();
    }

    /**
     * If a twin was discharged instead of a single, this will push a cancel to the che and
     * undo the work assignment of the single.
     */
    public void checkForTwinInsteadOfSingle(@NotNull List<Container> inDischargeContainers) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for twin containers discharged instead of single: " +
                    Ecn4Util.concatenateLogStrings(inDischargeContainers));
        }
        // With fewer than two containers no twin was discharged, so there is nothing to check.
        if (inDischargeContainers.size() < 2) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... there are less than two containers");
            }
            return;
        }

        for (Container inDischargeContainer : inDischargeContainers) {
            // A non-null result means this container's work assignment was dispatched as a single
            // while it came off as part of a twin.
            WorkAssignment workAssignment = getWorkAssignmentIfDispatchedAsSingle(inDischargeContainer);
            if (workAssignment == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("... the work assignment is not for a single");
                }
                continue;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("... detected twin containers discharged instead of single: %s",
                        inDischargeContainer.toLogString()));
            }

            Che che = workAssignment.getChe();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Pushing cancel of %s to %s", workAssignment.toLogString(), che.toLogString()));
            }
            // The cancel is pushed to the che before the work assignment is undone.
            pushCancel(che.getNaturalKey(), CheResetStyle.ABANDON_JOB, ImmutableList.of());
            undoWorkAssignment(workAssignment, false);
        }
    }


    /**
     * Checks two discharged containers for twins dispatched out of sequence, and moves their
     * work instructions so that the twins are dispatched together. Work assignments left
     * without work instructions are cancelled and undone.
     */
    public void checkForOutOfSequenceTwins(@NotNull  final List<Container> inDischargeContainers)
                                           throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for out of sequence twins for containers: " +
                    Ecn4Util.concatenateLogStrings(inDischargeContainers));
        }
        // Out of sequence twins are only looked for with exactly two containers; three or more are
        // not treated as a twin pair.
        final int numberContainersGrouped = 2;
        if (inDischargeContainers.size()  != numberContainersGrouped) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "No out of sequence twins for %s, only applies if there are %d, containers only %d in this case",
                        Ecn4Util.concatenateLogStrings(inDischargeContainers), numberContainersGrouped, inDischargeContainers.size()));
            }
            return;
        }

        final AbstractAction<List<WorkAssignment>> action =
                new AbstractWriteAction<List<WorkAssignment>>(_context) {
                    @Override
                    protected void run(ActionResult<List<WorkAssignment>> inResult) throws Ecn4Exception {


                        // Work with the current versions of the containers
                        final List<Container> currentContainers = new ArrayList<Container>();

                        for (final Container container : inDischargeContainers) {
                            // Containers without a current version are dropped, so fewer than two
                            // may remain; the count check below then ends the action.
                            Container currentVersion = _containerHandler.getCurrentVersion(container);
                            if (currentVersion != null) {
                                currentContainers.add(currentVersion);
                            }

                        }


                        final List<WorkAssignment> workAssignmentList = new ArrayList<WorkAssignment>();
                        final List<WorkInstruction> workInstructions =
                                    _containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);

                        // Both containers need a next work instruction, otherwise no pair can be
                        // rearranged.
                        if (workInstructions.size() != numberContainersGrouped) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format(
                                        "Could not process out of sequence twins, because only %d WIs found for %d containers %s",
                                        workInstructions.size(), numberContainersGrouped,
                                        Ecn4Util.concatenateLogStrings(inDischargeContainers)));
                            }
                            return;
                        }

                        WorkInstruction firstWorkInstruction = workInstructions.get(0);
                        WorkExecution firstWorkExecution = firstWorkInstruction.getWorkExecution();
                        WorkAssignment firstWorkAssignment = firstWorkExecution.getCheWorkAssignment();
                        Che firstWAChe = firstWorkAssignment != null ? firstWorkAssignment.getChe() : null;
                        // A che that cannot twin-lift does not block the swap; it is only logged,
                        // since the driver splits the twins at the quay.
                        if (firstWAChe != null && !firstWAChe.getTwinLiftCapable()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(
                                        "Out of sequence twins - %s, %s can't twinlift but allowing swap, driver will break twins at quay",
                                        Ecn4Util.concatenateLogStrings(inDischargeContainers), firstWAChe.toLogString()));
                            }
                        }
                        if (firstWorkAssignment != null) {
                            workAssignmentList.add(firstWorkAssignment);
                        }

                        // Index 0 is the reference instruction, so only the second of the two is
                        // walked; the loop runs at most once and every branch that acts ends it.
                        for (WorkInstruction currentWorkInstruction : workInstructions.subList(1, workInstructions.size())) {
                            final WorkExecution currentWorkExecution = currentWorkInstruction.getWorkExecution();
                            final WorkAssignment currentWorkAssignment = currentWorkExecution.getCheWorkAssignment();
                            if (currentWorkAssignment != null) {
                                workAssignmentList.add(currentWorkAssignment);
                            }

                            // Neither instruction is dispatched, so there is no work assignment to
                            // join and nothing to move.
                            if (firstWorkAssignment == null && currentWorkAssignment == null) {
                                break;
                            }
                            // The first instruction is dispatched but the second is not; the
                            // undispatched one joins the first's work assignment, which stays.
                            if (firstWorkAssignment != null && currentWorkAssignment == null && currentWorkInstruction.isTwinnedForCarry()) {
                                putSecondUndispatchedContainerWithTwin(
                                        firstWorkInstruction, firstWorkAssignment, currentWorkInstruction);
                                break;
                            }
                            // Reached only when the second instruction has a work assignment,
                            // since the case where both lack one already broke out, so
                            // currentWorkAssignment is not null here.
                            if (firstWorkAssignment == null && firstWorkInstruction.isTwinnedForCarry()) {
                                // The undispatched first work instruction joins the current work assignment
                                final Che currentChe = currentWorkAssignment.getChe();
                                if (currentChe != null && !currentChe.getTwinLiftCapable()) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug(String.format(
                                                "Out of sequence twins - %s, %s can't twinlift but allowing swap, driver will break twins at quay",
                                                firstWorkInstruction.toLogString(), currentChe.toLogString()));
                                    }
                                }
                                putSecondUndispatchedContainerWithTwin(
                                        currentWorkInstruction, currentWorkAssignment, firstWorkInstruction);
                                break;
                            }

                            // Both instructions are dispatched, but to different work assignments,
                            // which is the out of sequence case; equal keys mean they already ride
                            // together and nothing changes.
                            if (firstWorkAssignment != null && currentWorkAssignment != null &&
                                    !firstWorkAssignment.equalsByKey(currentWorkAssignment)) {
                                final Che firstChe = firstWorkAssignment.getChe();
                                Che currentChe = currentWorkAssignment.getChe();
                                final CheHandler cheHandler = CheHandler.getCheHandler(currentChe, _context);
                                // The swap is allowed if either che could lift both containers,
                                // because after the swap both containers end up on the first che's
                                // work assignment.
                                final Boolean allowSwap = cheHandler.canCheLiftTheseContainers(currentContainers, currentChe) ||
                                        cheHandler.canCheLiftTheseContainers(currentContainers, firstChe);
                                if (allowSwap) {
                                    swapOutOfSequenceTwins(firstWorkInstruction, firstWorkAssignment,
                                            currentWorkInstruction, currentWorkExecution, currentWorkAssignment);
                                } else {
                                    // Neither che passes the lift check, so both work assignments
                                    // are left as they are and only a warning is written.
                                    LOGGER.warn(String.format("Out of sequence twins - %s & %s violate che max weight. Do not consider swaps",
                                            firstWorkInstruction.toLogString(), currentWorkInstruction.toLogString()));
                                }
                            }

                        }
                        // The result holds every work assignment that was looked at, not only
                        // changed ones; each is checked again afterwards and cancelled if left
                        // empty.
                        inResult.setResultValue(workAssignmentList);
                    }


                    private void swapOutOfSequenceTwins(@NotNull final WorkInstruction inFirstWorkInstruction,
                                                        @NotNull final WorkAssignment inFirstWorkAssignment,
                                                        @NotNull final WorkInstruction inCurrentWorkInstruction,
                                                        @NotNull final WorkExecution inCurrentWorkExecution,
                                                        @NotNull final WorkAssignment inCurrentWorkAssignment)
                            throws Ecn4Exception {

                        // The first instruction's old carry companion, if it is not the current
                        // instruction, must leave the first work assignment so the current
                        // instruction can take its place.
                        WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForCarry(
                                inFirstWorkInstruction, _context);
                        if (relatedWorkInstruction != null && !relatedWorkInstruction.equalsByKey(inCurrentWorkInstruction)) {
                            undispatchWorkInstruction(inFirstWorkAssignment, relatedWorkInstruction);

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(
                                        "...removed and undispatched %s from its companion %s",
                                        relatedWorkInstruction.toLogString(), inFirstWorkInstruction.toLogString()));
                            }
                        }
                        // The current instruction is removed from its own work assignment before
                        // being re-pointed, so it is never counted in two assignments at once.
                        undispatchWorkInstruction(inCurrentWorkAssignment, inCurrentWorkInstruction);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(
                                        "...removed and undispatched %s from its companion", inCurrentWorkInstruction.toLogString()));
                        }


                        // The work execution is re-pointed and saved before completion data is
                        // recomputed, so the recount sees the new member.
                        inCurrentWorkExecution.setCheWorkAssignment(inFirstWorkAssignment);
                        IWorkExecutionMapper workExecMapper = _context.getWorkExecutionMapper();
                        workExecMapper.update(inCurrentWorkExecution);
                        inFirstWorkAssignment.updateCompletionData(_context);
                        final Che firstChe = inFirstWorkAssignment.getChe();
                        dispatchWorkInstruction(inCurrentWorkInstruction, firstChe);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(
                                    "...assigned and dispatched %s as a new companion of %s",
                                    inCurrentWorkInstruction.toLogString(), inFirstWorkInstruction.toLogString()));
                        }

                        // The displaced companion is handed to the current work assignment, so the
                        // two work assignments trade instructions instead of one being stranded.
                        if (relatedWorkInstruction != null && !relatedWorkInstruction.equalsByKey(inCurrentWorkInstruction)) {
                            relatedWorkInstruction.getWorkExecution().setCheWorkAssignment(
                                inCurrentWorkAssignment);
                            workExecMapper.update(relatedWorkInstruction.getWorkExecution());
                            inCurrentWorkAssignment.updateCompletionData(_context);
                            final Che currentChe = inCurrentWorkAssignment.getChe();
                            dispatchWorkInstruction(relatedWorkInstruction, currentChe);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(
                                        "...assigned and dispatched %s as a new companion",
                                        relatedWorkInstruction.toLogString()));
                            }
                        }
                    }
                };
        final ActionResult<List<WorkAssignment>> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error checking for out of sequence twins";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(
                    "Error checking for out of sequence twins", actionException), actionException);
            throw new Ecn4Exception("Error checking for out of sequence twins", actionException);
        }

        // The result is null when the write action returned early, for example when two work
        // instructions were not found, and then nothing is cancelled.
        final List<WorkAssignment> workAssignments = actionResult.getResultValue();
        if (workAssignments != null) {
            for (final WorkAssignment assignment : workAssignments) {
                // Each assignment is checked in its own action after the swap has committed, so
                // the instruction count reflects the moves.
                final AbstractAction<Boolean> writeAction  = new AbstractWriteAction<Boolean>(_context) {
                    @Override
                    protected void run(ActionResult<Boolean> inResult) {
                        // True only when the work assignment has no work instructions left; only
                        // then is it cancelled and undone.
                        inResult.setResultValue(assignment.getWorkInstructions(_context).size() < 1);
                    }
                };
                ActionResult<Boolean> writeActionResult = writeAction.execute();
                final Boolean result = writeActionResult.getResultValue();
                // A null result, from a failed action, is treated like a non-empty assignment, so
                // nothing is cancelled.
                if (result != null && result) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format(
                                "Pushing cancel of %s to %s", assignment.toLogString(),
                                assignment.getChe().toLogString()));
                    }
                    pushCancel(assignment.getChe().getNaturalKey(), CheResetStyle.ABANDON_JOB, ImmutableList.of());
                    undoWorkAssignment(assignment, false);
                }
            }
        }

    }

    /**
     * Moves the moving work instruction into the staying work assignment as the new companion of the
     * staying work instruction, undispatching the staying work instruction's other companions first.
     */
    private void putSecondUndispatchedContainerWithTwin(@NotNull final WorkInstruction inStayingWorkInstruction,
                                                        @NotNull final WorkAssignment inStayingWorkAssignment,
                                                        @NotNull final WorkInstruction inMovingWorkInstruction)
            throws Ecn4Exception {

        WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForFetch(
                inStayingWorkInstruction);
        // The staying instruction's fetch companion is removed unless it is already the moving
        // instruction.
        if (relatedWorkInstruction != null &&
                !relatedWorkInstruction.equalsByKey(inMovingWorkInstruction)) {
            undispatchWorkInstruction(inStayingWorkAssignment, relatedWorkInstruction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "...removed and undispatched %s from its companion %s",
                        relatedWorkInstruction.toLogString(), inStayingWorkInstruction.toLogString()));
            }
        }
        List<WorkInstruction> stayingWorkInstructionList =
                inStayingWorkAssignment.getWorkInstructions(_context);
        // Any other instruction still in the staying work assignment is undispatched too, so
        // afterwards it holds only the staying and moving instructions.
        for (WorkInstruction workInstruction : stayingWorkInstructionList) {
            if (workInstruction.equalsByKey(inStayingWorkInstruction)) {
                continue;
            }
            undispatchWorkInstruction(inStayingWorkAssignment, workInstruction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "...removed and undispatched %s from its previous companion %s",
                        workInstruction.toLogString(), inStayingWorkInstruction.toLogString()));
            }
        }

        WorkExecution movingWorkExecution = inMovingWorkInstruction.getWorkExecution();
        // The moving work execution is re-pointed and saved before completion data is recomputed
        // and the instruction dispatched to the staying che.
        movingWorkExecution.setCheWorkAssignment(inStayingWorkAssignment);
        IWorkExecutionMapper workExecMapper = _context.getWorkExecutionMapper();
        workExecMapper.update(movingWorkExecution);
        inStayingWorkAssignment.updateCompletionData(_context);
        Che dispatchedChe = inStayingWorkAssignment.getChe();
        dispatchWorkInstruction(inMovingWorkInstruction, dispatchedChe);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "...assigned and dispatched %s as a new companion of %s",
                    inMovingWorkInstruction.toLogString(), inStayingWorkInstruction.toLogString()));
        }

    }

    /**
     * Updates the current location of a che against its current work assignment, and records its
     * position coordinates when given.
     * @throws com.talbero.ecn4.Ecn4Exception thrown if updated fails
     */
    public void updateCheLocation(@NotNull final Che inChe, @NotNull final String inLocation,
                                  @Nullable final XmlRdtPosition inXmlRdtPosition,
                                  @NotNull final Boolean inUpdateJobStepState) throws Ecn4Exception {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug(String.format("Updating progress of %s at location %s...",
                    inChe.toLogString(), inLocation));
        }

        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final CheHandler cheHandler = CheHandler.getCheHandler(inChe, _context);
                // The current version of the che is used, not the passed-in copy, which may be
                // stale.
                final Che che = cheHandler.getRequiredCurrentVersion(inChe);
                final WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(_context);
                CheECState ecState = che.getECState();
                // When inUpdateJobStepState is false, the location is applied without setting the
                // job step state.
                if (inUpdateJobStepState) {
                    cheHandler.applyLocationUpdate(che, currentWorkAssignment, inLocation);
                } else {
                    cheHandler.applyLocationUpdateDontSetJBSS(che, currentWorkAssignment, inLocation);
                }
                // Coordinates are recorded only when a position with an XY point is given;
                // otherwise the earlier coordinates stay.
                if (inXmlRdtPosition != null) {
                    Point3D xyPos = inXmlRdtPosition.getXYPosition();
                    if (xyPos != null) {
                        ecState.setCheLocPDSCoordinates(xyPos);
                    }

                }
                final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                // The EC state is saved even when no coordinates changed, because the location
                // update may have changed it.
                cheECStateMapper.update(ecState);
                // Fetch or put ready time is updated last, after the location and state are
                // applied.
                TruckOperations.updateFetchOrPutReadyTime(che, _context);
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message =  "Error updating work assignment progress";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(
                    "Error updating work assignment progress", actionException), actionException);
            throw new Ecn4Exception("Error updating work assignment progress", actionException);
        }
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug(String.format("...updated progress of %s at location %s",
                    inChe.toLogString(), inLocation));
        }

    }
}
