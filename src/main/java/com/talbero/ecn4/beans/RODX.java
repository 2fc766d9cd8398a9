package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "correction"
})
@XmlRootElement(name = "RODX", namespace = "http://www.aps-technology.com")
public class RODX
    extends OCREventMessage
    implements Serializable
{

    // The schema requires at least one Correction, but an empty list still marshals without error.
    @XmlElement(name = "Correction", namespace = "http://www.aps-technology.com", required = true)
    protected List<Correction> correction;

    /**
     * Gets the value of the correction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a &lt;CODE>set&lt;/CODE> method for the correction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCorrection().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Correction }
     * 
     * 
     */
    public List<Correction> getCorrection() {
        // Lazy creation means callers always get a list, never null.
        if (correction == null) {
            correction = new ArrayList<Correction>();
        }
        return this.correction;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Correction
        implements Serializable
    {

        // The element text; may be null or empty when only attributes were sent.
        @XmlValue
        protected String value;
        // Required attributes are not checked without validation and may still be null.
        @XmlAttribute(name = "ghostID", required = true)
        protected String ghostID;
        @XmlAttribute(name = "type", required = true)
        protected RailEquipmentType type;
        // Optional attributes stay null when absent.
        @XmlAttribute(name = "well")
        protected WellNameType well;
        @XmlAttribute(name = "orientation")
        protected CarOrientationType orientation;

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the ghostID property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getGhostID() {
            return ghostID;
        }

        /**
         * Sets the value of the ghostID property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setGhostID(String value) {
            this.ghostID = value;
        }

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link RailEquipmentType }
         *     
         */
        public RailEquipmentType getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link RailEquipmentType }
         *     
         */
        public void setType(RailEquipmentType value) {
            this.type = value;
        }

        /**
         * Gets the value of the well property.
         * 
         * @return
         *     possible object is
         *     {@link WellNameType }
         *     
         */
        public WellNameType getWell() {
            return well;
        }

        /**
         * Sets the value of the well property.
         * 
         * @param value
         *     allowed object is
         *     {@link WellNameType }
         *     
         */
        public void setWell(WellNameType value) {
            this.well = value;
        }

        /**
         * Gets the value of the orientation property.
         * 
         * @return
         *     possible object is
         *     {@link CarOrientationType }
         *     
         */
        public CarOrientationType getOrientation() {
            return orientation;
        }

        /**
         * Sets the value of the orientation property.
         * 
         * @param value
         *     allowed object is
         *     {@link CarOrientationType }
         *     
         */
        public void setOrientation(CarOrientationType value) {
            this.orientation = value;
        }

    }

}
