/*
 * Tests NominalHeight's millimetre and feet values, its name lookup with fallback, and how
 * getByHeight clamps out-of-range heights and chooses between neighbours around their midpoint.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;

import org.testng.annotations.Test;

@Test(groups = "core")
public class NominalHeightSaTestSuite extends Ecn4TestCase {

    @Test
    public void testGetHeight() {

        final NominalHeight nominalHeight = NominalHeight.valueOf("NOM80");

        assertSame(NominalHeight.NOM80, nominalHeight);
        assertEquals(2438, nominalHeight.getHeightInMilliMeters());
        assertEquals(Double.valueOf(Ecn4MeasurementUtil.mmToFoot(2438)),
                Double.valueOf(nominalHeight.getHeightInFeet()));
        assertEquals("'unknown' heights are treated as 2590 mm high", 2591, NominalHeight.OTHER.getHeightInMilliMeters());
    }

    @Test
    public void testNullSafeValueOf() {

        assertSame(NominalHeight.NOM80, NominalHeight.nullSafeValueOf("NOM80", NominalHeight.OTHER));
        assertSame(NominalHeight.NOM40, NominalHeight.nullSafeValueOf("UNKNOWN", NominalHeight.NOM40));
        assertSame(NominalHeight.OTHER, NominalHeight.nullSafeValueOf(null, NominalHeight.OTHER));
    }

    @Test
    public void testGetByHeight() {

        // 100 is below NOM21's 635 mm and 9999 is above NOM130's 3962 mm, so both are clamped
        // without reaching the walk.
        assertSame(NominalHeight.NOM21, NominalHeight.getByHeight(100, NominalHeight.OTHER));
        assertSame(NominalHeight.NOM130, NominalHeight.getByHeight(9999, NominalHeight.OTHER));
        assertSame(NominalHeight.NOM130,
                NominalHeight.getByHeight(NominalHeight.NOM130.getHeightInMilliMeters(), NominalHeight.OTHER));
        assertSame(NominalHeight.NOM21,
                NominalHeight.getByHeight(NominalHeight.NOM21.getHeightInMilliMeters(), NominalHeight.OTHER));
        assertSame(NominalHeight.NOM80,
                NominalHeight.getByHeight(NominalHeight.NOM80.getHeightInMilliMeters(), NominalHeight.OTHER));

        // (3962 + 3505) / 2 = 3733, so higherBound is 3734 and lowerBound is 3732, one either side
        // of the midpoint.
        int higherBound = NominalHeight.averageNominalHeight(NominalHeight.NOM130, NominalHeight.NOM116) + 1;

        assertSame(NominalHeight.NOM130,
                NominalHeight.getByHeight(higherBound, NominalHeight.OTHER));

        int lowerBound = NominalHeight.averageNominalHeight(NominalHeight.NOM130, NominalHeight.NOM116) - 1;

        // 3732 is not above 3733, so the NOM130 step fails; it does exceed the NOM114/NOM116
        // midpoint of 3479, so NOM116 is returned.
        assertSame(NominalHeight.NOM116,
                NominalHeight.getByHeight(lowerBound, NominalHeight.OTHER));


        // A height averaged with itself is unchanged, so this is 635, which matches NOM21 by
        // equality.
        int lowestValue = NominalHeight.averageNominalHeight(NominalHeight.NOM21, NominalHeight.NOM21);

        assertSame(NominalHeight.NOM21,
                NominalHeight.getByHeight(lowestValue, NominalHeight.OTHER));
    }
}
