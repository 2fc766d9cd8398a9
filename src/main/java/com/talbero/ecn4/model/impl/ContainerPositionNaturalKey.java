/*
 * Wraps the string form of a `ContainerPosition` key as its natural key. `get` builds a new
 * instance on every call with no caching, and leaves storage of the string to the superclass.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class ContainerPositionNaturalKey
        extends AbstractNaturalKey<ContainerPosition> {

    private ContainerPositionNaturalKey(@NotNull String inKey) {
        super(inKey);
        // Empty - all initialization done in superclass
    }

    @Override
    @NotNull
    public Class<ContainerPosition> getDomainObjectClass() {
        return ContainerPosition.class;
   }

    @NotNull
    public static ContainerPositionNaturalKey get(@NotNull String inKey) {
        ContainerPositionNaturalKey value = new ContainerPositionNaturalKey(inKey);
        return value;
    }

}
