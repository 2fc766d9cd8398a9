package com.talbero.ecn4.gc;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.model.api.IGarbageCollector;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.util.AbstractTask;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Task to identify and remove obsolete work assignments from the ecn4 domain model.
 */
final class GarbageCollectorTask extends AbstractTask implements IGarbageCollector {

    //-- Instance members --//
    /**
     * The batch size, how many work assignments should be removed in each batch.
     */
    private final int _batchSize;

    /**
     * The object time to live in hours. If an entity's last update time is older then this time then it is
     * marked for deletion.
     */
    private final int _objectRetentionTime;

    /**
     * The context gives access to the mappers and to the che-kind check used during collection.
     */
    @NotNull
    private final IEcn4Context _context;

    /**
     * The counter of how many work assignment were removed from the domain model during the last run of the garbage
     * collector task.
     */
    private int _lastRemovedEntitiesCount;

    //-- Constructor --//
    /**
     *
     * @param inUniqueTaskId the unique garbage collector task name.
     * @param inScheduledExecutionIntervalInMs how often batches of entities (work assignments at the moment, see the
     * enum GarbageCollectedEntities) are removed from the domain model in memory.
     * @param inBatchSize how many entities to process in each run.
     * @param inObjectRetentionTime object (entity) time to live in hours.
     * @param inContext ECN4 context.
     */
    GarbageCollectorTask(@NotNull final String inUniqueTaskId,
                         final long inScheduledExecutionIntervalInMs,
                         final int inBatchSize,
                         final int inObjectRetentionTime,
                         @NotNull final IEcn4Context inContext) {
        // The interval is passed through unchanged; GarbageCollector hands in a negative value,
        // while the tests pass a positive one.
        super(inUniqueTaskId, TASK_GROUP, TASK_NAME, inScheduledExecutionIntervalInMs);
        _batchSize = inBatchSize;
        _objectRetentionTime = inObjectRetentionTime;
        _context = inContext;
    } //Constructor

    //-instance methods --//

    /**
     * @inheritDoc
     */
    @Override
    public void execute() {
        final long startTime = System.currentTimeMillis();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Executing garbage collection task...");
        }

