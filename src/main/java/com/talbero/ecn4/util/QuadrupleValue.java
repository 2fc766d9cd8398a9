package com.talbero.ecn4.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable holder of four values, any of which may be null. Each null stays null and is returned
 * unchanged by its getter.
 */
@Immutable
public class QuadrupleValue<T, U, V, W> {

    public QuadrupleValue(@Nullable T inFirst,
                          @Nullable U inSecond,
                          @Nullable V inThird,
                          @Nullable W inForth) {
        // The values are stored as given, with no copying or defaulting.
        _first = inFirst;
        _second = inSecond;
        _third = inThird;
        _forth = inForth;
    }

    /**
     * Returns the first value, or <b>null</b> if not set.
     *
     * @return the first value.
     */
    public @Nullable
    T getFirst() {
        return _first;
    }

    /**
     * Returns the second value, or <b>null</b> if not set.
     *
     * @return the second value.
     */
    public @Nullable
    U getSecond() {
        return _second;
    }

    /**
     * Returns the third value, or <b>null</b> if not set
     *
     * @return the third value.
     */
    public @Nullable
    V getThird() {
        return _third;
    }

    /**
     * Returns the forth value, or <b>null</b> if not set
     *
     * @return the forth value.
     */
    public @Nullable
    W getForth() {
        return _forth;
    }

    private final @Nullable
    T _first;
    private final @Nullable
    U _second;
    private final @Nullable
    V _third;
    private final @Nullable
    W _forth;
}
