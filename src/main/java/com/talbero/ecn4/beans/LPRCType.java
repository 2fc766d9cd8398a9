package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LPRCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LPRCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *       &lt;sequence>
 *         &lt;element name="Power" type="{http://www.aps-technology.com}PowerCommandType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LPRCType", namespace = "http://www.aps-technology.com", propOrder = {
    "power"
})
public class LPRCType
    extends LaneControlMessage
    implements Serializable
{

    // Wire text must be exactly "On", "Off" or "Reboot" with that case. Any other text unmarshals
    // to null.
    @XmlElement(name = "Power", namespace = "http://www.aps-technology.com", required = true)
    @XmlSchemaType(name = "string")
    protected PowerCommandType power;

    /**
     * Gets the value of the power property.
     * 
     * @return
     *     possible object is
     *     {@link PowerCommandType }
     *     
     */
    public PowerCommandType getPower() {
        // Null if Power was absent or not a recognised command.
        return power;
    }

    /**
     * Sets the value of the power property.
     * 
     * @param value
     *     allowed object is
     *     {@link PowerCommandType }
     *     
     */
    public void setPower(PowerCommandType value) {
        // Null is accepted and leaves out a required element, which the receiving lane may reject.
        this.power = value;
    }

}
