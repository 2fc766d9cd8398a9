package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Audio Input Status
 * 
 * ECN3 -> CMRS Define a status of the audio session.
 * 
 * <p>
 * Java class for LAISType complex type.
 * 
 * <pre>
 * &lt;complexType name="LAISType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="Microphone" type="{http://www.aps-technology.com}AudioDeviceType"/>
 *         &lt;element name="Speaker" type="{http://www.aps-technology.com}AudioDeviceType"/>
 *         &lt;element name="OffHook" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LAISType", namespace = "http://www.aps-technology.com", propOrder = {"microphone", "speaker", "offHook"})
public class LAISType extends LaneStatusMessage implements Serializable {

    // propOrder fixes the output order as Microphone, Speaker, OffHook, after the elements
    // inherited from LaneStatusMessage.
    @XmlElement(name = "Microphone", namespace = "http://www.aps-technology.com", required = true)
    protected AudioDeviceType microphone;
    // Required in the schema, but a null here is not rejected until the document is validated.
    @XmlElement(name = "Speaker", namespace = "http://www.aps-technology.com", required = true)
    protected AudioDeviceType speaker;
    // A primitive boolean, so it is always written. It defaults to false.
    @XmlElement(name = "OffHook", namespace = "http://www.aps-technology.com")
    protected boolean offHook;

    /**
     * Gets the value of the microphone property.
     * 
     * @return possible object is {@link AudioDeviceType }
     * 
     */
    public AudioDeviceType getMicrophone() {
        return microphone;
    }

    /**
     * Sets the value of the microphone property.
     * 
     * @param value allowed object is {@link AudioDeviceType }
     * 
     */
    public void setMicrophone(AudioDeviceType value) {
        this.microphone = value;
    }

    /**
     * Gets the value of the speaker property.
     * 
     * @return possible object is {@link AudioDeviceType }
     * 
     */
    public AudioDeviceType getSpeaker() {
        return speaker;
    }

    /**
     * Sets the value of the speaker property.
     * 
     * @param value allowed object is {@link AudioDeviceType }
     * 
     */
    public void setSpeaker(AudioDeviceType value) {
        this.speaker = value;
    }

    /**
     * Gets the value of the offHook property.
     * 
     */
    public boolean isOffHook() {
        // False is also the default when no value was ever set.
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
