/*
 * Root element units holds a required location element, then any number of unit elements, with
 * radiusCm as an attribute; propOrder puts location before unit in the output.
 */
package com.talbero.ecn4.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location",
    "unit"
})
@XmlRootElement(name = "units")
public class Units {

    // required=true marks the element as mandatory in the schema only; the Java field can still be
    // null, and the setter accepts null.
    @XmlElement(required = true)
    protected SpatialPointType location;
    protected List<UnitType> unit;
    @XmlAttribute(name = "radiusCm")
    protected Long radiusCm;

    public SpatialPointType getLocation() {
        return location;
    }

    public void setLocation(SpatialPointType value) {
        this.location = value;
    }

    // Lazily created live list with no setter; add units through the returned list.
    public List<UnitType> getUnit() {
        if (unit == null) {
            unit = new ArrayList<UnitType>();
        }
        return this.unit;
    }

    public Long getRadiusCm() {
        return radiusCm;
    }

    public void setRadiusCm(Long value) {
        this.radiusCm = value;
    }

}
