/*
 * Registers, queries and removes one scheduled work-instruction garbage-collection task in the
 * context's task scheduler, configured from app settings, and exposes these controls through the
 * MBean interface. createWIGarbageCollectionTask reads the enabled flag, batch size and interval,
 * then builds a WIGarbageCollectorTask under the fixed GC_TASK_ID and adds it to the scheduler.
 * stopGarbageCollector removes that id, and startGarbageCollector calls stop before create, so a
 * restart replaces the task instead of adding a second one. The getters read settings on each
 * call, and the removed-count getter asks the active task in the WI-GC group.
 */
package com.talbero.ecn4.gc;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.impl.DomainModelGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A scheduled task for deletion of work instruction entities from the cache.
 *
 */
public final class WIGarbageCollector implements WIGarbageCollectorMBean {

    /**
     * Passed to each created task, which takes the objects to delete from its delete queue.
     */
    @NotNull
    private final DomainModelGate _domainModelGate;

    /**
     * Provides the app settings and task scheduler here, and the bundle manager and indexers to
     * the task.
     */
    @NotNull
    private final IEcn4Context _context;

    @NonNls
    public static final String COM_NAVIS_ECN4_GC_BATCH_ENABLED_WI = "com.talbero.ecn4.gc.ENABLED_WI";

    @NonNls
    public static final String COM_NAVIS_ECN4_GC_BATCH_SIZE_WI = "com.talbero.ecn4.gc.BATCH_SIZE_WI";
    /**
     * Fallback handed to integerValue for the batch-size setting, both here and on each run of the
     * task.
     */
    static final int DEFAULT_BATCH_SIZE = 50;


    @NonNls
    public static final String COM_NAVIS_ECN4_GC_SCHEDULED_EXECUTION_INTERVAL_WI = "com.talbero.ecn4.gc.SCHEDULED_EXECUTION_INTERVAL_WI";
    /**
     * Fallback interval in minutes; the default 30 becomes 1,800,000 ms when the task is built.
     */
    private static final int DEFAULT_SCHEDULED_EXECUTION_INTERVAL = 30;

    /**
     * The collector looks up active tasks under this group, so it must stay equal to the group the
     * task registers with.
     */
    static final String TASK_GROUP = "WI-GC";

    public WIGarbageCollector(@NotNull DomainModelGate inDomainModelGate, @NotNull IEcn4Context inContext) {
        _domainModelGate = inDomainModelGate;
        _context = inContext;
    }

    /**
     * Creates a task that schedules deletion of work instruction entities from the cache that
     * were added to the del queue.
     * <p>This task is available only if enabled via app settings. Enabled by default.</p>
     *
     */
    public void createWIGarbageCollectionTask() {
        AppSettings appSettings = _context.getAppSettings();

        // The flag defaults to true, so the task is created unless the setting turns it off; when
        // it is off, nothing is scheduled and any existing task is left as it is.
        if (! appSettings.getSetting(COM_NAVIS_ECN4_GC_BATCH_ENABLED_WI).booleanValue(true)) {
            LOGGER.info("...WI garbage collector disabled");
            return;
        }

        int batchSize = appSettings.getSetting(COM_NAVIS_ECN4_GC_BATCH_SIZE_WI)
                .integerValue(DEFAULT_BATCH_SIZE);

        int scheduledExecutionInterval = appSettings.getSetting(COM_NAVIS_ECN4_GC_SCHEDULED_EXECUTION_INTERVAL_WI)
                .integerValue(DEFAULT_SCHEDULED_EXECUTION_INTERVAL);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...WI garbage collector batch size >%d< scheduled interval time >%d< minutes",
                    batchSize, scheduledExecutionInterval));
        }

        // Minutes become milliseconds and are negated before being given to the task; with the
        // default 30 the task receives -1,800,000. The interval is fixed when the task is built,
        // while the batch size is read again on every run.
        long scheduledExecutionIntervalInMs = -1 * TimeUnit.MINUTES.toMillis(scheduledExecutionInterval);

        ITask task = new WIGarbageCollectorTask(_domainModelGate, GC_TASK_ID, scheduledExecutionIntervalInMs, _context);
        ITaskScheduler scheduler = _context.getTaskScheduler();
        scheduler.addTask(task);
    }

    @Override
    public int getLastRemovedEntitiesCount() {

        ITaskScheduler scheduler = _context.getTaskScheduler();
        // Only tasks the scheduler reports as active in the WI-GC group count; when there are
        // none, 0 is returned instead of the last run's value.
        Set<ITask> gcTasks = scheduler.getActiveTasks(TASK_GROUP);

        if (gcTasks.isEmpty()) {
            return 0;
        }

        if (gcTasks.size() > 1) {
            throw new IllegalArgumentException("Found more then one WI garbage collector task running");
        }

        ITask gcTask = gcTasks.iterator().next();
        assert gcTask != null : "WI Garbage collector task was not found";

        // The cast holds only while every task in this group is a WIGarbageCollectorTask.
        int removedEntityCount = ((WIGarbageCollectorTask)gcTask).getLastRemovedEntitiesCount();

        return removedEntityCount;
    }

    @Override
    public int getBatchSize() {
        AppSettings appSettings = _context.getAppSettings();

        // Read from settings on each call, so it shows the value the task will use on its next
        // run, which may differ from the value at start.
        int batchSize = appSettings.getSetting(COM_NAVIS_ECN4_GC_BATCH_SIZE_WI).
                integerValue(DEFAULT_BATCH_SIZE);

        return batchSize;
    }

    @Override
    public int getScheduledExecutionInterval() {

        AppSettings appSettings = _context.getAppSettings();

        int scheduledExecutionInterval = appSettings.getSetting(COM_NAVIS_ECN4_GC_SCHEDULED_EXECUTION_INTERVAL_WI)
                .integerValue(DEFAULT_SCHEDULED_EXECUTION_INTERVAL);

        return scheduledExecutionInterval;
    }

    @Override
    public void startGarbageCollector() {

        // Stop prior to adding, if already running.
        stopGarbageCollector();

        // If the enabled flag is off, the net effect is that any running task is stopped and none
        // is added.
        createWIGarbageCollectionTask();
    }

    @Override
    public void stopGarbageCollector() {
        ITaskScheduler scheduler = _context.getTaskScheduler();
        // The same static id used when the task was added, so this finds the task created by any
        // earlier start.
        boolean taskExist = scheduler.containsTaskId(GC_TASK_ID);

        if (taskExist) {
            scheduler.removeTaskById(GC_TASK_ID);
        }
    }

    /**
     * Computed once from the enum constant name and the group, so every task this class creates
     * shares this id and stop can remove it.
     */
    private static final String GC_TASK_ID = Ecn4Util.getUniqueTaskId(GarbageCollectedEntities.WORKINSTRUCTION.name(), TASK_GROUP);

    private enum GarbageCollectedEntities {
        WORKINSTRUCTION
    }

    private static final Logger LOGGER = Logger.getLogger(WIGarbageCollector.class);
}
