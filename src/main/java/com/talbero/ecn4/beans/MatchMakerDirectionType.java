package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MatchMakerDirectionType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="MatchMakerDirectionType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="LEFT"/>
 *     &lt;enumeration value="RIGHT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "MatchMakerDirectionType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum MatchMakerDirectionType {

    /**
     * Constant names are the wire values, so renaming them changes the XML.
     */
    LEFT,
    RIGHT;

    public String value() {
        // Same as name(), e.g. LEFT gives "LEFT".
        return name();
    }

    public static MatchMakerDirectionType fromValue(String v) {
        // valueOf is case sensitive: "left" throws IllegalArgumentException and null throws
        // NullPointerException.
        return valueOf(v);
    }

}
