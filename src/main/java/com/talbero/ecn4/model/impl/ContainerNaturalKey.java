/*
 * Typed natural key for a Container, wrapping its equipment id. The private constructor leaves get
 * as the only factory, and each call returns a new instance.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Natural key for {@link Container} aka Equipment.
 * </p>
 *
 */
public final class ContainerNaturalKey extends AbstractNaturalKey<Container> {

    private ContainerNaturalKey(@NotNull final String inKey) {
        super(inKey);
    }


    @Override
    @NotNull
    public Class<Container> getDomainObjectClass() {
        return Container.class;
    }


    @NotNull
    public static ContainerNaturalKey get(@NotNull final String inKey) {
        final ContainerNaturalKey value = new ContainerNaturalKey(inKey);
        return value;
    }
}
