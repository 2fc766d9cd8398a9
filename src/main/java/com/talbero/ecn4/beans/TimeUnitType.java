package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The unit of a time span, e.g. the units attribute of a lane connect time.
 */
@XmlType(name = "TimeUnitType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum TimeUnitType {

    @XmlEnumValue("milliseconds")
    MILLISECONDS("milliseconds"),
    @XmlEnumValue("seconds")
    SECONDS("seconds"),
    @XmlEnumValue("minutes")
    MINUTES("minutes"),
    @XmlEnumValue("hours")
    HOURS("hours");
    /**
     * Only these four lower-case units exist. There is no days unit, unlike
     * java.util.concurrent.TimeUnit, and this type has no conversion to or from that enum.
     */
    private final String value;

    TimeUnitType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TimeUnitType fromValue(String v) {
        for (TimeUnitType c: TimeUnitType.values()) {
            // Match is exact and case sensitive.
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any other spelling, such as "Seconds", or null ends here.
        throw new IllegalArgumentException(v);
    }

}
