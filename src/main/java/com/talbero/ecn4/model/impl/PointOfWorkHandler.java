/*
 * Central lookups for points of work: finding the POW whose Che id matches a given one, and
 * deciding whether an earlier load queue at the same point of work still holds unfinished load
 * work. The second check scans every work queue from the context's mapper and filters them step by
 * step. It then inspects each remaining queue's uncompleted work instructions, which it gets
 * through a WorkInstructionHandler.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IPointOfWorkFilter;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.mapper.api.IWorkQueueMapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class provides central access to POW related functions
 */
public class PointOfWorkHandler extends DomainObjectHandler {



    public PointOfWorkHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    @Nullable
    public PointOfWork getPOWByCheID(@NotNull final Long inCheID) {
        //Check to make sure we have a valid Che id to search with
        if(inCheID == 0){
            if(LOGGER.isDebugEnabled()) {

                LOGGER.debug(String.format("Invalid Search: Searching for POW with id %d,  ", inCheID))
                ;
            }
            return null;
        }
        IPointOfWorkMapper pointOfWorkMapper = _context.getPointOfWorkMapper();
        PointOfWork pointOfWork = pointOfWorkMapper.getFirstByFilter(new IPointOfWorkFilter() {
            @Override
            public boolean accept(PointOfWork inCandidate) {
                // Returns the first POW whose Che id matches; a POW with a null Che id is skipped.
                return inCheID.equals(inCandidate.getCheId());
            }
        });
        return pointOfWork;
    }

    /**
     * Returns true as soon as one blocking work instruction is found in an earlier queue, and
     * false otherwise; a queue with no current POW is never blocked. Example: for a queue at order
     * 3.0, a blue load queue at the same POW with order 2.0 and an unsuspended load instruction
     * not yet on an ITV gives true, while a queue at 3.0 or above is skipped.
     */
    public boolean isQueueIncompleteBeforeMe(@NotNull final WorkQueue inWorkQueue, @NotNull final IEcn4Context inEcn4Context) {
        final PointOfWork inPointOfWork = inWorkQueue.getCurrentPointOfWork(inEcn4Context);
        if (inPointOfWork == null) {
            return false;
        }
        final float inWorkQueueOrder = inWorkQueue.getObjectOrder();
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inEcn4Context);
        final IWorkQueueMapper workQueueMapper = inEcn4Context.getWorkQueueMapper();
        // getAll loads every work queue, so the cost of the scan grows with all queues in the
        // context, not only those at this POW.
        final List<WorkQueue> workQueues = workQueueMapper.getAll();
        for (WorkQueue workQueue : workQueues) {

            WorkQueueType workQueueType = workQueue.getWorkQueueTypeEnum();
            // Only blue load queues can block; all other queues are skipped.
            if (!WorkQueueType.LOAD_WORK_QUEUE.equals(workQueueType)) {
                if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("Rejecting %s is not a load queue", workQueue)); }
                continue;
            }

            if (!workQueue.getQIsBlue()) {
                if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("Rejecting %s is not blue", workQueue)); }
                continue;
            }

            final PointOfWork pointOfWork = workQueue.getCurrentPointOfWork(inEcn4Context);
            // POWs are compared by key, so queues at other points of work never block this one.
            if (!inPointOfWork.equalsByKey(pointOfWork)) {
                if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("Rejecting %s in %s different to in %s 's pow  %s", workQueue, pointOfWork, inWorkQueue, inPointOfWork)); }
                continue;
            }

            final float workQueueOrder = workQueue.getObjectOrder();
            // The >= test also skips inWorkQueue itself and any queue sharing its order, so only
            // strictly earlier queues count.
            if (workQueueOrder >= inWorkQueueOrder) {
                if (LOGGER.isTraceEnabled()) { LOGGER.trace(String.format("Rejecting %s After %s order", workQueue, inWorkQueue)); }
                continue;
            }


            final List<WorkInstruction> workInstructions = workInstructionHandler.getUncompletedWorkInstructionsForQueue(workQueue, inEcn4Context);
            if (workInstructions.isEmpty()) {
                if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Rejecting %s is empty", workQueue)); }
                continue;

            }


            // Suspended instructions, non-load instructions and those whose move stage is
            // CARRY_COMPLETE or COMPLETE are passed over. The first remaining instruction decides
            // the answer if it is not yet on an ITV, if its ITV has a zero relative queue position
            // for QC, or if its ITV is waiting for truck insert.
            for (WorkInstruction workInstruction : workInstructions) {

                if (workInstruction.isSuspended()) {
                    if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Ignoring %s because it is suspended", workInstruction)); }
                    continue;
                }

                final WorkInstructionMoveKind moveKind = workInstruction.getMoveKindEnum();
                if (!WorkInstructionMoveKind.LOAD.equals(moveKind)) {
                    if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Ignoring %s because it is Not a vessel load.", workInstruction)); }
                    continue;
                }

                final WorkExecution workExecution = workInstruction.getWorkExecution();
                final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                if (WorkExecutionMoveStage.CARRY_COMPLETE.equals(workExecutionMoveStage) || WorkExecutionMoveStage.COMPLETE.equals(workExecutionMoveStage)) {
                    if (LOGGER.isDebugEnabled()) { LOGGER.debug( String.format("Ignoring %s since it is complete", workInstruction)); }
                    continue;
                }

                final Che carryChe = WorkInstructionHandler.getCarryingITV(workInstruction); // ITV
                if (carryChe == null) {
                    if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s is ahead of %s because %s is not yet on an ITV", workQueue, inWorkQueue, workInstruction)); }
                    return true;
                }

                final CheECState cheECState = carryChe.getCheECState();
                if (cheECState.getRelativeQueuePositionForQC().floatValue() == 0.0F) {
                    if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("%s is ahead of %s because %s Does not have a relative Q Pos.", workQueue, inWorkQueue, workInstruction));}
                    return true;
                }
                if (cheECState.getWaitingForTruckInsert()) {
                    if (LOGGER.isDebugEnabled()) {LOGGER.debug(String.format("%s is ahead of %s because %s Is in the waiting state in the EQ", workQueue, inWorkQueue, carryChe));}
                    return true;
                }
            }
        }

        // Reached only when no earlier queue held a blocking instruction.
        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("No Queues are ahead of %s", inWorkQueue));}

        return false;
    }


    private static final Logger LOGGER = Logger.getLogger(PointOfWorkHandler.class);
}
