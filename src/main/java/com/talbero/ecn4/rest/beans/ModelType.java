/*
 * Top level of the yard hierarchy carried inside Bins: each model lists block elements as
 * children, which nest sections and then stacks. It describes itself through attributes for
 * identity, names, bin type, polygon text, point intersection and position. JAXB binds the fields
 * directly, so marshalled output follows the field values whatever the accessors do. Only the
 * child list has a lazy getter; all other members are plain nullable fields.
 */
package com.talbero.ecn4.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modelType", propOrder = {
    "block"
})
public class ModelType {

    // Child block elements in document order; null until getBlock() or unmarshalling creates it.
    protected List<BlockType> block;
    // yardOriginID is an attribute only the model level carries; block, section and stack have no
    // such field.
    @XmlAttribute(name = "yardOriginID")
    protected String yardOriginID;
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
    @XmlAttribute(name = "cartesianX")
    protected Double cartesianX;
    @XmlAttribute(name = "cartesianY")
    protected Double cartesianY;
    @XmlAttribute(name = "cartesianZ")
    protected Double cartesianZ;
    @XmlAttribute(name = "latDeg")
    protected Double latDeg;
    @XmlAttribute(name = "longDeg")
    protected Double longDeg;
    @XmlAttribute(name = "orientationDeg")
    protected Double orientationDeg;

    // Returns the live list, creating it on first call; there is no setter, so blocks are added
    // with getBlock().add(...).
    public List<BlockType> getBlock() {
        if (block == null) {
            block = new ArrayList<BlockType>();
        }
        return this.block;
    }

    public String getYardOriginID() {
        return yardOriginID;
    }

    public void setYardOriginID(String value) {
        this.yardOriginID = value;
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

    // An absent pointIntersects attribute reads as false, but the stored field stays null, so
    // marshalling omits the attribute instead of writing false.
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
