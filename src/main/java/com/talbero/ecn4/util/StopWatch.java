package com.talbero.ecn4.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Times a sequence of named tasks, one after the other, with nanosecond precision. Not thread-safe:
 * one stop watch belongs to one thread.
 * <p/>
 * Usage: {@code start("a"); ... stop(); start("b"); ... stop();} then read {@link #getTaskInfo()}
 * (in start order) or {@link #getTotalTime(TimeUnit)}.
 */
public class StopWatch {

    public StopWatch() {
        // The id appears only in messages; with the default they read "StopWatch ''".
        this("");
    }

    public StopWatch(@NotNull String inId) {
        _id = inId;
    }

    /**
     * Starts a new task.
     *
     * @throws IllegalStateException if a task is already running
     */
    public void start(@NotNull String inTaskName) {
        // Tasks never overlap: the running task must be stopped before the next one starts.
        if (_currentTaskName != null) {
            throw new IllegalStateException(String.format("StopWatch '%s' is already running task '%s'", _id, _currentTaskName));
        }
        _currentTaskName = inTaskName;
        // Read last, so the check and the field writes above are not counted in the task time.
        _startNanos = System.nanoTime();
    }

    /**
     * Stops the running task and records it.
     *
     * @throws IllegalStateException if no task is running
     */
    public void stop() {
        if (_currentTaskName == null) {
            throw new IllegalStateException(String.format("StopWatch '%s' is not running", _id));
        }
        // Only differences of System.nanoTime() are meaningful; the value itself is not a
        // wall-clock time.
        final long elapsedNanos = System.nanoTime() - _startNanos;
        _taskInfos.add(new TaskInfo(_currentTaskName, elapsedNanos));
        // The total grows only on stop, so a task that is still running adds nothing to
        // getTotalTime.
        _totalNanos += elapsedNanos;
        _currentTaskName = null;
    }

    public boolean isRunning() {
        return _currentTaskName != null;
    }

    /**
     * @return the time of all stopped tasks, truncated to the given unit
     */
    public long getTotalTime(@NotNull TimeUnit inUnit) {
        // Summed in nanoseconds and truncated once. Two tasks of 1.6 ms each show 1 ms apiece in
        // toString, but the total shows 3 ms.
        return inUnit.convert(_totalNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * @return the stopped tasks, in the order they were started
     */
    @NotNull
    public TaskInfo[] getTaskInfo() {
        // Returns a new array on each call; changing it does not change the watch.
        return _taskInfos.toArray(new TaskInfo[_taskInfos.size()]);
    }

    @NotNull
    public String shortSummary() {
        return String.format("StopWatch '%s': running time = %d %s", _id, getTotalTime(TimeUnit.MILLISECONDS),
                             getUnit(TimeUnit.MILLISECONDS));
    }

    /**
     * @return a short label of the unit for log text, e.g. "ms" or "ns"
     */
    @NotNull
    public static String getUnit(@NotNull TimeUnit inUnit) {
        switch (inUnit) {
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "us";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "min";
            case HOURS:
                return "h";
            default:
                // DAYS is the only TimeUnit constant that reaches this branch.
                return "d";
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(shortSummary());
        for (TaskInfo taskInfo : _taskInfos) {
            sb.append("; [").append(taskInfo.getTaskName()).append("] took ")
              .append(taskInfo.getTime(TimeUnit.MILLISECONDS)).append(' ').append(getUnit(TimeUnit.MILLISECONDS));
        }
        return sb.toString();
    }

    /**
     * One stopped task: its name and how long it ran.
     */
    public static final class TaskInfo {
        TaskInfo(@NotNull String inTaskName, long inNanos) {
            _taskName = inTaskName;
            _nanos = inNanos;
        }

        @NotNull
        public String getTaskName() {
            return _taskName;
        }

        /**
         * @return the running time, truncated to the given unit
         */
        public long getTime(@NotNull TimeUnit inUnit) {
            return inUnit.convert(_nanos, TimeUnit.NANOSECONDS);
        }

        @NotNull
        private final String _taskName;
        private final long _nanos;
    }

    @NotNull
    private final String _id;
    private final List<TaskInfo> _taskInfos = new ArrayList<TaskInfo>();
    private String _currentTaskName;
    private long _startNanos;
    private long _totalNanos;
}
