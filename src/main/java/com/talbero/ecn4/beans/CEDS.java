package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element CEDS, bound by field rather than by accessor, so JAXB reads and writes the fields
 * directly and the getters and setters below are bypassed during marshalling. propOrder fixes
 * child element order on output: Crane, EventTime, GantryPosition, then one or more Spreader
 * elements. Reordering the list changes the XML produced.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "crane",
    "eventTime",
    "gantryPosition",
    "spreader"
})
@XmlRootElement(name = "CEDS", namespace = "http://www.aps-technology.com")
public class CEDS
    extends APSEventMessage
    implements Serializable
{

    // Marked required, but JAXB does not reject a null here when unmarshalling unless schema
    // validation is turned on; callers should still expect null.
    @XmlElement(name = "Crane", namespace = "http://www.aps-technology.com", required = true)
    protected CraneType crane;
    // Kept as a plain String, not a date type, so no parsing or format check happens on the way in
    // or out; any text in EventTime is accepted as is.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    @XmlElement(name = "GantryPosition", namespace = "http://www.aps-technology.com", required = true)
    protected GantryPosition gantryPosition;
    // Every entry is written as its own repeated Spreader element in the same namespace. No
    // wrapper element surrounds the list.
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
     * Gets the value of the eventTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventTime() {
        return eventTime;
    }

    /**
     * Sets the value of the eventTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEventTime(String value) {
        this.eventTime = value;
    }

    /**
     * Gets the value of the gantryPosition property.
     * 
     * @return
     *     possible object is
     *     {@link GantryPosition }
     *     
     */
    public GantryPosition getGantryPosition() {
        return gantryPosition;
    }

    /**
     * Sets the value of the gantryPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link GantryPosition }
     *     
     */
    public void setGantryPosition(GantryPosition value) {
        this.gantryPosition = value;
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
        // Created lazily so the getter never returns null. An object built in code with no
        // spreaders still hands back an empty, modifiable list.
        if (spreader == null) {
            // The new list is stored in the field, so items added through the returned reference
            // are marshalled with this message.
            spreader = new ArrayList<Spreader>();
        }
        return this.spreader;
    }


    // Anonymous nested type holding the GantryPosition element. Both coordinates are XML
    // attributes, not child elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class GantryPosition implements Serializable
    {

        /**
         * A primitive double cannot be null. If the attribute is absent it reads as 0.0, so a
         * missing value cannot be told apart from a real zero.
         */
        @XmlAttribute(name = "latitude", required = true)
        protected double latitude;
        @XmlAttribute(name = "longitude", required = true)
        protected double longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double value) {
            this.latitude = value;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double value) {
            this.longitude = value;
        }

    }


    // Anonymous nested type for one Spreader element. State, RawPosition and AdjPosition are
    // written in that order as children, with area and name as attributes.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "state",
        "rawPosition",
        "adjPosition"
    })
    public static class Spreader implements Serializable
    {

        @XmlElement(name = "State", namespace = "http://www.aps-technology.com", required = true)
        protected State state;
        @XmlElement(name = "RawPosition", namespace = "http://www.aps-technology.com", required = true)
        protected RawPosition rawPosition;
        @XmlElement(name = "AdjPosition", namespace = "http://www.aps-technology.com", required = true)
        protected AdjPosition adjPosition;
        // The area and name attributes are free text; this class does not check them against any
        // fixed set.
        @XmlAttribute(name = "area", required = true)
        protected String area;
        @XmlAttribute(name = "name", required = true)
        protected String name;

        /**
         * Gets the value of the state property.
         * 
         * @return
         *     possible object is
         *     {@link State }
         *     
         */
        public State getState() {
            return state;
        }

        /**
         * Sets the value of the state property.
         * 
         * @param value
         *     allowed object is
         *     {@link State }
         *     
         */
        public void setState(State value) {
            this.state = value;
        }

        /**
         * Gets the value of the rawPosition property.
         * 
         * @return
         *     possible object is
         *     {@link RawPosition }
         *     
         */
        public RawPosition getRawPosition() {
            return rawPosition;
        }

        /**
         * Sets the value of the rawPosition property.
         * 
         * @param value
         *     allowed object is
         *     {@link RawPosition }
         *     
         */
        public void setRawPosition(RawPosition value) {
            this.rawPosition = value;
        }

        /**
         * Gets the value of the adjPosition property.
         * 
         * @return
         *     possible object is
         *     {@link AdjPosition }
         *     
         */
        public AdjPosition getAdjPosition() {
            return adjPosition;
        }

        /**
         * Sets the value of the adjPosition property.
         * 
         * @param value
         *     allowed object is
         *     {@link AdjPosition }
         *     
         */
        public void setAdjPosition(AdjPosition value) {
            this.adjPosition = value;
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


        // Same shape as RawPosition, but a separate class, so the two cannot be swapped without a
        // conversion.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class AdjPosition implements Serializable
        {

            /**
             * BigInteger holds any integer size and stays null when the attribute is absent,
             * unlike the primitive fields elsewhere.
             */
            @XmlAttribute(name = "trolley", required = true)
            protected BigInteger trolley;
            @XmlAttribute(name = "hoist", required = true)
            protected BigInteger hoist;

            /**
             * Gets the value of the trolley property.
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getTrolley() {
                return trolley;
            }

            /**
             * Sets the value of the trolley property.
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setTrolley(BigInteger value) {
                this.trolley = value;
            }

            /**
             * Gets the value of the hoist property.
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getHoist() {
                return hoist;
            }

            /**
             * Sets the value of the hoist property.
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setHoist(BigInteger value) {
                this.hoist = value;
            }

        }


        // Same shape as AdjPosition, but a separate class; the two positions arrive as distinct
        // child elements.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class RawPosition implements Serializable
        {

            @XmlAttribute(name = "trolley", required = true)
            protected BigInteger trolley;
            @XmlAttribute(name = "hoist", required = true)
            protected BigInteger hoist;

            /**
             * Gets the value of the trolley property.
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getTrolley() {
                return trolley;
            }

            /**
             * Sets the value of the trolley property.
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setTrolley(BigInteger value) {
                this.trolley = value;
            }

            /**
             * Gets the value of the hoist property.
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getHoist() {
                return hoist;
            }

            /**
             * Sets the value of the hoist property.
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setHoist(BigInteger value) {
                this.hoist = value;
            }

        }


        // Spreader state carried entirely in attributes on an empty State element.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class State implements Serializable
        {

            @XmlAttribute(name = "twistlock", required = true)
            protected TwistlockStateType twistlock;
            /**
             * size is kept as a String here. CODA.Move uses SpreaderSizeType for its spreadersize
             * attribute, so the two are not directly comparable.
             */
            @XmlAttribute(name = "size", required = true)
            protected String size;
            /**
             * A primitive boolean reads as false when the attribute is missing, which looks the
             * same as an explicit "false".
             */
            @XmlAttribute(name = "landed", required = true)
            protected boolean landed;

            /**
             * Gets the value of the twistlock property.
             * 
             * @return
             *     possible object is
             *     {@link TwistlockStateType }
             *     
             */
            public TwistlockStateType getTwistlock() {
                return twistlock;
            }

            /**
             * Sets the value of the twistlock property.
             * 
             * @param value
             *     allowed object is
             *     {@link TwistlockStateType }
             *     
             */
            public void setTwistlock(TwistlockStateType value) {
                this.twistlock = value;
            }

            /**
             * Gets the value of the size property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getSize() {
                return size;
            }

            /**
             * Sets the value of the size property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setSize(String value) {
                this.size = value;
            }

            /**
             * Gets the value of the landed property.
             * 
             */
            public boolean isLanded() {
                return landed;
            }

            /**
             * Sets the value of the landed property.
             * 
             */
            public void setLanded(boolean value) {
                this.landed = value;
            }

        }

    }

}
