/*
 * Maps each display button to its XML text and back: value() returns the text of a constant, and
 * fromValue scans all five constants for an exact match.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The button the driver pressed on a lane display.
 */
@XmlType(name = "DisplayButtonType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum DisplayButtonType {

    @XmlEnumValue("OK")
    OK("OK"),
    @XmlEnumValue("Cancel")
    CANCEL("Cancel"),
    @XmlEnumValue("Yes")
    YES("Yes"),
    @XmlEnumValue("No")
    NO("No"),
    @XmlEnumValue("Help")
    HELP("Help");
    private final String value;

    DisplayButtonType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static DisplayButtonType fromValue(String v) {
        for (DisplayButtonType c: DisplayButtonType.values()) {
            // Match is exact and case sensitive.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Text that matches no constant, null included, ends the scan here, with that text as the
        // exception message.
        throw new IllegalArgumentException(v);
    }

}
