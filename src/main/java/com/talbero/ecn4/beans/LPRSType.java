package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LPRSType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LPRSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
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
@XmlType(name = "LPRSType", namespace = "http://www.aps-technology.com", propOrder = {
    "power"
})
public class LPRSType
    extends LaneStatusMessage
    implements Serializable
{

    // Same enum as the command. A status carries the power state with the same three values,
    // including Reboot.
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
        // Null if missing or the text did not match a value.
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
        // Null removes the element from the output.
        this.power = value;
    }

}
