/*
 * Runs ITask objects on two scheduled thread pools and tracks them by task id. One-time tasks and
 * periodic tasks that are not indefinite go to a main pool whose core size grows and shrinks with
 * the number of registered tasks; indefinite periodic tasks go to a separate pool of 10 threads.
 * The task map, the history and the pool bounds are read and written under one lock, and public
 * methods call one another while holding it. A TaskRunnable wraps each task, unregisters it after
 * a one-time success or any failure, and stamps its last execution time.
 */
package com.talbero.ecn4.util;

import com.talbero.framework.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default ECN 4 task scheduler. This implementation is thread safe (by using one lock).
 */
@ThreadSafe
public final class Ecn4TaskScheduler implements ITaskScheduler {

    /**
     * Creates a default implementation of a task scheduler.
     *
     * @return the default implementation of the task scheduler
     */
    @NotNull
    public static ITaskScheduler create() {
        // Each call builds a separate scheduler with its own lock, map, history and two thread
        // pools; instances share nothing.
        final ITaskScheduler taskScheduler = new Ecn4TaskScheduler();
        return taskScheduler;
    }

    /**
     * Default constructor. This constructor must be invoked via API of this class.
     */
    private Ecn4TaskScheduler() {

        _minimumCorePoolSize = DEFAULT_MIN_CORE_POOL_SIZE;
        _maximumCorePoolSize = DEFAULT_MAX_CORE_POOL_SIZE;
        // The main pool starts at the minimum of 20 core threads; adding tasks later raises it in
        // steps of 25 up to the maximum of 200.
        _scheduledExecutorService = Executors.newScheduledThreadPool(_minimumCorePoolSize);
        // The periodic pool keeps 10 core threads; the pool-size adjusters only ever resize the
        // main pool.
        _scheduledPeriodicExecutorService = Executors.newScheduledThreadPool(DEFAULT_PERIODIC_CORE_POOL_SIZE);
        _tasks = new HashMap<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>>();
        // Oldest entries sit at the head, so pruning scans from the front and new tasks are
        // appended at the tail.
        _taskHistory = new LinkedList<ITask>();
    }

    @Override
    public void addTask(@NotNull final ITask inTask) {
        // A delay of 0 lets the task start as soon as a pool thread is free.
        addTask(inTask, DEFAULT_INITIAL_DELAY_IN_MILLIS);
    }

    @Override
    public void addTask(@NotNull final ITask inTask, final int inInitialDelay) {
        synchronized (LOCK) {

            final String taskId = inTask.getTaskId();

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Adding task >" + inTask + "< ...");
            }

            // An id can be registered only once while its future is pending: a second add is
            // logged and dropped, and the first registration stays. A finished future left in the
            // map does not block a re-add; the put below overwrites it.
            final DoubleNotNullableValue<ScheduledFuture<?>, ITask> futureAndTask = _tasks.get(taskId);
            if (futureAndTask != null) {
                final ScheduledFuture<?> scheduledFuture = futureAndTask.getFirst();
                if (scheduledFuture.isDone()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("... adding >" + inTask + "< even although its predecessior has finished but is" +
                                " still on the _tasks map...");
                    }
                } else {
                    LOGGER.warn("... aborting task >" + inTask + "< it is already scheduled");
                    return;
                }
            }

            final ScheduledFuture<?> newScheduledFuture = getScheduledFuture(inTask, inInitialDelay);

            // The task may already be running on a pool thread here, but its own removeTask call
            // needs LOCK, which this method holds, so the map entry is in place before the
            // runnable can unregister it.
            inTask.setExecutionState(TaskExecutionState.ALIVE);
            _tasks.put(taskId, new DoubleNotNullableValue<ScheduledFuture<?>, ITask>(newScheduledFuture, inTask));
            // Every accepted add is recorded, so re-adding an id puts a second entry into the
            // history.
            addHistoricalTask(inTask);

            if (LOGGER.isInfoEnabled()) {
                // Only for the log: the planned start is now plus the delay, e.g. a delay of 1500
                // logs a time 1.5 s ahead.
                final Calendar nextFollowupTime = Calendar.getInstance();
                nextFollowupTime.add(Calendar.MILLISECOND, inInitialDelay);
                final String nextFollowupTimes = DateUtil.getMillisecondFormattedDate(nextFollowupTime.getTime());
                LOGGER.info(String.format("...task >%s< registered and scheduled to run at %s", inTask,
                        nextFollowupTimes));
            }

