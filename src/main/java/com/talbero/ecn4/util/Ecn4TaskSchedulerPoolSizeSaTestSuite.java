/*
 * Checks that the scheduler's main pool resizes itself between the configured bounds. With a
 * bootstrapped context, it sets a minimum of 50 and a maximum of 200 and expects the core size to
 * jump to 200. It then registers 199 mock tasks, removes them all and expects 50, registers 199
 * again and expects stepwise growth back to 200. Both checks share one scheduler, so the second
 * starts from the state the first leaves.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.xpscache.util.CacheHelper;

import java.util.concurrent.ThreadPoolExecutor;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Unit tests for self adapting pool size.
 */
public class Ecn4TaskSchedulerPoolSizeSaTestSuite extends Ecn4TestCase {

    private static final int MINIMUM_SCHEDULER_POOL_SIZE = 50;
    private static final int MAXIMUM_SCHEDULER_POOL_SIZE = 200;

    @Test
    public void testAdjustingPoolSize() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                assertSetMinAndMaxSchedulerPoolSize(inBootstrap);
                assertAdjustingSchedulerCorePoolSize(inBootstrap);
            }
        };
        template.initAndExecute();
    }

    private void assertSetMinAndMaxSchedulerPoolSize(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();

        final Ecn4TaskScheduler taskScheduler = (Ecn4TaskScheduler) context.getTaskScheduler();
        final ThreadPoolExecutor scheduledExecutorService =
                (ThreadPoolExecutor) taskScheduler.getScheduledExecutorService();
        taskScheduler.setMinimumCorePoolSize(MINIMUM_SCHEDULER_POOL_SIZE);
        taskScheduler.setMaximumCorePoolSize(MAXIMUM_SCHEDULER_POOL_SIZE);

        final int scheduledExecutorServiceCorePoolSize = scheduledExecutorService.getCorePoolSize();
        // setMaximumCorePoolSize applies the bound to the pool at once, so no tasks are needed for
        // this check.
        assertEquals(MAXIMUM_SCHEDULER_POOL_SIZE, scheduledExecutorServiceCorePoolSize);
    }

    private void assertAdjustingSchedulerCorePoolSize(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();

        final Ecn4TaskScheduler taskScheduler = (Ecn4TaskScheduler) context.getTaskScheduler();
        final ThreadPoolExecutor scheduledExecutorService =
                (ThreadPoolExecutor) taskScheduler.getScheduledExecutorService();

        // Ids "1" to "199"; the core size already equals the maximum, so these adds cause no
        // growth.
        for (int i = 1; i < MAXIMUM_SCHEDULER_POOL_SIZE; i++) {
            final MockTask task = new MockTask(String.valueOf(i));
            taskScheduler.addTask(task);
        }
        // Each mock run sleeps 500 ms, so the futures are still pending during the quick removals
        // and each removal runs the shrink check.
        CacheHelper.sleep(10);
        for (int i = MAXIMUM_SCHEDULER_POOL_SIZE - 1; i > 0; i--) {
            taskScheduler.removeTaskById(String.valueOf(i));
        }

        // Shrinking from 200 starts once fewer than 150 tasks remain (149*100/200 = 74) and goes
        // down in steps of 25. Later removals, at or below 50 tasks, bring it to 50.
        final int minimumCorePoolSize = scheduledExecutorService.getCorePoolSize();
        assertEquals("scheduler core pool size should be reduced to the minimum core pool size",
                MINIMUM_SCHEDULER_POOL_SIZE, minimumCorePoolSize);

        for (int i = 1; i < MAXIMUM_SCHEDULER_POOL_SIZE; i++) {
            final MockTask task = new MockTask(String.valueOf(i));
            taskScheduler.addTask(task);
        }

        // Growth starts at the 38th add (3800/50 = 76), giving 75; further steps at 57, 76, 95,
        // 114 and 133 tasks reach 200 well before the 199th add.
        final int maximumCorePoolSize = scheduledExecutorService.getCorePoolSize();
        assertEquals("scheduler core pool size should be increased to the maximum core pool size",
                MAXIMUM_SCHEDULER_POOL_SIZE, maximumCorePoolSize);

    }

    private static final class MockTask extends AbstractTask {

        /**
         * Private constructor for creating this task.
         *
         * @param inTaskId some task id
         */
        private MockTask(@NotNull final String inTaskId) {
            super(inTaskId, "MockTaskGroup", "MockTask", 500L);
        }

        @Override
        public void execute() {
            // Holding a pool thread for 500 ms per run keeps the futures pending while the test
            // removes the tasks.
            CacheHelper.sleepMillis(500L);
        }
    }
}
