/*
 * Typed key built from a point of work name and tied to the PointOfWork class; get builds a new
 * instance on every call instead of reusing one.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class PointOfWorkNaturalKey extends AbstractNaturalKey<PointOfWork> {

    private PointOfWorkNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    @Override
    @NotNull
    public Class<PointOfWork> getDomainObjectClass() {
        return PointOfWork.class;
    }

    @NotNull
    public static PointOfWorkNaturalKey get(@NotNull String inKey) {
        PointOfWorkNaturalKey value = new PointOfWorkNaturalKey(inKey);
        return value;
    }
}
