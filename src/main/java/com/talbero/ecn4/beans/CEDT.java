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
 * Root element CEDT. Unlike CEDS it extends OCREventMessage, and it carries exactly one Spreader
 * followed by a Trajectory. Element order follows propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "crane",
    "eventTime",
    "spreader",
    "trajectory"
})
@XmlRootElement(name = "CEDT", namespace = "http://www.aps-technology.com")
public class CEDT
    extends OCREventMessage
    implements Serializable
{

    @XmlElement(name = "Crane", namespace = "http://www.aps-technology.com", required = true)
    protected CraneType crane;
    // Plain String; the time text is neither parsed nor validated.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    // Holds a single Spreader, not a list, so a second Spreader element in the input does not fit
    // this field.
    @XmlElement(name = "Spreader", namespace = "http://www.aps-technology.com", required = true)
    protected Spreader spreader;
    @XmlElement(name = "Trajectory", namespace = "http://www.aps-technology.com", required = true)
    protected Trajectory trajectory;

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
     * Gets the value of the spreader property.
     * 
     * @return
     *     possible object is
     *     {@link Spreader }
     *     
     */
    public Spreader getSpreader() {
        return spreader;
    }

    /**
     * Sets the value of the spreader property.
     * 
     * @param value
     *     allowed object is
     *     {@link Spreader }
     *     
     */
    public void setSpreader(Spreader value) {
        this.spreader = value;
    }

    /**
     * Gets the value of the trajectory property.
     * 
     * @return
     *     possible object is
     *     {@link Trajectory }
     *     
     */
    public Trajectory getTrajectory() {
        return trajectory;
    }

    /**
     * Sets the value of the trajectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link Trajectory }
     *     
     */
    public void setTrajectory(Trajectory value) {
        this.trajectory = value;
    }


    // Only area and name attributes here. This is a different type from CEDS.Spreader, even though
    // both share the simple name Spreader.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Spreader implements Serializable
    {

        @XmlAttribute(name = "area", required = true)
        protected String area;
        @XmlAttribute(name = "name", required = true)
        protected String name;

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

    }


    // Wrapper element Trajectory holding repeated PLCLocation children in document order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "plcLocation"
    })
    public static class Trajectory implements Serializable
    {

        @XmlElement(name = "PLCLocation", namespace = "http://www.aps-technology.com", required = true)
        protected java.util.List<PLCLocation> plcLocation;

        /**
         * Gets the value of the plcLocation property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the pLCLocation property.</p>
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getPLCLocation().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link PLCLocation }
         * 
         * 
         */
        public java.util.List<PLCLocation> getPLCLocation() {
            // Lazily created so callers always get a live, non-null list that they can append to.
            if (plcLocation == null) {
                plcLocation = new ArrayList<PLCLocation>();
            }
            return this.plcLocation;
        }


        // One sampled point in the trajectory. Every value is an attribute and all of them are
        // marked required.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class PLCLocation implements Serializable
        {

            /**
             * time is raw text, so any ordering of points by time relies on list order or on the
             * caller parsing it.
             */
            @XmlAttribute(name = "time", required = true)
            protected String time;
            @XmlAttribute(name = "hoist", required = true)
            protected BigInteger hoist;
            @XmlAttribute(name = "trolley", required = true)
            protected BigInteger trolley;
            @XmlAttribute(name = "containerType", required = true)
            protected String containerType;
            /**
             * landed and locked are primitive booleans, so an absent attribute reads as false
             * rather than null.
             */
            @XmlAttribute(name = "landed", required = true)
            protected boolean landed;
            @XmlAttribute(name = "locked", required = true)
            protected boolean locked;

            /**
             * Gets the value of the time property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getTime() {
                return time;
            }

            /**
             * Sets the value of the time property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setTime(String value) {
                this.time = value;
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
             * Gets the value of the containerType property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getContainerType() {
                return containerType;
            }

            /**
             * Sets the value of the containerType property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setContainerType(String value) {
                this.containerType = value;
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

            /**
             * Gets the value of the locked property.
             * 
             */
            public boolean isLocked() {
                return locked;
            }

            /**
             * Sets the value of the locked property.
             * 
             */
            public void setLocked(boolean value) {
                this.locked = value;
            }

        }

    }

}
