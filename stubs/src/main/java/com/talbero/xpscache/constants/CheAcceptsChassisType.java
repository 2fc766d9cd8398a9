// Stand-in for the cache library's CheAcceptsChassisType (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * Which chassis kinds a truck may carry. The serial value is the ordinal (callers store
 * ordinal() as well).
 */
public enum CheAcceptsChassisType {

    ANY(0, "Any"),
    NONE(1, "None"),
    CHASSIS_ONLY(2, "Chassis Only"),
    CASSETTES_ONLY(3, "Cassettes Only"),
    BOMBCARTS_ONLY(4, "Bombcarts Only"),
    BOMBCARTS_AND_CHASSIS(5, "Bombcarts And Chassis");

    CheAcceptsChassisType(final int inSerialValue, @NotNull final String inDisplayString) {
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
    public static CheAcceptsChassisType fromSerialValue(final int inSerialValue) {
        for (final CheAcceptsChassisType value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no CheAcceptsChassisType has serial value " + inSerialValue);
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
