package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for DisplayOptionsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DisplayOptionsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DisplayOption" maxOccurs="unbounded">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                 &lt;attribute name="icon" type="{http://www.aps-technology.com}IconType" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="fontSize" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayOptionsType", namespace = "http://www.aps-technology.com", propOrder = {
    "displayOption"
})
public class DisplayOptionsType
    implements Serializable
{

    // The schema requires at least one DisplayOption, but an empty list is not rejected here.
    @XmlElement(name = "DisplayOption", namespace = "http://www.aps-technology.com", required = true)
    protected List<DisplayOptionsType.DisplayOption> displayOption;
    // The short holds an unsignedByte value from 0 to 255. It is a primitive, so an unset value
    // reads as 0, not as absent.
    @XmlAttribute(name = "fontSize", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short fontSize;

    /**
     * Gets the value of the displayOption property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the displayOption property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDisplayOption().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DisplayOptionsType.DisplayOption }
     * 
     * 
     */
    public List<DisplayOptionsType.DisplayOption> getDisplayOption() {
        // The list is created on first access, so this getter never returns null. Changes to the
        // returned list change this object.
        if (displayOption == null) {
            displayOption = new ArrayList<DisplayOptionsType.DisplayOption>();
        }
        return this.displayOption;
    }

    /**
     * Gets the value of the fontSize property.
     * 
     */
    public short getFontSize() {
        return fontSize;
    }

    /**
     * Sets the value of the fontSize property.
     * 
     */
    public void setFontSize(short value) {
        // The setter stores any short without checking the 0 to 255 range.
        this.fontSize = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="icon" type="{http://www.aps-technology.com}IconType" />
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
    public static class DisplayOption
        implements Serializable
    {

        // The text content of the DisplayOption element maps here. The element's attributes map to
        // the other fields.
        @XmlValue
        protected String value;
        // The icon attribute is optional. It stays null when the attribute is absent.
        @XmlAttribute(name = "icon")
        protected IconType icon;

        /**
         * Gets the value of the value property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the icon property.
         * 
         * @return
         *     possible object is
         *     {@link IconType }
         *     
         */
        public IconType getIcon() {
            return icon;
        }

        /**
         * Sets the value of the icon property.
         * 
         * @param value
         *     allowed object is
         *     {@link IconType }
         *     
         */
        public void setIcon(IconType value) {
            this.icon = value;
        }

    }

}
