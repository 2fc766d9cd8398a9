package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Che's inner and business key is its "name". But a Che's name is mutable.
 * Therefore some caches will use this natural key, which is <b>case-insensitive</b>.<br>
 * <br>
 * The constructor is private; use {@link #get(String)} to create a key.<br>
 * <br>
 * The key {@link #toString()} is the name of the Che. It's easier to use that one, instead of {@link #value()}.
 * Both methods return the same value, but CheNaturalKey.toString() is the natural one to use for a Che.
 *
 */
public final class CheNaturalKey extends AbstractNaturalKey<Che> {
    
    // optimization for equals()
    private final String _lowerCaseValue;
    
    private CheNaturalKey(@NotNull String inKey) {
        super(inKey);
        // Lowercasing once here lets hashCode and equals compare without case, e.g. "rmg1" and
        // "RMG1" give equal keys.
        _lowerCaseValue = value().toLowerCase();
    }

    @NotNull
    @Override
    public Class<Che> getDomainObjectClass() {
        return Che.class;
    }

    /**
     * Creates a key for the given Che name.
     * 
     * @param inKey
     * @return
     */
    @NotNull
    public static CheNaturalKey get(@NotNull String inKey) {
        // No cache of keys is kept; a new key is created on each call.
        CheNaturalKey value = new CheNaturalKey(inKey);
        return value;
    }

    /**
     * Must stay consistent with equals: both use the lowercased name, so keys equal by equals have
     * the same hash.
     */
    @Override
    public int hashCode() {
        // lowercase <---> case-insensitive
        return _lowerCaseValue.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object inObj) {
        if (inObj == this) {
            return true;
        }
        if (inObj == null) {
            return false;
        }
        // Any String argument throws instead of returning false, so a key mixed with a raw name in
        // a collection fails loudly.
        if (inObj instanceof String) {
            // Comparing a key with a String is a programming error.
            String message = String.format("An AbstractNaturalKey >%s< must not be compared with a String >%s<", value(), inObj);
            throw new IllegalArgumentException(message);
        }
        // Matching only the exact class keeps other AbstractNaturalKey types unequal even when
        // their values match.
        if (inObj.getClass() != getClass()) {
            return false;
        }
        CheNaturalKey other = (CheNaturalKey) inObj;
        return _lowerCaseValue.equals(other._lowerCaseValue);
    }
}
