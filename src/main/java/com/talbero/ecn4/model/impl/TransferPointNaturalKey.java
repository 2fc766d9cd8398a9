package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class TransferPointNaturalKey extends AbstractNaturalKey<TransferPoint> {

    /**
     * Private so instances are obtained only through get.
     */
    private TransferPointNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    @Override
    @NotNull
    public Class<TransferPoint> getDomainObjectClass() {
        return TransferPoint.class;
    }

    /**
     * Creates a TransferPointNaturalKey from a string representation.
     *
     * @param inKey The String 
     * @return The TransferPointNaturalKey
     */
    @NotNull
    public static TransferPointNaturalKey get(@NotNull String inKey) {
        // A new instance is created on every call; equality depends on the superclass, not
        // identity.
        TransferPointNaturalKey value =  new TransferPointNaturalKey(inKey);
        return value;
    }
}
