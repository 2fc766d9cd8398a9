/*
 * Wraps a string as a natural key for CheZone objects; instances come only from get, which builds
 * a new one on each call.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class CheZoneNaturalKey extends AbstractNaturalKey<CheZone> {

    private CheZoneNaturalKey(@NotNull final String inKey) {
        super(inKey);
    }

    @Override
    @NotNull
    public Class<CheZone> getDomainObjectClass() {
        return CheZone.class;
    }

    @NotNull
    public static CheZoneNaturalKey get(@NotNull final String inKey) {

        final CheZoneNaturalKey value = new CheZoneNaturalKey(inKey);

        return value;
    }
}
