package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * LANE Event Button Control Type
 * 
 * CMRS -> ECN3
 * 
 * <p>
 * Java class for LEBCType complex type.
 * 
 * <pre>
 * &lt;complexType name="LEBCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *       &lt;sequence>
 *         &lt;element name="LightState" type="{http://www.aps-technology.com}LightStateType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEBCType", namespace = "http://www.aps-technology.com", propOrder = {"lightState"})
public class LEBCType extends LaneControlMessage implements Serializable {

    // Required enum element, written as its string value. A null value breaks the schema.
    @XmlElement(name = "LightState", namespace = "http://www.aps-technology.com", required = true)
    @XmlSchemaType(name = "string")
    protected LightStateType lightState;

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

}
