// Stand-in for the cache library's CheLane (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * The lane a truck uses under a quay crane. The serial value is the ordinal (callers store ordinal()
 * as well); 0, the default of older cached objects, is UNKNOWN.
 */
public enum CheLane {

    UNKNOWN(0, "Unknown"),
    LANDSIDE(1, "Landside"),
    WATERSIDE(2, "Waterside");

    CheLane(final int inSerialValue, @NotNull final String inDisplayString) {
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
    public static CheLane fromSerialValue(final int inSerialValue) {
        for (final CheLane value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no CheLane has serial value " + inSerialValue);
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
