/*
 * Describes one unit near a point: a centroid element with latitude, longitude and orientation,
 * plus attributes for identity, equipment id, length, height, position and point intersection.
 * Units holds a list of these.
 */
package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "unitType", propOrder = {
    "centroid"
})
public class UnitType {

    // The only child element; it is optional and stays null if the XML omits it.
    protected SpatialPointType centroid;
    @XmlAttribute(name = "gkey")
    protected Long gkey;
    @XmlAttribute(name = "equipmentId")
    protected String equipmentId;
    // length, height and position are kept as raw attribute text, with no parsing or conversion
    // here.
    @XmlAttribute(name = "length")
    protected String length;
    @XmlAttribute(name = "height")
    protected String height;
    @XmlAttribute(name = "position")
    protected String position;
    @XmlAttribute(name = "pointIntersects")
    protected Boolean pointIntersects;

    public SpatialPointType getCentroid() {
        return centroid;
    }

    public void setCentroid(SpatialPointType value) {
        this.centroid = value;
    }

    public Long getGkey() {
        return gkey;
    }

    public void setGkey(Long value) {
        this.gkey = value;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String value) {
        this.equipmentId = value;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String value) {
        this.length = value;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String value) {
        this.height = value;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String value) {
        this.position = value;
    }

    // A null pointIntersects, as when the attribute is absent, reads as false.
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
