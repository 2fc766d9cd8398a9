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
 *                 &lt;attribute name="type" use="required" type="{http://www.aps-technology.com}InventoryListType" />
 *                 &lt;attribute name="portal" type="{http://www.aps-technology.com}LaneType" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="EntryList" type="{http://www.aps-technology.com}EntryListType" minOccurs="0"/>
 *         &lt;element name="ExitList" type="{http://www.aps-technology.com}ExitListType" minOccurs="0"/>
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
    "inventory",
    "entryList",
    "exitList"
})
@XmlRootElement(name = "GIDA", namespace = "http://www.aps-technology.com")
public class GIDA
    extends OCREventMessage
    implements Serializable
{

    // Inventory is required by the schema. EntryList and ExitList are optional and stay null when
    // absent.
    @XmlElement(name = "Inventory", namespace = "http://www.aps-technology.com", required = true)
    protected GIDA.Inventory inventory;
    @XmlElement(name = "EntryList", namespace = "http://www.aps-technology.com")
    protected EntryListType entryList;
    // Unlike EIDA, this field is declared as ExitListType, so the optional empties attribute is
    // available.
    @XmlElement(name = "ExitList", namespace = "http://www.aps-technology.com")
    protected ExitListType exitList;

    /**
     * Gets the value of the inventory property.
     * 
     * @return
     *     possible object is
     *     {@link GIDA.Inventory }
     *     
     */
    public GIDA.Inventory getInventory() {
        return inventory;
    }

    /**
     * Sets the value of the inventory property.
     * 
     * @param value
     *     allowed object is
     *     {@link GIDA.Inventory }
     *     
     */
    public void setInventory(GIDA.Inventory value) {
        this.inventory = value;
    }

    /**
     * Gets the value of the entryList property.
     * 
     * @return
     *     possible object is
     *     {@link EntryListType }
     *     
     */
    public EntryListType getEntryList() {
        return entryList;
    }

    /**
     * Sets the value of the entryList property.
     * 
     * @param value
     *     allowed object is
     *     {@link EntryListType }
     *     
     */
    public void setEntryList(EntryListType value) {
        this.entryList = value;
    }

    /**
     * Gets the value of the exitList property.
     * 
     * @return
     *     possible object is
     *     {@link ExitListType }
     *     
     */
    public ExitListType getExitList() {
        return exitList;
    }

    /**
     * Sets the value of the exitList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ExitListType }
     *     
     */
    public void setExitList(ExitListType value) {
        this.exitList = value;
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
     *       &lt;attribute name="type" use="required" type="{http://www.aps-technology.com}InventoryListType" />
     *       &lt;attribute name="portal" type="{http://www.aps-technology.com}LaneType" />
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
         * The type attribute is required by the schema but may be null in code.
         */
        @XmlAttribute(name = "type", required = true)
        protected InventoryListType type;
        /**
         * The schema gives portal as LaneType, but it is stored as a String without validation.
         */
        @XmlAttribute(name = "portal")
        protected String portal;

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link InventoryListType }
         *     
         */
        public InventoryListType getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link InventoryListType }
         *     
         */
        public void setType(InventoryListType value) {
            this.type = value;
        }

        /**
         * Gets the value of the portal property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPortal() {
            return portal;
        }

        /**
         * Sets the value of the portal property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPortal(String value) {
            this.portal = value;
        }

    }

}
