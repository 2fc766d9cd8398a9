/*
 * Implements ITaskScheduler with no behaviour. Adding, removing and stopping tasks are all
 * ignored, so a task handed to it never runs. Every query answers as if no task had ever been
 * added, which lets it stand wherever a scheduler is required but background work must not happen.
 */
package com.talbero.ecn4.util;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null Object pattern, implementing task scheduler with empty methods.
 */

public final class EmptyTaskScheduler implements ITaskScheduler {
    //////////////////////////////////////////
    //   PUBLIC                   //
    /////////////////////////////////////////
    @Override
    public void addTask(@NotNull ITask inTask) {
        // do nothing
    }

    @Override
    public void addTask(@NotNull ITask inTask, int inInitialDelay) {
        // do nothing
    }

    @Override
    public void removeTask(@NotNull ITask inTask) {
        // do nothing
    }

    @Override
    public void removeTaskById(@NotNull String inTaskId) {
        // do nothing
    }

    @Override
    @NotNull
    public Set<String> getActiveTaskIds() {
        // Collections.emptySet is immutable, so a caller that tries to add to the returned set
        // gets UnsupportedOperationException.
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<ITask> getActiveTasks() {
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<String> getActiveTaskIds(@Nullable String inGroupId) {
        // The group id is ignored, and null is accepted.
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<ITask> getActiveTasks(@Nullable String inGroupId) {
        return Collections.emptySet();
    }

    @Override
    public boolean containsTaskId(@NotNull String inTaskId) {
        // Matches the empty id sets: no id is ever reported as present, even right after addTask.
        return false;
    }

    @Override
    @NotNull
    public List<ITask> getAllTasks() {
        return Collections.emptyList();
    }

    @Override
    public void stopAllTasks() {
        // do nothing
    }

    @Override
    public void stopTasksByGroup(@NotNull String inGroup) {
        // do nothing
    }

    @Override
    public void shutdownScheduler() {
        // do nothing
    }
}
