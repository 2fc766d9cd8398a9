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
 *                 &lt;attribute name="gate" type="{http://www.aps-technology.com}GateIDType" />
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
@XmlRootElement(name = "GIRA", namespace = "http://www.aps-technology.com")
public class GIRA
    extends OCREventMessage
    implements Serializable
{

    // GIRA can be a document root. Its Inventory uses the attribute "list" together with an
    // optional gate.
    @XmlElement(name = "Inventory", namespace = "http://www.aps-technology.com", required = true)
    protected GIRA.Inventory inventory;

    /**
     * Gets the value of the inventory property.
     * 
     * @return
     *     possible object is
     *     {@link GIRA.Inventory }
     *     
     */
    public GIRA.Inventory getInventory() {
        return inventory;
    }

    /**
     * Sets the value of the inventory property.
     * 
     * @param value
     *     allowed object is
     *     {@link GIRA.Inventory }
     *     
     */
    public void setInventory(GIRA.Inventory value) {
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
     *       &lt;attribute name="gate" type="{http://www.aps-technology.com}GateIDType" />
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
         * The list attribute is required by the schema, but nothing prevents it from being null.
         */
        @XmlAttribute(name = "list", required = true)
        protected InventoryListType list;
        /**
         * The schema gives gate as GateIDType, but it is held as a plain String. It stays null
         * when the attribute is absent.
         */
        @XmlAttribute(name = "gate")
        protected String gate;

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
         * Gets the value of the gate property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getGate() {
            return gate;
        }

        /**
         * Sets the value of the gate property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setGate(String value) {
            this.gate = value;
        }

    }

}
