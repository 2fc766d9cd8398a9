/*
 * Exercises GarbageCollectorTask.collectObjects against a cache-backed context set up by
 * CacheTemplate. Each test adds three work assignments with a chosen status and last-update time,
 * optionally linked to work executions, then runs a collection with batch size 50 and 24 hours of
 * retention. The removed count is compared with the expected value. Each collection run sleeps at
 * least two seconds inside the task, and two more after a batch is removed.
 */
package com.talbero.ecn4.gc;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentFactory;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public final class GarbageCollectorTaskSaTestSuite extends Ecn4TestCase {

    /*---- Instance Methods ----*/
    @Test
    public void testCollectLiveWorkAssignments() {
        final CacheTemplate template = new CacheTemplate() {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final int numberOfWorkAssignments = 3;

                // These assignments are linked as CHE work assignments of existing work
                // executions. collectObjects drops such assignments from its candidates before the
                // first-run and retention checks, so none are removed even if this fresh task
                // treats the run as its first.
                createWorkAssignments(numberOfWorkAssignments, WorkAssignmentStatus.INITIAL, new Date(), true, context);
                final int removedWorkAssignmentCount = runGarbageCollector(context);

                TestCase.assertEquals("All work assignments are still in use, none should have been removed!",
                        0, removedWorkAssignmentCount);
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testCollectWorkAssignmentsBasedOnNonExpiredObjectRetentionTime() {
        final CacheTemplate template = new CacheTemplate() {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                // This task has its last execution set to now, so collectObjects skips the forced
                // first-run removal and applies the retention check instead.
                final GarbageCollectorTask garbageCollectorTask = getGarbageCollectorTask(context);
                final int numberOfWorkAssignments = 3;

                // Updated just now, so each last-update time is later than now minus 24 hours, and
                // the retention check keeps all three.
                createWorkAssignments(numberOfWorkAssignments, WorkAssignmentStatus.COMPLETED, new Date(), false, context);
                final int removedWorkAssignmentCount = runGarbageCollector(garbageCollectorTask);

                TestCase.assertEquals("All work assignments are still in use, none should have been removed!",
                        0, removedWorkAssignmentCount);
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testCollectWorkAssignmentsBasedOnExpiredObjectRetentionTime() {
        final CacheTemplate template = new CacheTemplate() {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final int numberOfWorkAssignments = 3;

                // Calendar months start at 0, so 11 is the twelfth month. The resulting time lies
                // far more than 24 hours before now.
                final Calendar xmas = new GregorianCalendar(2008, 11, 25);
                final Date expiredDate = xmas.getTime();

                createWorkAssignments(numberOfWorkAssignments, WorkAssignmentStatus.COMPLETED, expiredDate, false, context);
                // Removal here does not depend on whether the fresh task counts this as its first
                // run. Forced removal and expired retention both leave the three assignments as
                // candidates, and with batch size 50 they are removed in a single batch.
                final int removedWorkAssignmentCount = runGarbageCollector(context);

                TestCase.assertEquals("All work assignments should have been removed!",
                        3, removedWorkAssignmentCount);
            }
        };

        template.initAndExecute();
    }

    private void createWorkAssignments(final int inNumberOfWorkAssignments,
                                       @NotNull final WorkAssignmentStatus inWorkAssignmentStatus,
                                       @NotNull final Date inWorkAssignmentLastStatusUpdate,
                                       final boolean inHookToWorkExecution,
                                       @NotNull final IEcn4Context inContext) {
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            protected void run(ActionResult<Void> inResult) {
                // The mocked synchronizer is installed on the ASC service, which must be an
                // AemsManager or the cast fails.
                final IInventorySynchronizer synchronizer = EasyMock.createMock(IInventorySynchronizer.class);
                final AemsManager aemsManager = (AemsManager) inContext.getAscService();
                aemsManager.setInventorySynchronizer(synchronizer);

                final ICheMapper cheMapper = inContext.getCheMapper();
                final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();

                for (int i = 0; i < inNumberOfWorkAssignments; i++) {
                    // The fixture must hold at least as many CHEs and work executions as
                    // assignments requested, since index i is read from each list.
                    final Che che = cheMapper.getAll().get(i);
                    final WorkExecution workExecution = workExecutionMapper.getAll().get(i);

                    final WorkAssignment workAssignment = WorkAssignmentFactory.createWorkAssignment(inContext);

                    workAssignment.setChe(che);
                    workAssignment.setIdentifier(Ecn4Util.getUniqueString());
                    workAssignment.setStatusEnum(inWorkAssignmentStatus);
                    workAssignment.setLastStatusUpdate(inWorkAssignmentLastStatusUpdate);

                    // Without this link the assignment is not referenced by any work execution,
                    // and only the finalized and retention checks decide whether it stays.
                    if (inHookToWorkExecution) {
                        workExecution.setCheWorkAssignment(workAssignment);
                    }

                    inContext.getWorkAssignmentMapper().add(workAssignment, Updater.ECN4);
                }

                // This equality holds only if the mapper held no work assignments before this
                // loop.
                TestCase.assertEquals(
                        String.format("Should have created >%s< WorkAssignments", inNumberOfWorkAssignments),
                        inContext.getWorkAssignmentMapper().getSize(),
                        inNumberOfWorkAssignments);
            }
        };

        final ActionResult<Void> result = action.execute();
        // Any exception caught by the write action is rethrown here so that it fails the test.
        result.throwExceptionIfExists();
    }

    private GarbageCollectorTask getGarbageCollectorTask(@NotNull final IEcn4Context inContext) {
        final int batchSize = 50;
        final int objectRetentionTime = 24;

        final GarbageCollectorTask garbageCollectorTask = new GarbageCollectorTask(
                "Unique name",
                TimeUnit.HOURS.toMillis(12),
                batchSize,
                objectRetentionTime,
                inContext);

        // A nonzero last execution makes collectObjects treat the run as a repeat, not the first.
        garbageCollectorTask.setLastExecution(System.currentTimeMillis());
        return garbageCollectorTask;
    }

    private int runGarbageCollector(@NotNull final GarbageCollectorTask inGarbageCollectorTask) {
        final int batchSize = 50;
        final int objectRetentionTime = 24;
        // collectObjects uses these arguments, not the values given to the constructor. Retention
        // of 24 hours sets the cutoff at now minus 86,400,000 ms.
        final int removedWorkAssignmentCount = inGarbageCollectorTask.collectObjects(batchSize, objectRetentionTime);
        return removedWorkAssignmentCount;
    }


    private int runGarbageCollector(@NotNull final IEcn4Context inContext) {
        final int batchSize = 50;
        final int objectRetentionTime = 24;
        // This task's last execution is never set here, so whether its run counts as the first
        // depends on AbstractTask's initial value.
        final GarbageCollectorTask garbageCollectorTask = new GarbageCollectorTask(
                "Unique name",
                TimeUnit.HOURS.toMillis(12),
                batchSize,
                objectRetentionTime,
                inContext);

        final int removedWorkAssignmentCount = garbageCollectorTask.collectObjects(batchSize, objectRetentionTime);
        return removedWorkAssignmentCount;
    }
} //GarbageCollectorTaskSaTestSuite
