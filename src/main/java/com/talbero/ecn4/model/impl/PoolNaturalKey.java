package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural Key utility class for {@link Pool} domain objects.
 */
public final class PoolNaturalKey extends AbstractNaturalKey<Pool>
{

    /**
     * Private constructor which does the initial validation/normalization
     *
     * @param inKey the immutable key String.
     */
    private PoolNaturalKey(@NotNull String inKey)
    {
        super(inKey);
    }

    /**
     * Retrieves the domain object class to which this NK applies.
     *
     * @return the Pool domain object class
     */
    @Override
    @NotNull
    public Class<Pool> getDomainObjectClass()
    {
        return Pool.class;
    }

    /**
     * Returns a new instance of a natural key with the specified inKey.
     *
     * @param inKey the immutable key String.
     * @return a new instance
     */
    @NotNull
    public static PoolNaturalKey get(@NotNull String inKey)
    {
        // Each call builds a new key instance; no instances are cached or shared.
        PoolNaturalKey value = new PoolNaturalKey(inKey);
        return value;
    }
}
