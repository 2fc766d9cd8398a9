package com.talbero.ecn4.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.Nullable;

/**
 * Essentially a 2-tuple, this class encapsulates two immutable values that can be null.
 *
 * @param <T> the type of the first value
 * @param <U> the type of the second value
 */
@Immutable
public final class DoubleValue<T, U> {

    @Nullable
    private final T _first;

    @Nullable
    private final U _second;

    /**
     * Either value may be null, unlike DoubleNotNullableValue.
     */
    public DoubleValue (@Nullable T inFirst, @Nullable U inSecond) {
        _first = inFirst;
        _second = inSecond;
    }

    @Nullable
    public T getFirst() {
        return _first;
    }

    @Nullable
    public U getSecond() {
        return _second;
    }

}
