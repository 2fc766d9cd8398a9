package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Bay container stow position.
 * 
 * <p>Java class for BayStowPositionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType name="BayStowPositionType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="cell" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
 *       <attribute name="tier" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BayStowPositionType", namespace = "http://www.aps-technology.com")
public class BayStowPositionType
    implements Serializable
{

    @XmlAttribute(name = "name", required = true)
    protected String name;
    /**
     * xs:unsignedByte (0 to 255) does not fit a Java byte, so a short holds it; for example 200
     * would overflow a byte to negative 56.
     */
    @XmlAttribute(name = "cell", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short cell;
    /**
     * Same unsignedByte mapping as cell; the setter does not check the 0 to 255 range.
     */
    @XmlAttribute(name = "tier", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short tier;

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

    /**
     * Gets the value of the cell property.
     * 
     */
    public short getCell() {
        return cell;
    }

    /**
     * Sets the value of the cell property.
     * 
     */
    public void setCell(short value) {
        this.cell = value;
    }

    /**
     * Gets the value of the tier property.
     * 
     */
    public short getTier() {
        return tier;
    }

    /**
     * Sets the value of the tier property.
     * 
     */
    public void setTier(short value) {
        this.tier = value;
    }

}
