/*
 * Keeps a single check-swapping task in the context's task scheduler, and lets it be inspected,
 * started and stopped through the MBean interface. createCheckSwappingTask reads the interval in
 * seconds from the settings and schedules nothing when it is 0. Otherwise it builds a
 * CheckSwappingTask under one fixed id, starting at the next run time of an active task or at the
 * current time. startCheckSwappingTask removes any task with that id before creating a new one.
 * stopCheckSwappingTask removes it on its own.
 */
package com.talbero.ecn4.model.impl.backgroundtasks;

import com.google.common.base.Preconditions;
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

/**
 * Schedules the check swapping task, running every <a>COM_NAVIS_ECN4_SCHEDULED_EXECUTION_INTERVAL</a> seconds,
 * and allows it to be started and stopped as an MBean.
 */
public class CheckSwapping implements CheckSwappingMBean {

  public CheckSwapping(@NotNull final IEcn4Context inContext) {
    _context = inContext;
    _scheduler = _context.getTaskScheduler();
  }

  /**
   * Create and schedule the check swapping task. Nothing is scheduled when the execution interval is 0.
   */
  public void createCheckSwappingTask() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("...starting to create checking for swapping's task");
    }

    int scheduledExecutionInterval = getScheduledExecutionInterval(); // unit in seconds
    // Only an interval of exactly 0 skips scheduling. The default of 3 schedules the task when no
    // setting exists.
    if (scheduledExecutionInterval == 0) {
      return;
    }

    long scheduledExecutionIntervalInMs = TimeUnit.SECONDS.toMillis(scheduledExecutionInterval);
    // When an active check-swapping task exists, its next run time is reused, so the new task
    // keeps the old timing instead of running at once.
    long nextRunTime = getLastExecutedTaskNextRunTime();

    //For Next run time, if it is 0 then assign current system time as next run.
    long nextRunTimeOrNow = (nextRunTime != 0L) ? nextRunTime : System.currentTimeMillis();

    // The interval is passed as a negative millisecond value; for example, 3 s becomes -3000.
    ITask task = new CheckSwappingTask(getTaskId(), -1 * scheduledExecutionIntervalInMs, nextRunTimeOrNow, _context);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("...created check swapping task with task id %s", task.getTaskId()));
    }
    _scheduler.addTask(task);
  }

  @Override
  public int getScheduledExecutionInterval() {
    AppSettings appSettings = _context.getAppSettings();
    return appSettings.getSetting(COM_NAVIS_ECN4_SCHEDULED_EXECUTION_INTERVAL).integerValue(DEFAULT_SCHEDULED_EXECUTION_INTERVAL);
  }


  @Override
  public long getLastExecutedTaskNextRunTime() {
    // Active tasks are looked up by the "CheckSwap" name. None gives 0, and more than one throws
    // IllegalArgumentException.
    Set<ITask> swappingTasks = _scheduler.getActiveTasks("CheckSwap");
    if (swappingTasks.isEmpty()) {
      return 0;
    } else if (swappingTasks.size() > 1) {
      throw new IllegalArgumentException("Found more than one check for swappings task running");
    }

    ITask lastExecutedTask = swappingTasks.iterator().next();
    Preconditions.checkNotNull(lastExecutedTask, "Check Swapping task was not found");
    // The cast assumes the active task is a CheckSwappingTask; any other ITask type would throw
    // ClassCastException.
    return ((CheckSwappingTask) lastExecutedTask).getNextRunTime();
  }

  @Override
  public void startCheckSwappingTask() {
    stopCheckSwappingTask();
    createCheckSwappingTask();
  }

  @Override
  public void stopCheckSwappingTask() {
    // The task is removed only if its id is present, so stopping when nothing is scheduled does
    // nothing.
    boolean taskExist = _scheduler.containsTaskId(getTaskId());
    if (taskExist) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Removing  existing check swapping task");
      }
      _scheduler.removeTaskById(getTaskId());
    }
  }

  public void shutDownCheckSwappingTaskScheduler() {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("stopping all tasks and shutting down Check swapping task scheduler");
    }
  }

  /**
   * Helper enum to give task id.
   */
  private enum CheckSwappingEntities {
    CHECK_SWAPPING_ENTITIES
  }

  /**
   * The id is built once when the class loads, from the enum name and "CheckSwap". Every instance
   * therefore shares it, and start or stop acts on the task whichever instance created.
   */
  private final static String TASK_ID = Ecn4Util.getUniqueTaskId(CheckSwappingEntities.CHECK_SWAPPING_ENTITIES.name(), "CheckSwap");

  public static String getTaskId() {
    return TASK_ID;
  }

  @NotNull
  private final IEcn4Context _context;
  @NotNull
  private final ITaskScheduler _scheduler;
  @NonNls
  public static final String COM_NAVIS_ECN4_SCHEDULED_EXECUTION_INTERVAL = "com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL";
  public static final int DEFAULT_SCHEDULED_EXECUTION_INTERVAL = 3;
  public final static int DEFAULT_SCHEDULED_POLLING_INTERVAL_MS = 250; // 1/4th of a sec

  private static final Logger LOGGER = Logger.getLogger(CheckSwapping.class);

}
