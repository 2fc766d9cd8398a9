/*
 * Runs runnables and callables under a non-fair reentrant read/write lock, times how long each
 * caller waited for the lock and then held it, and logs a warning when the held time passes a
 * threshold read from the app settings. Each run method starts a stopwatch, may register this
 * provider with ActiveLocks.get(), acquires the lock, switches the stopwatch to a second task,
 * runs the action, then unlocks, deregisters and finishes the timing in that order. A thread that
 * holds the read lock is refused a write action. Fork-join worker threads are treated as already
 * holding both kinds of access. Providers sort by kind, then by priority.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.LockKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.StopWatch;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jsr166y.ForkJoinWorkerThread;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

public final class LockProvider implements ILockProvider {

    /**
     * Second sort key after the kind in compareTo; defaults to 0 with the two-argument
     * constructor.
     */
    private final long _priority;
    private final LockKind _kind;
    @NotNull private final ReentrantReadWriteLock _lock;
    /**
     * Warning threshold in milliseconds, read once at construction and compared with the time the
     * read lock was held.
     */
    private final long _warnThresholdReadAction;
    private final long _warnThresholdWriteAction;
    @NonNls public static final String COM_NAVIS_ECN4_WARN_THRESHOLD_READ_ACTION = "com.talbero.ecn4.WARN_THRESHOLD_READ_ACTION";
    @NonNls public static final String COM_NAVIS_ECN4_WARN_THRESHOLD_WRITE_ACTION = "com.talbero.ecn4.WARN_THRESHOLD_WRITE_ACTION";
    /**
     * Timing statistics in milliseconds, rewritten by finishTimeTracking after every action; the
     * two max fields only ever grow.
     */
    private long _maxWaitingTime;
    private long _maxLockingTime;
    private long _lastWaitingTime;
    private long _lastLockingTime;

    public LockProvider(@NotNull AppSettings inAppSettings, @NotNull LockKind inKind) {
        this(inAppSettings, inKind, 0);
    }

    public LockProvider(@NotNull AppSettings inAppSettings, @NotNull LockKind inKind, long inPriority) {
        _kind = inKind;
        _priority = inPriority;
        _lock = new ReentrantReadWriteLock(); // non-fair! true=fair (starvation potential)
        _warnThresholdReadAction = inAppSettings.getSetting(COM_NAVIS_ECN4_WARN_THRESHOLD_READ_ACTION).integerValue();
        _warnThresholdWriteAction = inAppSettings.getSetting(COM_NAVIS_ECN4_WARN_THRESHOLD_WRITE_ACTION).integerValue();
    }

    @Override
    public void runReadAction(@NotNull final Runnable inRunnable) {
        StopWatch stopWatch = startTimeTracking("runReadAction(Runnable)");
        // Registers only when this thread holds neither lock here yet, so nested read actions
        // register once. On a fork-join worker, access always counts as granted, so no
        // registration happens.
        if (!isReadOrWriteAccessGranted()) {
            ActiveLocks.get().add(this);
        }
        try {
            // lock() sits inside the outer try so that the deregistration and timing in the
            // finally still run if it fails.
            _lock.readLock().lock();
            // Ends the waiting task (index 0) and starts the locking task (index 1), which
            // finishTimeTracking reads back by position.
            trackTimeLockAcquired(stopWatch);
            try {
                inRunnable.run();
            } finally {
                _lock.readLock().unlock();
            }
        } finally {
            // Checked after the unlock, so only the outermost read action on this thread removes
            // the registration added above.
            if (!isReadOrWriteAccessGranted()) {
                ActiveLocks.get().remove(this);
            }
            finishTimeTracking(stopWatch, _warnThresholdReadAction);
        }
    }

    @Override
    public <T> T runReadAction(@NotNull final Callable<T> inCallable) {
        StopWatch stopWatch = startTimeTracking("runReadAction(Callable)");
        if (!isReadOrWriteAccessGranted()) {
            ActiveLocks.get().add(this);
        }
        try {
            _lock.readLock().lock();
            trackTimeLockAcquired(stopWatch);
            try {
                return inCallable.call();
            } catch (RuntimeException rte) {
                LOGGER.error("Error while executing read action: " + rte.getMessage(), rte);
                throw rte;
            } catch (Throwable t) {
                LOGGER.error("Error while executing read action: " + t.getMessage(), t);
                throw new RuntimeException(t);
            } finally {
                _lock.readLock().unlock();
            }
        } finally {
            if (!isReadOrWriteAccessGranted()) {
                ActiveLocks.get().remove(this);
            }
            finishTimeTracking(stopWatch, _warnThresholdReadAction);
        }
    }

    @Override
    public void runWriteAction(@NotNull final Runnable inRunnable) {
        StopWatch stopWatch = startTimeTracking("runWriteAction(Runnable)");
        // Checked before anything is registered, so a refused write action leaves ActiveLocks
        // untouched.
        assertAcquireWriteLockAllowed();
        // Unlike the read path, the write path adds on every call and removes in the finally
        // without the nesting check.
        ActiveLocks.get().add(this);
        try {
            _lock.writeLock().lock();
            trackTimeLockAcquired(stopWatch);
            try {
                inRunnable.run();
            } finally {
                _lock.writeLock().unlock();
            }
        } finally {
            ActiveLocks.get().remove(this);
            finishTimeTracking(stopWatch, _warnThresholdWriteAction);
        }
    }

    @Override
    public <T> T runWriteAction(@NotNull final Callable<T> inCallable) {
        StopWatch stopWatch = startTimeTracking("runWriteAction(Callable)");
        assertAcquireWriteLockAllowed();
        ActiveLocks.get().add(this);
        try {
            _lock.writeLock().lock();
            trackTimeLockAcquired(stopWatch);
            try {
                return inCallable.call();
            } catch (RuntimeException rte) {
                LOGGER.error("Error while executing write action: " + rte.getMessage(), rte);
                throw rte;
            } catch (Throwable t) {
                LOGGER.error("Error while executing write action: " + t.getMessage(), t);
                throw new RuntimeException(t);
            } finally {
                _lock.writeLock().unlock();
            }
        } finally {
            ActiveLocks.get().remove(this);
            finishTimeTracking(stopWatch, _warnThresholdWriteAction);
        }
    }

    @Override
    public boolean isReadOrWriteAccessGranted() {
        return isReadAccessGranted() || isWriteAccessGranted();
    }

    /**
     * Counts as read access when this thread holds read locks here, or when it is a worker of
     * either fork-join pool, the jsr166y one or the java.util.concurrent one.
     */
    private boolean isReadAccessGranted() {
        // NOTE: it would be wrong to allow all read access if write lock is held at the moment
        // because this would introduce a transient read lock state (some of read operations can be over, some not)
        // which in turn would make it very hard to get the reader+writer logic right.
        return _lock.getReadHoldCount() > 0 || Thread.currentThread() instanceof ForkJoinWorkerThread || Thread
                .currentThread() instanceof java.util.concurrent.ForkJoinWorkerThread;
    }

    @Override
    public boolean isWriteAccessGranted() {
        // Same fork-join rule as for read access, so on a worker thread this returns true even
        // when no lock is held.
        return _lock.isWriteLockedByCurrentThread() || Thread.currentThread() instanceof ForkJoinWorkerThread || Thread
                .currentThread() instanceof java.util.concurrent.ForkJoinWorkerThread;
    }

    private void assertAcquireWriteLockAllowed() {
        // A ReentrantReadWriteLock cannot upgrade read to write, and a reader asking for the write
        // lock would block forever. Because fork-join workers count as readers, a write action on
        // such a thread also throws here.
        if (isReadAccessGranted()) {
            throw new IllegalStateException("not allowed to run a write action while in a read action");
        }
    }

    @NotNull
    @Override
    public LockKind getKind() {
        return _kind;
    }

    @Override
    public long getPriority() {
        return _priority;
    }

    private StopWatch startTimeTracking(@NotNull String inMethodName) {
        /**
         * WaitingTime {@link #trackTimeLockAcquired(StopWatch)} ::
         * LockingTime {@link #finishTimeTracking(StopWatch, long)}
         */
        StopWatch stopWatch = new StopWatch("Ecn4Context");
        // The method name becomes the name of task 0, which logTimeTracking later prints as the
        // method name.
        stopWatch.start(inMethodName);
        return stopWatch;
    }

    private void trackTimeLockAcquired(StopWatch inStopWatch) {
        inStopWatch.stop();
        inStopWatch.start("lock acquired");
    }

    private void finishTimeTracking(@NotNull StopWatch inStopWatch, long inWarnThreshold) {
        inStopWatch.stop();

        // Index 1 is the time the lock was held and index 0 the time spent waiting. Both are kept
        // as the last value and folded into the running maximum.
        long lockingTime = inStopWatch.getTaskInfo()[1].getTime(MILLISECONDS);
        _lastLockingTime = lockingTime;
        if (_lastLockingTime > _maxLockingTime) {
            _maxLockingTime = _lastLockingTime;
        }

        long waitingTime = inStopWatch.getTaskInfo()[0].getTime(MILLISECONDS);
        _lastWaitingTime = waitingTime;
        if (_lastWaitingTime > _maxWaitingTime) {
            _maxWaitingTime = _lastWaitingTime;
        }

        // With a threshold of 100 ms, holding the lock for 120 ms logs a warning and 100 ms
        // exactly does not.
        if (lockingTime > inWarnThreshold) {
            // Held times above 50 ms are reported in milliseconds. Shorter ones, which can only
            // exceed a threshold below 50, are reported in nanoseconds for resolution.
            TimeUnit lockingTu = lockingTime > 50 ? MILLISECONDS : NANOSECONDS;
            logTimeTracking(inStopWatch, lockingTu, inWarnThreshold);
        }
    }

    private void logTimeTracking(@NotNull StopWatch inStopWatch, @NotNull TimeUnit inUnit, long inWarnThreshold) {
        String methodName = inStopWatch.getTaskInfo()[0].getTaskName();
        String unit = StopWatch.getUnit(inUnit);
        long totalTime = inStopWatch.getTotalTime(inUnit);
        long waitingTime = inStopWatch.getTaskInfo()[0].getTime(inUnit);
        long lockingTime = inStopWatch.getTaskInfo()[1].getTime(inUnit);
        String message = String.format(
                "Exceeded Threshold {%d ms} %s WaitingTime %d %s, LockingTime %d %s, TotalTime %d %s",
                inWarnThreshold, methodName, waitingTime, unit, lockingTime, unit, totalTime, unit);

        // A call stack is appended when trace logging is on or the wait exceeds ten times the
        // threshold. For example, a threshold of 100 and a wait of 1500 gives 1500 > 1000.
        if (LOGGER.isTraceEnabled() || waitingTime > inWarnThreshold * 10) {
            String callStack = Ecn4Util.getCompactCallStackInformation(3,
                                                          "com.talbero.ecn4.Ecn4Context",
                                                          "com.talbero.ecn4.AbstractWriteAction",
                                                          "com.talbero.ecn4.AbstractReadAction",
                                                          "com.talbero.ecn4.core.impl.LockProvider");
            message += String.format(", CallStack %s", callStack);
        }
        LOGGER.warn(message);
    }

    @Override
    public int compareTo(@NotNull final ILockProvider inOtherLock) {
        // The kind decides first. Only providers of equal kind fall through to the priority.
        int kindComparison = _kind.compareTo(inOtherLock.getKind());
        if (kindComparison != 0) {
            return kindComparison;
        }
        long otherPriority = inOtherLock.getPriority();
        // For example, priorities 5 and 9 give -1, 9 and 5 give 1, and equal priorities give 0.
        return _priority < otherPriority ? -1 : (_priority == otherPriority ? 0 : 1); // do not use (this_key - other_key) - possible overflow
    }

    @Override
    public String toString() {
        return "LockProvider(" + _kind + ", " + _priority + ")";
    }

    /**
     * Longest wait in milliseconds over all actions run through this provider so far; 0 before the
     * first one.
     */
    @Override
    public long getMaxWaitingTime() {
        return _maxWaitingTime;
    }

    @Override
    public long getMaxLockingTime() {
        return _maxLockingTime;
    }

    @Override
    public long getLastWaitingTime() {
        // Values from the most recently finished action, in milliseconds.
        return _lastWaitingTime;
    }

    @Override
    public long getLastLockingTime() {
        return _lastLockingTime;
    }

    private static final Logger LOGGER = Logger.getLogger(LockProvider.class);
}
