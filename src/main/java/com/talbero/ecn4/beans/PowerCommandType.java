package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PowerCommandType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="PowerCommandType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="On"/>
 *     &lt;enumeration value="Off"/>
 *     &lt;enumeration value="Reboot"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "PowerCommandType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum PowerCommandType {


    /**
     * power on
     * 
     */
    @XmlEnumValue("On")
    ON("On"),

    /**
     * power off
     * 
     */
    @XmlEnumValue("Off")
    OFF("Off"),

    /**
     * reboot
     * 
     */
    @XmlEnumValue("Reboot")
    REBOOT("Reboot");
    /**
     * The exact wire text, e.g. REBOOT maps to "Reboot".
     */
    private final String value;

    PowerCommandType(String v) {
        // Keeps the spelling passed in by each constant.
        value = v;
    }

    public String value() {
        // Use this rather than name() when writing XML by hand.
        return value;
    }

    public static PowerCommandType fromValue(String v) {
        // Linear scan over three values with an exact, case-sensitive match.
        for (PowerCommandType c: PowerCommandType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for null or any unlisted text such as "ON".
        throw new IllegalArgumentException(v);
    }

}
