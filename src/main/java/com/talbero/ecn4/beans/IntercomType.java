package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IntercomType complex type.
 * 
 *         <pre>
 * &lt;complexType name="IntercomType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Microphone" type="{http://www.aps-technology.com}AudioDeviceType"/>
 *         &lt;element name="Speaker" type="{http://www.aps-technology.com}AudioDeviceType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntercomType", namespace = "http://www.aps-technology.com", propOrder = {"microphone", "speaker"})
public class IntercomType implements Serializable {

    // propOrder puts Microphone before Speaker on output. Both are required elements, so a null
    // one yields a document that breaks the schema.
    @XmlElement(name = "Microphone", namespace = "http://www.aps-technology.com", required = true)
    protected AudioDeviceType microphone;
    // Both fields share one type, so only the element name tells the two devices apart.
    @XmlElement(name = "Speaker", namespace = "http://www.aps-technology.com", required = true)
    protected AudioDeviceType speaker;

    /**
     * Gets the value of the microphone property.
     * 
     * @return
     *         possible object is {@link AudioDeviceType }
     * 
     */
    public AudioDeviceType getMicrophone() {
        return microphone;
    }

    /**
     * Sets the value of the microphone property.
     * 
     * @param value
     *            allowed object is {@link AudioDeviceType }
     * 
     */
    public void setMicrophone(AudioDeviceType value) {
        this.microphone = value;
    }

    /**
     * Gets the value of the speaker property.
     * 
     * @return
     *         possible object is {@link AudioDeviceType }
     * 
     */
    public AudioDeviceType getSpeaker() {
        return speaker;
    }

    /**
     * Sets the value of the speaker property.
     * 
     * @param value
     *            allowed object is {@link AudioDeviceType }
     * 
     */
    public void setSpeaker(AudioDeviceType value) {
        this.speaker = value;
    }

}
