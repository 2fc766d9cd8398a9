package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CraneMoveType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CraneMoveType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UNKNOWN"/>
 *     &lt;enumeration value="LOAD"/>
 *     &lt;enumeration value="DISCHARGE"/>
 *     &lt;enumeration value="GND_TO_GND"/>
 *     &lt;enumeration value="SHP_TO_SHP"/>
 *     &lt;enumeration value="HATCHLID_LOAD"/>
 *     &lt;enumeration value="HATCHLID_DISCHARGE"/>
 *     &lt;enumeration value="BR_TO_GND"/>
 *     &lt;enumeration value="GND_TO_BR"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CraneMoveType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CraneMoveType {

    /**
     * Constant names double as the XML strings through name(). Renaming or respelling a constant
     * breaks existing messages.
     */
    UNKNOWN,
    LOAD,
    DISCHARGE,
    GND_TO_GND,
    SHP_TO_SHP,
    HATCHLID_LOAD,
    HATCHLID_DISCHARGE,
    BR_TO_GND,
    GND_TO_BR;

    public String value() {
        return name();
    }

    /**
     * An unrecognised or differently cased string throws IllegalArgumentException. A null string
     * throws NullPointerException.
     */
    public static CraneMoveType fromValue(String v) {
        return valueOf(v);
    }

}
