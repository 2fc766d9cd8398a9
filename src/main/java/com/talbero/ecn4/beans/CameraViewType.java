/*
 * Lists camera views for XML binding; each constant's text form is its own name.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CameraViewType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CameraViewType {
    UNKNOWN,
    LEFT,
    RIGHT,
    FRONT,
    BACK,
    TOP,
    CHASSIS,
    BELLY,
    LPR,
    WATERSIDE,
    LANDSIDE,
    MM;

    public String value() {
        return name();
    }

    /**
     * valueOf needs the exact, case-sensitive name, so "left" throws IllegalArgumentException and
     * null throws NullPointerException.
     */
    public static CameraViewType fromValue(String v) {
        return valueOf(v);
    }

}
