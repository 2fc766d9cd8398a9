package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The crane of a crane message, e.g. {@code <Crane name="K31"/>}. The name attribute is required by the
 * schema, but the setter stores null without complaint.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CraneType", namespace = "http://www.aps-technology.com")
public class CraneType
    implements Serializable
{

    /**
     * JAXB uses required only for the schema. Marshalling a null name leaves the attribute out,
     * and unmarshalling without a schema set accepts an element that lacks it.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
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
        this.name = value;
    }

}
