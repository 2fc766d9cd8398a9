package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * This class implements a enumeration of valid Equipment
 * <p>Java class for RailEquipmentType.
 *<p>The following schema fragment specifies the expected content contained within this class.
 * <pre>
 * &lt;simpleType name="RailEquipmentType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="CONTAINER"/>
 *     &lt;enumeration value="RAILCAR"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "RailEquipmentType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum RailEquipmentType {

    CONTAINER,
    RAILCAR;

    /**
     * The XML text is the constant's own name, so renaming a constant changes the wire format.
     */
    public String value() {
        return name();
    }

    /**
     * valueOf throws IllegalArgumentException for unknown or differently cased text, and
     * NullPointerException for null.
     */
    public static RailEquipmentType fromValue(String v) {
        return valueOf(v);
    }

}
