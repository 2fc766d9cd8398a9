package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LaneMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LaneMessage">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Sender" type="{http://www.aps-technology.com}SenderInfoType" minOccurs="0"/>
 *         &lt;element name="Lane" type="{http://www.aps-technology.com}LaneKeyType" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.aps-technology.com}LaneName" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="msgid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="tranid" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="msgtime" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LaneMessage", namespace = "http://www.aps-technology.com", propOrder = {
    "sender",
    "lane",
    "name"
})
@XmlSeeAlso({
    // Registers the subtypes so that JAXB can bind them from this base class; a type left off this
    // list is unknown to the context.
    LDLAType.class,
    LaneControlMessage.class,
    LaneStatusMessage.class
})
public class LaneMessage
    implements Serializable
{

    // All three elements are optional and come out in propOrder: Sender, Lane, Name. Null fields
    // are omitted.
    @XmlElement(name = "Sender", namespace = "http://www.aps-technology.com")
    protected SenderInfoType sender;
    // Schema type LaneKeyType is bound to a plain String, so no format is checked on this side.
    @XmlElement(name = "Lane", namespace = "http://www.aps-technology.com")
    protected String lane;
    // Schema type LaneName is also a plain String.
    @XmlElement(name = "Name", namespace = "http://www.aps-technology.com")
    protected String name;
    // All three attributes are optional strings, written only when not null.
    @XmlAttribute(name = "msgid")
    protected String msgid;
    // OCREventMessage also declares a tranid attribute; the two are separate fields.
    @XmlAttribute(name = "tranid")
    protected String tranid;
    // Kept as raw text; no date parsing or format check happens here.
    @XmlAttribute(name = "msgtime")
    protected String msgtime;

    /**
     * Gets the value of the sender property.
     * 
     * @return
     *     possible object is
     *     {@link SenderInfoType }
     *     
     */
    public SenderInfoType getSender() {
        // Null when the Sender element was absent.
        return sender;
    }

    /**
     * Sets the value of the sender property.
     * 
     * @param value
     *     allowed object is
     *     {@link SenderInfoType }
     *     
     */
    public void setSender(SenderInfoType value) {
        // Stores the reference; it is not copied.
        this.sender = value;
    }

    /**
     * Gets the value of the lane property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLane() {
        // Raw lane key text, or null.
        return lane;
    }

    /**
     * Sets the value of the lane property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLane(String value) {
        // Not validated against any lane list.
        this.lane = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        // Null when the Name element was absent.
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        // Stored as given; the length or format LaneName may require is not checked here.
        this.name = value;
    }

    /**
     * Gets the value of the msgid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMsgid() {
        // Null if the msgid attribute was absent; uniqueness is not enforced here.
        return msgid;
    }

    /**
     * Sets the value of the msgid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMsgid(String value) {
        // Setting null drops the attribute from the output.
        this.msgid = value;
    }

    /**
     * Gets the value of the tranid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTranid() {
        // Null when absent; nothing pairs it with other messages here.
        return tranid;
    }

    /**
     * Sets the value of the tranid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTranid(String value) {
        // Written as an attribute only when not null.
        this.tranid = value;
    }

    /**
     * Gets the value of the msgtime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMsgtime() {
        // The string is returned exactly as received, with no time conversion.
        return msgtime;
    }

    /**
     * Sets the value of the msgtime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMsgtime(String value) {
        // No format check; the caller chooses the time text.
        this.msgtime = value;
    }

}
