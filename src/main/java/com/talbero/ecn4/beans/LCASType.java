package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * 
 * LANE Camera Status
 * 
 * ECN3 -> CMRS Define a status of the current camera capture.
 * 
 * <p>
 * Java class for LCASType complex type.
 * 
 * <pre>
 * &lt;complexType name="LCASType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="Image">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                 &lt;attribute name="encoding" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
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
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LCASType", namespace = "http://www.aps-technology.com", propOrder = {"image"})
public class LCASType extends LaneStatusMessage implements Serializable {

    // A required nested element that holds the image text and its encoding attribute.
    @XmlElement(name = "Image", namespace = "http://www.aps-technology.com", required = true)
    protected Image image;

    /**
     * Gets the value of the image property.
     * 
     * @return possible object is {@link Image }
     * 
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the value of the image property.
     * 
     * @param value allowed object is {@link Image }
     * 
     */
    public void setImage(Image value) {
        this.image = value;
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
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="encoding" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class Image implements Serializable {

        // The element's text content holds the image data as a string. How it is encoded is given
        // by the encoding attribute.
        @XmlValue
        protected String value;
        // Required so a reader knows how to interpret value. Nothing here checks that the two
        // agree.
        @XmlAttribute(name = "encoding", required = true)
        protected String encoding;

        /**
         * Gets the value of the value property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value allowed object is {@link String }
         * 
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the encoding property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getEncoding() {
            return encoding;
        }

        /**
         * Sets the value of the encoding property.
         * 
         * @param value allowed object is {@link String }
         * 
         */
        public void setEncoding(String value) {
            this.encoding = value;
        }

    }

}
