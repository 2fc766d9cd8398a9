package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Rail equipment position event: where a piece of rail equipment (e.g. a crane) stands on a track
 * at the event time.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}APSEventMessage">
 *       &lt;sequence>
 *         &lt;element name="EventTime" type="{http://www.aps-technology.com}APSEventTimeType"/>
 *         &lt;element name="EquipmentPosition">
 *           &lt;complexType>
 *             &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="track" type="{http://www.aps-technology.com}TrackNameType" />
 *             &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
 *             &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
 *             &lt;attribute name="trackOffset" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "eventTime",
    "equipmentPosition"
})
@XmlRootElement(name = "RTDE", namespace = "http://www.aps-technology.com")
public class RTDE
    extends APSEventMessage
    implements Serializable
{

    // Held as a plain String, as in the other rail messages.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    // Output order comes from propOrder, not from field order, and puts EventTime before
    // EquipmentPosition as the schema sequence requires. A new field must be added to propOrder as
    // well, or JAXB rejects the class.
    @XmlElement(name = "EquipmentPosition", namespace = "http://www.aps-technology.com", required = true)
    protected RTDE.EquipmentPosition equipmentPosition;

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
        // The time text is stored as given; nothing here parses it or checks its format.
        this.eventTime = value;
    }

    /**
     * Gets the value of the equipmentPosition property.
     * 
     * @return
     *     possible object is
     *     {@link RTDE.EquipmentPosition }
     *     
     */
    public RTDE.EquipmentPosition getEquipmentPosition() {
        // Returns the held object itself, so changes made through it change this message.
        return equipmentPosition;
    }

    /**
     * Sets the value of the equipmentPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link RTDE.EquipmentPosition }
     *     
     */
    public void setEquipmentPosition(RTDE.EquipmentPosition value) {
        this.equipmentPosition = value;
    }


    /**
     * The position of the equipment: its name, the track, the coordinates and the offset along the
     * track. Only the name is required; absent attributes stay null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class EquipmentPosition
        implements Serializable
    {

        /**
         * Required only in the schema. The setter accepts null, and a null name is left out when
         * marshalling.
         */
        @XmlAttribute(name = "name", required = true)
        protected String name;
        /**
         * Optional attributes: null means absent, and a null one is not written.
         */
        @XmlAttribute(name = "track")
        protected String track;
        @XmlAttribute(name = "latitude")
        protected Double latitude;
        @XmlAttribute(name = "longitude")
        protected Double longitude;
        // An unsignedInt can exceed int, hence Long.
        @XmlAttribute(name = "trackOffset")
        @XmlSchemaType(name = "unsignedInt")
        protected Long trackOffset;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getTrack() {
            return track;
        }

        public void setTrack(String value) {
            this.track = value;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double value) {
            this.latitude = value;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double value) {
            this.longitude = value;
        }

        public Long getTrackOffset() {
            return trackOffset;
        }

        /**
         * No range check: a negative value, or one above 4294967295 (the unsignedInt maximum), is
         * stored as given and is rejected only by schema validation.
         */
        public void setTrackOffset(Long value) {
            this.trackOffset = value;
        }

    }

}
