/*
 * Describes one block of the yard hierarchy as XML: nested section elements are its child content,
 * and everything else travels as attributes (identity, names, both type enums, polygon text, the
 * point-intersection flag, and geographic and cartesian position). JAXB binds the fields directly
 * (FIELD access), so the accessors serve only Java callers. A ModelType lists these blocks, each
 * block lists its SectionType children, and those list StackType entries.
 */
package com.talbero.ecn4.rest.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "blockType", propOrder = {
        "section"
})
public class BlockType {

    // Stays null until getSection() or unmarshalling creates it; read it through getSection() to
    // avoid a null check.
    protected List<SectionType> section;
    // Both blockType and binType are converted through the enums' XmlEnumValue strings; leaving
    // either attribute out of the XML keeps the field null.
    @XmlAttribute(name = "blockType")
    protected BlockTypeEnum blockType;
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
    // Geographic and cartesian coordinates are independent nullable attributes; nothing here keeps
    // them consistent with each other or with polygon.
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

    // Lazily creates the list, so callers always get a non-null live list; adding to it changes
    // what is marshalled.
    public List<SectionType> getSection() {
        if (section == null) {
            section = new ArrayList<SectionType>();
        }
        return this.section;
    }

    public BlockTypeEnum getBlockType() {
        return blockType;
    }

    public void setBlockType(BlockTypeEnum value) {
        this.blockType = value;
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

    // Treats an absent attribute (null) as false, so callers never see null;
    // setPointIntersects(null) therefore reads back as false.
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

}
