/*
 * Three positions on a truck carriage. Each has an XML RDT code (AFT, CTR, FWD), a slot index (3,
 * 2, 1), a display string, and an offset from the cab (1 for AFT, 0 for the others). The display
 * string is the description of an XmlRdtError created for that position. The static helpers
 * convert between codes, slot indexes, display strings and offsets by scanning values() in order.
 * A miss returns null or 0, and since no constant uses slot 0, 0 serves as "not found".
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JPOS types.
 */
public enum XmlRdtJposType {

    /**
     * The display strings are computed once, when the enum class initialises, by creating an
     * XmlRdtError with a null second argument and reading its description.
     */
    AFT("AFT", 3, XmlRdtError.create(XmlRdtErrorCode.TRUCK_POSITION_AFTER, null).getDescription(), 1),
    CENTER("CTR", 2, XmlRdtError.create(XmlRdtErrorCode.TRUCK_POSITION_CENTER, null).getDescription(), 0),
    FWD("FWD", 1, XmlRdtError.create(XmlRdtErrorCode.TRUCK_POSITION_FORWARD, null).getDescription(), 0);

    /**
     * Constructor.
     *
     * @param inXmlRdtString XML RDT string representation
     */
    private XmlRdtJposType(@NotNull String inXmlRdtString, long inTkposIdx, @NotNull String inXmlRdtCustomString,
                           long inSlotOffsetFromCab) {
        _xmlRdtString = inXmlRdtString;
        _locSlotOnCarriage = inTkposIdx;
        _xmlRdtCustomString = inXmlRdtCustomString;
        _slotOffsetFromCab = inSlotOffsetFromCab;
    }

    /**
     * Get the XML RDT string representation.
     *
     * @return XML RDT string representation
     */
    @NotNull
    public String getXmlRdtString() {
        return _xmlRdtString;
    }


    public long getLocSlotOnCarriage() {
        return _locSlotOnCarriage;
    }

    @NotNull
    public String getXmlRdtCustomString() {
        return _xmlRdtCustomString;
    }

    public long getSlotOffsetFromCab() {
        return _slotOffsetFromCab;
    }


    /**
     * Get the JPOS type for given XML RDT JPOS string.
     *
     * @param inXmlRdtString XML RDT JPOS string
     * @return XML RDT JPOS type (null if not found)
     */
    @Nullable
    public static XmlRdtJposType fromXmlRdtString(@Nullable String inXmlRdtString) {
        // Matching is exact. A null or unknown code returns null, because equals(null) is false.
        XmlRdtJposType[] xmlRdtJposTypes = values();
        for (XmlRdtJposType xmlRdtJposType : xmlRdtJposTypes) {
            if (xmlRdtJposType.getXmlRdtString().equals(inXmlRdtString)) {
                return xmlRdtJposType;
            }
        }
        return null;
    }

    /**
     * For example, slot 2 returns CENTER's description, and any other value outside 1 to 3 returns
     * null.
     */
    @Nullable
    public static String getCustomStringFromlocSlotOnCarriage(long inLocSlotOnCarriage) {

        XmlRdtJposType[] xmlRdtJposTypes = values();
        for (XmlRdtJposType xmlRdtJposType : xmlRdtJposTypes) {
            if (xmlRdtJposType.getLocSlotOnCarriage() == inLocSlotOnCarriage) {
                return xmlRdtJposType.getXmlRdtCustomString();
            }
        }
        return null;
    }

    public static int getSlotOffsetFromLocSlotOnCarriage(long inLocSlotOnCarriage) {

        for (XmlRdtJposType xmlRdtJposType : values()) {
            if (xmlRdtJposType.getLocSlotOnCarriage() == inLocSlotOnCarriage) {
                return (int)xmlRdtJposType.getSlotOffsetFromCab();
            }
        }
        // An unknown slot gives 0, the same offset as CENTER or FWD, so callers cannot tell a miss
        // from a zero offset.
        return 0;
    }

    /**
     * The string is matched against the display descriptions, not the codes. A miss returns 0.
     */
    public static long getLocSlotOnCarriageFromCustomString(@Nullable String inXmlRdtCustomString) {

        XmlRdtJposType[] xmlRdtJposTypes = values();
        for (XmlRdtJposType xmlRdtJposType : xmlRdtJposTypes) {
            if (xmlRdtJposType.getXmlRdtCustomString().equals(inXmlRdtCustomString)) {
                return xmlRdtJposType.getLocSlotOnCarriage();
            }
        }
        return 0;
    }

    /**
     * A display description returns its slot number as a string. A slot string such as "2" is
     * returned unchanged. Anything else, including a code like "CTR", returns "0".
     */
    public static String getPositionFromPositionType(@Nullable String inPositionValue) {
        long customLocSlotOnCarriage = getLocSlotOnCarriageFromCustomString(inPositionValue);
        if (customLocSlotOnCarriage != 0) {
            return Long.toString(customLocSlotOnCarriage);
        }

        for (XmlRdtJposType xmlRdtJposType : values()) {
            String stringLocSlotOnCarriage = Long.toString(xmlRdtJposType.getLocSlotOnCarriage());
            if (stringLocSlotOnCarriage.equals(inPositionValue)) {
                return inPositionValue;
            }
        }

        return Long.toString(0);
    }

    /**
     * The slot number is tried first and then the code, so "1" and "FWD" both give FWD. Other
     * input gives null.
     */
    @Nullable
    public static XmlRdtJposType getXmlRdtJposType(@NotNull String inTkps) {
        for (XmlRdtJposType xmlRdtJposType : values()) {
            String stringLocSlotOnCarriage = Long.toString(xmlRdtJposType.getLocSlotOnCarriage());
            if (stringLocSlotOnCarriage.equals(inTkps)) {
                return xmlRdtJposType;
            }
        }
        for (XmlRdtJposType xmlRdtJposType : values()) {
            if (xmlRdtJposType.getXmlRdtString().equals(inTkps)) {
                return xmlRdtJposType;
            }
        }
        return null;

    }

    /**
     * The loop finds the argument itself, so the result is its slot, for example AFT gives "3". A
     * null argument matches nothing and returns "0".
     */
    public static String getTkpsFromJposType(@NotNull XmlRdtJposType inRdtJposType) {
        for (XmlRdtJposType xmlRdtJposType : values()) {
            if (xmlRdtJposType.equals(inRdtJposType)) {
                String tkps = Long.toString(xmlRdtJposType.getLocSlotOnCarriage());
                return tkps;
            }
        }
        return Long.toString(0);

    }

    @NotNull
    private final String _xmlRdtString;

    private final long _locSlotOnCarriage;

    @NotNull
    private final String _xmlRdtCustomString;

    private final long _slotOffsetFromCab;
}
