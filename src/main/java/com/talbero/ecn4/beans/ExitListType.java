package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ExitListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ExitListType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}EntryListType">
 *       &lt;attribute name="empties" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExitListType", namespace = "http://www.aps-technology.com")
public class ExitListType
    extends EntryListType
    implements Serializable
{

    /**
     * The schema declares empties as a positiveInteger, but the setter accepts zero, negative
     * values and null. The attribute is optional, so null means it is left out. BigInteger keeps
     * the schema's unbounded range.
     */
    @XmlAttribute(name = "empties")
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger empties;

    /**
     * Gets the value of the empties property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getEmpties() {
        return empties;
    }

    /**
     * Sets the value of the empties property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setEmpties(BigInteger value) {
        // No check is made that the value is greater than zero.
        this.empties = value;
    }

}
