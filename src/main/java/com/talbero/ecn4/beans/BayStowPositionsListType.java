package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Bay/block stow position list.
 * 
 * <p>Java class for BayStowPositionsListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType name="BayStowPositionsListType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="StowPosition" type="BayStowPositionType" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *       <attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BayStowPositionsListType", namespace = "http://www.aps-technology.com", propOrder = {
    "stowPosition"
})
public class BayStowPositionsListType
    implements Serializable
{

    // Zero or more stow positions; the list is created lazily on first access.
    @XmlElement(name = "StowPosition", namespace = "http://www.aps-technology.com")
    protected List<BayStowPositionType> stowPosition;
    // xs:unsignedInt (0 to 4294967295) exceeds int, so a long is used; for example 3000000000
    // would be negative as an int.
    @XmlAttribute(name = "name", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long name;

    /**
     * Gets the value of the stowPosition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stowPosition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStowPosition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BayStowPositionType }
     * 
     * 
     */
    public List<BayStowPositionType> getStowPosition() {
        // Lazy creation means an absent StowPosition list reads back as empty, never null.
        if (stowPosition == null) {
            stowPosition = new ArrayList<>();
        }
        return this.stowPosition;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public long getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     */
    public void setName(long value) {
        // No range check; negative values or values over 4294967295 would fall outside unsignedInt
        // on output.
        this.name = value;
    }

}
