/*
 * Two-valued XML enum whose text form is the constant name, A or B.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CarOrientationType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum CarOrientationType {
    A,
    B;

    public String value() {
        return name();
    }

    /**
     * Case-sensitive: "a" throws IllegalArgumentException and null throws NullPointerException.
     */
    public static CarOrientationType fromValue(String v) {
        return valueOf(v);
    }

}
