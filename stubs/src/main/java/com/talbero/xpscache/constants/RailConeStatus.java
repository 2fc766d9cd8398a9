// Stand-in for the cache library's RailConeStatus (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * State of the cones of a unit on a rail car. The stored value 0 (the default of older cached
 * objects) is UNKNOWN; NO_CHANGE (-1) means "keep the current status".
 */
public enum RailConeStatus {

    NO_CHANGE(-1, "No Change"),
    UNKNOWN(0, "Unknown"),
    NO_CONES(1, "No Cones"),
    UNLOCKED_CONES(2, "Unlocked Cones"),
    LOCKED_CONES(3, "Locked Cones");

    RailConeStatus(final int inSerialValue, @NotNull final String inDisplayString) {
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
    public static RailConeStatus fromSerialValue(final int inSerialValue) {
        for (final RailConeStatus value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no RailConeStatus has serial value " + inSerialValue);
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
