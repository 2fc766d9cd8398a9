package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GensetPositionType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="GensetPositionType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NOSE"/>
 *     &lt;enumeration value="BELLY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "GensetPositionType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum GensetPositionType {

    /**
     * Constant names are the XML values, so renaming one breaks existing messages.
     */
    NOSE,
    BELLY;

    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive lookup: an unknown value throws IllegalArgumentException and null
     * throws NullPointerException.
     */
    public static GensetPositionType fromValue(String v) {
        return valueOf(v);
    }

}
