package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element CODA, based on OCREventMessage. Crane, Move and the Spreader list are required;
 * Location and VesselVoyage may be omitted. Output order follows propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "crane",
    "location",
    "vesselVoyage",
    "move",
    "spreader"
})
@XmlRootElement(name = "CODA", namespace = "http://www.aps-technology.com")
public class CODA
    extends OCREventMessage
    implements Serializable
{

    @XmlElement(name = "Crane", namespace = "http://www.aps-technology.com", required = true)
    protected CraneType crane;
    // Optional elements; they stay null when missing, so callers must check them.
    @XmlElement(name = "Location", namespace = "http://www.aps-technology.com")
    protected LocationType location;
    @XmlElement(name = "VesselVoyage", namespace = "http://www.aps-technology.com")
    protected VesselVoyageType vesselVoyage;
    @XmlElement(name = "Move", namespace = "http://www.aps-technology.com", required = true)
    protected Move move;
    // Written as repeated Spreader elements with no wrapper.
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
     * Gets the value of the location property.
     * 
     * @return
     *     possible object is
     *     {@link LocationType }
     *     
     */
    public LocationType getLocation() {
        return location;
    }

    /**
     * Sets the value of the location property.
     * 
     * @param value
     *     allowed object is
     *     {@link LocationType }
     *     
     */
    public void setLocation(LocationType value) {
        this.location = value;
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
     * Gets the value of the move property.
     * 
     * @return
     *     possible object is
     *     {@link Move }
     *     
     */
    public Move getMove() {
        return move;
    }

    /**
     * Sets the value of the move property.
     * 
     * @param value
     *     allowed object is
     *     {@link Move }
     *     
     */
    public void setMove(Move value) {
        this.move = value;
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
        // Lazy creation keeps the result non-null and the list live.
        if (spreader == null) {
            spreader = new ArrayList<Spreader>();
        }
        return this.spreader;
    }


    // Move element. The start and end times and the locations are raw strings; only movetype and
    // spreadersize are typed.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Move implements Serializable
    {

        /**
         * Neither time is parsed, so nothing checks that endtime comes after starttime.
         */
        @XmlAttribute(name = "starttime", required = true)
        protected String starttime;
        @XmlAttribute(name = "endtime", required = true)
        protected String endtime;
        @XmlAttribute(name = "movetype", required = true)
        protected CraneMoveType movetype;
        @XmlAttribute(name = "spreadersize", required = true)
        protected SpreaderSizeType spreadersize;
        /**
         * Optional attributes; null when absent.
         */
        @XmlAttribute(name = "startLocation")
        protected String startLocation;
        @XmlAttribute(name = "endLocation")
        protected String endLocation;

        /**
         * Gets the value of the starttime property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getStarttime() {
            return starttime;
        }

        /**
         * Sets the value of the starttime property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setStarttime(String value) {
            this.starttime = value;
        }

        /**
         * Gets the value of the endtime property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getEndtime() {
            return endtime;
        }

        /**
         * Sets the value of the endtime property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setEndtime(String value) {
            this.endtime = value;
        }

        /**
         * Gets the value of the movetype property.
         * 
         * @return
         *     possible object is
         *     {@link CraneMoveType }
         *     
         */
        public CraneMoveType getMovetype() {
            return movetype;
        }

        /**
         * Sets the value of the movetype property.
         * 
         * @param value
         *     allowed object is
         *     {@link CraneMoveType }
         *     
         */
        public void setMovetype(CraneMoveType value) {
            this.movetype = value;
        }

        /**
         * Gets the value of the spreadersize property.
         * 
         * @return
         *     possible object is
         *     {@link SpreaderSizeType }
         *     
         */
        public SpreaderSizeType getSpreadersize() {
            return spreadersize;
        }

        /**
         * Sets the value of the spreadersize property.
         * 
         * @param value
         *     allowed object is
         *     {@link SpreaderSizeType }
         *     
         */
        public void setSpreadersize(SpreaderSizeType value) {
            this.spreadersize = value;
        }

        /**
         * Gets the value of the startLocation property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getStartLocation() {
            return startLocation;
        }

        /**
         * Sets the value of the startLocation property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setStartLocation(String value) {
            this.startLocation = value;
        }

        /**
         * Gets the value of the endLocation property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getEndLocation() {
            return endLocation;
        }

        /**
         * Sets the value of the endLocation property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setEndLocation(String value) {
            this.endLocation = value;
        }

    }


    // CODA's Spreader, which holds two separate repeated lists. In propOrder, all Container
    // elements come before any MatchMaker element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "container",
        "matchMaker"
    })
    public static class Spreader implements Serializable
    {

        @XmlElement(name = "Container", namespace = "http://www.aps-technology.com")
        protected java.util.List<CraneContainerScanElemType> container;
        @XmlElement(name = "MatchMaker", namespace = "http://www.aps-technology.com")
        protected java.util.List<CraneMMScanElemType> matchMaker;
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "area", required = true)
        protected String area;
        // A primitive int declared as unsignedShort. A missing attribute reads as 0, and nothing
        // here enforces the 0 to 65535 range.
        @XmlAttribute(name = "weight", required = true)
        @XmlSchemaType(name = "unsignedShort")
        protected int weight;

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
            // Both list getters create their list on first call, so neither ever returns null.
            if (container == null) {
                container = new ArrayList<CraneContainerScanElemType>();
            }
            return this.container;
        }

        /**
         * Gets the value of the matchMaker property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the matchMaker property.</p>
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getMatchMaker().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link CraneMMScanElemType }
         * 
         * 
         */
        public java.util.List<CraneMMScanElemType> getMatchMaker() {
            if (matchMaker == null) {
                matchMaker = new ArrayList<CraneMMScanElemType>();
            }
            return this.matchMaker;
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

        /**
         * Gets the value of the weight property.
         * 
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Sets the value of the weight property.
         * 
         */
        public void setWeight(int value) {
            this.weight = value;
        }

    }

}
