package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The optional geographic location of the equipment that raised an event (crane, gate or portal).
 * Both attributes are optional, so absent ones stay null.
 * 
 * <pre>
 * &lt;complexType name="LocationType">
 *   &lt;attribute name="latitude" type="{http://www.aps-technology.com}LatitudeType" />
 *   &lt;attribute name="longitude" type="{http://www.aps-technology.com}LongitudeType" />
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocationType", namespace = "http://www.aps-technology.com")
public class LocationType
    implements Serializable
{

    /**
     * Boxed Double so that an absent attribute (null) stays apart from 0.0, which is a real
     * coordinate. The setters take any value, with no range check against LatitudeType or
     * LongitudeType.
     */
    @XmlAttribute(name = "latitude")
    protected Double latitude;
    /**
     * A null field is left out when marshalling, so setting a coordinate to null removes the
     * attribute.
     */
    @XmlAttribute(name = "longitude")
    protected Double longitude;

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

}
