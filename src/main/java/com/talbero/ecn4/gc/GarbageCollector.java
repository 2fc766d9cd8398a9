/*
 * Reads the garbage-collection settings from the context's AppSettings, builds a
 * GarbageCollectorTask from them and registers it with the context's task scheduler under a fixed
 * task id. The MBean methods operate on that same scheduler. Stop removes the task by id, and
 * start stops it and then creates it again. The getters re-read the settings on every call, and
 * the removal count is taken from whichever task is active in the task's group.
 */
package com.talbero.ecn4.gc;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"ClassWithoutConstructor", "ReuseOfLocalVariable"})
public final class GarbageCollector implements GarbageCollectorMBean {

    /*---- Class Members ----*/
    @NotNull
    private final IEcn4Context _context;

    @NonNls
    private static final String COM_NAVIS_ECN4_GC_BATCH_ENABLED = "com.talbero.ecn4.gc.ENABLED";

    @NonNls
    private static final String COM_NAVIS_ECN4_GC_BATCH_SIZE = "com.talbero.ecn4.gc.BATCH_SIZE";
    // Fallback passed to integerValue when the batch-size setting is read, both here and in
    // getBatchSize.
    private static final int DEFAULT_BATCH_SIZE = 50;

    @NonNls
    private static final String COM_NAVIS_ECN4_GC_SCHEDULED_EXECUTION_INTERVAL =
            "com.talbero.ecn4.gc.SCHEDULED_EXECUTION_INTERVAL";
    // Interval in hours between task runs. It is converted to milliseconds only when the task is
    // built.
    private static final int DEFAULT_SCHEDULED_EXECUTION_INTERVAL = 12;

    @NonNls
    private static final String COM_NAVIS_ECN4_GC_OBJECT_RETENTION_TIME_IN_HOURS =
            "com.talbero.ecn4.gc.OBJECT_RETENTION_TIME";
    // Hours a finalized work assignment is kept after its last status update before the task may
    // remove it.
    private static final int DEFAULT_OBJECT_RETENTION_TIME_IN_HOURS = 48;

    /*---- Constructor ----*/
    public GarbageCollector(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    /*---- Instance Methods ----*/
    /**
     * Creates the garbage collector task and adds it to the task scheduler. The execution interval in hours is
     * specified by the {@code com.talbero.ecn4.gc.SCHEDULED_EXECUTION_INTERVAL} setting.
     *
     * If the {@code com.talbero.ecn4.gc.ENABLED} setting is set to {@code false} then the garbage collector is not
     * created.
     */
    public void createGarbageCollectionTask() {
        final AppSettings appSettings = _context.getAppSettings();

        // garbage collection can be disabled using config settings
        if (!appSettings.getSetting(COM_NAVIS_ECN4_GC_BATCH_ENABLED).booleanValue(true)) {
            LOGGER.info("...garbage collector disabled");
            // Returning here schedules nothing. Because startGarbageCollector stops any existing
            // task first, restarting with this setting false leaves no task running.
            return;
        }

        final int batchSize;
        {
            batchSize = appSettings.getSetting(COM_NAVIS_ECN4_GC_BATCH_SIZE).integerValue(DEFAULT_BATCH_SIZE);
        }

        final int scheduledExecutionInterval;
        {
            scheduledExecutionInterval =
                    appSettings.getSetting(COM_NAVIS_ECN4_GC_SCHEDULED_EXECUTION_INTERVAL).integerValue(
                            DEFAULT_SCHEDULED_EXECUTION_INTERVAL);
        }

        final int objectRetentionTime;
        {
            objectRetentionTime =
                    appSettings.getSetting(COM_NAVIS_ECN4_GC_OBJECT_RETENTION_TIME_IN_HOURS)
                            .integerValue(DEFAULT_OBJECT_RETENTION_TIME_IN_HOURS);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...garbage collector batch size >%d< scheduled interval time >%d< hours and " +
                    "object retention time >%d< hours",
                    batchSize, scheduledExecutionInterval, objectRetentionTime));
        }

        // the execution interval is handed to the task as a negative value
        final long scheduledExecutionIntervalInMs;
        // With the default of 12 hours this gives 43,200,000 ms, so the task receives -43,200,000.
        scheduledExecutionIntervalInMs = TimeUnit.HOURS.toMillis(scheduledExecutionInterval);
        final GarbageCollectorTask task = new GarbageCollectorTask(
                GC_TASK_ID,
                (-1L * scheduledExecutionIntervalInMs),
                batchSize,
                objectRetentionTime,
                _context);

