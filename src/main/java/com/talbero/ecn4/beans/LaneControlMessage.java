package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LaneControlMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LaneControlMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneMessage">
 *       &lt;sequence>
 *         &lt;element name="Enable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LaneControlMessage", namespace = "http://www.aps-technology.com", propOrder = {
    "enable"
})
@XmlSeeAlso({
    // Every subclass of this control message must be listed here, or JAXB cannot bind it through
    // this base type.
    LAVCType.class,
    LAICType.class,
    LPRCType.class,
    LCACType.class,
    LEBCType.class,
    LEPCType.class,
    LRSCType.class,
    LEFCType.class,
    LEKCType.class,
    LERCType.class,
    LELCType.class,
    LEXCType.class,
    LEWCType.class,
    LDCAType.class
})
public class LaneControlMessage
    extends LaneMessage
    implements Serializable
{

    // A Boolean wrapper, so null means Enable was absent, not false. Omitted when null.
    @XmlElement(name = "Enable", namespace = "http://www.aps-technology.com")
    protected Boolean enable;

    /**
     * Gets the value of the enable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isEnable() {
        // Returns Boolean, so unboxing a null result into boolean throws NullPointerException.
        return enable;
    }

    /**
     * Sets the value of the enable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnable(Boolean value) {
        // Pass null to leave Enable out entirely.
        this.enable = value;
    }

}
