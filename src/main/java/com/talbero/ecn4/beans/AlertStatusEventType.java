package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Open/close a alarm alert.
 * 
 * <p>Java class for alertStatusEventType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * {@code
 * <simpleType name="alertStatusEventType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="Open"/>
 *     <enumeration value="Resolved"/>
 *   </restriction>
 * </simpleType>
 * }
 * </pre>
 * 
 */
@XmlType(name = "alertStatusEventType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum AlertStatusEventType {


    /**
     * Alarm is opened.
     * 
     */
    @XmlEnumValue("Open")
    OPEN("Open"),

    /**
     * Alarm is resolved.
     * 
     */
    @XmlEnumValue("Resolved")
    RESOLVED("Resolved");
    /**
     * Wire text for each constant, matched exactly and case sensitively by fromValue.
     */
    private final String value;

    AlertStatusEventType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Maps wire text to a constant; for example "Resolved" gives RESOLVED, while "resolved" or
     * null finds no match.
     */
    public static AlertStatusEventType fromValue(String v) {
        for (AlertStatusEventType c: AlertStatusEventType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown text, including null, throws with the offending value as the message.
        throw new IllegalArgumentException(v);
    }

}