        final ITaskScheduler scheduler = _context.getTaskScheduler();
        // The task is added under GC_TASK_ID, the same id stopGarbageCollector looks for. Creating
        // twice without stopping would reuse that id.
        scheduler.addTask(task);
    } //createGarbageCollectionTask

    //-- GarbageCollectorMBean --//

    /**
     * Returns the number of last removed entities during garbage collector task run.
     *
     * @return count of removed work assignments.
     * @throws IllegalArgumentException if there is more then one active garbage collector task found for
     * one invocation of this method.
     */
    @Override
    public int getLastRemovedEntitiesCount() {
        final ITaskScheduler scheduler = _context.getTaskScheduler();
        // The lookup is by task group, not by GC_TASK_ID, so any active task in that group counts
        // toward the size checks below.
        final Set<ITask> gcTasks = scheduler.getActiveTasks(GarbageCollectorTask.TASK_GROUP);
        if (gcTasks.isEmpty()) {
            // An empty group means no collector is scheduled, for example after stop or with
            // collection disabled.
            return 0; // return 0, don't throw exception
        }

        if (gcTasks.size() > 1) {
            throw new IllegalArgumentException("Found more then one garbage collector task running");
        }
        final ITask gcTask = gcTasks.iterator().next();
        assert gcTask != null : "Garbage collector task was not found";

        // The cast assumes every active task in the group is a GarbageCollectorTask. The value is
        // what the task's last execute stored, and Java's default of 0 before its first run.
        final int removedEntityCount = ((GarbageCollectorTask) gcTask).getLastRemovedEntitiesCount();
        return removedEntityCount;
    } //getLastRemovedEntitiesCount

    @Override
    public int getBatchSize() {
        // Settings are read fresh on each call, so a changed setting shows here at once. The
        // running task keeps the batch size and retention it was built with until it is restarted.
        final AppSettings appSettings = _context.getAppSettings();

        final int batchSize;
        {
            batchSize = appSettings.getSetting(COM_NAVIS_ECN4_GC_BATCH_SIZE).integerValue(DEFAULT_BATCH_SIZE);
        }

        return batchSize;
    }

    @Override
    public int getScheduledExecutionInterval() {
        final AppSettings appSettings = _context.getAppSettings();
        final int scheduledExecutionInterval =
                appSettings.getSetting(COM_NAVIS_ECN4_GC_SCHEDULED_EXECUTION_INTERVAL).integerValue(
                        DEFAULT_SCHEDULED_EXECUTION_INTERVAL);

        return scheduledExecutionInterval;
    }

    @Override
    public int getObjectRetentionTime() {
        final AppSettings appSettings = _context.getAppSettings();

        final int objectRetentionTime =
                appSettings.getSetting(COM_NAVIS_ECN4_GC_OBJECT_RETENTION_TIME_IN_HOURS).integerValue(
                        DEFAULT_OBJECT_RETENTION_TIME_IN_HOURS);

        return objectRetentionTime;
    }

    @Override
    public void startGarbageCollector() {
        // Stopping first keeps a restart from adding a second task under the same id while one is
        // still scheduled.
        stopGarbageCollector();
        createGarbageCollectionTask();
    }

    @Override
    public void stopGarbageCollector() {
        final ITaskScheduler scheduler = _context.getTaskScheduler();
        final boolean taskExist = scheduler.containsTaskId(GC_TASK_ID);
        // Removal is attempted only for an id the scheduler reports, so stopping when nothing runs
        // does nothing.
        if (taskExist) {
            scheduler.removeTaskById(GC_TASK_ID);
        }
    }

    /*---- Embedded Classes ----*/
    private enum GarbageCollectedEntities {
        /**
         * Its name is used only to build GC_TASK_ID.
         */
        WORK_ASSIGNMENTS;
    }

    /*---- Class Constants ----*/
    private static final Logger LOGGER = Logger.getLogger(GarbageCollector.class);
    // Computed once at class initialisation from the enum name and the task group, and shared by
    // create, stop and start so that each of them refers to the same scheduled task.
    private static final String GC_TASK_ID =
            Ecn4Util.getUniqueTaskId(GarbageCollectedEntities.WORK_ASSIGNMENTS.name(), GarbageCollectorTask.TASK_GROUP);
} //GarbageCollector
