/*
 * Runs periodic tasks on one scheduler thread and keeps a registry of them keyed by task ID.
 * addTask schedules a task to run again a fixed delay after each run ends, and records it both in
 * the registry and in a bounded history. Removal cancels the future and marks the task DONE; a run
 * that throws removes its own task and marks it ABORTED. Query methods first prune registry
 * entries whose futures are done, so "active" means a scheduled future that is neither finished
 * nor cancelled. All registry and history access goes through one lock, and the nested calls
 * between these methods rely on that lock being reentrant.
 */
package com.talbero.ecn4.util;

import com.talbero.framework.util.DateUtil;
import com.talbero.util.concurrent.NamedThreadFactory;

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
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CheckSwappingTaskScheduler is an implementation of ITaskScheduler which uses Executors.newSingleThreadScheduledExecutor() as 
 * the internal scheduling mechanism.
 * 
 * Method Table
 * ------------	
 * Public (visible) 	                                          |	 Used by	               |Optional|Default
 * -----------------------------------------------------------+----------------------------+--------+-------
 * public static ITaskScheduler create()  	                  |	external                   |  no    |              	                          
 * public void addTask(ITask inTask)						  |	external                   |  no    |
 * public void addTask(ITask inTask, int inInitialDelay)      |	external                   |  yes   |  250ms
 * public void removeTask(ITask inTask)						  | external                   |  no    | 
 * public void removeTaskById(String inTaskId)				  |	external                   |  no    |
 * public boolean containsTaskId(String inTaskId)			  |	external                   |  no    |
 * public Set<String> getActiveTaskIds() 					  |	external                   |  no    |
 * public Set<ITask> getActiveTasks() 						  |	external                   |  no    |
 * public Set<String> getActiveTaskIds(String inGroupId)	  |	external                   |  no    |
 * public Set<ITask> getActiveTasks(String inGroupId)		  |	external                   |  no    |
 * public List<ITask> getAllTasks()							  | external                   |  no    |
 * public void stopAllTasks()								  | external                   |  no    |
 * public void stopTasksByGroup(String inGroup)				  |	external                   |  no    |
 * public void shutdownScheduler()							  |	external                   |  no    |
 * 
 */
@ThreadSafe
public class CheckSwappingTaskScheduler implements ITaskScheduler {

    /**
     * Only way to obtain an instance, since the constructor is private; each call makes a new
     * scheduler with its own thread.
     */
    @NotNull
    public static ITaskScheduler create()
    {
        final ITaskScheduler taskScheduler = new CheckSwappingTaskScheduler();
        return taskScheduler;
    }

