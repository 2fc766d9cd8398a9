package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScanResultType.
 *<p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;simpleType name="ScanResultType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="FULL_READ"/>
 *     &lt;enumeration value="PARTIAL_READ"/>
 *     &lt;enumeration value="NO_READ"/>
 *     &lt;enumeration value="NO_EQUIPMENT"/>
 *     &lt;enumeration value="NOT_SUPPORTED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ScanResultType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum ScanResultType {

    FULL_READ,
    PARTIAL_READ,
    NO_READ,
    NO_EQUIPMENT,
    NOT_SUPPORTED;

    /**
     * The XML text equals the constant name.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive; any value not among the five constants throws IllegalArgumentException.
     */
    public static ScanResultType fromValue(String v) {
        return valueOf(v);
    }

}
