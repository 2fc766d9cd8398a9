package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "portal",
    "location",
    "move",
    "car",
    "well"
})
@XmlRootElement(name = "RODA", namespace = "http://www.aps-technology.com")
public class RODA
    extends OCREventMessage
    implements Serializable
{

    // Required elements in this class are not enforced without schema validation, so getters may
    // still return null.
    @XmlElement(name = "Portal", namespace = "http://www.aps-technology.com", required = true)
    protected Portal portal;
    // Only optional element in this message; null means no Location was sent.
    @XmlElement(name = "Location", namespace = "http://www.aps-technology.com")
    protected LocationType location;
    @XmlElement(name = "Move", namespace = "http://www.aps-technology.com", required = true)
    protected Move move;
    @XmlElement(name = "Car", namespace = "http://www.aps-technology.com", required = true)
    protected Car car;
    // The schema requires at least one Well, but the list can be empty or null before first
    // access.
    @XmlElement(name = "Well", namespace = "http://www.aps-technology.com", required = true)
    protected List<Well> well;

    /**
     * Gets the value of the portal property.
     * 
     * @return
     *     possible object is
     *     {@link Portal }
     *     
     */
    public Portal getPortal() {
        return portal;
    }

    /**
     * Sets the value of the portal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Portal }
     *     
     */
    public void setPortal(Portal value) {
        this.portal = value;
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
     * Gets the value of the car property.
     * 
     * @return
     *     possible object is
     *     {@link Car }
     *     
     */
    public Car getCar() {
        return car;
    }

    /**
     * Sets the value of the car property.
     * 
     * @param value
     *     allowed object is
     *     {@link Car }
     *     
     */
    public void setCar(Car value) {
        this.car = value;
    }

    /**
     * Gets the value of the well property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a &lt;CODE>set&lt;/CODE> method for the well property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWell().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Well }
     * 
     * 
     */
    public List<Well> getWell() {
        // Lazy creation means this getter never returns null, even when no Well elements were
        // read.
        if (well == null) {
            well = new ArrayList<Well>();
        }
        // Live list: changes made through it are part of what gets marshalled.
        return this.well;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Car
        implements Serializable
    {

        /**
         * Each required attribute here is unchecked on unmarshal without validation.
         */
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "orientation", required = true)
        protected CarOrientationType orientation;
        /**
         * A primitive long, so a missing wells attribute reads as 0 and cannot be told apart from
         * an explicit 0.
         */
        @XmlAttribute(name = "wells", required = true)
        protected long wells;
        /**
         * Declared positiveInteger, but the setter accepts zero, negatives or null; only schema
         * validation would reject them.
         */
        @XmlAttribute(name = "axles", required = true)
        @XmlSchemaType(name = "positiveInteger")
        protected BigInteger axles;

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

        /**
         * Gets the value of the wells property.
         * 
         */
        public long getWells() {
            // Returns 0 when the attribute was absent, never null.
            return wells;
        }

        /**
         * Sets the value of the wells property.
         * 
         */
        public void setWells(long value) {
            this.wells = value;
        }

        /**
         * Gets the value of the axles property.
         * 
         * @return
         *     possible object is
         *     {@link BigInteger }
         *     
         */
        public BigInteger getAxles() {
            return axles;
        }

        /**
         * Sets the value of the axles property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *     
         */
        public void setAxles(BigInteger value) {
            this.axles = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Move
        implements Serializable
    {

        /**
         * Both times are held as unparsed strings, so no ordering between start and end is checked
         * here.
         */
        @XmlAttribute(name = "starttime", required = true)
        protected String starttime;
        @XmlAttribute(name = "endtime", required = true)
        protected String endtime;
        /**
         * An unrecognised move type value unmarshals to null.
         */
        @XmlAttribute(name = "movetype", required = true)
        protected RailMoveType movetype;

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
         *     {@link RailMoveType }
         *     
         */
        public RailMoveType getMovetype() {
            return movetype;
        }

        /**
         * Sets the value of the movetype property.
         * 
         * @param value
         *     allowed object is
         *     {@link RailMoveType }
         *     
         */
        public void setMovetype(RailMoveType value) {
            this.movetype = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Portal
        implements Serializable
    {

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


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "container"
    })
    public static class Well
        implements Serializable
    {

        // Optional and repeatable: a well may hold no Container elements at all.
        @XmlElement(name = "Container", namespace = "http://www.aps-technology.com")
        protected List<RailContainerScanElemType> container;
        @XmlAttribute(name = "name", required = true)
        protected WellNameType name;
        // Primitive long, so an absent count reads as 0; nothing ties it to the size of the
        // container list.
        @XmlAttribute(name = "containers", required = true)
        protected long containers;
        // A boxed Long so that absence stays null; declared unsignedInt, so values above
        // 4294967295 or below 0 are not rejected by the setter.
        @XmlAttribute(name = "weight")
        @XmlSchemaType(name = "unsignedInt")
        protected Long weight;

        /**
         * Gets the value of the container property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a &lt;CODE>set&lt;/CODE> method for the container property.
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
         * {@link RailContainerScanElemType }
         * 
         * 
         */
        public List<RailContainerScanElemType> getContainer() {
            // Lazy creation makes this getter safe to call on an unmarshalled well with no
            // containers.
            if (container == null) {
                container = new ArrayList<RailContainerScanElemType>();
            }
            return this.container;
        }

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link WellNameType }
         *     
         */
        public WellNameType getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link WellNameType }
         *     
         */
        public void setName(WellNameType value) {
            this.name = value;
        }

        /**
         * Gets the value of the containers property.
         * 
         */
        public long getContainers() {
            return containers;
        }

        /**
         * Sets the value of the containers property.
         * 
         */
        public void setContainers(long value) {
            this.containers = value;
        }

        /**
         * Gets the value of the weight property.
         * 
         * @return
         *     possible object is
         *     {@link Long }
         *     
         */
        public Long getWeight() {
            return weight;
        }

        /**
         * Sets the value of the weight property.
         * 
         * @param value
         *     allowed object is
         *     {@link Long }
         *     
         */
        public void setWeight(Long value) {
            this.weight = value;
        }

    }

}
