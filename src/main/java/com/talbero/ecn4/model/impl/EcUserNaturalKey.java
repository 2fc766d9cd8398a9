package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * EcUserNaturalKey - AbstractNaturalKey<EcUser> implementation that specifies EcUser.class; the natural identifier
 * is the user name field.
 */
public final class EcUserNaturalKey extends AbstractNaturalKey<EcUser> {

    /**
     * The constructor is private so that get is the only way to make a key.
     */
    private EcUserNaturalKey(@NotNull String inKey) {
        super(inKey);
    }

    @NotNull
    @Override
    public Class<EcUser> getDomainObjectClass() {
        return EcUser.class;
    }


    /**
     * Create a new EcUserNaturalKey
     *
     * @param inKey    the string which should not be null, which defines this natural key. This is the EcUser natural
     *                 identifier, which is the user name field.
     * @return         an EcUserNaturalKey with the given keyValue.
     */
    @NotNull
    public static EcUserNaturalKey get(@NotNull String inKey) {
        // A new instance is created on every call; nothing is cached or shared between calls.
        final EcUserNaturalKey value = new EcUserNaturalKey(inKey);

        return value;
    }

}
