/*
 * Fixed set of nominal container heights, each with a height in millimetres and a short label.
 * nullSafeValueOf looks a height up by constant name with a fallback. getByHeight snaps a measured
 * height to a nominal one by comparing it against the midpoints between neighbouring heights.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.xpscache.util.LoggingHelper;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nominal heights, supported by the system
 */
public enum NominalHeight {
    /**
     * OTHER is declared first and shares 2591 mm with NOM86; getByHeight depends on every constant
     * after it being in ascending millimetre order.
     */
    OTHER(2591, "86"),
    NOM21(635, "21"),
    NOM40(1219, "40"),
    NOM43(1295, "43"),
    NOM49(1448, "49"),
    NOM76(2286, "76"),
    NOM80(2438, "80"),
    NOM86(2591, "86"),
    NOM90(2743, "90"),
    NOM91(2769, "91"),
    NOM96(2896, "96"),
    NOM10(3048, "10"),
    NOM102(3099, "102"),
    NOM114(3454, "114"),
    NOM116(3505, "116"),
    NOM130(3962, "130");

    private final int _heightInMillis;

    @NotNull
    private final String _heightInFeetAndInches;

    @NotNull
    private static final NominalHeight MIN_NOMINAL_HEIGHT = NOM21;

    @NotNull
    private static final NominalHeight MAX_NOMINAL_HEIGHT = NOM130;

    private NominalHeight(int inInHeightInMillis, @NotNull String inInHeightInFeetAndInches) {
        _heightInMillis = inInHeightInMillis;
        _heightInFeetAndInches = inInHeightInFeetAndInches;
    }

    public int getHeightInMilliMeters() {
        return _heightInMillis;
    }

    public double getHeightInFeet() {
        return Ecn4MeasurementUtil.mmToFoot(_heightInMillis);
    }

    /**
     * @return Height in feet and inches.
     */
    @NotNull
    public String getHeightInFeetAndInches() {
        return _heightInFeetAndInches;
    }

    @NotNull
    public static NominalHeight nullSafeValueOf(@Nullable final String inName,
                                                @NotNull NominalHeight inDefaultValue) {
        if (inName == null) {
            return inDefaultValue;
        }

        try {
            // Looks up by constant name such as "NOM80", not by the label "80". An unknown name is
            // logged as a data issue and the default is returned, while null returns the default
            // without logging.
            NominalHeight nominalHeight = NominalHeight.valueOf(inName);
            return nominalHeight;
        } catch (IllegalArgumentException iae) {
            LoggingHelper.DATA_ISSUE_LOGGER.error("Unknown nominal height: " + iae.getMessage());
            return inDefaultValue;
        }
    }

    @NotNull
    public static NominalHeight getByHeight(final double inHeightInMillis, @NotNull NominalHeight inDefaultValue) {

        // Heights below 635 mm or above 3962 mm are clamped to NOM21 or NOM130 before the walk.
        if (MIN_NOMINAL_HEIGHT.getHeightInMilliMeters() > inHeightInMillis) {
            return MIN_NOMINAL_HEIGHT;
        }

        if (MAX_NOMINAL_HEIGHT.getHeightInMilliMeters() < inHeightInMillis) {
            return MAX_NOMINAL_HEIGHT;
        }

        List<NominalHeight> nominalHeights = Arrays.asList(NominalHeight.values());

        ListIterator<NominalHeight> listIterator = nominalHeights.listIterator(nominalHeights.size());

        // walk from the highest value down, picking the first height above the midpoint to its lower neighbour
        while (listIterator.hasPrevious()) {
            NominalHeight currentHighValue = listIterator.previous();
            NominalHeight previousValue = nominalHeights.get(listIterator.previousIndex());

            // OTHER is never used as a lower neighbour; NOM21 is paired with itself instead,
            // giving a midpoint of 635.
            NominalHeight currentLowValue = previousValue == OTHER ? MIN_NOMINAL_HEIGHT : previousValue;

            // The midpoint test is strict and uses integer midpoints. Between NOM116 and NOM130
            // the midpoint is (3505 + 3962) / 2 = 3733, so 3734 gives NOM130 while 3733 falls
            // through. At the NOM116 step, 3733 exceeds (3454 + 3505) / 2 = 3479 and gives NOM116.
            if (inHeightInMillis == currentHighValue.getHeightInMilliMeters() ||
                    inHeightInMillis > averageNominalHeight(currentHighValue, currentLowValue)) {
                return currentHighValue;
            }
        }
        return inDefaultValue;
    }

    static int averageNominalHeight(@NotNull NominalHeight inValueOne, @NotNull NominalHeight inValueTwo) {
        int averageHeight = (inValueOne.getHeightInMilliMeters() + inValueTwo.getHeightInMilliMeters()) / 2;
        return averageHeight;
    }
}
