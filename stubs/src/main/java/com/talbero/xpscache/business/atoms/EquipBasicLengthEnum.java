// Stand-in for the cache library's EquipBasicLengthEnum (not served by any registry).
package com.talbero.xpscache.business.atoms;

import org.jetbrains.annotations.NotNull;

/**
 * The basic length class of a unit: 20 feet slots (20, 24 and 30 feet units) or 40 feet slots
 * (everything longer).
 */
public enum EquipBasicLengthEnum {

    BASIC20("BASIC20", 20),
    BASIC40("BASIC40", 40);

    EquipBasicLengthEnum(@NotNull final String inName, final int inFeet) {
        _name = inName;
        _feet = inFeet;
    }

    /**
     * @return the name, e.g. "BASIC20"
     */
    @NotNull
    public String getName() {
        return _name;
    }

    /**
     * @return the slot length in feet, 20 or 40
     */
    public int getFeet() {
        return _feet;
    }

    @NotNull
    private final String _name;
    private final int _feet;
}
