package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Data Status
 * 
 * ECN3 -> CMRS Define a data status of the current data capture.
 * 
 * <p>
 * Java class for LDSAType complex type.
 * 
 * <pre>
 * &lt;complexType name="LDSAType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="DisplayButtonData" type="{http://www.aps-technology.com}DisplayButtonType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LDSAType", namespace = "http://www.aps-technology.com", propOrder = {"displayButtonData"})
public class LDSAType extends LaneStatusMessage implements Serializable {

    // Optional enum element, stored as null when it is absent. @XmlSchemaType maps it to an
    // xs:string on output.
    @XmlElement(name = "DisplayButtonData", namespace = "http://www.aps-technology.com")
    @XmlSchemaType(name = "string")
    protected DisplayButtonType displayButtonData;

    /**
     * Gets the value of the displayButtonData property.
     * 
     * @return possible object is {@link DisplayButtonType }
     * 
     */
    public DisplayButtonType getDisplayButtonData() {
        // Null means the status message carried no button data.
        return displayButtonData;
    }

    /**
     * Sets the value of the displayButtonData property.
     * 
     * @param value allowed object is {@link DisplayButtonType }
     * 
     */
    public void setDisplayButtonData(DisplayButtonType value) {
        this.displayButtonData = value;
    }

}
