package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GateMoveType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="GateMoveType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ENTRY"/>
 *     &lt;enumeration value="EXIT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "GateMoveType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum GateMoveType {

    /**
     * Constant names double as the XML values; renaming a constant changes the wire format.
     */
    ENTRY,
    EXIT;

    /**
     * Returns the constant name, which is the XML text.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf is exact and case-sensitive: "entry" throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static GateMoveType fromValue(String v) {
        return valueOf(v);
    }

}
