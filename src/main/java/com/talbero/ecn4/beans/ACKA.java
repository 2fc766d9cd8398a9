package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Respond to the receipt of a message from ECN.
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType>
 *   <complexContent>
 *     <extension base="APSSystemMessage">
 *       <sequence>
 *         <element name="Message" minOccurs="0" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *       <attribute name="status" type="msgStatusType" />
 *     </extension>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "message"
})
@XmlRootElement(name = "ACKA", namespace = "http://www.aps-technology.com")
public class ACKA
    extends APSSystemMessage implements Serializable
{

    // The Message element is optional, so after unmarshalling this field stays null when the
    // acknowledgement carries no text.
    @XmlElement(name = "Message", namespace = "http://www.aps-technology.com")
    protected String message;
    // The status attribute is not marked required, so a message without it unmarshals with a null
    // status rather than failing.
    @XmlAttribute(name = "status")
    protected MsgStatusType status;

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link MsgStatusType }
     *     
     */
    public MsgStatusType getStatus() {
        // May be null; callers should check before switching on the status value.
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link MsgStatusType }
     *     
     */
    public void setStatus(MsgStatusType value) {
        this.status = value;
    }

}
