/*
 * Pins down how each LocOrientation constant maps to its serial integer, display name,
 * abbreviation and single character, and which constant counts as its opposite. The serial checks
 * run in both directions, so toSerialValue and fromSerialValue must stay inverse over the whole
 * range from -1 to 7.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.api.LocOrientation;

import junit.framework.TestCase;

import org.testng.annotations.Test;

public class LocOrientationSaTestSuite extends TestCase {
    @Test
    public void testToSerialValue() {
        // Serial values climb from -1 for NO_CHANGE to 7 for WEST; any change here must be matched
        // in fromSerialValue, which the next test checks at the same points.
        assertEquals(-1, LocOrientation.NO_CHANGE.toSerialValue());
        assertEquals(0, LocOrientation.UNKNOWN.toSerialValue());
        assertEquals(1, LocOrientation.ANY.toSerialValue());
        assertEquals(2, LocOrientation.FWD.toSerialValue());
        assertEquals(3, LocOrientation.AFT.toSerialValue());
        assertEquals(4, LocOrientation.NORTH.toSerialValue());
        assertEquals(5, LocOrientation.SOUTH.toSerialValue());
        assertEquals(6, LocOrientation.EAST.toSerialValue());
        assertEquals(7, LocOrientation.WEST.toSerialValue());
    }

    @Test
    public void testFromSerialValue() {
        // Mirror of the previous test: each integer from -1 to 7 maps back to the constant that
        // produced it.
        assertEquals(LocOrientation.NO_CHANGE, LocOrientation.fromSerialValue(-1));
        assertEquals(LocOrientation.UNKNOWN, LocOrientation.fromSerialValue(0));
        assertEquals(LocOrientation.ANY, LocOrientation.fromSerialValue(1));
        assertEquals(LocOrientation.FWD, LocOrientation.fromSerialValue(2));
        assertEquals(LocOrientation.AFT, LocOrientation.fromSerialValue(3));
        assertEquals(LocOrientation.NORTH, LocOrientation.fromSerialValue(4));
        assertEquals(LocOrientation.SOUTH, LocOrientation.fromSerialValue(5));
        assertEquals(LocOrientation.EAST, LocOrientation.fromSerialValue(6));
        assertEquals(LocOrientation.WEST, LocOrientation.fromSerialValue(7));
    }

    @Test
    public void testToDisplayString() {
        // Display strings are the constant names in title case with underscores as spaces, except
        // FWD, which reads "Forward" rather than its own name.
        assertEquals("No Change", LocOrientation.NO_CHANGE.toDisplayString());
        assertEquals("Unknown", LocOrientation.UNKNOWN.toDisplayString());
        assertEquals("Any", LocOrientation.ANY.toDisplayString());
        assertEquals("Forward", LocOrientation.FWD.toDisplayString());
        assertEquals("Aft", LocOrientation.AFT.toDisplayString());
        assertEquals("North", LocOrientation.NORTH.toDisplayString());
        assertEquals("South", LocOrientation.SOUTH.toDisplayString());
        assertEquals("East", LocOrientation.EAST.toDisplayString());
        assertEquals("West", LocOrientation.WEST.toDisplayString());
    }

    @Test
    public void testToAbbreviatedString() {
        // Abbreviations are three letters except NO_CHANGE, which uses "%"; EAST and WEST become
        // EST and WST instead of their first three letters, while the rest do take their first
        // three.
        assertEquals("%", LocOrientation.NO_CHANGE.toAbbreviatedString());
        assertEquals("UNK", LocOrientation.UNKNOWN.toAbbreviatedString());
        assertEquals("ANY", LocOrientation.ANY.toAbbreviatedString());
        assertEquals("FWD", LocOrientation.FWD.toAbbreviatedString());
        assertEquals("AFT", LocOrientation.AFT.toAbbreviatedString());
        assertEquals("NOR", LocOrientation.NORTH.toAbbreviatedString());
        assertEquals("SOU", LocOrientation.SOUTH.toAbbreviatedString());
        assertEquals("EST", LocOrientation.EAST.toAbbreviatedString());
        assertEquals("WST", LocOrientation.WEST.toAbbreviatedString());
    }

    @Test
    public void testToChar() {
        // Each character is the first letter of the display name, except ANY, which uses 'Y' and
        // leaves 'A' to AFT, and NO_CHANGE, which uses '%'.
        assertEquals('%', LocOrientation.NO_CHANGE.toChar());
        assertEquals('U', LocOrientation.UNKNOWN.toChar());
        assertEquals('Y', LocOrientation.ANY.toChar());
        assertEquals('F', LocOrientation.FWD.toChar());
        assertEquals('A', LocOrientation.AFT.toChar());
        assertEquals('N', LocOrientation.NORTH.toChar());
        assertEquals('S', LocOrientation.SOUTH.toChar());
        assertEquals('E', LocOrientation.EAST.toChar());
        assertEquals('W', LocOrientation.WEST.toChar());
    }

    @Test
    public void testGetOppositeOrientation() {
        // Opposites pair FWD with AFT, NORTH with SOUTH and EAST with WEST in both directions,
        // while NO_CHANGE, ANY and UNKNOWN are each their own opposite.
        assertEquals(LocOrientation.AFT, LocOrientation.FWD.getOppositeOrientation());
        assertEquals(LocOrientation.FWD, LocOrientation.AFT.getOppositeOrientation());
        assertEquals(LocOrientation.NORTH, LocOrientation.SOUTH.getOppositeOrientation());
        assertEquals(LocOrientation.SOUTH, LocOrientation.NORTH.getOppositeOrientation());
        assertEquals(LocOrientation.WEST, LocOrientation.EAST.getOppositeOrientation());
        assertEquals(LocOrientation.EAST, LocOrientation.WEST.getOppositeOrientation());
        assertEquals(LocOrientation.NO_CHANGE, LocOrientation.NO_CHANGE.getOppositeOrientation());
        assertEquals(LocOrientation.ANY, LocOrientation.ANY.getOppositeOrientation());
        assertEquals(LocOrientation.UNKNOWN, LocOrientation.UNKNOWN.getOppositeOrientation());
    }

}
