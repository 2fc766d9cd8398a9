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

/**
 * The propOrder fixes the element order on output: Readers comes first, then Containers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "readers",
    "containers"
})
@XmlRootElement(name = "WIDA", namespace = "http://www.aps-technology.com")
public class WIDA
    extends APSEventMessage
    implements Serializable
{

    // Readers and Containers are optional elements, so either getter may return null after
    // unmarshalling.
    @XmlElement(name = "Readers", namespace = "http://www.aps-technology.com")
    protected WIDA.Readers readers;
    @XmlElement(name = "Containers", namespace = "http://www.aps-technology.com")
    protected WIDA.Containers containers;
    // A primitive boolean defaults to false, so a message built in code and not set says no flush.
    @XmlAttribute(name = "flushBefore", required = true)
    protected boolean flushBefore;

    /**
     * Gets the value of the readers property.
     * 
     * @return
     *     possible object is
     *     {@link WIDA.Readers }
     *     
     */
    public WIDA.Readers getReaders() {
        return readers;
    }

    /**
     * Sets the value of the readers property.
     * 
     * @param value
     *     allowed object is
     *     {@link WIDA.Readers }
     *     
     */
    public void setReaders(WIDA.Readers value) {
        this.readers = value;
    }

    /**
     * Gets the value of the containers property.
     * 
     * @return
     *     possible object is
     *     {@link WIDA.Containers }
     *     
     */
    public WIDA.Containers getContainers() {
        return containers;
    }

    /**
     * Sets the value of the containers property.
     * 
     * @param value
     *     allowed object is
     *     {@link WIDA.Containers }
     *     
     */
    public void setContainers(WIDA.Containers value) {
        this.containers = value;
    }

    /**
     * Gets the value of the flushBefore property.
     * 
     */
    public boolean isFlushBefore() {
        return flushBefore;
    }

    /**
     * Sets the value of the flushBefore property.
     * 
     */
    public void setFlushBefore(boolean value) {
        this.flushBefore = value;
    }


    // Wraps the repeated Container elements; the list itself has no setter.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "container"
    })
    public static class Containers
        implements Serializable
    {

        // Readers and Containers both hold WatchListItem entries and differ only in the element
        // name.
        @XmlElement(name = "Container", namespace = "http://www.aps-technology.com", required = true)
        protected List<WatchListItem> container;

        /**
         * Gets the value of the container property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the container property.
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
         * {@link WatchListItem }
         * 
         * 
         */
        public List<WatchListItem> getContainer() {
            // The list is created on first access, so callers never see null even when no
            // Container elements were read.
            if (container == null) {
                container = new ArrayList<WatchListItem>();
            }
            return this.container;
        }

    }


    // Wraps the repeated Reader elements; the list itself has no setter.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "reader"
    })
    public static class Readers
        implements Serializable
    {

        @XmlElement(name = "Reader", namespace = "http://www.aps-technology.com", required = true)
        protected List<WatchListItem> reader;

        /**
         * Gets the value of the reader property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the reader property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getReader().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link WatchListItem }
         * 
         * 
         */
        public List<WatchListItem> getReader() {
            // The list is created on first access, so callers never see null even when no Reader
            // elements were read.
            if (reader == null) {
                reader = new ArrayList<WatchListItem>();
            }
            return this.reader;
        }

    }

}
