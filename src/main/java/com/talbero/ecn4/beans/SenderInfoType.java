package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, not the getters and setters, so renaming a field changes nothing
 * in the XML but dropping an annotation removes it from the mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderInfoType", namespace = "http://www.aps-technology.com", propOrder = {
    "application",
    "machine"
})
public class SenderInfoType
    implements Serializable
{

    // The element is required yet nillable, so a sender may write it with xsi:nil instead of
    // leaving it out, and a null field is written that way on output.
    @XmlElement(name = "Application", namespace = "http://www.aps-technology.com", required = true, nillable = true)
    protected SenderInfoType.Application application;
    @XmlElement(name = "Machine", namespace = "http://www.aps-technology.com", required = true, nillable = true)
    protected SenderInfoType.Machine machine;
    // The vendor is a required XML attribute, but nothing here checks it, so a null vendor is only
    // caught if schema validation is switched on.
    @XmlAttribute(name = "vendor", required = true)
    protected String vendor;

    /**
     * Gets the value of the application property.
     * 
     * @return
     *     possible object is
     *     {@link SenderInfoType.Application }
     *     
     */
    public SenderInfoType.Application getApplication() {
        return application;
    }

    /**
     * Sets the value of the application property.
     * 
     * @param value
     *     allowed object is
     *     {@link SenderInfoType.Application }
     *     
     */
    public void setApplication(SenderInfoType.Application value) {
        this.application = value;
    }

    /**
     * Gets the value of the machine property.
     * 
     * @return
     *     possible object is
     *     {@link SenderInfoType.Machine }
     *     
     */
    public SenderInfoType.Machine getMachine() {
        return machine;
    }

    /**
     * Sets the value of the machine property.
     * 
     * @param value
     *     allowed object is
     *     {@link SenderInfoType.Machine }
     *     
     */
    public void setMachine(SenderInfoType.Machine value) {
        this.machine = value;
    }

    /**
     * Gets the value of the vendor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Sets the value of the vendor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVendor(String value) {
        this.vendor = value;
    }


    // The empty type name makes this an anonymous schema type, bound only as the content of the
    // Application element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Application
        implements Serializable
    {

        /**
         * Both attributes are required by the schema, yet the setters accept null without
         * complaint.
         */
        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "version", required = true)
        protected String version;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the version property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getVersion() {
            return version;
        }

        /**
         * Sets the value of the version property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setVersion(String value) {
            this.version = value;
        }

    }


    // The empty type name makes this an anonymous schema type, bound only as the content of the
    // Machine element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Machine
        implements Serializable
    {

        @XmlAttribute(name = "name", required = true)
        protected String name;
        /**
         * The address is kept as plain text exactly as received, with no parsing or format check.
         */
        @XmlAttribute(name = "ipaddress", required = true)
        protected String ipaddress;

        /**
         * Gets the value of the name property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getName() {
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setName(String value) {
            this.name = value;
        }

        /**
         * Gets the value of the ipaddress property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getIpaddress() {
            return ipaddress;
        }

        /**
         * Sets the value of the ipaddress property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setIpaddress(String value) {
            this.ipaddress = value;
        }

    }

}
