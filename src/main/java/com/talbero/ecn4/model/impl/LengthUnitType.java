/*
 * Pairs each supported length unit with its javax.measure Unit, a short notation and a
 * description. getByNotation scans the constants in declaration order and returns the first whose
 * notation matches, ignoring case. For example, "FTS" gives Foot while "ft" gives Unknown.
 * toString returns the notation, whereas getXmlRdtString returns the constant name.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import javax.measure.quantity.Length;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum LengthUnitType {

    Millimeter(SI.MILLIMETER, "mm", "Millimeter"),
    Centimeter(SI.CENTIMETER, "cm", "Centimeter"),
    Meter(SI.METER, "mtr", "Meter"),
    INCHES(NonSI.INCH, "inch", "Inch"),
    Foot(NonSI.FOOT, "fts", "Foot"),
    Yard(NonSI.YARD, "yrd", "Yard"),
    /**
     * Catch-all returned by getByNotation. It carries the millimetre unit, so callers that convert
     * a value with an unrecognised notation treat it as millimetres.
     */
    Unknown(SI.MILLIMETER, "unknown", "Default to mm");

    private final Unit<Length> _unit;
    private final String _notation;
    private final String _description;

    LengthUnitType(@Nullable Unit<Length> inUnit, @NotNull String inNotation, @NotNull String inDescription) {
        _unit = inUnit;
        _notation = inNotation;
        _description = inDescription;
    }

    //Falls back to Unknown when no notation matches.
    public static LengthUnitType getByNotation(@NotNull String inNotation) {
        for (LengthUnitType lengthUnitType : LengthUnitType.values()) {
            if (inNotation.equalsIgnoreCase(lengthUnitType.getNotation())) {
                return lengthUnitType;
            }
        }
        return Unknown;
    }

    @NotNull
    public String getXmlRdtString() {
        // Uses the declared constant name rather than the notation, so Foot yields "Foot" and
        // INCHES yields "INCHES".
        return name();
    }

    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    @NotNull
    public static LengthUnitType valueOf(int inIndex) {
        // Looks up by ordinal. An index outside 0 to 6 throws ArrayIndexOutOfBoundsException
        // instead of falling back to Unknown.
        return values()[inIndex];
    }

    @Nullable
    public Unit<Length> getUnit() {
        return _unit;
    }

    @NotNull
    public String getNotation() {
        return _notation;
    }

    @NotNull
    public String getDescription() {
        return _description;
    }

    @Override
    public String toString() {
        return _notation;
    }
}
