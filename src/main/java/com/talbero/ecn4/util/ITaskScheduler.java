package com.talbero.ecn4.util;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for running of background/deferred tasks. In principle a one-task-one-thread approach is an anti-pattern
 * though it is employed by this expression if certain kind of execution is needed.
 */
public interface ITaskScheduler {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////

    void addTask(@NotNull ITask inTask);

    /**
     * The unit of the delay is not stated by this interface.
     */
    void addTask(@NotNull ITask inTask, int inInitialDelay);

    /**
     * Once added via addTask() it is obligatory to call corresponding method to remove.
     *
     * @param inTask must reference a previously added task
     */
    void removeTask(@NotNull ITask inTask);

    /**
     * Removes a task using the same id as returned by getTaskId.
     */
    void removeTaskById(@NotNull String inTaskId);


    @NotNull
    Set<String> getActiveTaskIds();

    /**
     * @return returns all tasks which were added/scheduled/running or are going to run.
     */
    @NotNull
    Set<ITask> getActiveTasks();

    /**
     * @return returns all task ids which were added/scheduled/running or are going to run for the given group.
     */
    @NotNull
    Set<String> getActiveTaskIds(@Nullable String inGroupId);

    /**
     * @return returns all tasks which were added/scheduled/running or are going to run for the given group.
     */
    @NotNull
    Set<ITask> getActiveTasks(@Nullable String inGroupId);

    boolean containsTaskId(@NotNull String inTaskId);

    @NotNull
    List<ITask> getAllTasks();

    /**
     * Stops accepting tasks, waits for current tasks to finish.
     */
    void stopAllTasks();

    /**
     * Stop only those tasks, which are associated with the same value of getGroupId() of inTask.
     */
    void stopTasksByGroup(@NotNull String inGroup);

    /**
     * Does not stop accepting tasks but only cancels scheduled tasks.
     */
    void shutdownScheduler();
}
