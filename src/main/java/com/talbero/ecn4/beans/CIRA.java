package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element CIRA, carrying only an Inventory element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "inventory"
})
@XmlRootElement(name = "CIRA", namespace = "http://www.aps-technology.com")
public class CIRA
    extends APSEventMessage
    implements Serializable
{

    @XmlElement(name = "Inventory", namespace = "http://www.aps-technology.com", required = true)
    protected Inventory inventory;

    /**
     * Gets the value of the inventory property.
     * 
     * @return
     *     possible object is
     *     {@link Inventory }
     *     
     */
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Sets the value of the inventory property.
     * 
     * @param value
     *     allowed object is
     *     {@link Inventory }
     *     
     */
    public void setInventory(Inventory value) {
        this.inventory = value;
    }


    // A separate class from CIDA.Inventory. Here the list attribute is typed InventoryListType,
    // whereas CIDA.Inventory has a free-text type attribute.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Inventory implements Serializable
    {

        @XmlAttribute(name = "list", required = true)
        protected InventoryListType list;
        @XmlAttribute(name = "crane", required = true)
        protected String crane;

        /**
         * Gets the value of the list property.
         * 
         * @return
         *     possible object is
         *     {@link InventoryListType }
         *     
         */
        public InventoryListType getList() {
            return list;
        }

        /**
         * Sets the value of the list property.
         * 
         * @param value
         *     allowed object is
         *     {@link InventoryListType }
         *     
         */
        public void setList(InventoryListType value) {
            this.list = value;
        }

        /**
         * Gets the value of the crane property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getCrane() {
            return crane;
        }

        /**
         * Sets the value of the crane property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setCrane(String value) {
            this.crane = value;
        }

    }

}
