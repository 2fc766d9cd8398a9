/*
 * XML enum of crane container positions used by COVA.Container and CraneContainerScanElemType; the
 * text form is each constant's name.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CraneContainerPositionType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CraneContainerPositionType {
    UNKNOWN,
    NO_CONTAINER,
    LEFT,
    RIGHT,
    SINGLE;

    public String value() {
        return name();
    }

    /**
     * Needs an exact name match; unknown text throws IllegalArgumentException.
     */
    public static CraneContainerPositionType fromValue(String v) {
        return valueOf(v);
    }

}
