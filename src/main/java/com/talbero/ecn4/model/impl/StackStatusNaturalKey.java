/*
 * Wraps a bin name string as the natural key under which stack statuses are indexed and looked up;
 * get builds a new instance on each call rather than reusing one.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class StackStatusNaturalKey extends AbstractNaturalKey<StackStatus> {

    private StackStatusNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    @NotNull
    @Override
    public Class<StackStatus> getDomainObjectClass() {
        return StackStatus.class;
    }

    @NotNull
    public static StackStatusNaturalKey get(@NotNull String inKey) {
        StackStatusNaturalKey value = new StackStatusNaturalKey(inKey);
        return value;
    }
}
