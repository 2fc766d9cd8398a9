package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CraneMoveLocationType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CraneMoveLocationType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UNKNOWN"/>
 *     &lt;enumeration value="SHIP"/>
 *     &lt;enumeration value="CHASSIS"/>
 *     &lt;enumeration value="GROUND"/>
 *     &lt;enumeration value="BR_GROUND"/>
 *     &lt;enumeration value="BR_CHASSIS"/>
 *     &lt;enumeration value="HATCHLID_LANE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CraneMoveLocationType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CraneMoveLocationType {

    /**
     * value() and fromValue rely on name(), so each constant must be spelled exactly as in the
     * XML. Renaming a constant changes the wire value.
     */
    UNKNOWN,
    SHIP,
    CHASSIS,
    GROUND,
    BR_GROUND,
    BR_CHASSIS,
    HATCHLID_LANE;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive. It throws IllegalArgumentException for an unknown string and
     * NullPointerException for null.
     */
    public static CraneMoveLocationType fromValue(String v) {
        return valueOf(v);
    }

}
