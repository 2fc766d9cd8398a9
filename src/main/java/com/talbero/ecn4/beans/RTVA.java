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
 * This class implements the Validation Report
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}OCREventMessage">
 *       &lt;sequence>
 *         &lt;element name="ValidationSource" type="{http://www.aps-technology.com}ValidationSourceType"/>
 *         &lt;element ref="{http://www.aps-technology.com}Car"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "validationSource",
    "car"
})
@XmlRootElement(name = "RTVA", namespace = "http://www.aps-technology.com")
public class RTVA
    extends OCREventMessage
    implements Serializable
{

    // Kept as a String, so values are not checked against ValidationSourceType.
    @XmlElement(name = "ValidationSource", namespace = "http://www.aps-technology.com", required = true)
    protected String validationSource;
    // RTVA extends OCREventMessage, not APSEventMessage, and its Car fields are mostly optional,
    // unlike those of RTDA.Car.
    @XmlElement(name = "Car", namespace = "http://www.aps-technology.com", required = true)
    protected RTVA.Car car;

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
     *     {@link RTVA.Car }
     *     
     */
    public RTVA.Car getCar() {
        return car;
    }

    /**
     * Sets the value of the car property.
     * 
     * @param value
     *     allowed object is
     *     {@link RTVA.Car }
     *     
     */
    public void setCar(RTVA.Car value) {
        this.car = value;
    }


    /**
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Well" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;attribute name="sequence" type="{http://www.w3.org/2001/XMLSchema}long" />
     *                 &lt;attribute name="name" type="{http://www.aps-technology.com}WellNameType" />
     *                 &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
     *                 &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
     *                 &lt;attribute name="trackOffset" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *       &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}VehicleNameType" />
     *       &lt;attribute name="trackName" type="{http://www.aps-technology.com}TrackNameType" />
     *       &lt;attribute name="orientation" type="{http://www.aps-technology.com}CarOrientationType" />
     *       &lt;attribute name="wells" type="{http://www.w3.org/2001/XMLSchema}long" />
     *       &lt;attribute name="axles" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "well"
    })
    public static class Car
        implements Serializable
    {

        // This element is not required (minOccurs 0), so an empty list from getWell() is valid for
        // a message.
        @XmlElement(name = "Well", namespace = "http://www.aps-technology.com")
        protected List<RTVA.Car.Well> well;
        @XmlAttribute(name = "name", required = true)
        protected String name;
        // The attribute is named trackName here, while RTDA.Car uses track.
        @XmlAttribute(name = "trackName")
        protected String trackName;
        @XmlAttribute(name = "orientation")
        protected CarOrientationType orientation;
        // Boxed Long, so an absent wells attribute is null instead of 0.
        @XmlAttribute(name = "wells")
        protected Long wells;
        // Optional; it is null when absent, and the setter does not check that a value is
        // positive.
        @XmlAttribute(name = "axles")
        @XmlSchemaType(name = "positiveInteger")
        protected BigInteger axles;

        /**
         * Gets the value of the well property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the well property.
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
         * {@link RTVA.Car.Well }
         * 
         * 
         */
        public List<RTVA.Car.Well> getWell() {
            // The getter never returns null and creates the list if no Well was read.
            if (well == null) {
                well = new ArrayList<RTVA.Car.Well>();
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
         * Gets the value of the trackName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTrackName() {
            return trackName;
        }

        /**
         * Sets the value of the trackName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTrackName(String value) {
            this.trackName = value;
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
         * @return
         *     possible object is
         *     {@link Long }
         *     
         */
        public Long getWells() {
            return wells;
        }

        /**
         * Sets the value of the wells property.
         * 
         * @param value
         *     allowed object is
         *     {@link Long }
         *     
         */
        public void setWells(Long value) {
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
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="sequence" type="{http://www.w3.org/2001/XMLSchema}long" />
         *       &lt;attribute name="name" type="{http://www.aps-technology.com}WellNameType" />
         *       &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
         *       &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
         *       &lt;attribute name="trackOffset" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Well
            implements Serializable
        {

            /**
             * A plain xs:long here, nullable, with no range restriction, unlike the unsignedByte
             * sequences in other well classes.
             */
            @XmlAttribute(name = "sequence")
            protected Long sequence;
            /**
             * The name is typed as WellNameType, while every other Well class stores it as a
             * String.
             */
            @XmlAttribute(name = "name")
            protected WellNameType name;
            @XmlAttribute(name = "latitude")
            protected Double latitude;
            @XmlAttribute(name = "longitude")
            protected Double longitude;
            @XmlAttribute(name = "trackOffset")
            @XmlSchemaType(name = "unsignedInt")
            protected Long trackOffset;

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
             * Gets the value of the latitude property.
             * 
             * @return
             *     possible object is
             *     {@link Double }
             *     
             */
            public Double getLatitude() {
                return latitude;
            }

            /**
             * Sets the value of the latitude property.
             * 
             * @param value
             *     allowed object is
             *     {@link Double }
             *     
             */
            public void setLatitude(Double value) {
                this.latitude = value;
            }

            /**
             * Gets the value of the longitude property.
             * 
             * @return
             *     possible object is
             *     {@link Double }
             *     
             */
            public Double getLongitude() {
                return longitude;
            }

            /**
             * Sets the value of the longitude property.
             * 
             * @param value
             *     allowed object is
             *     {@link Double }
             *     
             */
            public void setLongitude(Double value) {
                this.longitude = value;
            }

            /**
             * Gets the value of the trackOffset property.
             * 
             * @return
             *     possible object is
             *     {@link Long }
             *     
             */
            public Long getTrackOffset() {
                return trackOffset;
            }

            /**
             * Sets the value of the trackOffset property.
             * 
             * @param value
             *     allowed object is
             *     {@link Long }
             *     
             */
            public void setTrackOffset(Long value) {
                this.trackOffset = value;
            }

        }

    }

}
