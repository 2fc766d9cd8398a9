package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LEXSType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LEXSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="BarrierState" type="{http://www.aps-technology.com}BarrierArmStateType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEXSType", namespace = "http://www.aps-technology.com", propOrder = {
    "barrierState"
})
public class LEXSType
    extends LaneStatusMessage
    implements Serializable
{

    // Same mapping as the control message: xs:string on the wire, and an unrecognised text becomes
    // null.
    @XmlElement(name = "BarrierState", namespace = "http://www.aps-technology.com", required = true)
    @XmlSchemaType(name = "string")
    protected BarrierArmStateType barrierState;

    /**
     * Gets the value of the barrierState property.
     * 
     * @return
     *     possible object is
     *     {@link BarrierArmStateType }
     *     
     */
    public BarrierArmStateType getBarrierState() {
        // Can be null despite required=true, so check before switching on it.
        return barrierState;
    }

    /**
     * Sets the value of the barrierState property.
     * 
     * @param value
     *     allowed object is
     *     {@link BarrierArmStateType }
     *     
     */
    public void setBarrierState(BarrierArmStateType value) {
        // Sets the state the status reports. Null omits the element.
        this.barrierState = value;
    }

}
