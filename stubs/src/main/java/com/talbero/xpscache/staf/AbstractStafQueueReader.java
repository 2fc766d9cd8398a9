// Stand-in for part of the cache library's STAF script support (not served by any registry).
package com.talbero.xpscache.staf;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFQueueMessage;
import com.ibm.staf.STAFResult;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of {@link StafScriptRunnerMaker} and {@link StafScriptRunner}: registers a STAF handle under a name, reads
 * messages of one type from its queue in a thread of its own and hands each to {@link #processMessage}.
 * {@link #init()} may be called once; {@link #terminate()} asks the thread to stop (within one poll interval) and
 * {@link #waitForTerminationCompleted()} waits for it.
 */
public abstract class AbstractStafQueueReader {

    private static final Logger LOGGER = Logger.getLogger(AbstractStafQueueReader.class);

    /** Milliseconds one queue GET waits, and so the longest time until a terminate request is seen. */
    protected static final long POLL_WAIT = 1000L;

    @NotNull
    private final String _instanceId;
    private boolean _initialized;
    private boolean _terminate;
    @Nullable
    private Thread _thread;
    @Nullable
    private volatile STAFHandle _handle;

    protected AbstractStafQueueReader(@NotNull String inInstanceId) {
        _instanceId = inInstanceId;
    }

    /**
     * @return the name the STAF handle is registered with.
     */
    @NotNull
    protected abstract String getHandleName();

    /**
     * @return the message type read from the queue.
     */
    @NotNull
    protected abstract String getMessageType();

    /**
     * Handles one message read from the queue.
     */
    protected abstract void processMessage(@NotNull STAFQueueMessage inMessage, @NotNull STAFHandle inHandle);

    /**
     * Registers the STAF handle and starts reading the queue.
     * @throws IllegalStateException if called twice, or if the handle cannot be registered.
     */
    public void init() {
        synchronized (this) {
            if (_initialized) {
                throw new IllegalStateException(getClass().getSimpleName() + " >" + _instanceId + "< is already initialized");
            }
            _initialized = true;
        }
        final STAFHandle handle;
        try {
            handle = new STAFHandle(getHandleName());
        } catch (STAFException e) {
            throw new IllegalStateException("Cannot register STAF handle >" + getHandleName() + "<, rc " + e.rc, e);
        }
        _handle = handle;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readQueue(handle);
            }
        }, getHandleName());
        thread.setDaemon(true);
        synchronized (this) {
            _thread = thread;
        }
        thread.start();
        LOGGER.info("Started >" + getHandleName() + "< with STAF handle " + handle.getHandle());
    }

    private void readQueue(@NotNull STAFHandle inHandle) {
        try {
            while (!isTerminate()) {
                final STAFResult result = StafHelper.getMsgFromQueue(getMessageType(), POLL_WAIT, inHandle);
                if (result.rc == 0) {
                    try {
                        processMessage(new STAFQueueMessage(result.result), inHandle);
                    } catch (RuntimeException e) {
                        LOGGER.error("Error processing STAF message in >" + getHandleName() + "<", e);
                    }
                } else if (result.rc != STAFResult.Timeout && !isTerminate()) {
                    // a failing queue service must not turn this loop into a busy loop
                    LOGGER.warn("Queue GET failed in >" + getHandleName() + "<, rc " + result.rc + " " + result.result);
                    Thread.sleep(POLL_WAIT);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            StafHelper.unregister(inHandle);
            LOGGER.info("Stopped >" + getHandleName() + "<");
        }
    }

    /**
     * Asks the queue reader to stop. May be called before or without {@link #init()}.
     */
    public void terminate() {
        synchronized (this) {
            _terminate = true;
        }
    }

    public boolean isTerminate() {
        synchronized (this) {
            return _terminate;
        }
    }

    /**
     * Waits until the queue reader has stopped (returns at once if it never started or when called from its own
     * thread).
     */
    public void waitForTerminationCompleted() {
        final Thread thread;
        synchronized (this) {
            thread = _thread;
        }
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the STAF handle number, or 0 before {@link #init()}.
     */
    public int getHandleId() {
        final STAFHandle handle = _handle;
        return handle == null ? 0 : handle.getHandle();
    }

    @NotNull
    public String getInstanceId() {
        return _instanceId;
    }
}
