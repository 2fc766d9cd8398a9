/*
 * Carries a latitude, longitude and orientation as three optional XML attributes; Units uses it
 * for its location and UnitType for its centroid.
 */
package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "spatialPointType")
public class SpatialPointType {

    /**
     * Boxed Doubles keep a missing attribute as null; no range check is applied, so out-of-range
     * degrees pass through unchanged.
     */
    @XmlAttribute(name = "latDeg")
    protected Double latDeg;
    @XmlAttribute(name = "longDeg")
    protected Double longDeg;
    @XmlAttribute(name = "orientationDeg")
    protected Double orientationDeg;

    public Double getLatDeg() {
        return latDeg;
    }

    public void setLatDeg(Double value) {
        this.latDeg = value;
    }

    public Double getLongDeg() {
        return longDeg;
    }

    public void setLongDeg(Double value) {
        this.longDeg = value;
    }

    public Double getOrientationDeg() {
        return orientationDeg;
    }

    public void setOrientationDeg(Double value) {
        this.orientationDeg = value;
    }

}
