package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OCREventMessage complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OCREventMessage">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}APSEventMessage">
 *       &lt;attribute name="tranid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCREventMessage", namespace = "http://www.aps-technology.com")
@XmlSeeAlso({
    // The listed subclasses inherit the required tranid; each one must be listed here for JAXB to
    // bind it.
    CTDS.class,
    COVA.class,
    CEDT.class,
    CEDA.class,
    CODX.class,
    CODS.class,
    CODM.class,
    CODC.class,
    CODA.class,
    RTVA.class,
    ROVA.class,
    RODX.class,
    RODB.class,
    RODA.class,
    GOVA.class,
    GIDA.class,
    GIRA.class,
    GEDA.class,
    GODL.class,
    GODS.class,
    GODA.class,
    EIDA.class,
    EIRA.class
})
public class OCREventMessage
    extends APSEventMessage
    implements Serializable
{

    // Required on this type. A missing attribute still unmarshals, leaving null, so check before
    // use.
    @XmlAttribute(name = "tranid", required = true)
    protected String tranid;

    /**
     * Gets the value of the tranid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTranid() {
        // May be null if the input left out the attribute.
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
        // Null drops the required attribute from the output.
        this.tranid = value;
    }

}
