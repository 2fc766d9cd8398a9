/*
 * Typed natural key for MoveKindAllowed, holding the key string through AbstractNaturalKey and
 * naming MoveKindAllowed as its domain class.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * MoveKindAllowedNaturalKey represents the natural key for the domain object <code>MoveKindAllowed</code>.
 */
public final class MoveKindAllowedNaturalKey extends AbstractNaturalKey<MoveKindAllowed> {

    private MoveKindAllowedNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    @NotNull
    @Override
    public Class<MoveKindAllowed> getDomainObjectClass() {
        return MoveKindAllowed.class;
    }

    /**
     * The constructor is private, so this is the only way to obtain a key; each call builds a new
     * instance.
     */
    @NotNull
    public static MoveKindAllowedNaturalKey get(@NotNull String inKey) {
        MoveKindAllowedNaturalKey value = new MoveKindAllowedNaturalKey(inKey);
        return value;
    }
}
