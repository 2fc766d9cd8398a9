// Stand-in for the cache library's EqUnitRoleEnum (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * The role of an equipment unit in a combination. 0, the default of older cached objects, is
 * PRIMARY (a unit on its own or the main unit); CARRIAGE is a unit that carries others (a chassis under
 * containers).
 */
public enum EqUnitRoleEnum {

    PRIMARY(0, "Primary"),
    CARRIAGE(1, "Carriage");

    EqUnitRoleEnum(final int inSerialValue, @NotNull final String inDisplayString) {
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
    public static EqUnitRoleEnum fromSerialValue(final int inSerialValue) {
        for (final EqUnitRoleEnum value : values()) {
            if (value._serialValue == inSerialValue) {
                return value;
            }
        }
        throw new IllegalArgumentException("no EqUnitRoleEnum has serial value " + inSerialValue);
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
