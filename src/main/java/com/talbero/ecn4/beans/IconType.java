package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IconType.
 * 
 *         <pre>
 * &lt;simpleType name="IconType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="None"/>
 *     &lt;enumeration value="Bobtail"/>
 *     &lt;enumeration value="BobtailChassis"/>
 *     &lt;enumeration value="BobtailChassisContainer"/>
 *     &lt;enumeration value="BobtailChassisEmpty"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "IconType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum IconType {

    /**
     * Each constant carries the exact schema spelling, which differs from the Java name, so
     * value() and fromValue() work on that spelling rather than on name().
     */
    @XmlEnumValue("None")
    NONE("None"),
    /**
     * <p>
     * This field list additional information used by the other trucks (bobtail).
     * 
     */
    @XmlEnumValue("Bobtail")
    BOBTAIL("Bobtail"),
    /**
     * <p>
     * This field list additional information used by the other trucks (bobtail with chassis).
     * 
     */
    @XmlEnumValue("BobtailChassis")
    BOBTAIL_CHASSIS("BobtailChassis"),
    /**
     * <p>
     * This field list additional information used by the other trucks (bobtail with chassis and container).
     * 
     */
    @XmlEnumValue("BobtailChassisContainer")
    BOBTAIL_CHASSIS_CONTAINER("BobtailChassisContainer"),
    /**
     * <p>
     * This field list additional information used by the other trucks (bobtail with chassis and empty container used as chassis).
     * 
     */
    @XmlEnumValue("BobtailChassisEmpty")
    BOBTAIL_CHASSIS_EMPTY("BobtailChassisEmpty");
    /**
     * Holds the XML form of the constant, for example "BobtailChassis" for BOBTAIL_CHASSIS.
     */
    private final String value;

    IconType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so "bobtail" finds no constant. A null argument or an
     * unknown string ends in an IllegalArgumentException carrying that argument.
     */
    public static IconType fromValue(String v) {
        for (IconType c : IconType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
