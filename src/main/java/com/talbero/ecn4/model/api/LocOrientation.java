/*
 * Gives each orientation a shared base value, a three-letter abbreviation, a one-character code
 * and an opposite base. The base's serial value drives both the integer lookup and a one-byte
 * binary format. fromString parses text by trying constant names, then abbreviations, then single
 * characters. Opposites are found by scanning the constants for the one whose base equals the
 * stored opposite base.
 */
package com.talbero.ecn4.model.api;

import com.talbero.xpscache.constants.LocOrientationBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Location orientation.
 */
public enum LocOrientation {

  UNKNOWN(LocOrientationBase.UNKNOWN, "UNK", LocOrientationBase.UNKNOWN, 'U'),              // UNKNOWN
  NO_CHANGE(LocOrientationBase.NO_CHANGE, "%", LocOrientationBase.NO_CHANGE, '%'),
  ANY(LocOrientationBase.ANY, "ANY", LocOrientationBase.ANY, 'Y'),                          // ANY
  FWD(LocOrientationBase.FWD, "FWD", LocOrientationBase.AFT, 'F'),                          // FWD
  AFT (LocOrientationBase.AFT, "AFT", LocOrientationBase.FWD, 'A'),                         // AFT
  NORTH (LocOrientationBase.NORTH, "NOR", LocOrientationBase.SOUTH, 'N'),                   // NORTH
  SOUTH (LocOrientationBase.SOUTH, "SOU", LocOrientationBase.NORTH, 'S'),                   // SOUTH
  EAST (LocOrientationBase.EAST, "EST", LocOrientationBase.WEST, 'E'),                      // EAST
  WEST (LocOrientationBase.WEST, "WST", LocOrientationBase.EAST, 'W');                     // WEST

  /**
   * Source of the serial value and display string, and the value the opposite lookup matches
   * against.
   */
  private final LocOrientationBase _locOrientationBase;
  private final String _abbreviatedString;
  /**
   * Held as a base value and turned into a constant by getOppositeOrientation; FWD, for example,
   * stores the AFT base.
   */
  private final LocOrientationBase _opposite;
  private final char _character;

  private LocOrientation(@NotNull LocOrientationBase inLocOrientationBase, @NotNull String inAbbreviatedString
      , @NotNull LocOrientationBase inOpposite, @NotNull char inChar) {
    _locOrientationBase = inLocOrientationBase;
    _abbreviatedString = inAbbreviatedString;
    _opposite = inOpposite;
    _character = inChar;
  }

  public int toSerialValue() {
    return _locOrientationBase.toSerialValue();
  }

  /**
   * @param inSerialValue Serial value.
   * @return Corresponding {@link LocOrientation}.
   */
  @Nullable
  public static LocOrientation fromSerialValue(int inSerialValue) {
    // Scans in declaration order and returns the first constant whose base yields the given value,
    // or null if none does.
    for (LocOrientation locOrientation : values()) {
      if (locOrientation._locOrientationBase.toSerialValue() == inSerialValue) {
        return locOrientation;
      }
    }
    return null;
  }

  public void writeToBinaryStream(@NotNull DataOutputStream inOutputStream) throws IOException {
    // writeByte keeps only the low eight bits of the serial value, so each orientation takes one
    // byte.
    inOutputStream.writeByte(_locOrientationBase.toSerialValue());
  }

  /**
   * @param inStream Binary stream.
   * @return Value read from stream.
   * @throws IOException If reading from the stream fails.
   */
  @Nullable
  public static LocOrientation readFromBinaryStream(@NotNull DataInputStream inStream) throws IOException {
    // Reads the byte as a signed int and matches it with the same scan as fromSerialValue.
    int serialValue = inStream.readByte();
    for (LocOrientation locOrientation : values()) {
      if (locOrientation.toSerialValue() == serialValue) {
        return locOrientation;
      }
    }
    return null;
  }

  @NotNull
  public String toDisplayString() {
    return _locOrientationBase.toDisplayString();
  }


  public String toAbbreviatedString() {
    return _abbreviatedString;
  }

  public char toChar() {
    return _character;
  }

  @Nullable
  public LocOrientation getOppositeOrientation() {
    // On FWD the stored opposite is the AFT base, so the scan stops at AFT; UNKNOWN, NO_CHANGE and
    // ANY name their own base as opposite.
    for (LocOrientation locOrientation : values()) {
      if (_opposite.equals(locOrientation._locOrientationBase)) {
        return locOrientation;
      }
    }
    return null;
  }

  public static LocOrientation fromString(String inString) {

    // StringUtils.isEmpty is true for both null and "", so both give UNKNOWN.
    if (StringUtils.isEmpty(inString)) {
      return UNKNOWN;
    }

    if (" ".equals(inString)) {
      return ANY;
    }

    // Enum names match case-insensitively, so "north" gives NORTH.
    for (LocOrientation locOrientation : values()) {
      if (inString.equalsIgnoreCase(locOrientation.toString())) {
        return locOrientation;
      }
    }

    // "nor" gives NORTH here and "%" gives NO_CHANGE.
    for (LocOrientation locOrientation : values()) {
      if (inString.equalsIgnoreCase(locOrientation._abbreviatedString)) {
        return locOrientation;
      }
    }

    // Characters match case-sensitively, so "N" gives NORTH but "n" falls through to UNKNOWN.
    for (LocOrientation locOrientation : values()) {
      if (inString.equals(Character.toString(locOrientation._character))) {
        return locOrientation;
      }
    }

    // Unmatched text yields UNKNOWN rather than null.
    return UNKNOWN;
  }
}
