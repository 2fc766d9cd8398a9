/*
 * Runs ASC notifications off the caller's thread: callers enqueue notifier objects, and a single
 * background worker takes them one at a time and calls notifyChe. The worker starts as soon as the
 * constructor submits this object to its executor. The queue is the only state shared between
 * callers and the worker. Terminating drops pending events and interrupts the worker. JMX exposes
 * the current queue length.
 */
package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.api.ICheAsynchronousNotifier;
import com.talbero.ecn4.util.IJmxManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class AscAsynchronousNotifierHandler implements Runnable, AscAsynchronousNotifierHandlerMBean {

    // --------------------------------------------------------------------------------
    // Instance Management
    // --------------------------------------------------------------------------------

    @NotNull private final ExecutorService _executorService;
    /**
     * Unbounded, so adding never blocks or fails for capacity; it is filled on callers' threads
     * and drained only by the worker.
     */
    @NotNull private final LinkedBlockingQueue<ICheAsynchronousNotifier> _eventQueue = new LinkedBlockingQueue<ICheAsynchronousNotifier>();
    /**
     * Period for the progress log in run. It is measured on the queue size just before each take,
     * so with 5000 queued, taking one leaves 4999 and logs.
     */
    private static final int LOG_THRESHOLD = 5000;

    public AscAsynchronousNotifierHandler(@NotNull final  IEcn4Context inContext) {
        // One thread means notifiers run one after another in arrival order, never concurrently.
        _executorService = Executors.newSingleThreadExecutor();
        _executorService.submit(this);
        final IJmxManager jmxManager = inContext.getJmxManager();
        // Same object name literal as MBEAN_NAME in the management interface.
        jmxManager.registerMBean(this, "com.talbero.ecn4.esb.impl.AscAsynchronousNotifierHandler:type=AscAsynchronousNotifier");
    }

    /**
     * shutdownNow interrupts the worker blocked in take, which makes run clear the queue and
     * return; events still queued are never notified.
     */
    public void terminate() {
        _eventQueue.clear();
        _executorService.shutdownNow();
    }

    public void addAscAsynchronousNotifier(@NotNull final ICheAsynchronousNotifier inCheAsynchronousNotifier) {
        _eventQueue.add(inCheAsynchronousNotifier);
    }

    // --------------------------------------------------------------------------------
    // Runnable Contract
    // --------------------------------------------------------------------------------

    public void run() {
        // The loop exits only when take is interrupted.
        while (true) {
            final ICheAsynchronousNotifier event;
            try {
                event = _eventQueue.take();
            } catch (InterruptedException ignored) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Interrupted while waiting for ASC Notification event; event queue has %d element(s).", _eventQueue.size()));
                }
                _eventQueue.clear();
                return;
            }
            final int eventQueueSize = _eventQueue.size();
            // eventQueueSize + 1 is the size before this take, so the info line appears each time
            // the backlog passes a multiple of LOG_THRESHOLD.
            if (LOGGER.isInfoEnabled() && ((eventQueueSize + 1) % LOG_THRESHOLD) == 0) {
                LOGGER.info(String.format("ASC Notification event input queue shrinks to %d elements", eventQueueSize));
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("ASC Notification event input queue size is " + eventQueueSize);
            }
            // A throw from one notifier is logged and swallowed; otherwise it would end run and
            // every later event would stay unprocessed.
            try {
                event.notifyChe();
            } catch (Throwable t) {
                LOGGER.error(t, t);
            }
        }
    }

    // --------------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(AscAsynchronousNotifierHandler.class);

    @Override
    public int getQueueSize() {
        // Read from the JMX thread while the worker drains, so the value is only a momentary
        // snapshot.
        return _eventQueue.size();
    }
}
