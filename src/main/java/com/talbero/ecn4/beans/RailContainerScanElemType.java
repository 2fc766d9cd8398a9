package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for railContainerScanElemType complex type.
 *<p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="railContainerScanElemType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}ContainerScanElemType">
 *       &lt;attribute name="slot" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isGhost" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "railContainerScanElemType", namespace = "http://www.aps-technology.com")
public class RailContainerScanElemType
    extends ContainerScanElemType
    implements Serializable
{

    /**
     * Required by the schema, but it is null until set or unmarshalled.
     */
    @XmlAttribute(name = "slot", required = true)
    protected String slot;
    /**
     * The field is a primitive boolean, so an absent attribute reads as false.
     */
    @XmlAttribute(name = "isGhost", required = true)
    protected boolean isGhost;

    /**
     * Gets the value of the slot property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSlot() {
        return slot;
    }

    /**
     * Sets the value of the slot property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSlot(String value) {
        this.slot = value;
    }

    /**
     * Gets the value of the isGhost property.
     * 
     */
    public boolean isIsGhost() {
        // The getter name repeats "is" because the property itself is named isGhost.
        return isGhost;
    }

    /**
     * Sets the value of the isGhost property.
     * 
     */
    public void setIsGhost(boolean value) {
        this.isGhost = value;
    }

}
