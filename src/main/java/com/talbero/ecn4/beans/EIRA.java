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
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}OCREventMessage">
 *       &lt;sequence>
 *         &lt;element name="Inventory">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="list" use="required" type="{http://www.aps-technology.com}InventoryListType" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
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
@XmlType(name = "", propOrder = {
    "inventory"
})
@XmlRootElement(name = "EIRA", namespace = "http://www.aps-technology.com")
public class EIRA
    extends OCREventMessage
    implements Serializable
{

    // Inventory is required by the schema, but this field is null until it is set or unmarshalled.
    @XmlElement(name = "Inventory", namespace = "http://www.aps-technology.com", required = true)
    protected EIRA.Inventory inventory;

    /**
     * Gets the value of the inventory property.
     * 
     * @return
     *     possible object is
     *     {@link EIRA.Inventory }
     *     
     */
    public EIRA.Inventory getInventory() {
        return inventory;
    }

    /**
     * Sets the value of the inventory property.
     * 
     * @param value
     *     allowed object is
     *     {@link EIRA.Inventory }
     *     
     */
    public void setInventory(EIRA.Inventory value) {
        this.inventory = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;attribute name="list" use="required" type="{http://www.aps-technology.com}InventoryListType" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Inventory
        implements Serializable
    {

        /**
         * EIRA's Inventory carries its kind in an attribute named "list", not "type" as in EIDA.
         * The two Inventory classes are different nested types and cannot be swapped for each
         * other.
         */
        @XmlAttribute(name = "list", required = true)
        protected InventoryListType list;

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

    }

}
