package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Audio Input Request Control
 * 
 * CMRS -> ECN3 Define a request to allocate a new Lane Audio Input request and initialize a session (LAISType) handling to process Lane audio streaming messages (LAICType).
 * 
 * <p>
 * Java class for LAICType complex type.
 * 
 * <pre>
 * &lt;complexType name="LAICType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *       &lt;sequence>
 *         &lt;element name="OffHook" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LAICType", namespace = "http://www.aps-technology.com", propOrder = {"offHook"})
public class LAICType extends LaneControlMessage implements Serializable {

    // A primitive boolean, so an unset flag is written as false. Nothing marks it as missing.
    @XmlElement(name = "OffHook", namespace = "http://www.aps-technology.com")
    protected boolean offHook;

    /**
     * Gets the value of the offHook property.
     * 
     */
    public boolean isOffHook() {
        // Returns false both when the message said false and when the field was never set.
        return offHook;
    }

    /**
     * Sets the value of the offHook property.
     * 
     */
    public void setOffHook(boolean value) {
        this.offHook = value;
    }

}
