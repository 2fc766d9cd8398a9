/*
 * Schedules a runnable as a delayed task keyed by a CHE natural key and a task group, and skips it
 * when a task with the same id is already scheduled. pushDelayedTask fetches the scheduler from
 * the context on each call. createTask checks for a duplicate id and wraps the runnable. Only a
 * non-null task is added, with the given delay.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TaskSchedulerHelper {

  public TaskSchedulerHelper(@NotNull IEcn4Context inContext) {
    _context = inContext;
  }

  public void pushDelayedTask(@NotNull final Runnable inRunnable,
                              @NotNull final CheNaturalKey inCheNaturalKey,
                              final int inPushDelay,
                              @NotNull String inTaskGroup,
                              @NotNull String inMessagePushType) {
    final ITaskScheduler taskScheduler = _context.getTaskScheduler();
    final ITask task = createTask(inRunnable, inCheNaturalKey, inTaskGroup, inMessagePushType, taskScheduler);

    if (task != null) {
      taskScheduler.addTask(task, inPushDelay);
    }
  }

  @Nullable
  private ITask createTask(@NotNull final Runnable inRunnable,
                                 @NotNull final CheNaturalKey inCheNaturalKey,
                                 @NotNull final String inTaskGroup,
                                 @NotNull final String inMessagePushType,
                                 @NotNull final ITaskScheduler inTaskScheduler) {
    // The id is built from the CHE key value and the group. While a task with that id is
    // scheduled, further pushes for the same CHE and group are dropped, not queued.
    final String taskId = Ecn4Util.getUniqueTaskId(inCheNaturalKey.value(), inTaskGroup);
    final String taskName = inCheNaturalKey.toString();

    final boolean taskAlreadyScheduled = inTaskScheduler.containsTaskId(taskId);
    if (taskAlreadyScheduled) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Aborting " + inMessagePushType + " push update: a push update task for %s is already scheduled",
                                   inCheNaturalKey));
      }
      // Returning null here is the signal for pushDelayedTask to add nothing.
      return null;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Scheduling " + inMessagePushType + " push update task for %s", inCheNaturalKey));
    }
    // The anonymous task only runs the given runnable; the id, group and name go to AbstractTask.
    final ITask task = new AbstractTask(taskId, inTaskGroup, taskName) {
      @Override
      public void execute() {
        inRunnable.run();
      }
    };
    return task;
  }

  private final IEcn4Context _context;

  private static final Logger LOGGER = Logger.getLogger(TaskSchedulerHelper.class);
}
