package com.talbero.ecn4.model.impl;

import javax.measure.quantity.Length;
import javax.measure.quantity.Volume;
import javax.measure.unit.NonSI;

import org.jetbrains.annotations.NotNull;
import org.jscience.physics.amount.Amount;

/**
 * Teu is the enumerated type of Twenty Foot Equivalent Unit equipment.
 * WARNING: This is only suitable for TEUs. If FEUs someday later become part of this, this class might be parsed into separate classes of Teu and Feu, subclassing one Iso-type class.
 */
@SuppressWarnings({"UnusedDeclaration"})
public enum Teu {

    /**
     * Basic TEU
     */
    TEU_1("1", Amount.valueOf(20L, NonSI.FOOT)),

    /**
     * 40 foot unit
     */
    TEU_2("2", Amount.valueOf(40L, NonSI.FOOT)),

    /**
     * TEU_2_25
     */
    TEU_2_25("2.25", Amount.valueOf(45L, NonSI.FOOT)),

    /**
     * TEU_2_4
     */
    TEU_2_4("2.4", Amount.valueOf(48L, NonSI.FOOT)),

    /**
     * TEU_2_65
     */
    TEU_2_65("2.65", Amount.valueOf(53L, NonSI.FOOT));

    /**
     * Constructor
     *
     * @param inName name of the TEU value
     * @param inLength length of the equipment
     */
    Teu(@NotNull String inName, @NotNull Amount<Length> inLength) {
        // Name is the TEU count as text, e.g. "2.25" for a 45 ft unit, because 45 / 20 = 2.25.
        _name = inName;
        _length = inLength;
    }

    /**
     * Get the name of the TEU (its TEU count, e.g. 1 or 2.25)
     *
     * @return String for the name on the enumerated value
     */
    public String getName() {
        return _name;
    }

    /**
     * Get the length of the TEU
     *
     * @return Jscience.org Amount representing the measured length
     */
    public Amount<Length> getLength() {
        return _length;
    }

    /**
     * Return the given Teu's volume.
     *
     * @param inTeu Teu Type
     * @return Amount of the volume of that specified Teu.
     */
    public static Amount<Volume> volume(@NotNull Teu inTeu) {
        //noinspection ConstantConditions
        return inTeu.getLength().times(Teu.WIDTH).times(Teu.HEIGHT).to(Volume.UNIT);
    }

    private final String _name;
    private final Amount<Length> _length;
    // Every Teu shares one width and height; only length differs between values.
    public static final Amount<Length> WIDTH = Amount.valueOf(8L, NonSI.FOOT);
    public static final Amount<Length> HEIGHT = Amount.valueOf(8.5, NonSI.FOOT);
}
