package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Root element CIDA. Inventory comes first and is required; Containers follows and may be absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "inventory",
    "containers"
})
@XmlRootElement(name = "CIDA", namespace = "http://www.aps-technology.com")
public class CIDA
    extends APSEventMessage
    implements Serializable
{

    @XmlElement(name = "Inventory", namespace = "http://www.aps-technology.com", required = true)
    protected Inventory inventory;
    // Not marked required, so it may stay null on a message that has no container list. Check it
    // before use.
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

    /**
     * Gets the value of the containers property.
     * 
     * @return
     *     possible object is
     *     {@link Containers }
     *     
     */
    public Containers getContainers() {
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
        this.containers = value;
    }


    // Wrapper element Containers around repeated Container children.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "container"
    })
    public static class Containers implements Serializable
    {

        @XmlElement(name = "Container", namespace = "http://www.aps-technology.com", required = true)
        protected List<Container> container;

        /**
         * Gets the value of the container property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the container property.</p>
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
         * {@link Container }
         * 
         * 
         */
        public List<Container> getContainer() {
            // Lazy creation keeps the getter non-null. Because the list is never null, an empty
            // list marshals as an empty Containers wrapper, whereas a null Containers field omits
            // the wrapper entirely.
            if (container == null) {
                container = new ArrayList<Container>();
            }
            return this.container;
        }


        // One Container element: its text content goes into value, and all the other fields are
        // optional attributes.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "value"
        })
        public static class Container implements Serializable
        {

            // Holds the element's text content. With @XmlValue present, the other fields can only
            // be attributes, not child elements.
            @XmlValue
            protected String value;
            @XmlAttribute(name = "editType")
            protected String editType;
            @XmlAttribute(name = "moveType")
            protected CraneExpectedMoveType moveType;
            @XmlAttribute(name = "vessel")
            protected String vessel;
            // Declared as unsignedShort in the schema (0 to 65535) but held as an Integer. Nothing
            // here rejects negative values or larger numbers, and null means the attribute is
            // absent.
            @XmlAttribute(name = "bay")
            @XmlSchemaType(name = "unsignedShort")
            protected Integer bay;
            @XmlAttribute(name = "cell")
            @XmlSchemaType(name = "unsignedShort")
            protected Integer cell;
            @XmlAttribute(name = "tier")
            @XmlSchemaType(name = "unsignedShort")
            protected Integer tier;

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
             *     {@link String }
             *     
             */
            public String getEditType() {
                return editType;
            }

            /**
             * Sets the value of the editType property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setEditType(String value) {
                this.editType = value;
            }

            /**
             * Gets the value of the moveType property.
             * 
             * @return
             *     possible object is
             *     {@link CraneExpectedMoveType }
             *     
             */
            public CraneExpectedMoveType getMoveType() {
                return moveType;
            }

            /**
             * Sets the value of the moveType property.
             * 
             * @param value
             *     allowed object is
             *     {@link CraneExpectedMoveType }
             *     
             */
            public void setMoveType(CraneExpectedMoveType value) {
                this.moveType = value;
            }

            /**
             * Gets the value of the vessel property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getVessel() {
                return vessel;
            }

            /**
             * Sets the value of the vessel property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setVessel(String value) {
                this.vessel = value;
            }

            /**
             * Gets the value of the bay property.
             * 
             * @return
             *     possible object is
             *     {@link Integer }
             *     
             */
            public Integer getBay() {
                return bay;
            }

            /**
             * Sets the value of the bay property.
             * 
             * @param value
             *     allowed object is
             *     {@link Integer }
             *     
             */
            public void setBay(Integer value) {
                this.bay = value;
            }

            /**
             * Gets the value of the cell property.
             * 
             * @return
             *     possible object is
             *     {@link Integer }
             *     
             */
            public Integer getCell() {
                return cell;
            }

            /**
             * Sets the value of the cell property.
             * 
             * @param value
             *     allowed object is
             *     {@link Integer }
             *     
             */
            public void setCell(Integer value) {
                this.cell = value;
            }

            /**
             * Gets the value of the tier property.
             * 
             * @return
             *     possible object is
             *     {@link Integer }
             *     
             */
            public Integer getTier() {
                return tier;
            }

            /**
             * Sets the value of the tier property.
             * 
             * @param value
             *     allowed object is
             *     {@link Integer }
             *     
             */
            public void setTier(Integer value) {
                this.tier = value;
            }

        }

    }


    // Inventory header carried as two required attributes.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Inventory implements Serializable
    {

        @XmlAttribute(name = "type", required = true)
        protected String type;
        /**
         * crane here is a plain String attribute. The other messages use a Crane element of type
         * CraneType instead.
         */
        @XmlAttribute(name = "crane", required = true)
        protected String crane;

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setType(String value) {
            this.type = value;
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
