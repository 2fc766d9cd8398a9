package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "inventory",
    "containers"
})
@XmlRootElement(name = "RIDA", namespace = "http://www.aps-technology.com")
public class RIDA
    extends APSEventMessage
    implements Serializable
{

    // Required in the schema, but unmarshalling does not enforce it unless validation is switched
    // on, so this field can still be null after reading a message without an Inventory element.
    @XmlElement(name = "Inventory", namespace = "http://www.aps-technology.com", required = true)
    protected Inventory inventory;
    // Optional element: null here means the message carried no Containers block, which differs
    // from a block with no children.
    @XmlElement(name = "Containers", namespace = "http://www.aps-technology.com")
    protected Containers containers;

    /**
     * Gets the value of the inventory property.
     * 
     * @return
     *     possible object is
     *     {@link Inventory }
     *     
     */
    public Inventory getInventory() {
        // Returns null when the Inventory element was missing, so callers must check before
        // reading its attributes.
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
        // Setting null drops the Inventory element on marshalling, which makes the output break
        // the required rule.
        this.inventory = value;
    }

    /**
     * Gets the value of the containers property.
     * 
     * @return
     *     possible object is
     *     {@link Containers }
     *     
     */
    public Containers getContainers() {
        // Null when the message had no Containers element; no empty holder is created on demand
        // here.
        return containers;
    }

    /**
     * Sets the value of the containers property.
     * 
     * @param value
     *     allowed object is
     *     {@link Containers }
     *     
     */
    public void setContainers(Containers value) {
        // Null removes the Containers element entirely from the marshalled output.
        this.containers = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "container"
    })
    public static class Containers
        implements Serializable
    {

        // The schema requires at least one Container, but an empty list still marshals without
        // error and just emits no Container elements.
        @XmlElement(name = "Container", namespace = "http://www.aps-technology.com", required = true)
        protected List<Container> container;

        /**
         * Gets the value of the container property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a &lt;CODE>set&lt;/CODE> method for the container property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getContainer().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Containers.Container }
         * 
         * 
         */
        public List<Container> getContainer() {
            // The list is created lazily so an unmarshalled block with no children and a fresh
            // object both give callers a usable empty list instead of null.
            if (container == null) {
                container = new ArrayList<Container>();
            }
            // Returns the live backing list, so additions and removals show up in the next
            // marshal.
            return this.container;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "value"
        })
        public static class Container
            implements Serializable
        {

            // The container text content of the element; it may be null or empty when the element
            // has attributes only.
            @XmlValue
            protected String value;
            // Every attribute from here on is optional and is left null when absent, so each
            // getter in this class may return null.
            @XmlAttribute(name = "editType")
            protected InventoryActionType editType;
            @XmlAttribute(name = "moveType")
            protected RailMoveType moveType;
            @XmlAttribute(name = "train")
            protected String train;
            // Kept as a raw string with no parsing, so its format is whatever the sender wrote.
            @XmlAttribute(name = "expectedTime")
            protected String expectedTime;
            @XmlAttribute(name = "car")
            protected String car;
            @XmlAttribute(name = "well")
            protected WellNameType well;
            // A plain string, not a number; any ordering or arithmetic needs an explicit parse by
            // the caller.
            @XmlAttribute(name = "slot")
            protected String slot;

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
             * Gets the value of the editType property.
             * 
             * @return
             *     possible object is
             *     {@link InventoryActionType }
             *     
             */
            public InventoryActionType getEditType() {
                return editType;
            }

            /**
             * Sets the value of the editType property.
             * 
             * @param value
             *     allowed object is
             *     {@link InventoryActionType }
             *     
             */
            public void setEditType(InventoryActionType value) {
                this.editType = value;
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

            /**
             * Gets the value of the train property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getTrain() {
                return train;
            }

            /**
             * Sets the value of the train property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setTrain(String value) {
                this.train = value;
            }

            /**
             * Gets the value of the expectedTime property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getExpectedTime() {
                return expectedTime;
            }

            /**
             * Sets the value of the expectedTime property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setExpectedTime(String value) {
                this.expectedTime = value;
            }

            /**
             * Gets the value of the car property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getCar() {
                return car;
            }

            /**
             * Sets the value of the car property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setCar(String value) {
                this.car = value;
            }

            /**
             * Gets the value of the well property.
             * 
             * @return
             *     possible object is
             *     {@link WellNameType }
             *     
             */
            public WellNameType getWell() {
                return well;
            }

            /**
             * Sets the value of the well property.
             * 
             * @param value
             *     allowed object is
             *     {@link WellNameType }
             *     
             */
            public void setWell(WellNameType value) {
                this.well = value;
            }

            /**
             * Gets the value of the slot property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getSlot() {
                return slot;
            }

            /**
             * Sets the value of the slot property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setSlot(String value) {
                this.slot = value;
            }

        }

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
         * Both attributes are required by the schema but not checked on unmarshal without
         * validation, so either may still be null.
         */
        @XmlAttribute(name = "listType", required = true)
        protected InventoryListType listType;
        /**
         * Separate from the per-container moveType, which may be set or absent independently of
         * this one.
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
