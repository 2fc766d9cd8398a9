package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BarrierArmStateType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * {@code
 * <simpleType name="BarrierArmStateType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="Open"/>
 *     <enumeration value="Close"/>
 *   </restriction>
 * </simpleType>
 * }
 * </pre>
 * 
 */
@XmlType(name = "BarrierArmStateType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum BarrierArmStateType {

    /**
     * Open and Close are the only accepted wire texts; note Close, not Closed.
     */
    @XmlEnumValue("Open")
    OPEN("Open"),
    @XmlEnumValue("Close")
    CLOSE("Close");
    private final String value;

    BarrierArmStateType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case sensitive lookup; "close" or null throws.
     */
    public static BarrierArmStateType fromValue(String v) {
        for (BarrierArmStateType c: BarrierArmStateType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown text throws, with the value as the message.
        throw new IllegalArgumentException(v);
    }

}
