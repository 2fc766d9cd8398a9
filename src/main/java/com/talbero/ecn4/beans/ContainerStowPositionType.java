/*
 * Names a stow slot by a name plus bay, cell and tier numbers, all bound as XML attributes.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerStowPositionType", namespace = "http://www.aps-technology.com")
public class ContainerStowPositionType
        implements Serializable {

    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * unsignedShort spans 0 to 65535, past Java short's limit, so an int holds it; nothing here
     * keeps a value set from Java inside that range.
     */
    @XmlAttribute(name = "bay", required = true)
    @XmlSchemaType(name = "unsignedShort")
    protected int bay;
    /**
     * unsignedByte spans 0 to 255, past Java byte's 127, hence short; the setter does not limit
     * values to that range.
     */
    @XmlAttribute(name = "cell", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short cell;
    @XmlAttribute(name = "tier", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short tier;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getBay() {
        return bay;
    }

    public void setBay(int value) {
        this.bay = value;
    }

    public short getCell() {
        return cell;
    }

    public void setCell(short value) {
        this.cell = value;
    }

    public short getTier() {
        return tier;
    }

    public void setTier(short value) {
        this.tier = value;
    }

}
