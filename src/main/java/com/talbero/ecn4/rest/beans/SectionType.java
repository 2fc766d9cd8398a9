/*
 * Middle level of the yard hierarchy: a section is a child of a block and holds stack elements as
 * its only child content. Its attributes mirror those on BlockType and StackType (position,
 * identity, names, bin type, polygon and point intersection), but it has no block-level type. JAXB
 * reads and writes the fields directly.
 */
package com.talbero.ecn4.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sectionType", propOrder = {
        "stack"
})
public class SectionType {

    // Child stack elements; stays null until getStack() or unmarshalling fills it, so access it
    // through getStack().
    protected List<StackType> stack;

    // Position attributes are boxed, so a missing one is null; geographic and cartesian values may
    // both be set, and nothing here checks that they agree.
    @XmlAttribute(name = "latDeg")
    protected Double latDeg;
    @XmlAttribute(name = "longDeg")
    protected Double longDeg;
    @XmlAttribute(name = "orientationDeg")
    protected Double orientationDeg;
    @XmlAttribute(name = "cartesianX")
    protected Double cartesianX;
    @XmlAttribute(name = "cartesianY")
    protected Double cartesianY;
    @XmlAttribute(name = "cartesianZ")
    protected Double cartesianZ;
    // gkey is a nullable Long; an absent attribute leaves it null.
    @XmlAttribute(name = "gkey")
    protected Long gkey;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "altName")
    protected String altName;
    @XmlAttribute(name = "binType")
    protected BinTypeEnum binType;
    @XmlAttribute(name = "polygon")
    protected String polygon;
    @XmlAttribute(name = "pointIntersects")
    protected Boolean pointIntersects;

    // Creates the list once and then returns the same instance, so additions through the returned
    // list become marshalled stack elements.
    public List<StackType> getStack() {
        if (stack == null) {
            stack = new ArrayList<StackType>();
        }
        return this.stack;
    }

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

    public Double getCartesianX() {
        return cartesianX;
    }

    public void setCartesianX(Double value) {
        this.cartesianX = value;
    }

    public Double getCartesianY() {
        return cartesianY;
    }

    public void setCartesianY(Double value) {
        this.cartesianY = value;
    }

    public Double getCartesianZ() {
        return cartesianZ;
    }

    public void setCartesianZ(Double value) {
        this.cartesianZ = value;
    }

    public Long getGkey() {
        return gkey;
    }

    public void setGkey(Long value) {
        this.gkey = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String value) {
        this.altName = value;
    }

    public BinTypeEnum getBinType() {
        return binType;
    }

    public void setBinType(BinTypeEnum value) {
        this.binType = value;
    }

    public String getPolygon() {
        return polygon;
    }

    public void setPolygon(String value) {
        this.polygon = value;
    }

    // Collapses null to false, so through this getter a caller cannot tell a missing attribute
    // from an explicit false.
    public boolean isPointIntersects() {
        if (pointIntersects == null) {
            return false;
        } else {
            return pointIntersects;
        }
    }

    public void setPointIntersects(Boolean value) {
        this.pointIntersects = value;
    }

}
