// Stand-in for the cache library's HasTrailer (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * Whether a truck has a trailer (chassis) attached. The serial value is the ordinal (callers store
 * ordinal() as well); 0, the default of older cached objects, is UNKNOWN.
 */
public enum HasTrailer {

    UNKNOWN(0, "Unknown"),
    DOES_NOT_HAVE_TRAILER(1, "Does Not Have Trailer"),
    HAS_A_TRAILER(2, "Has A Trailer"),
    HAS_SPECIFIC_TRAILER(3, "Has Specific Trailer"),
    HAS_NOMINATED_TRAILER(4, "Has Nominated Trailer"),
    HAS_SPECIFIC_INVALID_TRAILER(5, "Has Specific Invalid Trailer");

    HasTrailer(final int inSerialValue, @NotNull final String inDisplayString) {
        _serialValue = inSerialValue;
        _displayString = inDisplayString;
    }

    /**
     * @return the number this value is stored as in cached objects
     */
    public int toSerialValue() {
        return _serialValue;
    }

    /**
     * @return the value stored as the given number
     * @throws IllegalArgumentException for a number no value is stored as
     */
    @NotNull
    public static HasTrailer fromSerialValue(final int inSerialValue) {
        for (final HasTrailer value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no HasTrailer has serial value " + inSerialValue);
    }

    /**
     * @return a readable name, e.g. for logs
     */
    @NotNull
    public String toDisplayString() {
        return _displayString;
    }

    private final int _serialValue;
    @NotNull
    private final String _displayString;
}
