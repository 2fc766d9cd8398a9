package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural key for TBD (i.e. equipment ID)
 */
public final class TbdUnitNaturalKey extends AbstractNaturalKey<TbdUnit> {
    /**
     * Constructor
     *
     * @param inKey equipment ID
     */
    private TbdUnitNaturalKey(@NotNull String inKey) {
        // The equipment ID is the whole key value; no normalisation is applied here.
        super(inKey);
    }

    /**
     * Get the domain object class associated with this AbstractNaturalKey
     *
     * @return Class that represents the domain object class
     */
    @NotNull
    @Override
    public Class<TbdUnit> getDomainObjectClass() {
        return TbdUnit.class;
    }

    /**
     * Get a TbdUnitNaturalKey for the provided value
     *
     * @param inKey equipment ID
     * @return new natural key for the value
     */
    @NotNull
    public static TbdUnitNaturalKey get(@NotNull String inKey) {
        // Always a new instance, so callers must compare keys with equals, not identity.
        TbdUnitNaturalKey value = new TbdUnitNaturalKey(inKey);
        return value;
    }
}
