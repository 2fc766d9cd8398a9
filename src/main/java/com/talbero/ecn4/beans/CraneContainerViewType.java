/*
 * XML enum of four crane container views; the text form is each constant's name.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CraneContainerViewType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CraneContainerViewType {
    UNKNOWN,
    NO_CONTAINER,
    LANDSIDE,
    WATERSIDE;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive name match; any other text throws IllegalArgumentException and null throws
     * NullPointerException.
     */
    public static CraneContainerViewType fromValue(String v) {
        return valueOf(v);
    }

}
