/*
 * Maps the five bin-type strings used in the XML to Java constants, so JAXB reads and writes each
 * constant by its quoted text; value() returns that text and fromValue() turns text back into a
 * constant.
 */
package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "binTypeEnum")
@XmlEnum
public enum BinTypeEnum {

    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Model")
    MODEL("Model"),
    @XmlEnumValue("Block")
    BLOCK("Block"),
    @XmlEnumValue("Section")
    SECTION("Section"),
    @XmlEnumValue("Stack")
    STACK("Stack");

    private final String value;

    BinTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order with a case-sensitive equals; a null or unmatched string
     * throws IllegalArgumentException carrying the input.
     */
    public static BinTypeEnum fromValue(String v) {
        for (BinTypeEnum c : BinTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
