package com.talbero.ecn4.util;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a task to be run via ITaskScheduler.
 */
public interface ITask {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////

    void execute();

    /**
     * @return id of the contained task. It is to be unique among all tasks within the application to be executed.
     */
    @NotNull
    String getTaskId();

    /**
     * @return id of the group of the task. One can stop all tasks related to some by-id-resolved group.
     */
    @NotNull
    String getGroupId();

    /**
     * A display name that does not need to be unique, unlike the task id.
     */
    @NotNull
    String getTaskName();

    /**
     * @return if the task is periodic (this is when other than -1 is returned), the return value here stands
     * for how long to wait before subsequent executions (in millis). For one-time tasks this is
     * ignored and no milliseconds should be returned.
     */
    long getPollingInterval();

    /**
     * @return the last time when the job has been completed
     */
    long getLastExecution();

    /**
     * @param inLastExecution has to be set to the time when task finished
     */
    void setLastExecution(long inLastExecution);

    @NotNull
    TaskExecutionState getExecutionState();

    void setExecutionState(@NotNull TaskExecutionState inExecutionState);

    boolean isOneTimeTask();

    /**
     * Never stops. See {@link ITaskScheduler#stopAllTasks()} for stopping tasks.
     *
     * @return true if the task is to be carried on indefinitely.
     */
    boolean isIndefinitePeriodicTask();
}
