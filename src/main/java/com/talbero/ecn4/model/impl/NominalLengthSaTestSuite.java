/*
 * TestNG checks, in the "core" group, of NominalLength: lookup by name and the lengths returned,
 * the fallback of the null-tolerant name lookup, lookup by length in feet with and without a
 * default, and the folding of nominal lengths into the two basic lengths.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.testng.annotations.Test;

@Test(groups = "core")
public class NominalLengthSaTestSuite extends Ecn4TestCase {

    @Test
    public void testGetLength() {
        NominalLength nominalLength = NominalLength.valueOf("NOM20");

        assertSame(NominalLength.NOM20, nominalLength);
        assertEquals(20, nominalLength.getLengthInFeet());
        // The millimetre value is compared with the converter's own result rather than a literal,
        // so the test follows the conversion as it stands.
        assertEquals(Ecn4MeasurementUtil.footToMm(20.0), nominalLength.getLengthInMilliMeters());

        // OTHER carries 40 feet, so its millimetres must equal those of a 40 foot unit.
        assertEquals("'unknown' lengths are treated as 40 foot long", Ecn4MeasurementUtil.footToMm(40.0), NominalLength.OTHER.getLengthInMilliMeters());
    }

    @Test
    public void testNullSafeValueOf() {
        assertSame(NominalLength.NOM45, NominalLength.nullSafeValueOf("NOM45", NominalLength.OTHER));
        // An unknown name yields the supplied default, here NOM20, and is logged as a data issue
        // instead of thrown.
        assertSame(NominalLength.NOM20, NominalLength.nullSafeValueOf("UNKNOWN", NominalLength.NOM20));
        assertSame(NominalLength.OTHER, NominalLength.nullSafeValueOf(null, NominalLength.OTHER));
    }

    @Test
    public void testGetByLength() {
        assertSame(NominalLength.NOM45, NominalLength.getByLength(45, NominalLength.OTHER));
        assertSame(NominalLength.NOM40, NominalLength.getByLength(40, null));
        assertSame(NominalLength.NOM20, NominalLength.getByLength(20, NominalLength.OTHER));
        assertSame(NominalLength.NOM24, NominalLength.getByLength(24, null));
        assertSame(NominalLength.NOM48, NominalLength.getByLength(48, NominalLength.OTHER));
        assertSame(NominalLength.NOM53, NominalLength.getByLength(53, null));
        assertSame(NominalLength.NOM30, NominalLength.getByLength(30, NominalLength.OTHER));
        // 99 and 37 match no constant and the default is null, so OTHER is returned.
        assertSame(NominalLength.OTHER, NominalLength.getByLength(99, null));
        assertSame(NominalLength.OTHER, NominalLength.getByLength(37, null));
        // 27 matches no constant, so the supplied default NOM24 is returned instead of OTHER.
        assertSame(NominalLength.NOM24, NominalLength.getByLength(27, NominalLength.NOM24));
    }

    @Test
    public void testGetBasicLength() {
        assertSame(EquipBasicLengthEnum.BASIC20, NominalLength.NOM20.getBasicLength());
        assertSame(EquipBasicLengthEnum.BASIC20, NominalLength.NOM24.getBasicLength());
        // 24 and 30 fold into BASIC20 just as 20 does, while 40 and 53 below fall to BASIC40.
        assertSame(EquipBasicLengthEnum.BASIC20, NominalLength.NOM30.getBasicLength());

        assertSame(EquipBasicLengthEnum.BASIC40, NominalLength.NOM40.getBasicLength());
        assertSame(EquipBasicLengthEnum.BASIC40, NominalLength.NOM53.getBasicLength());

    }
}
