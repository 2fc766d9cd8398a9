/*
 * Carries manual job completions and abandons into CHE state: it takes domain model events from
 * the work execution and container position mappers and acts on those from outside ECN4. On the
 * notifying thread it filters events and queues the relevant ones for one background worker that
 * the constructor starts. The worker acts on each event by its source and type. A removed work
 * execution resets the CHEs dispatched only to that job. A completed work execution is manually
 * completed according to CHE kind. A moved container either gets a gridded QCL drop or move stage
 * change, or gets its move stage rolled back and its truck job completed. Domain reads and writes
 * run as read or write actions on the shared context, and each result is checked for a stored
 * exception.
 */
package com.talbero.ecn4.memory.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.CARMGHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcOperationsFactory;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance is both the registered listener and the task on its own single-thread executor. The
 * queue is the only hand-off between the notifying thread and the worker.
 */
public final class ManualJobCompletionListener implements IDomainModelEventListener, Runnable {

    /**
     * The worker thread starts here, before attach is called, and blocks on the empty queue until
     * events arrive.
     */
    public ManualJobCompletionListener(IEcn4Context inContext) {
        _context = inContext;
        _eventQueue = new LinkedBlockingQueue<DomainModelEvent>();
        _executorService = Executors.newSingleThreadExecutor();
        _executorService.submit(this);
        // Any setting value other than the literal none turns on handling of automated equipment
        // completions. The value is read once, so later setting changes do not affect this
        // instance.
        _isHandlingAscCompletions =  !"none".equals(_context.getAppSettings().getSetting("com.talbero.ecn4.asc.OPERATION").getRequiredValue());
    }

