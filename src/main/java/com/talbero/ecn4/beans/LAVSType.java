package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * 
 * LANE Audio-Video Output Status
 * 
 * ECN3 -> CMRS Define a status of the audio session.
 * 
 * <p>
 * Java class for LAVSType complex type.
 * 
 * <pre>
 * &lt;complexType name="LAVSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="Connected" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="URI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ConnectTime">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>unsignedLong">
 *                 &lt;attribute name="units" use="required" type="{http://www.aps-technology.com}TimeUnitType" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LAVSType", namespace = "http://www.aps-technology.com", propOrder = {"connected", "uri", "connectTime"})
public class LAVSType extends LaneStatusMessage implements Serializable {

    // Unlike the optional Connect in the control message, this status flag is a primitive and
    // always present.
    @XmlElement(name = "Connected", namespace = "http://www.aps-technology.com")
    protected boolean connected;
    // Required here, whereas URI is optional in the control message.
    @XmlElement(name = "URI", namespace = "http://www.aps-technology.com", required = true)
    protected String uri;
    // A nested element whose number carries its own unit attribute, so the number alone does not
    // give a duration.
    @XmlElement(name = "ConnectTime", namespace = "http://www.aps-technology.com", required = true)
    protected ConnectTime connectTime;

    /**
     * Gets the value of the connected property.
     * 
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sets the value of the connected property.
     * 
     */
    public void setConnected(boolean value) {
        this.connected = value;
    }

    /**
     * Gets the value of the uri property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getURI() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setURI(String value) {
        this.uri = value;
    }

    /**
     * Gets the value of the connectTime property.
     * 
     * @return possible object is {@link ConnectTime }
     * 
     */
    public ConnectTime getConnectTime() {
        return connectTime;
    }

    /**
     * Sets the value of the connectTime property.
     * 
     * @param value allowed object is {@link ConnectTime }
     * 
     */
    public void setConnectTime(ConnectTime value) {
        this.connectTime = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>unsignedLong">
     *       &lt;attribute name="units" use="required" type="{http://www.aps-technology.com}TimeUnitType" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = "value")
    public static class ConnectTime implements Serializable {

        /**
         * A BigInteger because unsignedLong reaches 2^64-1, beyond Java's long. Negative values
         * fall outside the schema, but nothing here rejects them.
         */
        @XmlValue
        @XmlSchemaType(name = "unsignedLong")
        protected BigInteger value;
        /**
         * Required attribute that gives the meaning of value. The same number can stand for
         * different spans depending on the unit.
         */
        @XmlAttribute(name = "units", required = true)
        protected TimeUnitType units;

        /**
         * Gets the value of the value property.
         * 
         * @return possible object is {@link BigInteger }
         * 
         */
        public BigInteger getValue() {
            // May be null when the element text was absent.
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value allowed object is {@link BigInteger }
         * 
         */
        public void setValue(BigInteger value) {
            this.value = value;
        }

        /**
         * Gets the value of the units property.
         * 
         * @return possible object is {@link TimeUnitType }
         * 
         */
        public TimeUnitType getUnits() {
            return units;
        }

        /**
         * Sets the value of the units property.
         * 
         * @param value allowed object is {@link TimeUnitType }
         * 
         */
        public void setUnits(TimeUnitType value) {
            this.units = value;
        }

    }

}
