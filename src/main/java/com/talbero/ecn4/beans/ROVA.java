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
    "validationSource",
    "car"
})
@XmlRootElement(name = "ROVA", namespace = "http://www.aps-technology.com")
public class ROVA
    extends OCREventMessage
    implements Serializable
{

    // A required element holding plain text; an empty element gives an empty string, a missing one
    // gives null.
    @XmlElement(name = "ValidationSource", namespace = "http://www.aps-technology.com", required = true)
    protected String validationSource;
    @XmlElement(name = "Car", namespace = "http://www.aps-technology.com", required = true)
    protected Car car;

    /**
     * Gets the value of the validationSource property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValidationSource() {
        return validationSource;
    }

    /**
     * Sets the value of the validationSource property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValidationSource(String value) {
        this.validationSource = value;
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
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "well"
    })
    public static class Car
        implements Serializable
    {

        // Required to have at least one Well; an empty list marshals without complaint.
        @XmlElement(name = "Well", namespace = "http://www.aps-technology.com", required = true)
        protected List<Well> well;
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "orientation", required = true)
        protected CarOrientationType orientation;
        // A primitive long, so a missing attribute reads as 0; it is not checked against the size
        // of the well list.
        @XmlAttribute(name = "wells", required = true)
        protected long wells;
        // Declared positiveInteger, with no range check in the setter.
        @XmlAttribute(name = "axles", required = true)
        @XmlSchemaType(name = "positiveInteger")
        protected BigInteger axles;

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
            // Lazy creation keeps this getter from returning null.
            if (well == null) {
                well = new ArrayList<Well>();
            }
            return this.well;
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

            // Required to have at least one Container, though an empty list still marshals.
            @XmlElement(name = "Container", namespace = "http://www.aps-technology.com", required = true)
            protected List<Container> container;
            // A boxed Long, so an absent sequence stays null rather than 0.
            @XmlAttribute(name = "sequence")
            protected Long sequence;
            // Optional here, unlike the required well name in other messages, so callers must
            // allow null.
            @XmlAttribute(name = "name")
            protected WellNameType name;
            // A primitive: a missing count reads as 0, and nothing ties it to the list size.
            @XmlAttribute(name = "containers", required = true)
            protected long containers;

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
             * {@link Container }
             * 
             * 
             */
            public List<Container> getContainer() {
                // Lazy creation means callers always get a usable list.
                if (container == null) {
                    container = new ArrayList<Container>();
                }
                return this.container;
            }

            /**
             * Gets the value of the sequence property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getSequence() {
                return sequence;
            }

            /**
             * Sets the value of the sequence property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setSequence(Long value) {
                this.sequence = value;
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
             * <p>Java class for anonymous complex type.
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Container
                implements Serializable
            {

                /**
                 * Length is a string here, unlike the numeric car length elsewhere, so it needs
                 * parsing before any arithmetic.
                 */
                @XmlAttribute(name = "length", required = true)
                protected String length;
                @XmlAttribute(name = "slot", required = true)
                protected String slot;
                /**
                 * Required attributes are not checked without validation and may still be null.
                 */
                @XmlAttribute(name = "number", required = true)
                protected String number;

                /**
                 * Gets the value of the length property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getLength() {
                    return length;
                }

                /**
                 * Sets the value of the length property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setLength(String value) {
                    this.length = value;
                }

                /**
                 * Gets the value of the slot property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getSlot() {
                    return slot;
                }

                /**
                 * Sets the value of the slot property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setSlot(String value) {
                    this.slot = value;
                }

                /**
                 * Gets the value of the number property.
                 * 
                 * @return
                 *     possible object is
                 *     {@link String }
                 *     
                 */
                public String getNumber() {
                    return number;
                }

                /**
                 * Sets the value of the number property.
                 * 
                 * @param value
                 *     allowed object is
                 *     {@link String }
                 *     
                 */
                public void setNumber(String value) {
                    this.number = value;
                }

            }

        }

    }

}
