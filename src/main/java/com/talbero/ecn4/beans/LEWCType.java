package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LEWCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LEWCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *       &lt;sequence>
 *         &lt;element name="Tare" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEWCType", namespace = "http://www.aps-technology.com", propOrder = {
    "tare"
})
public class LEWCType
    extends LaneControlMessage
    implements Serializable
{

    // Primitive boolean: it is always written, and a missing Tare element reads as false.
    @XmlElement(name = "Tare", namespace = "http://www.aps-technology.com")
    protected boolean tare;

    /**
     * Gets the value of the tare property.
     * 
     */
    public boolean isTare() {
        // False covers both an explicit false and an absent element.
        return tare;
    }

    /**
     * Sets the value of the tare property.
     * 
     */
    public void setTare(boolean value) {
        // Sets only the flag; any weighing action is up to the receiver.
        this.tare = value;
    }

}
