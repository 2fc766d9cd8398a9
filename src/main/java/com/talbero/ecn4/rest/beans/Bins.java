/*
 * Root element bins holds a list of model elements, then an optional anchorPoint element in that
 * order, with radiusCm as an attribute; JAXB binds the fields directly, not through the accessors.
 */
package com.talbero.ecn4.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "model",
        "anchorPoint"
})
@XmlRootElement(name = "bins")
public class Bins {

    protected List<ModelType> model;
    protected YardPointType anchorPoint;
    @XmlAttribute(name = "radiusCm")
    protected Long radiusCm;

    // Creates the list on first call, so it never returns null; there is no setter, so callers add
    // models through the returned live list.
    public List<ModelType> getModel() {
        if (model == null) {
            model = new ArrayList<ModelType>();
        }
        return this.model;
    }

    public YardPointType getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(YardPointType value) {
        this.anchorPoint = value;
    }

    public Long getRadiusCm() {
        return radiusCm;
    }

    public void setRadiusCm(Long value) {
        this.radiusCm = value;
    }

}
