/*
 * Enumerates spreader sizes for XML binding, each constant carrying the exact XML literal it is
 * read and written as; value and fromValue convert between a constant and its literal.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SpreaderSizeType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum SpreaderSizeType {

    UNKNOWN("UNKNOWN"),
    NO_CONTAINER("NO_CONTAINER"),
    @XmlEnumValue("SINGLE20")
    SINGLE_20("SINGLE20"),
    @XmlEnumValue("SINGLE40")
    SINGLE_40("SINGLE40"),
    @XmlEnumValue("SINGLE45")
    SINGLE_45("SINGLE45"),
    @XmlEnumValue("TWIN20")
    TWIN_20("TWIN20");
    private final String value;

    SpreaderSizeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive match on the literal: "TWIN20" yields TWIN_20, while "TWIN_20" or
     * null matches nothing and throws IllegalArgumentException.
     */
    public static SpreaderSizeType fromValue(String v) {
        for (SpreaderSizeType c: SpreaderSizeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
