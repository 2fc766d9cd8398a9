package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element CODC: Crane, an optional VesselVoyage, then repeated Spreader elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "crane",
    "vesselVoyage",
    "spreader"
})
@XmlRootElement(name = "CODC", namespace = "http://www.aps-technology.com")
public class CODC
    extends OCREventMessage
    implements Serializable
{

    @XmlElement(name = "Crane", namespace = "http://www.aps-technology.com", required = true)
    protected CraneType crane;
    // Optional; stays null when absent.
    @XmlElement(name = "VesselVoyage", namespace = "http://www.aps-technology.com")
    protected VesselVoyageType vesselVoyage;
    @XmlElement(name = "Spreader", namespace = "http://www.aps-technology.com", required = true)
    protected java.util.List<Spreader> spreader;

    /**
     * Gets the value of the crane property.
     * 
     * @return
     *     possible object is
     *     {@link CraneType }
     *     
     */
    public CraneType getCrane() {
        return crane;
    }

    /**
     * Sets the value of the crane property.
     * 
     * @param value
     *     allowed object is
     *     {@link CraneType }
     *     
     */
    public void setCrane(CraneType value) {
        this.crane = value;
    }

    /**
     * Gets the value of the vesselVoyage property.
     * 
     * @return
     *     possible object is
     *     {@link VesselVoyageType }
     *     
     */
    public VesselVoyageType getVesselVoyage() {
        return vesselVoyage;
    }

    /**
     * Sets the value of the vesselVoyage property.
     * 
     * @param value
     *     allowed object is
     *     {@link VesselVoyageType }
     *     
     */
    public void setVesselVoyage(VesselVoyageType value) {
        this.vesselVoyage = value;
    }

    /**
     * Gets the value of the spreader property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the spreader property.</p>
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSpreader().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Spreader }
     * 
     * 
     */
    public java.util.List<Spreader> getSpreader() {
        if (spreader == null) {
            spreader = new ArrayList<Spreader>();
        }
        return this.spreader;
    }


    // CODC's Spreader holds only the Container list. It has no weight and no MatchMaker, unlike
    // CODA's.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "container"
    })
    public static class Spreader implements Serializable
    {

        @XmlElement(name = "Container", namespace = "http://www.aps-technology.com")
        protected java.util.List<CraneContainerScanElemType> container;
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "area", required = true)
        protected String area;

        /**
         * Gets the value of the container property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the container property.</p>
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getContainer().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link CraneContainerScanElemType }
         * 
         * 
         */
        public java.util.List<CraneContainerScanElemType> getContainer() {
            // Lazily created, so the getter never returns null and additions land in the
            // marshalled message.
            if (container == null) {
                container = new ArrayList<CraneContainerScanElemType>();
            }
            return this.container;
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
         * Gets the value of the area property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getArea() {
            return area;
        }

        /**
         * Sets the value of the area property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setArea(String value) {
            this.area = value;
        }

    }

}
