package com.talbero.ecn4.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Util for unit conversions.
 */
public final class Ecn4MeasurementUtil {
  private Ecn4MeasurementUtil() {
  }

  /**
   * @param inMm Height in mm
   * @return Height in feet (foot)
   */
  public static double mmToFoot(int inMm) {
    // 1 000 mm / 304.8 gives about 3.2808 ft.
    final double foot = inMm / MM_PER_INTL_FOOT;
    return foot;
  }

  /**
   * @param inFoot Height in feet (foot)
   * @return Height in mm
   */
  public static int footToMm(double inFoot) {
    // Rounds to the nearest mm; 1 ft gives 304.8, stored as 305.
    final int mM = (int) Math.round(inFoot * MM_PER_INTL_FOOT);
    return mM;
  }

  /**
   * @param inMm Height in mm
   * @return Height in inch
   */
  public static double mmToInch(int inMm) {
    final double inch = inMm / MM_PER_INCH;
    return inch;
  }

  /**
   * @param inInch Height in inch
   * @return Height in mm
   */
  public static int inchToMm(double inInch) {
    final int mM = (int) Math.round(inInch * MM_PER_INCH);
    return mM;
  }

  /**
   * @param inKg Weight in Kgm
   * @return Weight in pound (US/UK/AU...)
   */
  public static double kgToPound(int inKg) {
    final double pound = inKg / KG_PER_AVOIRDUPOIS_POUND;
    return pound;
  }

  /**
   * @param inPound Weight in pound
   * @return Weight in Kgm
   */
  public static int poundToKg(double inPound) {
    // Example: 10 lb × 0.45359237 = 4.54, rounded to 5 kg.
    final int kG = (int) Math.round(inPound * KG_PER_AVOIRDUPOIS_POUND);
    return kG;
  }

  /**
   * Converts the given measure to millimeters. A measure that is not only digits is
   * converted by {@link #convertDimensionToMm}; otherwise it is assumed to be
   * <ul>
   * <li>in mm if it is greater than 999</li>
   * <li>in cm if it is greater than 99</li>
   * <li>in yy ft, zz in otherwise; for example, 86 is interpreted as 8 ft 6 in</li>
   * </ul>
   *
   * @param inMeasure Measure, e.g. "86"
   * @return Height in mm
   */
  public static int convertContainerHeightToMm(@NotNull String inMeasure) {
    // Any non-digit text, units or spaces, goes to the mm/cm parser, which only accepts a trailing
    // mm or cm.
    if (!inMeasure.matches("\\d+")) {
      return convertDimensionToMm(inMeasure);
    }
    // Very long digit strings overflow int and make parseInt throw NumberFormatException.
    final int measure = Integer.parseInt(inMeasure);
    if (measure > 999) {
      return HeightUnit.mm.toMm(measure);
    }
    if (measure > 99) {
      return HeightUnit.cm.toMm(measure);
    }
    // Tens digit is feet, units digit is inches: 86 → (8 × 12 + 6) × 25.4 = 2590.8, rounded to
    // 2591. Any units digit above 9 cannot occur, so 10 and 11 inches are not expressible.
    int inMm = (int) Math.round((((measure / 10) * INCH_PER_FOOT) + (measure % 10)) * MM_PER_INCH);
    return inMm;
  }

  /**
   * Converts the given measure to feet. The measure is assumed to be
   * in feet, if only a number is given, otherwise the given number
   * is used with the (optionally) given unit.
   *
   * @param inMeasure Measure, e.g. "40ft" or "40"
   * @return Width or Length in ft
   * @throws IllegalArgumentException If measure uses an unknown unit.
   */
  public static double convertContainerLengthtToFeet(@NotNull String inMeasure) {
    return convertDimensionToFeet(inMeasure);
  }

  private static double convertDimensionToFeet(String inMeasure) {
    final Matcher matcher = MEASURE_WITH_LENGTH_UNIT.matcher(inMeasure);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Measure >" + inMeasure + "< must match " + MEASURE_WITH_LENGTH_UNIT);
    }
    // No unit defaults to feet; ft is the only unit the pattern accepts.
    final LengthUnit unit = matcher.group(2) == null ? LengthUnit.ft : LengthUnit.valueOf(matcher.group(2));
    return unit.toFoot(Double.parseDouble(matcher.group(1)));
  }

  /**
   * Converts the given length to millimeters. The length is assumed to be
   * <ul>
   * <li>in mm, if only a number is given</li>
   * <li>in the given unit (mm or cm)</li>
   * </ul>
   *
   * @param inMeasure Measure, e.g. "2460" or "123cm"
   * @return Length in mm
   * @throws IllegalArgumentException If measure is not a number with an optional accepted unit.
   */
  public static int convertDimensionToMm(@NotNull String inMeasure) {
    final Matcher matcher = MEASURE_WITH_HEIGHT_UNIT.matcher(inMeasure);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Measure >" + inMeasure + "< must match " + MEASURE_WITH_HEIGHT_UNIT);
    }
    final HeightUnit unit = matcher.group(2) == null ? HeightUnit.mm : HeightUnit.valueOf(matcher.group(2));
    return unit.toMm(Integer.parseInt(matcher.group(1)));
  }

  @NotNull
  public static <U extends Enum<U>> String getEnumPatternList(@NotNull Class<U> inEnumClass) {
    final StringBuilder sb = new StringBuilder();
    for (U value : inEnumClass.getEnumConstants()) {
      sb.append(value).append('|');
    }
    // Removes the trailing '|' the loop appended.
    if (sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }


  /**
   * Digits, an optional single whitespace, then an optional unit; the whole string must match, so
   * decimals and signs are rejected.
   */
  @NonNls
  private static final Pattern MEASURE_WITH_HEIGHT_UNIT =
          Pattern.compile(String.format("(\\d+)\\s?(%s)?", getEnumPatternList(HeightUnit.class)));

  @NonNls
  private static final Pattern MEASURE_WITH_LENGTH_UNIT =
          Pattern.compile(String.format("(\\d+)\\s?(%s)?", getEnumPatternList(LengthUnit.class)));

  private enum HeightUnit {
    cm {
      @Override
      int toMm(int inMeasure) {
        return 10 * inMeasure;
      }
    },
    mm {
      @Override
      int toMm(int inMeasure) {
        return inMeasure;
      }
    };

    abstract int toMm(int inMeasure);
  }

  private enum LengthUnit {
    ft {
      @Override
      double toFoot(double inMeasure) {
        return inMeasure;
      }
    };

    abstract double toFoot(double inMeasure);
  }

  private static final int INCH_PER_FOOT = 12;
  private static final double MM_PER_INCH = 25.4;
  /**
   * 25.4 × 12 = 304.8 mm per foot.
   */
  private static final double MM_PER_INTL_FOOT = MM_PER_INCH * INCH_PER_FOOT;
  private static final double KG_PER_AVOIRDUPOIS_POUND = 0.45359237;
}