    private CheckSwappingTaskScheduler() {
        // A single thread runs every task, so two tasks of this scheduler never run at the same
        // time, and a slow task delays the runs of all the others.
        _scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(Executors.defaultThreadFactory(), THREAD_POOL_NAME));
        // Registry from task ID to the pair of its current future and the task; holds one entry
        // per ID, and the entry is replaced when a task whose future is done is added again.
        _tasks = new HashMap<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>>();
        _taskHistory = new LinkedList<ITask>();
    }

    /*
     * @see com.talbero.ecn4.util.ITaskScheduler#addTask(com.talbero.ecn4.util.ITask)
     */
    @Override
    public void addTask(@NotNull final ITask inTask) 
    {
        // Uses the 250 ms default, so the first run starts about 250 ms after this call.
        addTask(inTask, INITIAL_CONNECTIVITY_CHECK_INTERVAL);
    }


    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#addTask(com.talbero.ecn4.util.ITask, int)
     */
    @Override
    public void addTask(@NotNull final ITask inTask, final int inInitialDelay)
    {
        synchronized(LOCK)
        {
            final String taskId = inTask.getTaskId();

            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info("Adding task >" + inTask + "< ...");
            }
            // A future for the same ID that is not done turns the call into a no-op with a
            // warning; a done future, whether finished or cancelled, no longer blocks the ID and
            // its entry is overwritten below.
            final DoubleNotNullableValue<ScheduledFuture<?>, ITask> futureAndTask = _tasks.get(taskId);
            if (futureAndTask != null) {
                final ScheduledFuture<?> scheduledFuture = futureAndTask.getFirst();
                if (!scheduledFuture.isDone()){
                    LOGGER.warn("... aborting task >" + inTask + "< it is already scheduled");
                    return;
                }
                else {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("... adding >" + inTask + "< even although its predecessior has finished but is still on the _tasks map...");
                    }
                }
            }
            // With a fixed delay the 250 ms pause is counted from the end of one run to the start
            // of the next: a run started at t=250 that takes 100 ms makes the next one start at
            // t=600. After shutdownScheduler the executor rejects this call with
            // RejectedExecutionException, before the state, map or history are changed.
            final ScheduledFuture<?> newScheduledFuture = _scheduledExecutorService.scheduleWithFixedDelay(new TaskRunnable(inTask), inInitialDelay, RUNNABLE_SLEEPTIME, TimeUnit.MILLISECONDS);
            // ALIVE is set only after scheduling did not throw.
            inTask.setExecutionState(TaskExecutionState.ALIVE);
            _tasks.put(taskId, new DoubleNotNullableValue<ScheduledFuture<?>, ITask>(newScheduledFuture, inTask));

            // Every successful add is appended to the history, so a task added several times
            // appears several times there.
            addHistoricalTask(inTask);

            // only calculate next run date if info logging is enabled
            if (LOGGER.isInfoEnabled())
            {
                // Only feeds the log message: a clock reading of t plus an initial delay of 250 ms
                // logs t+250 ms. The executor's real start can differ slightly.
                Calendar executionTime = Calendar.getInstance();
                executionTime.add(Calendar.MILLISECOND, inInitialDelay);

                final String executionTimes = DateUtil.getMillisecondFormattedDate(executionTime.getTime());

                LOGGER.info(String.format("...task >%s< registered and scheduled to run at %s", inTask, executionTimes));
            }
        }
    }

    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#removeTask(com.talbero.ecn4.util.ITask)
     */
    @Override
    public void removeTask(@NotNull final ITask inTask) {
        // Removal goes by ID, so whatever task is registered under this ID is cancelled, even if
        // it is a different object.
        final String taskId = inTask.getTaskId();  
        removeTaskById(taskId);
    }    
    
    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#removeTaskById(java.lang.String)
     */
    @Override
    public void removeTaskById(@NotNull final String inTaskId) 
    {
        synchronized (LOCK) 
        {
            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info("Removing task >" + inTaskId + "<");
            }
            // The entry leaves the map before the cancel, so the ID is free for a new addTask even
            // when the cancel fails.
            final DoubleNotNullableValue<ScheduledFuture<?>, ITask> futureAndTask = _tasks.remove(inTaskId);
            if (futureAndTask == null) {
                LOGGER.warn("... task >" + inTaskId + "< is unknown and cannot be unregistered");
                return;
            }
            final ScheduledFuture<?> scheduledFuture = futureAndTask.getFirst();
            final ITask task = futureAndTask.getSecond();
            // DONE is set for every known ID, including one whose future had already finished;
            // this state is what lets addHistoricalTask drop the task from the history later.
            task.setExecutionState(TaskExecutionState.DONE);
            if (scheduledFuture.isDone()) {
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info("... task >" + task + "< has already finished or been cancelled");
                }
                return;
            }
            // cancel(false) does not interrupt a run in progress: the current execution completes,
            // but no further run follows. It returns false when the future has completed or been
            // cancelled in the meantime.
            final boolean successful = scheduledFuture.cancel(false);
            if (!successful)
            {
                LOGGER.warn("Unable to cancel command >" + scheduledFuture + "< of task >" + task + "<");
            }
            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info("... task >" + task + "< removed");
            }
        }
    }
      
    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#containsTaskId(java.lang.String)
     */
    @Override
    public boolean containsTaskId(@NotNull final String inTaskId) 
    {
        synchronized (LOCK) 
        {           
            // Goes through cleanUpTasks, so an ID whose future is done reports false, and its
            // entry is pruned as a side effect.
            final Set<String> taskIds = getActiveTaskIds();            
            return taskIds.contains(inTaskId);
         }
    }

    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#getActiveTaskIds()
     */
    @Override
    @NotNull
    public Set<String> getActiveTaskIds() {
        final Set<String> taskIds;
        // The lock is re-entered by getActiveTasks and cleanUpTasks; the returned set is a new
        // mutable copy that belongs to the caller.
        synchronized (LOCK) {
            taskIds = new HashSet<String>();
            final Set<ITask> activeTasks = getActiveTasks();
            for (final ITask activeTask : activeTasks) {
                taskIds.add(activeTask.getTaskId());
            }
        }
        return taskIds;
    }

    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#getActiveTasks()
     */
    @Override
    @NotNull
    public Set<ITask> getActiveTasks() {
        final Set<ITask> activeTasks;
        synchronized (LOCK) {
            // Not a pure read: pruning removes every done entry from _tasks before the active
            // tasks are collected.
            activeTasks = cleanUpTasks();
        }
        return activeTasks;
    }
    
    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#getActiveTaskIds(java.lang.String)
     */
    @Override
    @NotNull
    public Set<String> getActiveTaskIds(@Nullable final String inGroupId) 
    {
        final Set<String> taskIds;
        synchronized (LOCK) 
        {
            taskIds = new HashSet<String>();
            final Set<ITask> activeTasks = getActiveTasks(inGroupId);
            for (final ITask activeTask : activeTasks) 
            {
                taskIds.add(activeTask.getTaskId());
            }
        }
        return taskIds;
    }

    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#getActiveTasks(java.lang.String)
     */
    @Override
    @NotNull
    public Set<ITask> getActiveTasks(@Nullable final String inGroupId) 
    {
        synchronized (LOCK) 
        {
            final Set<ITask> tasks = new HashSet<ITask>();
            final Set<ITask> activeTasks = getActiveTasks();
            for (final ITask activeTask : activeTasks) 
            {
                // A task is kept only when its group ID equals inGroupId; if no task matches, the
                // result is an empty read-only set.
                if (activeTask.getGroupId().equals(inGroupId)) 
                {
                    tasks.add(activeTask); 
                }
            }
            return Collections.unmodifiableSet(tasks);
        }
    }

    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#getAllTasks()
     */
    @Override
    @NotNull
    public List<ITask> getAllTasks()
    {
        synchronized (LOCK)
        {
            // The history is copied under the lock and returned read-only. Later adds and trims
            // do not show in the result.
            return Collections.unmodifiableList(new ArrayList<ITask>(_taskHistory));
        }
    }
        
    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#stopAllTasks()
     */
    @Override
    public void stopAllTasks() 
    {     
        LOGGER.info("Stopping CheckSwapping tasks...");
     
        synchronized (LOCK) 
        {
            // Copy of the keys, because removeTaskById removes from _tasks while this loop runs,
            // and iterating the live key set would throw ConcurrentModificationException. The copy
            // also holds entries whose futures are done; those are only marked DONE.
            final Set<String> taskIds = new HashSet<String>(_tasks.keySet());
            
            for(final String taskId : taskIds) 
            {
                removeTaskById(taskId);
            }            
        }
        LOGGER.info("All tasks stopped");
    }
    
    
    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#stopTasksByGroup(java.lang.String)
     */
    @Override
    public void stopTasksByGroup(@NotNull final String inGroup) 
    {
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info(String.format("Stopping tasks of group > %s < ", inGroup));    	    	        
        }
        
        synchronized (LOCK) 
        {
            // Only active IDs are stopped, and getActiveTaskIds returns a fresh set, so removing
            // entries inside the loop is allowed.
            final Set<String> taskIds = getActiveTaskIds(inGroup);           
            
            for(final String taskId : taskIds) 
            {
                removeTaskById(taskId);
            }  
        }
        
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info(String.format("All tasks of group >%s< stopped", inGroup)); 
        }
          
    }
    
    /**
     * @see com.talbero.ecn4.util.ITaskScheduler#shutdownScheduler()
     */
    @Override
    public void shutdownScheduler()
    {                     
        LOGGER.info("Shutting down task scheduler...");

        // Accepts no new tasks. Under the default policy of the JDK scheduled executor, pending
        // periodic runs are dropped, while a run in progress may finish.
        _scheduledExecutorService.shutdown();

        try 
        {            
            // Blocks the caller for up to 30 seconds while a running task ends.
            boolean terminated = _scheduledExecutorService.awaitTermination(SHUTDOWN_WAITTIME_TERMINATION_SECONDS, TimeUnit.SECONDS);
            if (!terminated)
            {
                LOGGER.error("Executor did not terminate in the allowed time frame");

                if (!_scheduledExecutorService.isTerminated())
                {
                    LOGGER.error("Interrupting all remaining executing tasks");

                    // shutdownNow interrupts the running task and returns the queued runnables
                    // that never started; each one is logged.
                    final List<Runnable> unfinishedTasks = _scheduledExecutorService.shutdownNow();
                    for (Runnable unfinishedTask : unfinishedTasks)
                    {
                        LOGGER.error(String.format("Unable to interrupt task >%s<", unfinishedTask));
                    }

                    LOGGER.error("Finished interrupting all tasks");                    
                }
            }
        } 
        catch (InterruptedException ie) 
        {  
            // An interrupt of the calling thread ends the wait early, and the isTerminated check
            // below then decides the outcome.
            LOGGER.error("Error while awaiting termination of executor > " + ie.toString(), ie);
        }
        
        // Success depends on executor termination alone; the registry, the history and the task
        // states are left as they are.
        final boolean executorServiceTerminated = _scheduledExecutorService.isTerminated();
        if (executorServiceTerminated) 
        {
            LOGGER.info("...CheckSwapping task scheduler shutdown successful");
        }
        else
        {
            LOGGER.error("...CheckSwapping task scheduler shutdown failed");            
        }
    }
    
    /**
     * Removes the entries whose future is done (finished, failed or cancelled) and returns the
     * remaining tasks as a read-only set. For example, three entries with one cancelled future
     * leave two in _tasks and two in the result. Removal goes through the iterator, so the map can
     * shrink during the walk.
     */
    private Set<ITask> cleanUpTasks()
    {
        
        synchronized (LOCK) 
        {
            final Set<ITask> tasks = new HashSet<ITask>();
            final Set<Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>>> entries = _tasks.entrySet();
            for (final Iterator<Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>>> it = entries.iterator(); it.hasNext();) {
                final Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>> entry = it.next();
                final DoubleNotNullableValue<ScheduledFuture<?>, ITask> futureAndTask = entry.getValue();
                if (futureAndTask == null) {
                    // should not happen, but just to be on the safe side
                    it.remove();
                    continue;
                }
                final ScheduledFuture<?> scheduledFuture = futureAndTask.getFirst();
                if (scheduledFuture.isDone()) {
                    it.remove();
                    continue;
                }
                final ITask task = futureAndTask.getSecond();
                tasks.add(task);
            }
            return Collections.unmodifiableSet(tasks);
        }
    }
  
    /**
     * Runs a task; a failing task is removed from the scheduler and marked as aborted.
     */
    private class TaskRunnable implements Runnable {

        private TaskRunnable(@NotNull final ITask inTask)
        {
            _task = inTask;
        }

        @Override
        @NotNull
        public String toString() 
        {
            return _task.toString();
        }

        @Override
        public void run() 
        {
            // A RuntimeException unregisters the task and is then rethrown. A periodic future
            // whose run throws gets no further runs. Errors and other throwables skip this block
            // and pass only through finally.
            try 
            {
                _task.execute();
            }
            catch(RuntimeException exception)
            {
                LOGGER.error(String.format("Error executing task  >%s<", _task), exception);
                removeTask(_task);
                // Set after removeTask so that it overrides the DONE state that removeTask sets.
                _task.setExecutionState(TaskExecutionState.ABORTED);
                throw exception;
            }
            finally 
            {
                // Runs after success and failure alike, so the value is the end time of the latest
                // run, in epoch milliseconds.
                _task.setLastExecution(System.currentTimeMillis());
            }
        }

        @NotNull
        private final ITask _task;
    }

    /**
     * For testing purposes only
     */
    @NotNull
    ScheduledExecutorService getScheduledExecutorService()
    {
        synchronized (LOCK)
        {
            // Hands out the live executor itself, so a test can inspect it or shut it down
            // directly.
            return _scheduledExecutorService;
        }
    }    

    /**
     * For testing purposes only
     */
    @NotNull
    Map<String, ScheduledFuture<?>> getTasks()
    {
        // Copies the ID-to-future pairs without pruning, so done futures still present in _tasks
        // are included; the result is read-only.
        final Map<String, ScheduledFuture<?>> result = new HashMap<String, ScheduledFuture<?>>();
        synchronized (LOCK)
        {
            for (final Map.Entry<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>> entry : _tasks.entrySet())
            {
                result.put(entry.getKey(), entry.getValue().getFirst());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private void addHistoricalTask(@NotNull final ITask inTask)
    {
        synchronized (LOCK)
        {
            // Trimming starts once the history holds 1000 entries and removes at most 1000 / 20 =
            // 50 tasks in state DONE, oldest first. If fewer are DONE, only those are removed; if
            // none are, the history grows past 1000.
            final int currentHistorySize = _taskHistory.size();
            if (currentHistorySize >= MAX_HISTORY_SIZE)
            {
                final int removeBlockSize = MAX_HISTORY_SIZE / LIST_REDUCTION_RATIO;

                final List<ITask> oldTasks = new ArrayList<ITask>(removeBlockSize);
                for (final ITask task : _taskHistory)
                {
                    if (task.getExecutionState() == TaskExecutionState.DONE)
                    {
                        oldTasks.add(task);
                    }

                    if (oldTasks.size() >= removeBlockSize)
                    {
                        break;
                    }
                }
                // removeAll drops every entry equal to a collected task, so a task listed several
                // times leaves the history completely.
                _taskHistory.removeAll(oldTasks);
            }
            // The newest task goes to the tail, which keeps the list ordered from oldest to newest
            // add.
            _taskHistory.addLast(inTask);
        }


    }

    @NotNull
    private final ScheduledExecutorService _scheduledExecutorService;

    @GuardedBy("LOCK")
    @NotNull
    private final Map<String, DoubleNotNullableValue<ScheduledFuture<?>, ITask>> _tasks;

    /**
     * History of adds, oldest first; removing a task does not remove it from here, only trimming
     * in addHistoricalTask does.
     */
    @GuardedBy("LOCK")
    @NotNull
    private final LinkedList<ITask> _taskHistory;

    /**
     * The single monitor that guards _tasks and _taskHistory; every method that reads or changes
     * them synchronizes on it.
     */
    private final Object LOCK = new Object();

    private static final int MAX_HISTORY_SIZE = 1000;

    //How many percent (20 means 5%) of the history should be cleaned up when MAX_HISTORY_SIZE is reached  
    // NOTE: value must be > 1 in order to work
    private static final int LIST_REDUCTION_RATIO = 20;

    // initial delay in milliseconds used by addTask(ITask)
    private static final int INITIAL_CONNECTIVITY_CHECK_INTERVAL = 250;

    // delay in milliseconds between two executions of a task
    private static final long RUNNABLE_SLEEPTIME = 250L;

    /**
     * Seconds shutdownScheduler waits for the executor to terminate before it falls back to
     * shutdownNow.
     */
    private static final long SHUTDOWN_WAITTIME_TERMINATION_SECONDS = 30L;

    /**
     * Name handed to NamedThreadFactory, which wraps the default thread factory that makes the one
     * scheduler thread.
     */
    private static final String THREAD_POOL_NAME = "Scheduled CheckSwapping Thread Pool";

    private static final Logger LOGGER = Logger.getLogger(CheckSwappingTaskScheduler.class);
    
}
