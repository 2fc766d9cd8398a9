// Stand-in for the maker's utility thread factory (not served by any registry).
package com.talbero.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Names the threads of another factory {@code <pool name>-<n>} (n counting from 1), so they can be told apart in
 * thread dumps and logs.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public NamedThreadFactory(@NotNull final ThreadFactory inDelegate, @NotNull final String inPoolName) {
        _delegate = inDelegate;
        _poolName = inPoolName;
    }

    @Override
    public Thread newThread(@NotNull final Runnable inRunnable) {
        Thread thread = _delegate.newThread(inRunnable);
        thread.setName(_poolName + "-" + _counter.incrementAndGet());
        return thread;
    }

    @NotNull
    private final ThreadFactory _delegate;
    @NotNull
    private final String _poolName;
    private final AtomicInteger _counter = new AtomicInteger();
}
