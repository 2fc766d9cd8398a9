package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * APS system message base class
 * 
 * <p>Java class for APSSystemMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType name="APSSystemMessage">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Sender" type="senderInfoType" minOccurs="0"/>
 *       </sequence>
 *       <attribute name="msgid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="msgtime" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="vendor" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "APSSystemMessage", namespace = "http://www.aps-technology.com", propOrder = {
    "sender"
})
@XmlSeeAlso({
    // Listing subclasses lets a context built on this base class also unmarshal these root
    // elements.
    HBTA.class,
    ACKA.class
})
public class APSSystemMessage
    implements Serializable
{

    // Optional element; null when the message carries no Sender.
    @XmlElement(name = "Sender", namespace = "http://www.aps-technology.com")
    protected SenderInfoType sender;
    // Required only at schema level; without validation a missing msgid leaves this field null.
    @XmlAttribute(name = "msgid", required = true)
    protected String msgid;
    // Stored as raw text with no date parsing, unlike the dateTime typed msgtime on Alert.
    @XmlAttribute(name = "msgtime", required = true)
    protected String msgtime;
    @XmlAttribute(name = "vendor")
    protected String vendor;

    /**
     * Gets the value of the sender property.
     * 
     * @return
     *     possible object is
     *     {@link SenderInfoType }
     *     
     */
    public SenderInfoType getSender() {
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
        this.sender = value;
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
        this.msgid = value;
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
        this.msgtime = value;
    }

    /**
     * Gets the value of the vendor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Sets the value of the vendor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVendor(String value) {
        this.vendor = value;
    }

}
