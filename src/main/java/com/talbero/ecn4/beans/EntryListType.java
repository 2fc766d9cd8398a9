package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for EntryListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EntryListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Item" maxOccurs="unbounded" minOccurs="0">
 *           &lt;complexType>
 *             &lt;simpleContent>
 *               &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *                 &lt;attribute name="type" use="required" type="{http://www.aps-technology.com}InventoryItemType" />
 *                 &lt;attribute name="action" use="required" type="{http://www.aps-technology.com}InventoryActionType" />
 *               &lt;/extension>
 *             &lt;/simpleContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntryListType", namespace = "http://www.aps-technology.com", propOrder = {
    "item"
})
@XmlSeeAlso({
    // XmlSeeAlso registers the subclass with the JAXB context. This lets an ExitListType instance
    // marshal and unmarshal through fields declared as EntryListType.
    ExitListType.class
})
public class EntryListType
    implements Serializable
{

    // The Item element may repeat any number of times, including zero. The list keeps document
    // order.
    @XmlElement(name = "Item", namespace = "http://www.aps-technology.com")
    protected List<EntryListType.Item> item;

    /**
     * Gets the value of the item property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EntryListType.Item }
     * 
     * 
     */
    public List<EntryListType.Item> getItem() {
        // The list is created lazily and returned live. Absent and empty lists both produce no
        // Item elements.
        if (item == null) {
            item = new ArrayList<EntryListType.Item>();
        }
        return this.item;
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
     *       &lt;attribute name="type" use="required" type="{http://www.aps-technology.com}InventoryItemType" />
     *       &lt;attribute name="action" use="required" type="{http://www.aps-technology.com}InventoryActionType" />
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
    public static class Item
        implements Serializable
    {

        // The element text maps to this field. The type and action attributes are mapped
        // separately.
        @XmlValue
        protected String value;
        // type and action are both required by the schema. Either one may still be null when an
        // Item is built in code.
        @XmlAttribute(name = "type", required = true)
        protected InventoryItemType type;
        @XmlAttribute(name = "action", required = true)
        protected InventoryActionType action;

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
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link InventoryItemType }
         *     
         */
        public InventoryItemType getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link InventoryItemType }
         *     
         */
        public void setType(InventoryItemType value) {
            this.type = value;
        }

        /**
         * Gets the value of the action property.
         * 
         * @return
         *     possible object is
         *     {@link InventoryActionType }
         *     
         */
        public InventoryActionType getAction() {
            return action;
        }

        /**
         * Sets the value of the action property.
         * 
         * @param value
         *     allowed object is
         *     {@link InventoryActionType }
         *     
         */
        public void setAction(InventoryActionType value) {
            this.action = value;
        }

    }

}
