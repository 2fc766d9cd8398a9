package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GateTruckType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="GateTruckType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Bobtail"/>
 *     &lt;enumeration value="EmptyChassis"/>
 *     &lt;enumeration value="LoadedChassis"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "GateTruckType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum GateTruckType {

    /**
     * The XML text differs from the constant name, so mapping goes through value rather than
     * name().
     */
    @XmlEnumValue("Bobtail")
    BOBTAIL("Bobtail"),
    @XmlEnumValue("EmptyChassis")
    EMPTY_CHASSIS("EmptyChassis"),
    @XmlEnumValue("LoadedChassis")
    LOADED_CHASSIS("LoadedChassis");
    private final String value;

    GateTruckType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear search over three constants; the match is exact and case-sensitive.
     */
    public static GateTruckType fromValue(String v) {
        for (GateTruckType c: GateTruckType.values()) {
            // Called on the constant's value, so a null argument finds no match and reaches the
            // throw rather than raising NullPointerException.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Carries the rejected input as the message; a null input gives a null message.
        throw new IllegalArgumentException(v);
    }

}