    /**
     * Runs on the thread that fires the mapper event, so it only filters and enqueues. All domain
     * handling happens later on the worker thread.
     */
    @Override
    public void domainModelChanged(@NotNull final DomainModelEvent inEvent) {
        if (!isEventValid(inEvent)) {
            return;
        }
        //push it in a queue to be consumed by a separated thread not to hang the core domain model manager thread
        _eventQueue.add(inEvent);
        // The size is read after the add, and the worker may already have taken elements, so the
        // logged size is only approximate.
        int eventQueueSize = _eventQueue.size();
        if (LOGGER.isInfoEnabled() && eventQueueSize > 0) {
            // Logs when the size is an exact multiple of the threshold, for example 5000 or 10000.
            // Because other threads add and take in between, a multiple can be skipped or hit more
            // than once.
            if (eventQueueSize % LOG_THRESHOLD == 0) {
                LOGGER.info(String.format("Event input queue grows to %d elements", eventQueueSize));
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Added Event %s Event input queue size is now %d", inEvent.toString(), eventQueueSize));
        }
    }

    /**
     * Accepts three kinds of event: any work execution removal, a container position update from
     * outside ECN4 that moved the container, and a completed work execution update from outside
     * ECN4. Everything else returns false.
     */
    private boolean isEventValid(final DomainModelEvent inEvent) {
        IDomainObject domainObject = inEvent.getSource();
        // Is event for a WorkExecution delete
        if (DomainModelEvent.DomainModelEventType.REMOVE.equals(inEvent.getType()) && domainObject instanceof WorkExecution) {
            // The abandon WorkExecution must be processed to check if the abandon must be passed down to the CHE.
            if (LOGGER.isDebugEnabled()) {
                // This check comes before the updater is read, so removals are accepted whatever
                // their updater, ECN4 included.
                LOGGER.debug(String.format("Processing required for deletion of a work execution from %s", inEvent.toString()));
            }
            return true;
        }

        Updater updater = inEvent.getUpdater();
        //Is it from ECN4 itself - no need to process it again
        if (DomainModelEvent.DomainModelEventType.UPDATE.equals(inEvent.getType()) && !Updater.ECN4.equals(updater) && domainObject instanceof ContainerPosition) {
            // check if the position has changed
            ContainerPosition containerPosition = (ContainerPosition)domainObject;

            // Updates that leave the location fields unchanged are dropped here, with a warning
            // instead of debug logging.
            boolean containerMoved = containerPosition.isContainerMoved();
            // If the position is not updated do not process it
            if (!containerMoved) {
                LOGGER.warn(String.format("Ignore %s movement from %s as loc fields %s have not changed",containerPosition.toLogString(),updater.toString(),containerPosition.logLocFields()));
                return false;
            }
            // The container is looked up with the position's own key, so a position and its
            // container share a key.
            Container container = _context.getContainerMapper().getByKey(containerPosition.getKey());

            if (container == null) {
                LOGGER.error(String.format("Null container for container position update %s", inEvent.toString()));
                return false;
            }

            // Check tool updates inside the QC transfer zone are accepted without the truck check.
            // The worker recomputes this same condition to choose the gridded QCL path.
            if (Updater.XPS_CHECK_TOOL.equals(updater) && containerPosition.isInQCTransferZone(_context)){
                if (LOGGER.isDebugEnabled())LOGGER.debug(String.format("Processing is required for %s, %s is CheckTool to Gridded QCL", inEvent.toString(), container.toLogString()));
                return true;
            }
            // Every other external position update is accepted only when the container rides on a
            // truck with a move that is carry underway or later.
            return isContainerOnTT(inEvent,container);
        }

        //WHEN a job is completed - xps notify ecn4; a work execution which is not completed is not processed
        if (DomainModelEvent.DomainModelEventType.UPDATE.equals(inEvent.getType()) && !Updater.ECN4.equals(updater) && domainObject instanceof WorkExecution
                && ((WorkExecution) domainObject).isComplete()) {
            WorkExecution workExecution = (WorkExecution) domainObject;

            // process the work execution only if any related work assignment to it is relevant to us
            WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
            // When this list is empty the loop below does nothing and the event is accepted.
            List<WorkAssignment> workAssignments = workAssignmentHandler.getNonFinalizedRelatedWorkAssignments(workExecution);

            for (WorkAssignment workAssignment : workAssignments) {
                // A single automated equipment assignment rejects the whole event when ASC
                // handling is off, even if other assignments belong to manual CHEs.
                if (CheKind.isAutomatedEquipment(workAssignment.getChe().getCheKind()) && !_isHandlingAscCompletions) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No Processing required for %s - %s is for automated equipment which ECN4 is not handling", inEvent.toString(), workAssignment.toLogString()));
                    }
                    return false;
                }
            }

            if (LOGGER.isDebugEnabled())LOGGER.debug(String.format("Processing required for %s", inEvent.toString()));
            return true;
         }
        if (LOGGER.isDebugEnabled())LOGGER.debug(String.format("No Processing required for %s updater %s",inEvent.toString(),updater));
        return false;
    }

    // this method will check whether the container is on a dispatched TT whose move is carry underway or later
    private boolean isContainerOnTT(@NotNull final DomainModelEvent inEvent, @NotNull final Container inContainer) {

        // Returns true at the first instruction, on a truck assignment, that carries this
        // container and whose move stage is carry underway or later. Non-truck assignments and
        // instructions for other containers are skipped.
        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
        List<WorkAssignment> workAssignments = workAssignmentHandler.getNonFinalizedRelatedITVWorkAssignmentsForContainer(inContainer);

        for(WorkAssignment workAssignment : workAssignments)
        {
            Che che = workAssignment.getChe();
            if(!CheKind.TRUCK.equals(che.getCheKindEnum())) {
                if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("do not consider %s because it is dispatched to %s",inContainer.toLogString(),che.toLogString()));
                continue;
            }
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
            for(WorkInstruction workInstruction : workInstructions)
            {
                if (workInstruction == null) {
                    LOGGER.error(String.format("Found null workinstruction under %s",workAssignment.toLogString()));
                    continue;
                }
                //in case the container is not in workinstruction , we are not interested in moving container.
                if(!inContainer.getKey().equals(workInstruction.getContainer().getKey())) {
                    if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Do not consider - %s (part of the WA) because interested in movement of %s",workInstruction.toLogString(),inContainer.toLogString()));
                    continue;
                }
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage =workExecution.getMoveStageEnum();
                // For Manual position update processing is required only after carry underway
                if (!WorkExecutionMoveStage.isCarryUnderwayOrGreater(moveStage)) {
                    if (LOGGER.isDebugEnabled())LOGGER.debug(String.format("Do not consider %s because the move stage is %s",workInstruction.toLogString(),moveStage));
                    continue;
                }
                // Stages past carry underway still count as a match, but they are logged as a
                // warning.
                if (!WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum())) {
                    LOGGER.warn(String.format("Processing is being considered for %s Even though the move stage is %s", workInstruction.toLogString(),  workExecution.getMoveStageEnum()));
                }
                if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Processing is required, %s is laden with %s but received %s",workAssignment.getChe().toLogString(),inContainer.toLogString(),inEvent.toString()));
                return true;
            }
        }
        if (LOGGER.isDebugEnabled())LOGGER.debug(String.format("No Processing required for %s", inEvent.toString()));
        return false;
    }

    @Override
    public void run() {
        // The loop ends only when take is interrupted, which is what shutdownNow in detach does.
        while (true) {
            DomainModelEvent event;
            try {
                event = _eventQueue.take();
            }
            catch (InterruptedException ignored) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Interrupted while waiting for event; event queue has %d element(s).", _eventQueue.size()));
                }
                break;
            }

            // The size is read after the take, so adding one gives the size before it. For
            // example, a size of 4999 after taking from 5000 logs the shrink message.
            int eventQueueSize = _eventQueue.size();
            if (LOGGER.isInfoEnabled()) {
                if ((eventQueueSize + 1) % LOG_THRESHOLD == 0) {
                    LOGGER.info(String.format("Event input queue shrinks to %d elements", eventQueueSize));
                }
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Event input queue size is " + eventQueueSize);
            }
            // Throwable is caught per event, so one failing event is logged and the worker keeps
            // taking the next one.
            try {
                final IDomainObject domainObject = event.getSource();
                // Only position updates are handled. Position removals never pass the filter.
                if (domainObject instanceof ContainerPosition) {
                    if (DomainModelEvent.DomainModelEventType.UPDATE.equals(event.getType())) {
                        final ContainerPosition containerPosition =(ContainerPosition)domainObject;
                        // This gridded QCL flag goes into the parameter named
                        // inIsHandlingAscCompletions. The settings field of the same name is not
                        // used on this path.
                        boolean isPositionUpdatedInGriddedQCL = Updater.XPS_CHECK_TOOL.equals(event.getUpdater()) && containerPosition.isInQCTransferZone(_context);
                        getDomainDataAndHandlePositionUpdate(containerPosition,isPositionUpdatedInGriddedQCL);
                    }
                }
                else if (domainObject instanceof WorkExecution) {
                    // finalizeComplete the work execution only when it is abandoned or complete not when any other properties are updated
                    final WorkExecution workExecution = (WorkExecution)domainObject;
                    // Only removals and completed external updates reach this point, so every
                    // non-removal is treated as a completion.
                    if (DomainModelEvent.DomainModelEventType.REMOVE.equals(event.getType())) {
                        handleManualAbandon(workExecution);
                    } else {
                        handleManualJobCompletion(workExecution);
                    }
                }
            }
            catch (Throwable t) {
                LOGGER.error(t, t);
            }
        }
        // Drops anything still queued once the loop ends after an interrupt.
        _eventQueue.clear();
    }

    private void handleManualAbandon(@NotNull final WorkExecution inWorkExecution) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Handling abandon job for %s", inWorkExecution.toLogString()));
        }

        // Only assignments whose instructions all belong to the removed execution are reset. A CHE
        // that still has other work keeps its dispatch.
        List<WorkAssignment> resetWorkAssignments = getResetWorkAssigments(inWorkExecution);
        if (resetWorkAssignments.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...no resettable dispatch of %s no abandon job", inWorkExecution.toLogString()));
            }
            return;
        }

        ResetOperations resetOperations = new ResetOperations(_context);
        for (WorkAssignment workAssignment : resetWorkAssignments) {
            Che che = workAssignment.getChe();
            // Ignored CHEs are skipped completely, including the state attribute below.
            if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), _context)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Ignoring reset for %s which is not handled by ECN4", che.toLogString()));
                }
                continue;
            }

            // The abandoned work assignment is saved as state attribute for every CHE except trucks
            if (!CheKind.isTT(workAssignment.getChe().getCheKind())) {
                XmlRdtHelper.setStateAttribute(workAssignment.getChe().getNaturalKey(),
                        StateAttributeKey.ABANDON_WA_KEY,
                        workAssignment.getNaturalKey(),
                        _context);
            }

            try {
                // A failed reset is logged for that CHE and the loop goes on to the next
                // assignment.
                resetOperations.resetChe(che, CheResetStyle.ABANDON_JOB, ImmutableList.of());
            } catch (Ecn4Exception e) {
                LOGGER.error(String.format("Unable to abandon job for %s  %s", che.toErrorString(), e));
            }
        }
    }

    @NotNull
    private List<WorkAssignment> getResetWorkAssigments(@NotNull final WorkExecution inWorkExecution) {
        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
        final List<WorkAssignment> unFinalizedWorkAssignments = workAssignmentHandler.getNonFinalizedRelatedWorkAssignments(inWorkExecution);
        if (unFinalizedWorkAssignments.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...no dispatch of %s no abandon job", inWorkExecution.toLogString()));
            }
            return Collections.emptyList();
        }

        // Keeps instructions whose work execution differs by key from the one being removed. A
        // null instruction is passed to equalsByKey with a null execution.
        final Predicate<WorkInstruction> filterOutTheInWorkExecution = new Predicate<WorkInstruction>() {

            @Override
            public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
                WorkExecution workExecution = inWorkInstruction != null ? inWorkInstruction.getWorkExecution() : null;
                return !inWorkExecution.equalsByKey(workExecution);
            }
        };

        // ImmutableList.copyOf forces the lazy Iterables.filter to run inside the read action.
        // Without it, the instruction lookups would only happen after the action had ended.
        AbstractAction<List<WorkAssignment>> findWorkAssignments = new AbstractReadAction<List<WorkAssignment>>(_context) {

            @Override
            protected void run(ActionResult<List<WorkAssignment>> inResult) {
                inResult.setResultValue(ImmutableList.copyOf(
                        Iterables.filter(unFinalizedWorkAssignments, new Predicate<WorkAssignment>() {
                            @Override
                            public boolean apply(@Nullable WorkAssignment inWorkAssignment) {
                                List<WorkInstruction> workInstructions = inWorkAssignment != null ? inWorkAssignment.getWorkInstructions(_context) : Collections.<WorkInstruction>emptyList();
                                List<WorkInstruction> filteredList = ImmutableList.copyOf(Iterables.filter(workInstructions, filterOutTheInWorkExecution));
                                return filteredList.isEmpty();
                            }
                        })));
            }
        };

        ActionResult<List<WorkAssignment>> readResult = findWorkAssignments.execute();
        // Any exception stored by the read is rethrown here. A null result becomes an empty list,
        // so callers can test isEmpty.
        readResult.throwExceptionIfExists();
        List<WorkAssignment> filteredWorkAssignments = readResult.getResultValue();
        return filteredWorkAssignments != null ? filteredWorkAssignments : Collections.<WorkAssignment>emptyList();
    }

    //for QCL and for Truck pushing of position from event itself
    private void getDomainDataAndHandlePositionUpdate(@NotNull final ContainerPosition inContainerPosition,boolean inIsHandlingAscCompletions) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Handling manual job completion via position update for %s", inContainerPosition.toLogString()));
        }

        DoubleValue<WorkInstruction, WorkAssignment> doubleValue = lookupWAandWIFromContainerPosition(inContainerPosition,inIsHandlingAscCompletions);
        if (doubleValue == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...lookupWAandWIFromContainerPosition return null value");
            }
            return;
        }
        WorkInstruction workInstruction = doubleValue.getFirst();
        if (workInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...lookupWAandWIFromContainerPosition return null workInstruction");
            }
            return;
        }
        WorkAssignment workAssignment = doubleValue.getSecond();
        // A null assignment is allowed only on the gridded QCL path. There, handleCheckToolToQCL
        // sets the move stage directly instead of messaging a CHE.
        if (workAssignment == null && !inIsHandlingAscCompletions) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...lookupWAandWIFromContainerPosition return null workAssignment");
            }
            return;
        }

        try {
            handlePositionUpdate(workInstruction, inContainerPosition, workAssignment,inIsHandlingAscCompletions);
        } catch (Ecn4Exception unexpectedEx) {
            LOGGER.error(String.format("unable to handle the manual job completion for %s and %s from position %s", workInstruction.toLogString(),
                    workAssignment != null ? workAssignment.toLogString() : "null wa", inContainerPosition.toLogString()), unexpectedEx);
            return;
        }

        if(LOGGER.isDebugEnabled()) {
            if(workAssignment == null) {
                LOGGER.debug(String.format("...successfully handled manual job completion from position for %s",inContainerPosition.toLogString()));
            } else
                LOGGER.debug(String.format("...successfully handled manual job completion from position for %s and %s",inContainerPosition.toLogString(),workAssignment.toLogString()));
        }
    }

    /**
     * Handles the event by path and move stage. Gridded QCL updates go to handleCheckToolToQCL.
     * Stages before carry complete may be rolled back from the new slot. Any stage other than
     * carry complete then goes through CARMG direction handling and truck completion.
     */
    private void handlePositionUpdate(@NotNull final WorkInstruction inWorkInstruction, @NotNull final ContainerPosition inContainerPosition
            , @Nullable final WorkAssignment inWorkAssignment, boolean inIsHandlingAscCompletions) throws Ecn4Exception {

        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();

        // A null move stage stops processing only when there is an assignment. Without one,
        // processing continues with a null stage.
        if (moveStage == null && inWorkAssignment != null) {
            LOGGER.error(String.format("Found %s which has null move stage",inWorkAssignment.toErrorString()));
            return;
        }
        if (inIsHandlingAscCompletions) {
            handleCheckToolToQCL(inWorkInstruction,inWorkAssignment);
            return;
        }

        // A null stage skips this step but still enters the branch below, because null is not
        // CARRY_COMPLETE.
        if (moveStage != null && moveStage.isBefore(WorkExecutionMoveStage.CARRY_COMPLETE)) {
            handleCachePositionUpdate(inWorkInstruction, inContainerPosition);
        }

        //with position push rollback of move stage is important only in case of Carmgs, manual completion only if container went onto truck
        if (!WorkExecutionMoveStage.CARRY_COMPLETE.equals(moveStage)) {
            IXpsYardModel yardModel = getYardModel();
            CARMGHandler carmgHandler = new CARMGHandler(_context);
            // The direction is computed from this one instruction and the yard model, which may be
            // null.
            CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(Arrays.asList(inWorkInstruction), yardModel);

            if (CarmgDirectionKind.ToCARMGBlock.equals(carmgDirectionKind)) {
                rollMoveStageBackToPlanned(inWorkInstruction);
            }
            if (inWorkAssignment == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...%s work Assignment is null hence no further processing required.", inWorkInstruction.toLogString()));
                }
                return;
            }
            // The factory picks the operations by CARMG direction, and those operations update the
            // truck's data and undispatch it.
            EcOperations ecOperations = EcOperationsFactory.getECOperationsWhichUpdatesITVDSTAAndUnDispatchesITV(carmgDirectionKind, _context);
            ecOperations.manuallyCompleteTTJob(inWorkInstruction, inWorkAssignment);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...manually completed Truck from position update");
            }
        } else {
            //manually completed Carmg job is already CARRY_COMPLETE
            if(WorkExecutionMoveStage.CARRY_COMPLETE.equals(workExecution.getMoveStageEnum()))
            {
                if(LOGGER.isDebugEnabled())LOGGER.debug(String.format("...manual update skipped rollback for Carry Underway move %s",inWorkInstruction.toLogString()));
                return;
            }
            else  {
                LOGGER.error(String.format("...attempted rollback for movestage too advanced, listener shouldn't be triggered here %s", inWorkInstruction.toLogString()));
                return;
            }

        }
    }

    /*Moves the work execution of the work instruction back to PLANNED unless its container is on the apron or on the ramp*/
    private void rollMoveStageBackToPlanned(@NotNull final WorkInstruction inWorkInstruction) {
        // The write action fetches the current version of the instruction and writes that one, not
        // the object passed in. The apron and ramp test uses the container's current location
        // slot, not the event's position.
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
        AbstractAction<Void> rollBack = new AbstractWriteAction<Void>(_context) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkInstruction latestWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                WorkExecution workExecution = latestWorkInstruction.getWorkExecution();

                //carmg carry underway cannot be rolled back in the apron and on the ramp
                Container container = latestWorkInstruction.getContainer();
                ContainerPosition containerPosition = container.getContainerPosition();
                String position = containerPosition.getLocSlot();

                PositionableHandler positionableHandler = new PositionableHandler(_context);
                if (!positionableHandler.isBinApron(position) && !positionableHandler.isBinRamp(position)) {
                    LOGGER.warn(String.format("Setting back the move stage of %s to PLANNED", latestWorkInstruction.toLogString()));
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                    IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                } else
                    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Skipped to rollback %s as container position is %s",workExecution.toLogString(),position));
            }
        };

        // Any failure inside the write is rethrown to the caller after the action has run.
        ActionResult<Void> writeResult = rollBack.execute();
        writeResult.throwExceptionIfExists();
    }

    //rolls the move stage back to PLANNED when the new position of the unit requires it
    private void handleCachePositionUpdate(@NotNull final WorkInstruction inWorkInstruction, @NotNull final ContainerPosition inContainerPosition) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Handling the Position Update %s of %s ", inContainerPosition.toLogString(), inWorkInstruction.toLogString()));
        }

        // Builds the unit and position from the event's new location slot, with the instruction as
        // the positionable, and leaves the rollback decision to isMoveStageRollBackRequired.
        UnitAndPosition.Builder unitAndPositionBuilder = new UnitAndPosition.Builder(inWorkInstruction.getUnit(), inContainerPosition.getLocSlot(), null, _context);
        unitAndPositionBuilder.positionable(inWorkInstruction);
        UnitAndPosition unitAndPosition = unitAndPositionBuilder.build();
        if (unitAndPosition.isMoveStageRollBackRequired()) {
            rollMoveStageBackToPlanned(inWorkInstruction);
            if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("...Rolled back %s to PLANNED from CARRY_UNDERWAY move %s ", inWorkInstruction.toLogString(), inContainerPosition.getLocSlot()));
        }
    }

    //  In case on CHK To QCL and DSCH
    //  When the QCL position is updated by the check tool, push a drop message for a dispatched CHE
    //  or, without a work assignment, set the move stage from the move kind.
    private void handleCheckToolToQCL(@NotNull final WorkInstruction inWorkInstruction, @Nullable final WorkAssignment inWorkAssignment) throws Ecn4Exception {
        // With an assignment, a drop message is pushed only for a dispatchable CHE, and not for
        // yard moves or for discharges still carry underway. For example, a LOAD at any stage
        // drops, and a DSCH at CARRY_READY drops.
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if (inWorkAssignment != null) {
            Che che = inWorkAssignment.getChe();
            if (che != null && CheKind.isDispatchableEquipment(che.getCheKind())) {
                EcOperations ecOperations = new EcOperations(_context);
                //no drop message for yard moves and for discharges still carry underway
                if (WorkInstructionMoveKind.YARD.equals(moveKind) || (WorkInstructionMoveKind.DSCH.equals(moveKind) && WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum()))) {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("...manual update to QCL skipped for %s", inWorkInstruction.toLogString()));
                }
                else {
                ecOperations.dropToGriddedQCL(inWorkInstruction, inWorkAssignment);
                if (LOGGER.isDebugEnabled()) LOGGER.debug("...manually completing gridded QCL position update by push drop message");
            }
            } else {
                if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("%s returns null che or Not a dispatchable Che",inWorkAssignment));
            }
        } else {
            // Set the move stage depending on the move kind
            WorkExecutionMoveStage executionMoveStage;
            // Without an assignment the stage is set from the move kind: LOAD to CARRY_COMPLETE,
            // DSCH to CARRY_READY, and any other kind to PLANNED.
            if (WorkInstructionMoveKind.LOAD.equals(moveKind)) {
                executionMoveStage = WorkExecutionMoveStage.CARRY_COMPLETE;
            } else if (WorkInstructionMoveKind.DSCH.equals(moveKind)) {
                executionMoveStage = WorkExecutionMoveStage.CARRY_READY;
            } else {
                executionMoveStage = WorkExecutionMoveStage.PLANNED;
            }

            AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(_context) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    // The write uses the work execution taken from the instruction that was passed
                    // in. It does not read a fresh version first.
                    workExecution.setMoveStageEnum(executionMoveStage, true);
                    IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                }
            };
            ActionResult<Void> writeResult = writeAction.execute();
            // The debug message is written before the stored exception is checked, so it also
            // appears when the write failed.
            if(LOGGER.isDebugEnabled())LOGGER.debug("...manually completing gridded QCL position update");
            writeResult.throwExceptionIfExists();
        }
    }

    @Nullable
    private IXpsYardModel getYardModel() {
        // Reads the yard model from the storage index manager inside a read action.
        AbstractReadAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                inResult.setResultValue(_context.getStorageIndexManager().getYardModel());
            }
        };

        // The stored exception is not checked here, so after a failed read the caller gets
        // whatever value the action holds.
        ActionResult<IXpsYardModel> actionResult = action.execute();
        return actionResult.getResultValue();
    }

    //handles a work execution completed outside of ECN4
    private void handleManualJobCompletion(@NotNull final WorkExecution inWorkExecution) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Handling manual job completion for %s", inWorkExecution.toLogString()));
        }

        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
        List<WorkAssignment> workAssignments = workAssignmentHandler.getNonFinalizedRelatedWorkAssignments(inWorkExecution);
        // An empty list means the job finished before it was dispatched, so no CHE has anything to
        // clear.
        if (workAssignments.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...manual completion of %s before dispatch", inWorkExecution.toLogString()));
            }
            return;
        }

        EcOperations ecOperations = new EcOperations(_context);
        for (WorkAssignment workAssignment : workAssignments) {
            // An assignment found finalized here is removed from the mapper and skipped. Any
            // failure from that removal leaves this method.
            if (workAssignment.isFinalized()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...%s is not active, it has been completed or rejected", workAssignment.toLogString()));
                }
                handleNoActiveWorkAssignment(workAssignment);
                continue;
            }

            Che che = workAssignment.getChe();
            if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), _context)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Ignoring manual job completion for a %s which is ignored by ECN4", che.toLogString()));
                }
                continue;
            }

            try {

                // The instruction is looked up with the work execution's key, so the two objects
                // share a key.
                WorkInstruction workInstruction = lookupWorkInstruction(inWorkExecution.getKey());
                if(workInstruction == null) {
                    LOGGER.error(String.format("...unable to find work instruction associated with %s",inWorkExecution.toLogString()));
                    continue;
                } else {
                if (CheKind.isTT(che.getCheKind())) {
                    // A truck is completed only when the execution is COMPLETE and the truck's job
                    // step is known and not laden. A null job step status leaves the truck
                    // untouched.
                    if (WorkExecutionMoveStage.COMPLETE.equals(inWorkExecution.getMoveStageEnum())) {
                        JobStepStatus jobStepStatus = che.getCheECState().getJobStepStateEnum();
                        if (jobStepStatus != null && !jobStepStatus.isTTLaden()) {
                            if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("%s is not a laden TT is on %s", che.toLogString(), jobStepStatus));
                            ecOperations.manuallyCompleteTTJob(workInstruction, workAssignment);
                        }
                    }
                    if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("manual job completion for %s which is a TT %s by WorkExecution update", workInstruction.toLogString(), che.toLogString()));
                    continue;
                } else if (CheKind.isAutomatedEquipment(che.getCheKind())) {
                    ecOperations.manuallyCompleteJob(workInstruction,workAssignment);
                    continue;
                    } else if(CheKind.isDispatchableEquipment(che.getCheKind()))
                    {
                        ecOperations.manuallyCompleteHandlerJob(workInstruction,che);
                        continue;
                    }
                    else {
                        if (LOGGER.isDebugEnabled()) LOGGER.debug("disabled pushing message to state machine");       }
                }
            }
            catch (Ecn4Exception unexpectedEx) {
                LOGGER.error(String.format("unable to handle the manual job completion for %s and %s", inWorkExecution.toLogString(), workAssignment.toLogString()), unexpectedEx);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...successfully handled manual job completion for %s and %s", inWorkExecution.toLogString(), workAssignment.toLogString()));
            }
        }
    }

    /**
     * Removes the assignment in a write action and rethrows any stored failure to the caller.
     */
    private void handleNoActiveWorkAssignment(@NotNull final WorkAssignment inWorkAssignment) {
        AbstractAction<Void> removeAction = new AbstractWriteAction<Void>(_context) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                _context.getWorkAssignmentMapper().remove(inWorkAssignment);
            }
        };

        ActionResult<Void> writeResult = removeAction.execute();
        writeResult.throwExceptionIfExists();
    }

    @Nullable
    private DoubleValue<WorkInstruction,WorkAssignment> lookupWAandWIFromContainerPosition(final ContainerPosition inContainerPosition, boolean inIsPositionUpdatedInGriddedQCL) {


        AbstractAction<DoubleValue<WorkInstruction, WorkAssignment>> findWorkInstruction = new AbstractReadAction<DoubleValue<WorkInstruction,WorkAssignment>>(_context) {
            @Override
            protected void run(ActionResult<DoubleValue<WorkInstruction, WorkAssignment>> inResult) {
                Container container = _context.getContainerMapper().getByKey(inContainerPosition.getKey());

                if (container == null) {
                    LOGGER.warn(String.format("Null container for container position update %s not touching che", inContainerPosition.toString()));
                    inResult.setResultValue(null);
                    return;
                }

                WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
                WorkAssignment workAssignment;

                // Transfer Zone QCL : gets the CHE work assignment of the work instruction of the container
                if (inIsPositionUpdatedInGriddedQCL) {
                    // The indexer is fetched by name and cast, and it lists the container's
                    // instructions by container key.
                    WorkInstructionByUnitIndexer workInstructionByUnitIndexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
                    List<WorkInstruction> workInstructions = workInstructionByUnitIndexer.getDomainObjects(container.getKey());

                    for(WorkInstruction workInstruction : workInstructions)
                    {
                        if (workInstruction == null) {
                            continue;
                        }
                        //in case the container is not in workinstruction , we are not interested in moving container.
                        if (inContainerPosition.getKey().equals(workInstruction.getContainer().getKey())) {
                            WorkExecution workExecution = workInstruction.getWorkExecution();

                            workAssignment =  workExecution.getCheWorkAssignment();
                            // CARRY_COMPLETE.isAfter(stage) holds for stages earlier than carry
                            // complete. For example, CARRY_UNDERWAY matches, while CARRY_COMPLETE
                            // itself does not.
                            if (WorkExecutionMoveStage.CARRY_COMPLETE.isAfter(workExecution.getMoveStageEnum())) {
                                // Replicates are returned so the worker can use them after the
                                // read action ends.
                                inResult.setResultValue(new DoubleValue<WorkInstruction, WorkAssignment>(DomainObjectHandler.replicate(workInstruction, 0), DomainObjectHandler.replicate(workAssignment, 0)));
                                return;
                            }
                        }
                    }
	            // QCL : get the work instructions of the all dispatched work assignments of the TT on which this WI is moving
                } else {
                    // Only the first non-finalized truck assignment is examined, even if the
                    // container has more than one.
                    workAssignment = workAssignmentHandler.getFirstNonFinalizedRelatedITVWorkAssignment(container);
                    if (workAssignment == null) {
                        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Did not find work assignment for %s", container.toLogString()));
                        return;
                    }
                    Che che = workAssignment.getChe();
                    if (che == null) {
                        LOGGER.error(String.format("%s has no che - do not complete",workAssignment.toLogString()));
                        return;
                    }

                    //only a laden or logged out TT is considered
                    JobStepStatus jobStepStatus = che.getCheECState().getJobStepStateEnum();
                    // A null job step status is let through. Only a known status that is neither
                    // laden nor logged out stops the lookup.
                    if (jobStepStatus != null && !jobStepStatus.isTTLaden() && !jobStepStatus.isLoggedOut()) {
                        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("%s is not a laden TT is on %s", che.toLogString(), jobStepStatus));
                        return;
                    }
                    // getAllWorkInstructions is used here, while isContainerOnTT uses
                    // getWorkInstructions.
                    List<WorkInstruction> workInstructions = workAssignment.getAllWorkInstructions(_context);

                    for (WorkInstruction workInstruction : workInstructions) {
                        if (workInstruction == null) {
                            continue;
                        }
                        //in case the container is not in workinstruction , we are not interested in moving container.
                        if (inContainerPosition.getKey().equals(workInstruction.getContainer().getKey())) {
                            inResult.setResultValue(new DoubleValue<WorkInstruction, WorkAssignment>(DomainObjectHandler.replicate(workInstruction, 0), DomainObjectHandler.replicate(workAssignment, 0)));
                            return;
                        }
                    }
                }
            }
        };
        ActionResult<DoubleValue<WorkInstruction, WorkAssignment>> readResult = findWorkInstruction.execute();
        readResult.throwExceptionIfExists();
        return readResult.getResultValue();

    }
        @Nullable
        private WorkInstruction lookupWorkInstruction(final long inKey) {
            AbstractAction<WorkInstruction> findWorkInstruction = new AbstractReadAction<WorkInstruction>(_context) {
                @Override
                protected void run(ActionResult<WorkInstruction> inResult) {

                    final IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();
                    WorkInstruction workInstruction = workInstructionMapper.getByKey(inKey);
                    WorkInstruction workInstructionReplicate = workInstruction != null ? (WorkInstruction) workInstruction.replicate(1) : null;

                    inResult.setResultValue(workInstructionReplicate);
                }
            };

            ActionResult<WorkInstruction> readResult = findWorkInstruction.execute();
            readResult.throwExceptionIfExists();
            WorkInstruction workInstruction = readResult.getResultValue();
            return workInstruction;
        }

        @Override
        public void attach() {
            _context.getWorkExecutionMapper().addDomainModelListener(this);
            _context.getContainerPositionMapper().addDomainModelListener(this);
        }

        @Override
        public void detach() {
            // Clears the queue, and shutdownNow then interrupts the worker blocked in take, which
            // ends the run loop before the listener is unregistered from both mappers.
            _eventQueue.clear();
            _executorService.shutdownNow();
            _context.getWorkExecutionMapper().removeDomainModelListener(this);
            _context.getContainerPositionMapper().removeDomainModelListener(this);
        }

        @Override
        @NotNull
        public String describe() {
            return "handles Sparcs manual job completions";
        }

    /**
     * Shared read-only between the notifying thread and the worker, and used for every mapper,
     * setting and action.
     */
    private final IEcn4Context _context;
    /**
     * Runs this instance's run loop as its only task.
     */
    private final ExecutorService _executorService;
    /**
     * Unbounded queue: the notifying thread adds and the single worker takes, so events are
     * handled in arrival order.
     */
    private final LinkedBlockingQueue<DomainModelEvent> _eventQueue;
    private final boolean _isHandlingAscCompletions;

    /**
     * Used by both the growth log on add and the shrink log on take.
     */
    private final static int LOG_THRESHOLD = 5000;
    private static final Logger LOGGER = Logger.getLogger(ManualJobCompletionListener.class);
}
