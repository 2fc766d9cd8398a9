package com.talbero.ecn4.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * Essentially a 2-tuple, this class encapsulates two immutable values.
 *
 * @param <T> the type of the first value
 * @param <U> the type of the second value
 */
@Immutable
public final class DoubleNotNullableValue<T, U> {

    @NotNull
    private final T _first;

    @NotNull
    private final U _second;

    /**
     * Nulls are not checked here; the NotNull annotations are the only guard.
     */
    public DoubleNotNullableValue(@NotNull T inFirst, @NotNull U inSecond) {
        _first = inFirst;
        _second = inSecond;
    }

    @NotNull
    public T getFirst() {
        return _first;
    }

    @NotNull
    public U getSecond() {
        return _second;
    }
}
