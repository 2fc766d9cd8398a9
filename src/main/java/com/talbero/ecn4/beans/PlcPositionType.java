package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PlcPositionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PlcPositionType">
 *   &lt;simpleContent>
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema>anyType">
 *       &lt;attribute name="trolley" use="required" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="hoist" use="required" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *     &lt;/restriction>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlcPositionType", namespace = "http://www.aps-technology.com")
public class PlcPositionType
    implements Serializable
{

    /**
     * BigDecimal keeps decimal text exactly, e.g. "12.50" keeps its scale of 2, with no binary
     * rounding.
     */
    @XmlAttribute(name = "trolley", required = true)
    protected BigDecimal trolley;
    /**
     * Both attributes are required in the schema but may still be null in memory; a null one is
     * not written.
     */
    @XmlAttribute(name = "hoist", required = true)
    protected BigDecimal hoist;

    /**
     * Gets the value of the trolley property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getTrolley() {
        // Compare with compareTo, not equals, because 12.5 and 12.50 are not equal under equals.
        return trolley;
    }

    /**
     * Sets the value of the trolley property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setTrolley(BigDecimal value) {
        // Stored as given. The unit and range are not defined here.
        this.trolley = value;
    }

    /**
     * Gets the value of the hoist property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getHoist() {
        // May be null when read from input that left it out.
        return hoist;
    }

    /**
     * Sets the value of the hoist property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setHoist(BigDecimal value) {
        // Null leaves out the required hoist attribute.
        this.hoist = value;
    }

}
