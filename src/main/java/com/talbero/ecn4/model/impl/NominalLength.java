package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.LoggingHelper;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nominal equipment lengths, in feet.
 */
public enum NominalLength {
    /**
     * Constant order is the search order of getByLength, and OTHER must stay last so a real
     * 40-foot length matches NOM40 rather than OTHER.
     */
    NOM20(20),
    NOM40(40),
    NOM45(45),
    NOM24(24),
    NOM48(48),
    NOM53(53),
    NOM30(30),
    /**
     * OTHER shares 40 feet with NOM40, so OTHER.getBasicLength() gives BASIC40 and its millimetre
     * length equals NOM40's.
     */
    OTHER(40); // unknown lengths are treated as 40 foot long

    /**
     * Length of the equipment in feet.
     */
    private final int _length;

    private static final Logger LOGGER = Logger.getLogger(NominalLength.class);

    NominalLength(int inLength) {
        _length = inLength;
    }

    public int getLengthInFeet() {
        return _length;
    }

    public int getLengthInMilliMeters() {
        return Ecn4MeasurementUtil.footToMm(_length);
    }

    /**
     * Returns: BASIC20 if it is of 20, 24 or 30 length
     *          BASIC40 for any other length.
     *
     * @return {@link EquipBasicLengthEnum} for this nominal length.
     */
    @NotNull
    public EquipBasicLengthEnum getBasicLength() {
        // Compares by feet, not identity, so any constant whose length is 20, 24 or 30 maps to
        // BASIC20; everything else, OTHER included, maps to BASIC40.
        if(_length == NOM20._length) {
           return EquipBasicLengthEnum.BASIC20;
        }
        else if(_length == NOM24._length) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("considered Basic length is 20, since Nominal length is %s, ",_length));
            }
            return EquipBasicLengthEnum.BASIC20;
        }
        else if(_length == NOM30._length) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("considered Basic length is 20, since Nominal length is %s, ",_length));
            }
            return EquipBasicLengthEnum.BASIC20;
        }
        return EquipBasicLengthEnum.BASIC40;
    }

    /**
     * Same as {@link #valueOf(String)}, but returns a default value instead of throwing an exception in case the enum
     * constant is incorrect or {@code null}.
     *
     * @return a not-null enum value.
     */
    @NotNull
    public static NominalLength nullSafeValueOf(@Nullable String inName, @NotNull NominalLength inDefaultValue) {
        // A null name returns the default without logging; only a non-matching name is logged as a
        // data issue.
        if (inName == null) {
            return inDefaultValue;
        }
        try {
            // Matching is by constant name such as "NOM45", not by a number of feet, so "45" falls
            // back to the default.
            return valueOf(inName);
        } catch (IllegalArgumentException iae) {
            LoggingHelper.DATA_ISSUE_LOGGER.error("Unknown nominal length: " + iae.getMessage(), iae);
            return inDefaultValue;
        }
    }

    @NotNull
    public static NominalLength getByLength(double inLengthInFeet, @Nullable NominalLength inDefaultValue) {
        // The double is truncated before comparing, so 20.9 matches NOM20 and a negative or
        // fractional value under 1 matches nothing.
        for (NominalLength nominalLength : NominalLength.values()) {
            if (nominalLength.getLengthInFeet() == (int) inLengthInFeet) {
                return nominalLength;
            }
        }
        // A null default yields OTHER, so the method never returns null.
        return (inDefaultValue == null) ? OTHER : inDefaultValue;
    }
}
