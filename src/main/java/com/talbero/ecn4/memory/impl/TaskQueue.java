/*
 * Collects tasks from any thread and runs them in insertion order against the shared context when
 * process is called. add and process share one lock, so add calls from other threads block until a
 * run finishes. In fail-fast mode the first RuntimeException ends the run. Otherwise each failure
 * is logged and skipped, and a single RuntimeException is thrown after every task has been tried.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.ITask;
import com.talbero.ecn4.memory.api.ITaskQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@ThreadSafe
public final class TaskQueue implements ITaskQueue {

    public TaskQueue(@NotNull IEcn4Context inContext) {

        // Defaults to fail-fast.
        this(inContext, true);
    }


    public TaskQueue(@NotNull IEcn4Context inContext, boolean inFailFast) {

        _context = inContext;
        _tasks = new ArrayList<ITask>();
        _failFast = inFailFast;
    }


    @NotNull
    private final IEcn4Context _context;

    @NotNull
    private final Object LOCK = new Object();
    @GuardedBy("LOCK")
    @NotNull
    private final List<ITask> _tasks;

    private final boolean _failFast;


    @Override
    public void add(@NotNull ITask inTask) {

        synchronized (LOCK) {
            _tasks.add(inTask);
        }
    }

    @Override
    public void process() {

        boolean success = true;
        synchronized (LOCK) {
            for (Iterator<ITask> iterator = _tasks.iterator(); iterator.hasNext(); ) {
                ITask task = iterator.next();
                try {
                    task.execute(_context);
                } catch (RuntimeException rte) {
                    // proceed with the next task unless failing fast
                    LOGGER.error("Error while processing task: " + rte.getMessage(), rte);
                    success = false;

                    // The throw skips iterator.remove, so the failing task and every task after it
                    // stay queued and run again on the next process call.
                    if (_failFast)
                        throw rte;
                }
                // Reached for successful tasks and, when not failing fast, for failed ones too, so
                // each task is dropped after one attempt.
                iterator.remove();
            }
            assert _tasks.isEmpty() : "all tasks should have been processed";
        }
        // Thrown after the lock is released, once the queue is empty.
        if (!success) {
            throw new RuntimeException("Error while processing all queued tasks");
        }
    }



    private static final Logger LOGGER = Logger.getLogger(TaskQueue.class);
}
