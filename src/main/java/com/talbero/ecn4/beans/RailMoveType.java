package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * This class implements a enumeration of valid Move Types
 * <p>Java class for RailMoveType.
 *<p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;simpleType name="RailMoveType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="INBOUND"/>
 *     &lt;enumeration value="OUTBOUND"/>
 *     &lt;enumeration value="ANY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "RailMoveType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum RailMoveType {

    INBOUND,
    OUTBOUND,
    ANY;

    /**
     * Renaming a constant changes the XML value that is read and written.
     */
    public String value() {
        return name();
    }

    /**
     * This lookup is case-sensitive; for example "inbound" throws rather than mapping to INBOUND.
     */
    public static RailMoveType fromValue(String v) {
        return valueOf(v);
    }

}
