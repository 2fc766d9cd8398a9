/*
 * Maps each door direction to the string used in XmlRdt messages. getType and getXmlRdtString
 * return that same string, and fromXmlRdtString reverses the mapping.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * When sending from ECN to XmlRdt, use this enum and getXmlRdtString
 * <p/>
 * When receiving from XmlRdt, use fromXmlRdtString.
 */
public enum XmlRdtDoorDirection {
    UNKNOWN("Unknown"),
    NOCHANGE("No Change"),
    ANY("Any"),
    FWD("Fwd"),
    AFT("Aft"),
    NORTH("North"),
    SOUTH("South"),
    EAST("East"),
    WEST("West");

    XmlRdtDoorDirection(@NotNull String inType) {
        _type = inType;
    }

    @NotNull
    public String getType() {
        return _type;
    }

    @NotNull
    public String getXmlRdtString() {
        return _type;
    }

    /**
     * Scans the values in declaration order using exact, case-sensitive equals. Null or an
     * unlisted string returns null, not UNKNOWN, which needs "Unknown".
     */
    @Nullable
    public static XmlRdtDoorDirection fromXmlRdtString(@Nullable String inXmlRdtString) {
        XmlRdtDoorDirection[] seekValues = XmlRdtDoorDirection.values();
        for (XmlRdtDoorDirection seekValue : seekValues) {
            if (seekValue.getXmlRdtString().equals(inXmlRdtString)) {
                return seekValue;
            }
        }
        return null;
    }

    private final @NotNull
    String _type;
}
