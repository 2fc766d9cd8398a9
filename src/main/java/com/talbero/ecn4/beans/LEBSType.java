package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * LANE Event Button Status Type
 * 
 * ECN3 -> CMRS
 * 
 * <p>
 * Java class for LEBSType complex type.
 * 
 * <pre>
 * &lt;complexType name="LEBSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="LightState" type="{http://www.aps-technology.com}LightStateType"/>
 *         &lt;element name="ButtonPressed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEBSType", namespace = "http://www.aps-technology.com", propOrder = {"lightState", "buttonPressed"})
public class LEBSType extends LaneStatusMessage implements Serializable {

    // The light state comes first, as propOrder requires.
    @XmlElement(name = "LightState", namespace = "http://www.aps-technology.com", required = true)
    @XmlSchemaType(name = "string")
    protected LightStateType lightState;
    // A primitive boolean, so it is always written and defaults to false.
    @XmlElement(name = "ButtonPressed", namespace = "http://www.aps-technology.com")
    protected boolean buttonPressed;

    /**
     * Gets the value of the lightState property.
     * 
     * @return possible object is {@link LightStateType }
     * 
     */
    public LightStateType getLightState() {
        return lightState;
    }

    /**
     * Sets the value of the lightState property.
     * 
     * @param value allowed object is {@link LightStateType }
     * 
     */
    public void setLightState(LightStateType value) {
        this.lightState = value;
    }

    /**
     * Gets the value of the buttonPressed property.
     * 
     */
    public boolean isButtonPressed() {
        // Returns false both for an explicit false and for a value that was never set.
        return buttonPressed;
    }

    /**
     * Sets the value of the buttonPressed property.
     * 
     */
    public void setButtonPressed(boolean value) {
        this.buttonPressed = value;
    }

}
