package com.talbero.ecn4.beans;

import java.io.Serializable;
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
 *         &lt;element ref="{http://www.aps-technology.com}Track" maxOccurs="unbounded"/>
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
    "track"
})
@XmlRootElement(name = "RTDY", namespace = "http://www.aps-technology.com")
public class RTDY
    extends APSEventMessage
    implements Serializable
{

    // RTDY carries one or more Track elements, so this is a list; it stays null until getTrack()
    // is called.
    @XmlElement(name = "Track", namespace = "http://www.aps-technology.com", required = true)
    protected List<RTDY.Track> track;

    /**
     * Gets the value of the track property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the track property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTrack().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RTDY.Track }
     * 
     * 
     */
    public List<RTDY.Track> getTrack() {
        // Lazy creation makes getTrack() never return null and gives the live list to which
        // callers add.
        if (track == null) {
            track = new ArrayList<RTDY.Track>();
        }
        return this.track;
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
     *         &lt;element name="Car" maxOccurs="unbounded">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="Well" maxOccurs="unbounded">
     *                     &lt;complexType>
     *                       &lt;complexContent>
     *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                           &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
     *                           &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}WellNameType" />
     *                           &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
     *                           &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
     *                           &lt;attribute name="trackOffset" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
     *                         &lt;/restriction>
     *                       &lt;/complexContent>
     *                     &lt;/complexType>
     *                   &lt;/element>
     *                 &lt;/sequence>
     *                 &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}CarNameType" />
     *                 &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
     *                 &lt;attribute name="orientation" use="required" type="{http://www.aps-technology.com}CarOrientationType" />
     *                 &lt;attribute name="wells" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *       &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}TrackNameType" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "car"
    })
    public static class Track
        implements Serializable
    {

        // Lazily created by getCar(); code that reads this field directly may see null.
        @XmlElement(name = "Car", namespace = "http://www.aps-technology.com", required = true)
        protected List<RTDY.Track.Car> car;
        @XmlAttribute(name = "name", required = true)
        protected String name;

        /**
         * Gets the value of the car property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the car property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getCar().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link RTDY.Track.Car }
         * 
         * 
         */
        public List<RTDY.Track.Car> getCar() {
            // The list returned is the one stored in this object, so changes to it appear in the
            // marshalled output.
            if (car == null) {
                car = new ArrayList<RTDY.Track.Car>();
            }
            return this.car;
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
         *                 &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
         *                 &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}WellNameType" />
         *                 &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
         *                 &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
         *                 &lt;attribute name="trackOffset" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *               &lt;/restriction>
         *             &lt;/complexContent>
         *           &lt;/complexType>
         *         &lt;/element>
         *       &lt;/sequence>
         *       &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}CarNameType" />
         *       &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
         *       &lt;attribute name="orientation" use="required" type="{http://www.aps-technology.com}CarOrientationType" />
         *       &lt;attribute name="wells" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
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

            @XmlElement(name = "Well", namespace = "http://www.aps-technology.com", required = true)
            protected List<RTDY.Track.Car.Well> well;
            @XmlAttribute(name = "name", required = true)
            protected String name;
            @XmlAttribute(name = "sequence", required = true)
            @XmlSchemaType(name = "unsignedByte")
            protected short sequence;
            // Orientation is a plain String here, as in RTDT, and is not checked against
            // CarOrientationType.
            @XmlAttribute(name = "orientation", required = true)
            protected String orientation;
            // An unsignedByte held in a short; values above 255 are not rejected.
            @XmlAttribute(name = "wells", required = true)
            @XmlSchemaType(name = "unsignedByte")
            protected short wells;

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
             * {@link RTDY.Track.Car.Well }
             * 
             * 
             */
            public List<RTDY.Track.Car.Well> getWell() {
                // After this check the getter never returns null; the first call installs an empty
                // shared list.
                if (well == null) {
                    well = new ArrayList<RTDY.Track.Car.Well>();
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
                this.sequence = value;
            }

            /**
             * Gets the value of the orientation property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getOrientation() {
                return orientation;
            }

            /**
             * Sets the value of the orientation property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setOrientation(String value) {
                this.orientation = value;
            }

            /**
             * Gets the value of the wells property.
             * 
             */
            public short getWells() {
                return wells;
            }

            /**
             * Sets the value of the wells property.
             * 
             */
            public void setWells(short value) {
                this.wells = value;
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
             *       &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
             *       &lt;attribute name="name" use="required" type="{http://www.aps-technology.com}WellNameType" />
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
                 * Primitive short, so an absent attribute reads as 0.
                 */
                @XmlAttribute(name = "sequence", required = true)
                @XmlSchemaType(name = "unsignedByte")
                protected short sequence;
                @XmlAttribute(name = "name", required = true)
                protected String name;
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
                 */
                public short getSequence() {
                    return sequence;
                }

                /**
                 * Sets the value of the sequence property.
                 * 
                 */
                public void setSequence(short value) {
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

}
