package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LELSType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LELSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="LoopActive" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LELSType", namespace = "http://www.aps-technology.com", propOrder = {
    "loopActive"
})
public class LELSType
    extends LaneStatusMessage
    implements Serializable
{

    // Primitive boolean, so an absent LoopActive element reads as false, not null. The schema has
    // no minOccurs on it, so it is always written, even when never set.
    @XmlElement(name = "LoopActive", namespace = "http://www.aps-technology.com")
    protected boolean loopActive;

    /**
     * Gets the value of the loopActive property.
     * 
     */
    public boolean isLoopActive() {
        // Returns false both when the lane reported false and when the element was missing.
        return loopActive;
    }

    /**
     * Sets the value of the loopActive property.
     * 
     */
    public void setLoopActive(boolean value) {
        // Changes only this bean; nothing is sent until it is marshalled.
        this.loopActive = value;
    }

}
