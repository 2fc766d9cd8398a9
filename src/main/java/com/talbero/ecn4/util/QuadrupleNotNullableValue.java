package com.talbero.ecn4.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable holder of four values that are each declared not null. The constructor only stores
 * them and does not check them itself.
 */
@Immutable
public class QuadrupleNotNullableValue<T, U, V, W> {

    public QuadrupleNotNullableValue(@NotNull T inFirst,
                                     @NotNull U inSecond,
                                     @NotNull V inThird,
                                     @NotNull W inForth) {
        // The fields are final and set only here, so the getters always return what was passed in.
        // Whether the values themselves are immutable depends on their types.
        _first = inFirst;
        _second = inSecond;
        _third = inThird;
        _forth = inForth;
    }

    /**
     * Returns the first value.
     *
     * @return the first value.
     */
    public @NotNull
    T getFirst() {
        return _first;
    }

    /**
     * Returns the second value.
     *
     * @return the second value.
     */
    public @NotNull
    U getSecond() {
        return _second;
    }

    /**
     * Returns the third value.
     *
     * @return the third value.
     */
    public @NotNull
    V getThird() {
        return _third;
    }

    /**
     * Returns the forth value.
     *
     * @return the forth value.
     */
    public @NotNull
    W getForth() {
        return _forth;
    }

    private final @NotNull
    T _first;
    private final @NotNull
    U _second;
    private final @NotNull
    V _third;
    private final @NotNull
    W _forth;
}
