package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "inventory"
})
@XmlRootElement(name = "RIRA", namespace = "http://www.aps-technology.com")
public class RIRA
    extends APSEventMessage
    implements Serializable
{

    // Required by the schema, yet null is possible after unmarshalling an invalid message when
    // validation is off.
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
        // May return null when the Inventory element was absent.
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
        // Passing null leaves out the required Inventory element when marshalling.
        this.inventory = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Inventory
        implements Serializable
    {

        /**
         * Required attribute; an enum value not known to InventoryListType is unmarshalled as null
         * rather than failing.
         */
        @XmlAttribute(name = "listType", required = true)
        protected InventoryListType listType;
        /**
         * Same handling as listType: an unknown or missing value leaves the field null.
         */
        @XmlAttribute(name = "moveType", required = true)
        protected RailMoveType moveType;

        /**
         * Gets the value of the listType property.
         * 
         * @return
         *     possible object is
         *     {@link InventoryListType }
         *     
         */
        public InventoryListType getListType() {
            return listType;
        }

        /**
         * Sets the value of the listType property.
         * 
         * @param value
         *     allowed object is
         *     {@link InventoryListType }
         *     
         */
        public void setListType(InventoryListType value) {
            this.listType = value;
        }

        /**
         * Gets the value of the moveType property.
         * 
         * @return
         *     possible object is
         *     {@link RailMoveType }
         *     
         */
        public RailMoveType getMoveType() {
            return moveType;
        }

        /**
         * Sets the value of the moveType property.
         * 
         * @param value
         *     allowed object is
         *     {@link RailMoveType }
         *     
         */
        public void setMoveType(RailMoveType value) {
            this.moveType = value;
        }

    }

}
