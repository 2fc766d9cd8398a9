package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Capture Control
 * 
 * CMRS -> ECN3 Define a request to capture an image in the ECN3 and provide the image through the LCASType response back to the CMRS. The capture activation is though the local ECN3
 * operator based on the image resolution needs.
 * 
 * <p>
 * Java class for LCACType complex type.
 * 
 * <pre>
 * &lt;complexType name="LCACType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *       &lt;sequence>
 *         &lt;element name="AcquireImage" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LCACType", namespace = "http://www.aps-technology.com", propOrder = {"acquireImage"})
public class LCACType extends LaneControlMessage implements Serializable {

    // A primitive boolean. An unset request is sent as false.
    @XmlElement(name = "AcquireImage", namespace = "http://www.aps-technology.com")
    protected boolean acquireImage;

    /**
     * Gets the value of the acquireImage property.
     * 
     */
    public boolean isAcquireImage() {
        return acquireImage;
    }

    /**
     * Sets the value of the acquireImage property.
     * 
     */
    public void setAcquireImage(boolean value) {
        this.acquireImage = value;
    }

}
