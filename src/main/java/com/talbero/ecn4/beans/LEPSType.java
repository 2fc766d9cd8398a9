package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LEPSType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LEPSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="VehiclePresent" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="VehicleType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEPSType", namespace = "http://www.aps-technology.com", propOrder = {
    "vehiclePresent",
    "vehicleType"
})
public class LEPSType
    extends LaneStatusMessage
    implements Serializable
{

    // Primitive boolean: it is always marshalled and reads as false when the element is absent.
    // Callers cannot tell "not reported" from false.
    @XmlElement(name = "VehiclePresent", namespace = "http://www.aps-technology.com")
    protected boolean vehiclePresent;
    // required=true only shapes the schema. JAXB does not reject a null here, so a null value
    // drops the element from the output.
    @XmlElement(name = "VehicleType", namespace = "http://www.aps-technology.com", required = true)
    protected String vehicleType;

    /**
     * Gets the value of the vehiclePresent property.
     * 
     */
    public boolean isVehiclePresent() {
        return vehiclePresent;
    }

    /**
     * Sets the value of the vehiclePresent property.
     * 
     */
    public void setVehiclePresent(boolean value) {
        this.vehiclePresent = value;
    }

    /**
     * Gets the value of the vehicleType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVehicleType() {
        // May return null if the element was missing on input, since required is not enforced on
        // unmarshal.
        return vehicleType;
    }

    /**
     * Sets the value of the vehicleType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVehicleType(String value) {
        // Any string is accepted; no vocabulary of vehicle types is checked here.
        this.vehicleType = value;
    }

}
