package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LEXCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LEXCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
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
@XmlType(name = "LEXCType", namespace = "http://www.aps-technology.com", propOrder = {
    "barrierState"
})
public class LEXCType
    extends LaneControlMessage
    implements Serializable
{

    // Stored as an enum but typed as xs:string in the schema. An unknown wire value cannot be
    // mapped and unmarshals to null.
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
        // Null if the state was missing or not a known BarrierArmStateType value.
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
        // Null is allowed here even though the element is required; it is then left out of the
        // output.
        this.barrierState = value;
    }

}
