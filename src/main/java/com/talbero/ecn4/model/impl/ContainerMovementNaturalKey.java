/*
 * Typed natural key for a ContainerMovement, wrapping the movement's key string. The constructor
 * is private, so get is the only way to build one, and each call returns a new instance.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Natural key for {@link ContainerMovement} aka Container Move.
 * </p>
 */

public final class ContainerMovementNaturalKey extends AbstractNaturalKey<ContainerMovement> {

    private ContainerMovementNaturalKey(@NotNull final String inKey) {
        super(inKey);
    }


    @Override
    @NotNull
    public Class<ContainerMovement> getDomainObjectClass() {
        return ContainerMovement.class;
    }


    @NotNull
    public static ContainerMovementNaturalKey get(@NotNull final String inKey) {
        final ContainerMovementNaturalKey value = new ContainerMovementNaturalKey(inKey);
        return value;
    }
}