            // Runs after the put so the new task already counts in the usage ratio that decides
            // whether the pool grows.
            adjustMaxiumExecutorServiceCorePoolSize();
        }
    }

    /**
     * Schedules the given task at the executor service of the current scheduler. Indefinite periodic tasks are
     * scheduled at a separate executor service.
     *
     * @param inTask         task to be scheduled
     * @param inInitialDelay initial delay in milliseconds
     * @return future to the scheduled task
     */
    @NotNull
    private ScheduledFuture<?> getScheduledFuture(@NotNull final ITask inTask, final int inInitialDelay) {
        if (inTask.isOneTimeTask()) {
            // One-time tasks run exactly once after the delay and are not repeated.
            return _scheduledExecutorService.schedule(new TaskRunnable(inTask), inInitialDelay, TimeUnit.MILLISECONDS);
        } else {
            // Only indefinite periodic tasks use the separate 10-thread pool; other periodic tasks
            // compete with one-time tasks for the main pool.
            final ScheduledExecutorService scheduledExecutorService = inTask.isIndefinitePeriodicTask() ?
                    _scheduledPeriodicExecutorService : _scheduledExecutorService;
            final long interval = inTask.getPollingInterval();
            // Fixed delay measures the gap from the end of one run to the start of the next. The
            // absolute value makes an interval of -500 or 500 both mean 500 ms.
            return scheduledExecutorService.scheduleWithFixedDelay(new TaskRunnable(inTask), inInitialDelay,
                    Math.abs(interval), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void removeTask(@NotNull final ITask inTask) {
        final String taskId = inTask.getTaskId();

        // Lookup is by id alone, so any ITask carrying the same id removes the registered one,
        // even if it is a different object.
        removeTaskById(taskId);
    }

    @Override
    public void removeTaskById(@NotNull final String inTaskId) {
        synchronized (LOCK) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Removing task >" + inTaskId + "<");
            }

            // The entry leaves the map first, so the id no longer counts as registered even if the
            // cancel below fails.
            final DoubleNotNullableValue<ScheduledFuture<?>, ITask> futureAndTask = _tasks.remove(inTaskId);
            if (futureAndTask == null) {
                LOGGER.warn("... task >" + inTaskId + "< is unknown and cannot be unregistered");
                return;
            }

            final ScheduledFuture<?> scheduledFuture = futureAndTask.getFirst();
            final ITask task = futureAndTask.getSecond();
            // Every known task is marked DONE, including one whose future has already completed.
            task.setExecutionState(TaskExecutionState.DONE);
            // An already completed future returns early, so such removals never trigger the shrink
            // check.
            if (scheduledFuture.isDone()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("... task >" + task + "< has already finished or been cancelled");
                }
                return;
            }
            // With false, a run already in progress is not interrupted and finishes; only later
            // runs are prevented.
            final boolean successful = scheduledFuture.cancel(false);
            if (!successful) {
                LOGGER.warn("Unable to cancel command >" + scheduledFuture + "< of task >" + task + "<");
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("... task >" + task + "< removed");
            }

            // Only removals of still-pending futures reach this check.
            adjustMinimumExecutorServiceCorePoolSize();
        }
    }

    @Override
    public boolean containsTaskId(@NotNull final String inTaskId) {
        synchronized (LOCK) {
            // Goes through cleanUpTasks, so a task whose future has finished reports false and its
            // stale map entry is purged.
            final Set<String> taskIds = getActiveTaskIds();
            boolean found = taskIds.contains(inTaskId);
            return found;
        }
    }

    @NotNull
    @Override
    public Set<String> getActiveTaskIds() {
        synchronized (LOCK) {
            final Set<String> taskIds = new HashSet<String>();
            // A fresh mutable set is built, which lets stopTasksByGroup remove tasks while
            // iterating over it.
            final Set<ITask> activeTasks = getActiveTasks();
            for (final ITask activeTask : activeTasks) {
                final String taskId = activeTask.getTaskId();
                taskIds.add(taskId);
            }

            return taskIds;
        }
    }

    @NotNull
    @Override
    public Set<ITask> getActiveTasks() {
        synchronized (LOCK) {
            // Not a pure read: finished entries are removed from _tasks as a side effect.
            final Set<ITask> activeTasks = cleanUpTasks();
            return activeTasks;
        }
    }

    @NotNull
    @Override
    public Set<String> getActiveTaskIds(@Nullable final String inGroupId) {
        synchronized (LOCK) {
            final Set<String> taskIds = new HashSet<String>();
            final Set<ITask> activeTasks = getActiveTasks(inGroupId);
            for (final ITask activeTask : activeTasks) {
                final String taskId = activeTask.getTaskId();
                taskIds.add(taskId);
            }

            return taskIds;
        }
    }

    @NotNull
    @Override
    public Set<ITask> getActiveTasks(@Nullable final String inGroupId) {
        synchronized (LOCK) {
            final Set<ITask> tasks = new HashSet<ITask>();
            final Set<ITask> activeTasks = getActiveTasks();

            for (final ITask activeTask : activeTasks) {
                // The argument is passed to equals, so a null group id matches no task whose own
                // group id is non-null.
                if (activeTask.getGroupId().equals(inGroupId)) {
                    tasks.add(activeTask);
                }
            }

            return Collections.unmodifiableSet(tasks);
        }
    }

    @NotNull
    @Override
    public List<ITask> getAllTasks() {
        synchronized (LOCK) {
            // The history is copied under the lock and returned read-only. Later additions and
            // trimming of the history do not show in the result.
            return Collections.unmodifiableList(new ArrayList<ITask>(_taskHistory));
        }
    }

    @Override
    public void stopAllTasks() {
        LOGGER.info("Stopping all tasks...");

        synchronized (LOCK) {
            // The keys are copied because removeTaskById removes from _tasks inside the loop;
            // iterating the live key set would throw ConcurrentModificationException. The nested
            // lock is reentrant.
            final Set<String> taskIds = new HashSet<String>(_tasks.keySet());
            for (final String taskId : taskIds) {
                removeTaskById(taskId);
            }
        }

        // After all removals the core size goes straight to the minimum, whatever the stepwise
        // shrinking reached.
        resetMinimumExecutorServiceCorePoolSize();

        LOGGER.info("...all tasks stopped");
    }

    @Override
    public void stopTasksByGroup(@NotNull final String inGroup) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Stopping tasks of group >%s<...", inGroup));
        }

        synchronized (LOCK) {
            // Only tasks with pending futures are stopped, and the pool is not reset here; each
            // removal may shrink it by one step.
            final Set<String> taskIds = getActiveTaskIds(inGroup);
            for (final String taskId : taskIds) {

                removeTaskById(taskId);
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...all tasks of group >%s< stopped", inGroup));
        }
    }

    private void shutdownExecutorService(@NotNull final ScheduledExecutorService inScheduledExecutorService) {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Shutting down task scheduler %s...", inScheduledExecutorService.toString()));
        }

        // New submissions are rejected from here on. With the default policies of
        // ScheduledThreadPoolExecutor, pending one-shot delays still fire, while periodic tasks
        // stop.
        inScheduledExecutorService.shutdown();
        try {
            // Blocks for up to 30 s; shutdownScheduler calls this twice, so a full shutdown can
            // wait up to 60 s.
            final boolean terminated = inScheduledExecutorService.awaitTermination(30, TimeUnit.SECONDS);
            if (!terminated) {
                LOGGER.error("Executor did not terminate in the allowed time frame...");

                if (!inScheduledExecutorService.isTerminated()) {
                    LOGGER.error("...interrupting all remaining executing tasks...");

                    // shutdownNow interrupts running threads and returns the queued tasks that
                    // never started; these are what get logged.
                    final List<Runnable> unfinishedTasks = inScheduledExecutorService.shutdownNow();
                    for (final Runnable unfinishedTask : unfinishedTasks) {
                        LOGGER.error(String.format("...unable to interrupt task >%s<", unfinishedTask));
                    }

                    LOGGER.error(String.format("...finished interrupting all tasks"));
                }
            }
        } catch (final InterruptedException ie) {
            // An interrupt ends the wait early and falls through to the termination check below.
            LOGGER.error("Error while awaiting termination of executor: " + ie.toString(), ie);
        }

        final boolean executorServiceTerminated = inScheduledExecutorService.isTerminated();
        if (executorServiceTerminated) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...task scheduler %s shutdown successful",
                        inScheduledExecutorService.toString()));
            }
        } else {
            LOGGER.error(String.format("...task scheduler %s shutdown failed", inScheduledExecutorService.toString()));
        }
    }

    @Override
    public void shutdownScheduler() {
        // The main pool is drained first, then the periodic one, one after the other.
        shutdownExecutorService(_scheduledExecutorService);
        shutdownExecutorService(_scheduledPeriodicExecutorService);
    }

    /**
     * One instance is created per scheduling. As an inner class it calls back into this
     * scheduler's removeTask, which needs LOCK.
     */
    private class TaskRunnable implements Runnable {

        @NotNull
        private final ITask _task;

        /**
         * Private constructor.
         *
         * @param inTask some task
         */
        private TaskRunnable(@NotNull final ITask inTask) {
            _task = inTask;
        }

        @Override
        public void run() {
            // Read before execute so the later branch uses the task kind as it was when the run
            // started.
            final boolean isOneTimeTask = _task.isOneTimeTask();

            try {
                _task.execute();

                if (isOneTimeTask) {
                    // Periodic tasks stay registered after a normal run and keep their future.
                    removeTask(_task);
                }
            } catch (final Throwable t) {
                LOGGER.error(String.format("Error executing task >%s<", _task), t);

                // Order matters: removeTaskById sets DONE, and the next line overwrites it with
                // ABORTED. Swapped, a failed task would stay DONE and become eligible for history
                // pruning.
                removeTask(_task);
                _task.setExecutionState(TaskExecutionState.ABORTED);
                // Rethrowing puts the failure into the future; for periodic scheduling, an
                // exception also suppresses all later runs.
                throw new RuntimeException(t);
            } finally {
                // Runs on both success and failure, so the timestamp is the end of the latest run.
                _task.setLastExecution(System.currentTimeMillis());
            }
        }

        @NotNull
        @Override
        public String toString() {
            final String logString = _task.toString();
            return logString;
        }
    }

    private Set<ITask> cleanUpTasks() {
        synchronized (LOCK) {
            final Set<ITask> tasks = new HashSet<ITask>();
            final Set<Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>>> entries = _tasks.entrySet();
            for (final Iterator<Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>>>
                         it = entries.iterator(); it.hasNext(); ) {

                final Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>> entry = it.next();
                final DoubleNotNullableValue<ScheduledFuture<?>, ITask> futureAndTask = entry.getValue();
                if (futureAndTask == null) {
                    it.remove();
                    continue;
                }
                final ScheduledFuture<?> scheduledFuture = futureAndTask.getFirst();
                // Completed, failed and cancelled futures all count as done; iterator removal
                // avoids ConcurrentModificationException.
                if (scheduledFuture.isDone()) {
                    it.remove();
                    continue;
                }
                final ITask task = futureAndTask.getSecond();
                tasks.add(task);
            }
            // Callers get a read-only view of the remaining tasks, whose futures are still
            // pending.
            return Collections.unmodifiableSet(tasks);
        }
    }

    /**
     * Package-private access for tests; returns the live main executor, not a copy.
     */
    @NotNull
    ScheduledExecutorService getScheduledExecutorService() {
        synchronized (LOCK) {
            return _scheduledExecutorService;
        }
    }

    @NotNull
    Map<String, ScheduledFuture<?>> getTasks() {
        // A snapshot of id to future, taken under the lock; finished entries are included because
        // no cleanup runs here.
        final Map<String, ScheduledFuture<?>> result = new HashMap<String, ScheduledFuture<?>>();
        synchronized (LOCK) {
            for (final Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>> entry : _tasks.entrySet()) {
                result.put(entry.getKey(), entry.getValue().getFirst());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Increase the current core pool size of the executor service by 25 threads, up to the maximum core pool size, if
     * more than 75% of the capacity of the executors is used.
     */
    private void adjustMaxiumExecutorServiceCorePoolSize() {
        // Reads the live core size from the main pool; when it already equals the maximum, growth
        // is skipped entirely.
        final int corePoolSize = getExecutorServiceCoreThreadPoolSize();
        final int maximumCorePoolSize = getMaximumCorePoolSize();
        if (maximumCorePoolSize == corePoolSize) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("scheduler executing at maximum capacity of >%s< threads", corePoolSize));
            }
            return;
        }
        // Counts every registered task with a pending future, including those on the periodic
        // pool, and purges finished entries.
        final int activeTaskCount = getActiveTasks().size();
        // Integer percent of the core size, e.g. 16 tasks on 20 threads gives 80 and grows the
        // pool to 45, while 15 tasks gives exactly 75 and changes nothing.
        final int schedulerUsage = (activeTaskCount * 100) / corePoolSize;
        if (schedulerUsage > 75) {
            final int increasedCorePoolSize = corePoolSize + 25;
            // Clamps to the maximum, e.g. core 190 plus 25 gives 215, so 200 is used.
            final int newCorePoolSize = increasedCorePoolSize > maximumCorePoolSize ? maximumCorePoolSize :
                    increasedCorePoolSize;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("increasing scheduler pool size of >%s< threads to >%s< threads",
                        corePoolSize, newCorePoolSize));
            }
            setExecutorServiceCoreThreadPoolSize(newCorePoolSize);
        }
    }

    /**
     * Decrease the current core pool size of the executor service by 25 threads, down to the minimum core pool size, if
     * less than 75% of the capacity of the executors is used or no more tasks are active than the minimum core pool
     * size.
     */
    private void adjustMinimumExecutorServiceCorePoolSize() {
        final int corePoolSize = getExecutorServiceCoreThreadPoolSize();
        final int minimumCorePoolSize = getMinimumCorePoolSize();
        if (minimumCorePoolSize == corePoolSize) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("scheduler executing at minimum capacity of >%s< threads", corePoolSize));
            }
            return;
        }
        final int activeTaskCount = getActiveTasks().size();
        final int schedulerUsage = (activeTaskCount * 100) / corePoolSize;
        // Shrinks when usage is under 75 or the task count is at or below the minimum. E.g. core
        // 75, minimum 50 and 40 tasks gives 53 and shrinks to 50; core 200 with 160 tasks gives 80
        // and keeps 200.
        if (schedulerUsage < 75 || activeTaskCount <= minimumCorePoolSize) {
            final int decreasedCorePoolSize = corePoolSize - 25;
            // Clamps to the minimum, so one step never drops below it.
            final int newCorePoolSize = decreasedCorePoolSize < minimumCorePoolSize ? minimumCorePoolSize :
                    decreasedCorePoolSize;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("decreasing scheduler pool size of >%s< threads to >%s< threads",
                        corePoolSize, newCorePoolSize));
            }
            setExecutorServiceCoreThreadPoolSize(newCorePoolSize);
        }
    }

    /**
     * Reset core pool size to the current minimum core pool size.
     */
    private void resetMinimumExecutorServiceCorePoolSize() {
        final int minimumCorePoolSize = getMinimumCorePoolSize();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("resetting scheduler pool size to minimum capacity of >%s< threads",
                    minimumCorePoolSize));
        }
        // Applied even when the core size already equals the minimum.
        setExecutorServiceCoreThreadPoolSize(minimumCorePoolSize);
    }

    /**
     * Get the current core pool size of the executor service. For the time it makes certain assumptions about the actual
     * implementation of the {@link ScheduledExecutorService} to be able to query some additional information.
     *
     * @return current core pool size of the executor service
     */
    private int getExecutorServiceCoreThreadPoolSize() {
        // The cast works because Executors.newScheduledThreadPool returns a
        // ScheduledThreadPoolExecutor, which extends ThreadPoolExecutor.
        final ThreadPoolExecutor poolExecutor = ((ThreadPoolExecutor) _scheduledExecutorService);
        final int corePoolSize = poolExecutor.getCorePoolSize();
        return corePoolSize;
    }

    /**
     * Set core pool size of the executor service.
     *
     * @param inNewCorePoolSize new core pool size
     */
    private void setExecutorServiceCoreThreadPoolSize(final int inNewCorePoolSize) {
        final ThreadPoolExecutor poolExecutor = ((ThreadPoolExecutor) _scheduledExecutorService);
        // Lowering lets excess idle core threads end; raising lets extra threads start for queued
        // work.
        poolExecutor.setCorePoolSize(inNewCorePoolSize);
    }

    public int getMinimumCorePoolSize() {
        synchronized (LOCK) {
            return _minimumCorePoolSize;
        }
    }

    public void setMinimumCorePoolSize(final int inMinimumCorePoolSize) {
        synchronized (LOCK) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("setting the minimum scheduler pool size to >%s< threads", inMinimumCorePoolSize));
            }
            // Only stores the bound; the pool keeps its size until the next shrink step or reset.
            _minimumCorePoolSize = inMinimumCorePoolSize;
        }
    }

    public int getMaximumCorePoolSize() {
        synchronized (LOCK) {
            return _maximumCorePoolSize;
        }
    }

    public void setMaximumCorePoolSize(final int inMaximumCorePoolSize) {
        synchronized (LOCK) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("setting the maximum scheduler pool size to >%s< threads", inMaximumCorePoolSize));
            }
            _maximumCorePoolSize = inMaximumCorePoolSize;
            // Besides storing the bound, this sets the core size straight to the maximum, so later
            // adds skip growth via the equality check.
            setExecutorServiceCoreThreadPoolSize(_maximumCorePoolSize);
        }
    }

    private void addHistoricalTask(@NotNull final ITask inTask) {
        synchronized (LOCK) {
            final int currentHistorySize = _taskHistory.size();
            // Pruning starts at 1000 entries and removes at most 50 entries in DONE state, oldest
            // first. E.g. with 1000 entries of which the oldest 50 are DONE, 950 remain and the
            // append makes 951. With fewer DONE entries, fewer go, so the history can exceed 1000.
            if (currentHistorySize >= MAX_HISTORY_SIZE) {
                final int removeBlockSize = MAX_HISTORY_SIZE / 20;

                final List<ITask> oldTasks = new ArrayList<ITask>(removeBlockSize);
                for (final ITask task : _taskHistory) {
                    if (task.getExecutionState() == TaskExecutionState.DONE) {
                        oldTasks.add(task);
                    }

                    if (oldTasks.size() >= removeBlockSize) {
                        break;
                    }
                }
                // removeAll drops every element equal to a chosen task, not just one occurrence.
                _taskHistory.removeAll(oldTasks);
            }

            _taskHistory.addLast(inTask);
        }
    }

    /**
     * Intrinsic locks are reentrant, which lets methods holding LOCK call other methods that lock
     * it again.
     */
    private final Object LOCK = new Object(); //_lock object

    /**
     * Executor service able to execute scheduled tasks.
     */
    @NotNull
    private final ScheduledExecutorService _scheduledExecutorService;

    /**
     * Separate scheduled executor service for executing indefinite periodic tasks.
     */
    @NotNull
    private final ScheduledExecutorService _scheduledPeriodicExecutorService;

    /**
     * An entry can outlive its finished future until cleanUpTasks, removeTaskById or a re-add of
     * the same id replaces or removes it.
     */
    @GuardedBy("LOCK")
    @NotNull
    private final Map<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>> _tasks; //_tasks by their task ids

    /**
     * History of tasks which have been added to the scheduler.
     */
    @GuardedBy("LOCK")
    @NotNull
    private final LinkedList<ITask> _taskHistory;

    /**
     * Minimum core pool size of the threads which can execute tasks.
     */
    @GuardedBy("LOCK")
    private int _minimumCorePoolSize;

    /**
     * Maximum core pool size of the threads which can execute tasks.
     */
    @GuardedBy("LOCK")
    private int _maximumCorePoolSize;

    /**
     * Default core pool size. Maximum core pool size is reached per default if enough load has been imposed on the
     * scheduler by adding tasks to the scheduler.
     */
    private static final int DEFAULT_MIN_CORE_POOL_SIZE = 20;
    private static final int DEFAULT_MAX_CORE_POOL_SIZE = 200;

    /**
     * Used by the one-argument addTask, so such tasks start without delay.
     */
    private static final int DEFAULT_INITIAL_DELAY_IN_MILLIS = 0;

    /**
     * Constant pool size for indefinite periodic tasks.
     */
    private static final int DEFAULT_PERIODIC_CORE_POOL_SIZE = 10;

    /**
     * Maximum history size of scheduled tasks.
     */
    private static final int MAX_HISTORY_SIZE = 1000;

    private static final Logger LOGGER = Logger.getLogger(Ecn4TaskScheduler.class);
}
