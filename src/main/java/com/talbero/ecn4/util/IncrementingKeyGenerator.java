/*
 * Issues consecutive long keys from a chosen start through an atomic counter, so concurrent
 * callers each get a distinct value.
 */
package com.talbero.ecn4.util;

import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class IncrementingKeyGenerator implements IKeyGenerator {

    private final AtomicLong _currentKey;

    public IncrementingKeyGenerator(long inInitialKey) {
        _currentKey = new AtomicLong(inInitialKey);
    }

    @Override
    public long nextKey() {
        return _currentKey.getAndIncrement();
    }

    @Override
    public long peekNextKey() {
        // Reads without advancing; another thread may still take this key before the caller does.
        return _currentKey.get();
    }

    @Override
    public long decode(long inKey) {
        return inKey;
    }
}
