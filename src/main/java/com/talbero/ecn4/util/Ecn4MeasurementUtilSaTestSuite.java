/*
 * Checks Ecn4MeasurementUtil's conversions with TestNG. It covers fixed values and round trips for
 * mm/foot, mm/inch and kg/pound, and the digit-count rules and unit suffixes for container
 * heights, foot lengths and mm dimensions. It also checks that unknown units are rejected and that
 * the alternation string is built correctly from enum constants.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class Ecn4MeasurementUtilSaTestSuite extends Ecn4TestCase {
  @Test
  public void testMmToFoot() {
    assertEquals(3.280839895, Ecn4MeasurementUtil.mmToFoot(1_000), 1e-9);
  }

  @Test
  public void testFootToMm() {
    // One foot is 304.8 mm, which rounds to 305; 1 mm becomes about 0.00328 ft and rounds back to
    // 1.
    assertEquals(305, Ecn4MeasurementUtil.footToMm(1));
    assertEquals(1, Ecn4MeasurementUtil.footToMm(Ecn4MeasurementUtil.mmToFoot(1)));
  }

  @Test
  public void testMmToInch() {
    assertEquals(39.3700787402, Ecn4MeasurementUtil.mmToInch(1_000), 1e-9);
  }

  @Test
  public void testInchToMm() {
    // 25.4 mm rounds down to 25.
    assertEquals(25, Ecn4MeasurementUtil.inchToMm(1));
    assertEquals(1, Ecn4MeasurementUtil.inchToMm(Ecn4MeasurementUtil.mmToInch(1)));
  }

  @Test
  public void testKgToPound() {
    assertEquals(2.204622622, Ecn4MeasurementUtil.kgToPound(1), 1e-9);
  }

  @Test
  public void testPoundToKg() {
    // 10 lb is 4.5359237 kg, which rounds to 5.
    assertEquals(5, Ecn4MeasurementUtil.poundToKg(10));
    assertEquals(1, Ecn4MeasurementUtil.poundToKg(Ecn4MeasurementUtil.kgToPound(1)));
  }

  @Test
  public void testConvertContainerHeight() {
    assertEquals(1230, Ecn4MeasurementUtil.convertContainerHeightToMm("1230"));
    // Three digits are read as centimetres: 123 × 10 = 1230. Four digits, as above, are taken as
    // millimetres unchanged.
    assertEquals(1230, Ecn4MeasurementUtil.convertContainerHeightToMm("123"));
    // 8 ft 6 in is 102 in × 25.4 = 2590.8 mm, rounded to 2591; the message holds the unrounded
    // value.
    assertEquals("2590.8", 2591, Ecn4MeasurementUtil.convertContainerHeightToMm("86"));
    // Inputs with a unit are not all digits, so they go through convertDimensionToMm, where one
    // optional space before the unit is allowed.
    assertEquals(1230, Ecn4MeasurementUtil.convertContainerHeightToMm("123cm"));
    assertEquals(1230, Ecn4MeasurementUtil.convertContainerHeightToMm("1230mm"));
    assertEquals(1230, Ecn4MeasurementUtil.convertContainerHeightToMm("1230 mm"));
  }

  @Test
  public void testConvertContainerLength() {
    // A bare number defaults to feet.
    assertEquals(40d, Ecn4MeasurementUtil.convertContainerLengthtToFeet("40"));
    assertEquals(40d, Ecn4MeasurementUtil.convertContainerLengthtToFeet("40 ft"));
    assertEquals(40d, Ecn4MeasurementUtil.convertContainerLengthtToFeet("40ft"));

    try {
      // "Fr" is not a LengthUnit constant, so the pattern does not match. The exception message
      // embeds the pattern text, which is what the contains check looks for.
      Ecn4MeasurementUtil.convertContainerLengthtToFeet("123 Fr");
      fail("Should not accept measure with unknown unit");
    } catch (IllegalArgumentException iae) {
      //Fine!
      assertTrue(iae.getMessage().contains("(\\d+"));
    }
  }

  @Test
  public void testConvertDimension() {
    assertEquals(2460, Ecn4MeasurementUtil.convertDimensionToMm("2460"));
    assertEquals(2460, Ecn4MeasurementUtil.convertDimensionToMm("2460mm"));
    assertEquals(2460, Ecn4MeasurementUtil.convertDimensionToMm("2460 mm"));
    assertEquals(1230, Ecn4MeasurementUtil.convertDimensionToMm("123cm"));
    assertEquals(1230, Ecn4MeasurementUtil.convertDimensionToMm("123 cm"));

    try {
      Ecn4MeasurementUtil.convertDimensionToMm("123 Fr");
      fail("Should not accept measure with unknown unit");
    } catch (IllegalArgumentException iae) {
      //Fine!
      assertTrue(iae.getMessage().contains("(\\d+"));
    }
  }

  @Test
  public void testGetEnumPatternList() {
    // With no constants the builder stays empty and the trailing-separator trim is skipped; with
    // two, only the last '|' is removed, giving "ONE|TWO".
    assertEquals("", Ecn4MeasurementUtil.getEnumPatternList(testGetEnumPatternList_empty.class));
    assertEquals("ONE", Ecn4MeasurementUtil.getEnumPatternList(testGetEnumPatternList_one.class));
    assertEquals("ONE|TWO", Ecn4MeasurementUtil.getEnumPatternList(testGetEnumPatternList_two.class));
  }
  private static enum testGetEnumPatternList_empty {
  }
  private static enum testGetEnumPatternList_one {
    ONE
  }
  private static enum testGetEnumPatternList_two {
    ONE, TWO
  }
}
