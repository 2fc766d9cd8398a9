package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Both attributes are required by the schema, but the setters store null without complaint.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VesselVoyageType", namespace = "http://www.aps-technology.com")
public class VesselVoyageType
    implements Serializable
{

    @XmlAttribute(name = "vessel", required = true)
    protected String vessel;
    @XmlAttribute(name = "voyage", required = true)
    protected String voyage;

    /**
     * Gets the value of the vessel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVessel() {
        return vessel;
    }

    /**
     * Sets the value of the vessel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVessel(String value) {
        this.vessel = value;
    }

    /**
     * Gets the value of the voyage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVoyage() {
        return voyage;
    }

    /**
     * Sets the value of the voyage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVoyage(String value) {
        this.voyage = value;
    }

}
