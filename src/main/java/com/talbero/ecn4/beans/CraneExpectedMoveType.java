/*
 * Two-valued XML enum, LOAD or DISCHARGE, mapped by constant name.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CraneExpectedMoveType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CraneExpectedMoveType {
    LOAD,
    DISCHARGE;

    public String value() {
        return name();
    }

    /**
     * valueOf needs the exact upper-case name, so "load" throws IllegalArgumentException.
     */
    public static CraneExpectedMoveType fromValue(String v) {
        return valueOf(v);
    }

}
