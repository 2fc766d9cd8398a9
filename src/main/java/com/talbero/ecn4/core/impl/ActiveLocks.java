package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Handle thread-local status of several kinds of lock to prevent risk of deadlock.
 *
 */
public class ActiveLocks {

    /**
     * Appends a lock to the end of the active locks list..
     *
     * @param inLockProvider the lock provider to check
     * @throws IllegalStateException if adding the lock provider invalidates order
     */
    public void add(@NotNull ILockProvider inLockProvider) throws IllegalStateException {
        // A new lock must compare greater than every held lock, so locks are acquired in a single
        // global order and two threads cannot wait on each other in opposite order.
        for (ILockProvider lp : _locks) {
            int parameterComparedToList = inLockProvider.compareTo(lp);
            if (parameterComparedToList < 0) {
                // A lower-ordered lock after a higher one would break the acquisition order.
                throw new IllegalStateException(String.format("%s cannot be acquired after %s", inLockProvider, lp));
            } else if (parameterComparedToList == 0) {
                // Equal comparison is treated as the same lock, so the lock cannot be taken twice
                // on one thread.
                throw new IllegalStateException(String.format("%s is already in the list", inLockProvider));
            }
        }
        // Only reached when the order check passed for every held lock; an empty list always
        // accepts.
        _locks.add(inLockProvider);
    }

    /**
     * Removes a lock provider from the list.
     *
     * @param inLockProvider the lock provider instance (cannot be null)
     * @return true if the lock provider was found (and removed), false otherwise
     */
    public boolean remove(@NotNull ILockProvider inLockProvider) {
        // Removal needs no order check, so locks may be released in any order.
        return _locks.remove(inLockProvider);
    }

    /**
     * Gets the instance of this class for the current thread.
     *
     * @return the instance
     */
    @NotNull
    public static ActiveLocks get() {
        // Per-thread instance, so the list needs no synchronisation and each thread checks only
        // its own held locks.
        return THREAD_INSTANCE.get();
    }

    /**
     * The only constructor for this class is private since there is one instance per thread.
     * Use the {@link #get()} method to retrieve the instance.
     */
    private ActiveLocks() {
    }

    /**
     * Holds one instance per thread.
     */
    private static final ThreadLocal<ActiveLocks> THREAD_INSTANCE = new ThreadLocal<ActiveLocks>() {
        @Override
        @NotNull
        protected ActiveLocks initialValue() {
            return new ActiveLocks();
        }
    };


    /**
     * Keeps track or the list of locks currently in use by this thread.
     */
    private final List<ILockProvider> _locks = new ArrayList<ILockProvider>();
}
