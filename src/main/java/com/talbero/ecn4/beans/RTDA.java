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
 *<p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}APSEventMessage">
 *       &lt;sequence>
 *         &lt;element name="EventTime" type="{http://www.aps-technology.com}APSEventTimeType"/>
 *         &lt;element ref="{http://www.aps-technology.com}Car"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "eventTime",
    "car"
})
@XmlRootElement(name = "RTDA", namespace = "http://www.aps-technology.com")
public class RTDA
    extends APSEventMessage
    implements Serializable
{

    // EventTime is held as a plain String, so JAXB passes the text through unparsed and callers
    // must interpret its format themselves.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    // Car is a nested static class rather than a shared type, so an RTDA.Car cannot be put where
    // an RTDT or RTDY Car is expected.
    @XmlElement(name = "Car", namespace = "http://www.aps-technology.com", required = true)
    protected RTDA.Car car;

    /**
     * Gets the value of the eventTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventTime() {
        // Returns null until unmarshalling or a setter assigns a value; the required flag does not
        // force a default.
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
     * Gets the value of the car property.
     * 
     * @return
     *     possible object is
     *     {@link RTDA.Car }
     *     
     */
    public RTDA.Car getCar() {
        // Null if the message carried no Car element and no setter has run.
        return car;
    }

    /**
     * Sets the value of the car property.
     * 
     * @param value
     *     allowed object is
     *     {@link RTDA.Car }
     *     
     */
    public void setCar(RTDA.Car value) {
        this.car = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Well" maxOccurs="unbounded">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;attribute ref="{http://www.aps-technology.com}sequence"/>
     *                 &lt;attribute name="name" type="{http://www.aps-technology.com}WellNameType" />
     *                 &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
     *                 &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
     *                 &lt;attribute name="trackOffset" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *       &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}CarNameType" />
     *       &lt;attribute name="track" use="required" type="{http://www.aps-technology.com}TrackNameType" />
     *       &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
     *       &lt;attribute name="orientation" use="required" type="{http://www.aps-technology.com}CarOrientationType" />
     *       &lt;attribute name="wells" use="required" type="{http://www.aps-technology.com}CarWellsType" />
     *       &lt;attribute name="axles" use="required" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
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

        // Left null until getWell() is first called, so code that reads this field directly must
        // handle null.
        @XmlElement(name = "Well", namespace = "http://www.aps-technology.com", required = true)
        protected List<RTDA.Car.Well> well;
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "track", required = true)
        protected String track;
        // The schema type is unsignedByte (0 to 255), which is held in a short because Java's byte
        // is signed and tops out at 127.
        @XmlAttribute(name = "sequence", required = true)
        @XmlSchemaType(name = "unsignedByte")
        protected short sequence;
        // Unlike the Car classes of RTDT and RTDY, this orientation is bound to the enum, so text
        // outside CarOrientationType will not map to a constant.
        @XmlAttribute(name = "orientation", required = true)
        protected CarOrientationType orientation;
        // Held as a primitive long, so a missing attribute reads as 0 rather than null.
        @XmlAttribute(name = "wells", required = true)
        protected long wells;
        // A positiveInteger has no upper bound, hence BigInteger; the setter does not check that
        // the value is at least 1.
        @XmlAttribute(name = "axles", required = true)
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
         * {@link RTDA.Car.Well }
         * 
         * 
         */
        public List<RTDA.Car.Well> getWell() {
            // Lazy creation means this getter never returns null, and the first call replaces a
            // null field with an empty list that later calls share.
            if (well == null) {
                well = new ArrayList<RTDA.Car.Well>();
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
         * Gets the value of the track property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTrack() {
            return track;
        }

        /**
         * Sets the value of the track property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTrack(String value) {
            this.track = value;
        }

        /**
         * Gets the value of the sequence property.
         * 
         */
        public short getSequence() {
            return sequence;
        }

        /**
         * Sets the value of the sequence property.
         * 
         */
        public void setSequence(short value) {
            // Nothing here enforces the 0 to 255 range; an out-of-range short is stored and
            // written as given.
            this.sequence = value;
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
            // Negative values are stored unchecked even though the schema type is unsigned.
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
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute ref="{http://www.aps-technology.com}sequence"/>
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
             * Unlike the Car sequence above, which is an unsignedByte held in a short, this well
             * sequence is unbounded, so it uses BigInteger and is nullable because the attribute
             * is optional.
             */
            @XmlAttribute(name = "sequence")
            @XmlSchemaType(name = "positiveInteger")
            protected BigInteger sequence;
            @XmlAttribute(name = "name")
            protected String name;
            /**
             * The boxed Double means an absent attribute stays null instead of becoming 0.0, so
             * callers must null-check before unboxing.
             */
            @XmlAttribute(name = "latitude")
            protected Double latitude;
            @XmlAttribute(name = "longitude")
            protected Double longitude;
            /**
             * An unsignedInt can reach 4294967295, which overflows int, so a Long is used; it is
             * null when the attribute is absent.
             */
            @XmlAttribute(name = "trackOffset")
            @XmlSchemaType(name = "unsignedInt")
            protected Long trackOffset;

            /**
             * Gets the value of the sequence property.
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getSequence() {
                return sequence;
            }

            /**
             * Sets the value of the sequence property.
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setSequence(BigInteger value) {
                this.sequence = value;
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
