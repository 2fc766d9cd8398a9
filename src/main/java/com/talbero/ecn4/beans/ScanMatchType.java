package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScanMatchType.
 *<p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;simpleType name="ScanMatchType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="EXACT_MATCH"/>
 *     &lt;enumeration value="CLOSE_MATCH"/>
 *     &lt;enumeration value="NO_MATCH"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ScanMatchType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum ScanMatchType {

    EXACT_MATCH,
    CLOSE_MATCH,
    NO_MATCH;

    /**
     * Each constant's name is its XML value, so renaming one breaks existing messages.
     */
    public String value() {
        return name();
    }

    /**
     * Unknown text throws IllegalArgumentException instead of returning null.
     */
    public static ScanMatchType fromValue(String v) {
        return valueOf(v);
    }

}