        // The count is replaced on every run, so it only ever reflects the most recent execution.
        _lastRemovedEntitiesCount = collectObjects(_batchSize, _objectRetentionTime);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...finished executing garbage collection task in >%s< ms",
                    (System.currentTimeMillis() - startTime)));
        }
    } //execute

    /**
     * @inheritDoc
     */
    @Override
    public int collectObjects(final int inBatchSize, final int inObjectRetentionTime) {
        // The pause runs before the snapshot is taken; an interrupt ends the pause early and is
        // not propagated.
        try {
            // give time to work assignments just completed to execute some tasks before creating the list.
            TimeUnit.SECONDS.sleep(2);
        } catch (InterruptedException ignoreException) {
        }

        // get all work assignments from te domain model
        final List<WorkAssignment> allWorkAssignments = getAllWorkAssignments();

        // remove work assignments that are currently used by work executions which will stay alive
        {
            // Work assignments referenced by any work execution are dropped from the candidates,
            // so they are never removed whatever their age or status.
            final List<WorkExecution> allWorkExecutions = getAllWorkExecutions();
            for (WorkExecution workExecution : allWorkExecutions) {
                // remove che work assignment and itv work assignment
                final WorkAssignment cheWorkAssignment = workExecution.getCheWorkAssignment();
                if (cheWorkAssignment != null) {
                    allWorkAssignments.remove(cheWorkAssignment);
                }

                final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                if (itvWorkAssignment != null) {
                    allWorkAssignments.remove(itvWorkAssignment);
                }
            }
        } //all WEs

        int removedWorkAssignmentCount;
        final boolean firstRun;
        // A last execution time of 0 marks the first run, in which every candidate with a che that
        // is not ignored is removed regardless of status or age.
        firstRun = (getLastExecution() == 0L);
        if (firstRun) {
            LOGGER.debug("Detected the 1st run of the garbage collector");
        }

        {
            // With 24 hours of retention, a run at time T keeps anything whose last status update
            // is later than T minus 86,400,000 ms.
            final long earliestLiveUpdateTime =
                    (System.currentTimeMillis() - TimeUnit.HOURS.toMillis(inObjectRetentionTime));
            //filter remaining work assignments to be removed
            for (Iterator<WorkAssignment> waIterator = allWorkAssignments.iterator(); waIterator.hasNext(); ) {
                WorkAssignment workAssignment = waIterator.next();
                // work assignments without a che or with a che ignored by ecn4 are not collected
                final boolean isCheIgnored =
                        ((workAssignment.getChe() == null) ||
                                (CheKind.isCheIgnoredByEcn4(workAssignment.getChe().getCheKind(), _context)));
                // Dropping the entry from the list keeps the work assignment in the domain model;
                // only what is left in the list gets removed.
                if (isCheIgnored) {
                    waIterator.remove();
                    continue;
                }
                // remove dirty work assignments
                if (firstRun) { // this is the 1st run of the GC, work assignments are just removed!
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Forcing removal of %s", workAssignment.toLogString()));
                    }
                    // Continuing without removing the entry keeps it in the list, which marks it
                    // for removal.
                    continue;
                }

                // keep work assignments that are not finalized or are still within the retention time.
                final Date lastUpdateTime = workAssignment.getLastStatusUpdate();
                // Kept when it is not finalized, has no update time, or was updated after the
                // cutoff; an update exactly at the cutoff is removed.
                if (!(workAssignment.isFinalized()) ||
                    (lastUpdateTime == null) ||
                    (earliestLiveUpdateTime < lastUpdateTime.getTime())) {
                    waIterator.remove();
                    continue;
                }
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...trying to clean-up (remove) %s work assignments",
                    allWorkAssignments.size()));
        }

        removedWorkAssignmentCount = 0;
        while (!allWorkAssignments.isEmpty()) {
            // Batches are taken from the end of the list; the removal empties the sublist, which
            // shrinks the backing list. For 120 candidates and a batch of 50, the batches are 70
            // to 120, then 20 to 70, then the last 20.
            if (inBatchSize < allWorkAssignments.size()) {
                final int batchEndIndex = allWorkAssignments.size();
                final int batchBeginningIndex = (batchEndIndex - inBatchSize);
                final Collection<WorkAssignment> batchedWorkAssignments =
                        allWorkAssignments.subList(batchBeginningIndex, batchEndIndex);
                removedWorkAssignmentCount += removeWorkAssignmentsFromDomainModel(batchedWorkAssignments);
            } else {
                // The final batch uses the whole list; it must come back empty, or the run fails
                // with the remaining entries listed.
                removedWorkAssignmentCount += removeWorkAssignmentsFromDomainModel(allWorkAssignments);
                if (!allWorkAssignments.isEmpty()) {
                    throw new IllegalStateException(
                            String.format("removed >%s< work assignments however, unable to remove work assignments " +
                                    ">%s<", removedWorkAssignmentCount, allWorkAssignments));
                }
                break;
            }
        } // endwhile

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("successfully removed %s unused work assignments...", removedWorkAssignmentCount));
        }

        return removedWorkAssignmentCount;
    } //collectObjects

    @NotNull
    private List<WorkExecution> getAllWorkExecutions() {
        // find all work executions in the domain model
        final long startTimeWE = System.currentTimeMillis();

        // The read runs as an action so the mapper is accessed under the action's control; a
        // failure is rethrown by throwExceptionIfExists.
        final AbstractAction<List<WorkExecution>> findWorkExecutions = new AbstractReadAction<List<WorkExecution>>(_context) {
            protected void run(@NotNull ActionResult<List<WorkExecution>> inResult) {

                final List<WorkExecution> workExecutions = _context.getWorkExecutionMapper().getAll();
                inResult.setResultValue(workExecutions);
            }
        };

        final ActionResult<List<WorkExecution>> workExecutionResults = findWorkExecutions.execute();
        workExecutionResults.throwExceptionIfExists();
        final List<WorkExecution> workExecutions = workExecutionResults.getResultValue();

        // A null result is treated as no work executions.
        final List<WorkExecution> retVal = (workExecutions != null) ? workExecutions : Collections.<WorkExecution>emptyList();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...found %s work executions in >%s< ms",
                    retVal.size(), (System.currentTimeMillis() - startTimeWE)));
        }

        return retVal;
    }

    @NotNull
    private List<WorkAssignment> getAllWorkAssignments() {
        // find all work assignments in the domain model
        final long startTimeWA = System.currentTimeMillis();
        final AbstractAction<List<WorkAssignment>> findWorkAssignments =
                new AbstractReadAction<List<WorkAssignment>>(_context) {
                    protected void run(@NotNull ActionResult<List<WorkAssignment>> inResult) {

                        final List<WorkAssignment> workAssignments = _context.getWorkAssignmentMapper().getAll();
                        inResult.setResultValue(workAssignments);
                    }
                };

        final ActionResult<List<WorkAssignment>> workAssignmentResults = findWorkAssignments.execute();
        workAssignmentResults.throwExceptionIfExists();
        final List<WorkAssignment> workAssignments = workAssignmentResults.getResultValue();
        // A null result becomes an immutable empty list; the filtering loop then has nothing to
        // remove, so it is not modified.
        final List<WorkAssignment> retval = (null != workAssignments) ? workAssignments : Collections.<WorkAssignment>emptyList();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...found %s work assignments in >%s< ms",
                    retval.size(), (System.currentTimeMillis() - startTimeWA)));
        }

        return retval;
    } //getAllWorkAssignments

    private int removeWorkAssignmentsFromDomainModel(@NotNull final Collection<WorkAssignment> inDirtyWorkAssignments) {
        final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
        // All removals in one batch run inside a single write action.
        final AbstractAction<Integer> removeWorkAssignments = new AbstractWriteAction<Integer>(_context) {
            protected void run(ActionResult<Integer> inResult) {
                int workAssignmentRemovalCount = 0;
                Iterator<WorkAssignment> listIterator = inDirtyWorkAssignments.iterator();
                while (listIterator.hasNext()) {
                    // Each entry is taken off the collection before it is removed from the model,
                    // so the caller's list shrinks even when removal fails, which lets the
                    // batching loop finish.
                    WorkAssignment dirtyWorkAssignment = listIterator.next();
                    // concurrent modification must not occur, remove the WA right away
                    listIterator.remove();

                    // remove the WA from the domain model, do not fail the whole collection run.
                    try {
                        workAssignmentMapper.remove(dirtyWorkAssignment);
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("...removed work assignment >%s<", dirtyWorkAssignment.toLogString()));
                        }
                    } catch (Throwable unableToRemoveWA) {
                        LOGGER.error(String.format("...unable to remove work assignment >%s< because of the following error:", dirtyWorkAssignment.toLogString()),
                                unableToRemoveWA);
                        continue;
                    }
                    workAssignmentRemovalCount++;
                }

                inResult.setResultValue(workAssignmentRemovalCount);
            }
        };

        final ActionResult<Integer> workAssignmentRemovalResults = removeWorkAssignments.execute();
        // If the action itself fails, the batch is cleared so the caller's loop still advances.
        if (workAssignmentRemovalResults.hasException()) {
            inDirtyWorkAssignments.clear();
            LOGGER.error("...encountered the following exception trying to remove work assignments:",
                    workAssignmentRemovalResults.getException());
        }
        // The assertion relies on the action having set a result even when it reported an
        // exception.
        final Integer workAssignmentRemovalCount = workAssignmentRemovalResults.getResultValue();
        assert (workAssignmentRemovalCount != null);

        try {
            // The pause after each batch spreads the write actions over time; an interrupt only
            // shortens it.
            TimeUnit.SECONDS.sleep(2); // pause between each batch
        } catch (InterruptedException ignoreException) {
        }

        return workAssignmentRemovalCount;
    } //removeWorkAssignmentsFromDomainModel

    /**
     * Returns the number of removed entities by the last execution of the garbage collection tasks.
     *
     * @return count of removed work assignment entities.
     */
    public int getLastRemovedEntitiesCount() {
        return _lastRemovedEntitiesCount;
    }


    //-- Class Constants --//
    private static final Logger LOGGER = Logger.getLogger(GarbageCollectorTask.class);
    /**
     * The group name is what GarbageCollector uses to find active collection tasks.
     */
    final static String TASK_GROUP = "GC"; //NON-NLS
    final static String TASK_NAME = "-task to remove obsolete entities-"; //NON-NLS

} //GarbageCollectorTask
