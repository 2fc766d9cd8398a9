package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural key class for class {@link EcEvent}.
 */
public final class EcEventNaturalKey extends AbstractNaturalKey<EcEvent> {

    /**
     * Private so instances are only made through get.
     */
    private EcEventNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    @Override
    @NotNull
    public Class<EcEvent> getDomainObjectClass() {
        return EcEvent.class;
    }

    /**
     * Get an instance of this class with the value {@code inKey}
     * @param inKey   The key  to be encapsulated in the instance
     * @return instance encapsulating {@code inKey}
     */
    @NotNull
    static public EcEventNaturalKey get(@NotNull String inKey) {
        // Each call creates a new instance; two keys with the same string are equal only if the
        // superclass compares by value.
        EcEventNaturalKey value = new EcEventNaturalKey(inKey);
        return value;
    }
}
