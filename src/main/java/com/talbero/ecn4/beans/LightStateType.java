package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LightStateType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="LightStateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="Off"/>
 *     &lt;enumeration value="OK"/>
 *     &lt;enumeration value="Attention"/>
 *     &lt;enumeration value="Error"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "LightStateType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum LightStateType {


    /**
     * off
     * 
     */
    @XmlEnumValue("Off")
    OFF("Off"),

    /**
     * device health status OK
     * 
     */
    OK("OK"),

    /**
     * device requires operator attention
     * 
     */
    @XmlEnumValue("Attention")
    ATTENTION("Attention"),

    /**
     * error, device not operational
     * 
     */
    @XmlEnumValue("Error")
    ERROR("Error");
    private final String value;

    LightStateType(String v) {
        // Each constant keeps the spelling shown in its own argument.
        value = v;
    }

    public String value() {
        // Gives the schema spelling, e.g. ATTENTION gives "Attention", not the constant name.
        return value;
    }

    public static LightStateType fromValue(String v) {
        for (LightStateType c: LightStateType.values()) {
            // Match is exact and case sensitive, so "off" fails while "Off" gives OFF.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Null or unknown input reaches this throw, since equals(null) is false.
        throw new IllegalArgumentException(v);
    }

}
