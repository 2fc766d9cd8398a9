// Stand-in for the cache library's CarrierIncompatibilityReason (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * Why a unit cannot be put on its planned rail car slot as it is. The stored value 0 (the
 * default of older cached objects) is NONE; NO_CHANGE (-1) means "keep the current reason".
 */
public enum CarrierIncompatibilityReason {

    NO_CHANGE(-1, "No Change"),
    NONE(0, "None"),
    RAIL_CONES_NEEDED(1, "Rail Cones Needed"),
    RAIL_CONES_NEED_UNLOCKING(2, "Rail Cones Need Unlocking"),
    RAIL_CONES_NEED_REMOVING(3, "Rail Cones Need Removing"),
    RAIL_PINS(4, "Rail Pins");

    CarrierIncompatibilityReason(final int inSerialValue, @NotNull final String inDisplayString) {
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
    public static CarrierIncompatibilityReason fromSerialValue(final int inSerialValue) {
        for (final CarrierIncompatibilityReason value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no CarrierIncompatibilityReason has serial value " + inSerialValue);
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
