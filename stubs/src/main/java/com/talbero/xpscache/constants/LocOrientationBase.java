// Stand-in for the cache library's LocOrientationBase (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * Orientation of a unit in its location (door direction). Serial values as pinned by the callers:
 * NO_CHANGE -1, UNKNOWN 0, ANY 1, FWD 2, AFT 3, NORTH 4, SOUTH 5, EAST 6, WEST 7.
 */
public enum LocOrientationBase {

    NO_CHANGE(-1, "No Change"),
    UNKNOWN(0, "Unknown"),
    ANY(1, "Any"),
    FWD(2, "Forward"),
    AFT(3, "Aft"),
    NORTH(4, "North"),
    SOUTH(5, "South"),
    EAST(6, "East"),
    WEST(7, "West");

    LocOrientationBase(final int inSerialValue, @NotNull final String inDisplayString) {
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
    public static LocOrientationBase fromSerialValue(final int inSerialValue) {
        for (final LocOrientationBase value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no LocOrientationBase has serial value " + inSerialValue);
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
