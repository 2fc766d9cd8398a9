/*
 * Twistlock states bound to XML by constant name; fromValue delegates to valueOf and throws on any
 * other text, including lower case.
 */
package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TwistlockStateType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum TwistlockStateType {

    LOCKED,
    UNLOCKED;

    public String value() {
        return name();
    }

    public static TwistlockStateType fromValue(String v) {
        return valueOf(v);
    }

}
