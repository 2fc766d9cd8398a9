package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple audio device volume and mute status.
 * 
 * <p>Java class for AudioDeviceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType name="AudioDeviceType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <attribute name="mute" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       <attribute name="level" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioDeviceType", namespace = "http://www.aps-technology.com")
public class AudioDeviceType
    implements Serializable
{

    /**
     * Primitive fields default to false and 0 when the attribute is missing, so absence cannot be
     * told apart from a real false or zero.
     */
    @XmlAttribute(name = "mute", required = true)
    protected boolean mute;
    /**
     * Signed 32 bit int from xs:int; no range is enforced here.
     */
    @XmlAttribute(name = "level", required = true)
    protected int level;

    /**
     * Gets the value of the mute property.
     * 
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * Sets the value of the mute property.
     * 
     */
    public void setMute(boolean value) {
        this.mute = value;
    }

    /**
     * Gets the value of the level property.
     * 
     */
    public int getLevel() {
        return level;
    }

    /**
     * Sets the value of the level property.
     * 
     */
    public void setLevel(int value) {
        this.level = value;
    }

}
