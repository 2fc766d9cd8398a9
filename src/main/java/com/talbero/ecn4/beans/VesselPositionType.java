package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java has no unsigned types, so each schema type is held in the next wider signed type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VesselPositionType", namespace = "http://www.aps-technology.com")
public class VesselPositionType
    implements Serializable
{

    /**
     * unsignedShort covers 0 to 65535, more than a short can hold, so bay is an int.
     */
    @XmlAttribute(name = "bay", required = true)
    @XmlSchemaType(name = "unsignedShort")
    protected int bay;
    /**
     * unsignedByte covers 0 to 255, more than a byte can hold, so cell and tier are shorts.
     */
    @XmlAttribute(name = "cell", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short cell;
    @XmlAttribute(name = "tier", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short tier;

    /**
     * Gets the value of the bay property.
     * 
     */
    public int getBay() {
        return bay;
    }

    /**
     * Sets the value of the bay property.
     * 
     */
    public void setBay(int value) {
        this.bay = value;
    }

    /**
     * Gets the value of the cell property.
     * 
     */
    public short getCell() {
        return cell;
    }

    /**
     * Sets the value of the cell property.
     * 
     */
    public void setCell(short value) {
        this.cell = value;
    }

    /**
     * Gets the value of the tier property.
     * 
     */
    public short getTier() {
        return tier;
    }

    /**
     * Sets the value of the tier property.
     * 
     */
    public void setTier(short value) {
        this.tier = value;
    }

}
