/*
 * Enumerates mass units, pairing each constant with a javax.measure Unit<Mass>, a short notation
 * and a description. The constant name serves as the XML RDT string, while toString yields the
 * notation.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import javax.measure.quantity.Mass;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum WeightUnitType {
    /**
     * UK carries the same Unit as KG, so conversions through getUnit treat both as kilograms.
     * Declaration order fixes the ordinals that valueOf(int) indexes, so reordering constants
     * changes what stored indexes mean.
     */
    QL(SI.HECTO(SI.KILOGRAM), "Quintal (Hecto-kg)", "Hundreds (hecto) KG"), DLB(SI.DEKA(NonSI.POUND),  "Deka(lb)", "10's LB"), T(NonSI.METRIC_TON, "t", "Metric ton"), LB(NonSI.POUND, "lb", "Pound"), TN(NonSI.TON_UK, "ton_uk", "English/Long Ton"), KG(SI.KILOGRAM, "kg", "Kilogram"), KLB(SI.KILO(NonSI.POUND), "Kilo(lb)", "1000's LB"), UK(SI.KILOGRAM, "unknown", "Default to KG");


    WeightUnitType(@Nullable Unit<Mass> inUnit, @NotNull String inNotation, @NotNull String inDescription) {
        _unit = inUnit;
        _notation = inNotation;
        _description = inDescription;
    }

    @NotNull
    public String getXmlRdtString() {
        return this.name();
    }

    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    @NotNull
    public static WeightUnitType valueOf(int inIndex) {
        // Indexes values() directly, so an index outside 0..7 throws
        // ArrayIndexOutOfBoundsException instead of returning null.
        return WeightUnitType.values()[inIndex];
    }

    @Nullable
    public Unit<Mass> getUnit() {
       return _unit;
    }

    /**
     * @return the notation
     */
    @NotNull
    public String getNotation() {
        return _notation;
    }


    /**
     * @return the description
     */
    @NotNull
    public String getDescription() {
        return _description;
    }

    /**
     * @return the notation
     */
    @Override
    public String toString() {
        // Gives the notation rather than the constant name, so KG prints as "kg"; use
        // getXmlRdtString when the name is needed.
        return _notation;
    }

    private Unit<Mass> _unit;
    private String _notation;
    private String _description;
}
