package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LaneStatusMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LaneStatusMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneMessage">
 *       &lt;sequence>
 *         &lt;element name="Enabled" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="EventTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LaneStatusMessage", namespace = "http://www.aps-technology.com", propOrder = {
    "enabled",
    "eventTime"
})
@XmlSeeAlso({
    // Each status subtype must appear here for JAXB to bind it through this base type.
    LAVSType.class,
    LAISType.class,
    LPRSType.class,
    LCASType.class,
    LEBSType.class,
    LEPSType.class,
    LRSSType.class,
    LEFSType.class,
    LEKSType.class,
    LERSType.class,
    LELSType.class,
    LEXSType.class,
    LEWSType.class,
    LDSAType.class
})
public class LaneStatusMessage
    extends LaneMessage
    implements Serializable
{

    // Null means not reported. Unlike the control message's Enable, this element is named Enabled.
    @XmlElement(name = "Enabled", namespace = "http://www.aps-technology.com")
    protected Boolean enabled;
    // Event time as free text. The schema type is xs:string, so any format passes.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com")
    protected String eventTime;

    /**
     * Gets the value of the enabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isEnabled() {
        // Unboxing a null result throws NullPointerException.
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnabled(Boolean value) {
        // Null leaves Enabled out of the output.
        this.enabled = value;
    }

    /**
     * Gets the value of the eventTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventTime() {
        // Null when absent; no parsing is done.
        return eventTime;
    }

    /**
     * Sets the value of the eventTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEventTime(String value) {
        // Any string is accepted unchanged.
        this.eventTime = value;
    }

}
