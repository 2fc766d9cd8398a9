package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for LEWSType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LEWSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="Weight" type="{http://www.aps-technology.com}LEWSType.Weight"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEWSType", namespace = "http://www.aps-technology.com", propOrder = {
    "weight"
})
public class LEWSType
    extends LaneStatusMessage
    implements Serializable
{

    // Declared required, but JAXB writes nothing when this is null rather than failing. Readers
    // should check for null before using the weight.
    @XmlElement(name = "Weight", namespace = "http://www.aps-technology.com", required = true)
    protected LEWSType.Weight weight;

    /**
     * Gets the value of the weight property.
     * 
     * @return
     *     possible object is
     *     {@link LEWSType.Weight }
     *     
     */
    public LEWSType.Weight getWeight() {
        // May be null when an incoming message left out Weight.
        return weight;
    }

    /**
     * Sets the value of the weight property.
     * 
     * @param value
     *     allowed object is
     *     {@link LEWSType.Weight }
     *     
     */
    public void setWeight(LEWSType.Weight value) {
        // Stores the reference as given, so later changes to the Weight object show through this
        // message.
        this.weight = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>int">
     *       &lt;attribute name="units" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Weight
        implements Serializable
    {

        // The element's text content is the weight as an int. Text such as "12.5" or out-of-range
        // digits cannot be read as an int, and the value is then left at 0. A missing value also
        // reads as 0, so 0 is ambiguous.
        @XmlValue
        protected int value;
        // The number means nothing without its units. It is required in the schema but not
        // enforced, so it can be null after reading.
        @XmlAttribute(name = "units", required = true)
        protected String units;

        /**
         * Gets the value of the value property.
         * 
         */
        public int getValue() {
            // Always read this together with getUnits. No conversion is done here.
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         */
        public void setValue(int value) {
            // Does not change units; set both so they stay consistent.
            this.value = value;
        }

        /**
         * Gets the value of the units property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getUnits() {
            // The unit string is passed through as given, with no check against a list.
            return units;
        }

        /**
         * Sets the value of the units property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setUnits(String value) {
            this.units = value;
        }

    }

}
