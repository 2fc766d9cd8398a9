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
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Open/close an alert condition.  
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType>
 *   <complexContent>
 *     <extension base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Identifier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="Type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="State" type="alertStatusEventType"/>
 *         <element name="EventTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         <element name="DevicePath">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element ref="Operator"/>
 *                   <element ref="Site"/>
 *                   <element ref="Area"/>
 *                   <element ref="Node"/>
 *                   <element ref="Application" minOccurs="0"/>
 *                   <element ref="Computer" minOccurs="0"/>
 *                   <element ref="Memory" minOccurs="0"/>
 *                   <element ref="NetworkAdapter" minOccurs="0"/>
 *                   <element ref="CPU" minOccurs="0"/>
 *                   <element ref="Disk" minOccurs="0"/>
 *                 </sequence>
 *               </restriction>
 *             </complexContent>
 *           </complexType>
 *         </element>
 *         <element name="Detail" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="Resources" minOccurs="0">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element name="Resource" maxOccurs="unbounded" minOccurs="0">
 *                     <complexType>
 *                       <complexContent>
 *                         <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           <attribute name="key" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                           <attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                         </restriction>
 *                       </complexContent>
 *                     </complexType>
 *                   </element>
 *                 </sequence>
 *               </restriction>
 *             </complexContent>
 *           </complexType>
 *         </element>
 *       </sequence>
 *       <attribute name="msgid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="msgtime" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *     </extension>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "identifier",
    "type",
    "state",
    "eventTime",
    "devicePath",
    "detail",
    "resources"
})
@XmlRootElement(name = "Alert", namespace = "http://www.aps-technology.com")
public class Alert
    implements Serializable
{

    // Required elements are enforced only when a schema is attached to the unmarshaller; otherwise
    // any of these may come back null.
    @XmlElement(name = "Identifier", namespace = "http://www.aps-technology.com", required = true)
    protected String identifier;
    @XmlElement(name = "Type", namespace = "http://www.aps-technology.com", required = true)
    protected String type;
    // Bound by enum constant value, so a text other than Open or Resolved does not map to a
    // constant and the field ends up null.
    @XmlElement(name = "State", namespace = "http://www.aps-technology.com", required = true)
    @XmlSchemaType(name = "string")
    protected AlertStatusEventType state;
    // Parsed as xs:dateTime; a text that is not a valid dateTime leaves this field null or raises
    // an error depending on the unmarshaller's event handler.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar eventTime;
    // The nested DevicePath holds the required Operator, Site, Area and Node plus optional
    // hardware detail.
    @XmlElement(name = "DevicePath", namespace = "http://www.aps-technology.com", required = true)
    protected Alert.DevicePath devicePath;
    @XmlElement(name = "Detail", namespace = "http://www.aps-technology.com", required = true)
    protected String detail;
    // Optional; null when no Resources element was sent, which differs from an empty Resources
    // element holding no entries.
    @XmlElement(name = "Resources", namespace = "http://www.aps-technology.com")
    protected Alert.Resources resources;
    @XmlAttribute(name = "msgid", required = true)
    protected String msgid;
    // Unlike the other message classes, msgtime here is typed as dateTime, so it is parsed rather
    // than kept as raw text.
    @XmlAttribute(name = "msgtime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar msgtime;

    /**
     * Gets the value of the identifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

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
     * Gets the value of the state property.
     * 
     * @return
     *     possible object is
     *     {@link AlertStatusEventType }
     *     
     */
    public AlertStatusEventType getState() {
        return state;
    }

    /**
     * Sets the value of the state property.
     * 
     * @param value
     *     allowed object is
     *     {@link AlertStatusEventType }
     *     
     */
    public void setState(AlertStatusEventType value) {
        this.state = value;
    }

    /**
     * Gets the value of the eventTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getEventTime() {
        return eventTime;
    }

    /**
     * Sets the value of the eventTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setEventTime(XMLGregorianCalendar value) {
        this.eventTime = value;
    }

    /**
     * Gets the value of the devicePath property.
     * 
     * @return
     *     possible object is
     *     {@link Alert.DevicePath }
     *     
     */
    public Alert.DevicePath getDevicePath() {
        return devicePath;
    }

    /**
     * Sets the value of the devicePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link Alert.DevicePath }
     *     
     */
    public void setDevicePath(Alert.DevicePath value) {
        this.devicePath = value;
    }

    /**
     * Gets the value of the detail property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Sets the value of the detail property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDetail(String value) {
        this.detail = value;
    }

    /**
     * Gets the value of the resources property.
     * 
     * @return
     *     possible object is
     *     {@link Alert.Resources }
     *     
     */
    public Alert.Resources getResources() {
        return resources;
    }

    /**
     * Sets the value of the resources property.
     * 
     * @param value
     *     allowed object is
     *     {@link Alert.Resources }
     *     
     */
    public void setResources(Alert.Resources value) {
        this.resources = value;
    }

    /**
     * Gets the value of the msgid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMsgid() {
        return msgid;
    }

    /**
     * Sets the value of the msgid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMsgid(String value) {
        this.msgid = value;
    }

    /**
     * Gets the value of the msgtime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMsgtime() {
        return msgtime;
    }

    /**
     * Sets the value of the msgtime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMsgtime(XMLGregorianCalendar value) {
        this.msgtime = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * {@code
     * <complexType>
     *   <complexContent>
     *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       <sequence>
     *         <element ref="Operator"/>
     *         <element ref="Site"/>
     *         <element ref="Area"/>
     *         <element ref="Node"/>
     *         <element ref="Application" minOccurs="0"/>
     *         <element ref="Computer" minOccurs="0"/>
     *         <element ref="Memory" minOccurs="0"/>
     *         <element ref="NetworkAdapter" minOccurs="0"/>
     *         <element ref="CPU" minOccurs="0"/>
     *         <element ref="Disk" minOccurs="0"/>
     *       </sequence>
     *     </restriction>
     *   </complexContent>
     * </complexType>
     * }
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "operator",
        "site",
        "area",
        "node",
        "application",
        "computer",
        "memory",
        "networkAdapter",
        "cpu",
        "disk"
    })
    public static class DevicePath
        implements Serializable
    {

        // The first four path elements are required at schema level; the rest are optional and
        // stay null when absent.
        @XmlElement(name = "Operator", namespace = "http://www.aps-technology.com", required = true)
        protected String operator;
        @XmlElement(name = "Site", namespace = "http://www.aps-technology.com", required = true)
        protected String site;
        @XmlElement(name = "Area", namespace = "http://www.aps-technology.com", required = true)
        protected String area;
        @XmlElement(name = "Node", namespace = "http://www.aps-technology.com", required = true)
        protected String node;
        @XmlElement(name = "Application", namespace = "http://www.aps-technology.com")
        protected String application;
        @XmlElement(name = "Computer", namespace = "http://www.aps-technology.com")
        protected String computer;
        @XmlElement(name = "Memory", namespace = "http://www.aps-technology.com")
        protected String memory;
        @XmlElement(name = "NetworkAdapter", namespace = "http://www.aps-technology.com")
        protected String networkAdapter;
        // Field is named cpu but the accessors are getCPU and setCPU, following the element name.
        @XmlElement(name = "CPU", namespace = "http://www.aps-technology.com")
        protected String cpu;
        @XmlElement(name = "Disk", namespace = "http://www.aps-technology.com")
        protected String disk;

        /**
         * Gets the value of the operator property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getOperator() {
            return operator;
        }

        /**
         * Sets the value of the operator property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setOperator(String value) {
            this.operator = value;
        }

        /**
         * Gets the value of the site property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSite() {
            return site;
        }

        /**
         * Sets the value of the site property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSite(String value) {
            this.site = value;
        }

        /**
         * Gets the value of the area property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getArea() {
            return area;
        }

        /**
         * Sets the value of the area property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setArea(String value) {
            this.area = value;
        }

        /**
         * Gets the value of the node property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getNode() {
            return node;
        }

        /**
         * Sets the value of the node property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setNode(String value) {
            this.node = value;
        }

        /**
         * Gets the value of the application property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getApplication() {
            return application;
        }

        /**
         * Sets the value of the application property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setApplication(String value) {
            this.application = value;
        }

        /**
         * Gets the value of the computer property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getComputer() {
            return computer;
        }

        /**
         * Sets the value of the computer property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setComputer(String value) {
            this.computer = value;
        }

        /**
         * Gets the value of the memory property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getMemory() {
            return memory;
        }

        /**
         * Sets the value of the memory property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setMemory(String value) {
            this.memory = value;
        }

        /**
         * Gets the value of the networkAdapter property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getNetworkAdapter() {
            return networkAdapter;
        }

        /**
         * Sets the value of the networkAdapter property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setNetworkAdapter(String value) {
            this.networkAdapter = value;
        }

        /**
         * Gets the value of the cpu property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getCPU() {
            return cpu;
        }

        /**
         * Sets the value of the cpu property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setCPU(String value) {
            this.cpu = value;
        }

        /**
         * Gets the value of the disk property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDisk() {
            return disk;
        }

        /**
         * Sets the value of the disk property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDisk(String value) {
            this.disk = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * {@code
     * <complexType>
     *   <complexContent>
     *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       <sequence>
     *         <element name="Resource" maxOccurs="unbounded" minOccurs="0">
     *           <complexType>
     *             <complexContent>
     *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 <attribute name="key" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *                 <attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *               </restriction>
     *             </complexContent>
     *           </complexType>
     *         </element>
     *       </sequence>
     *     </restriction>
     *   </complexContent>
     * </complexType>
     * }
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "resource"
    })
    public static class Resources
        implements Serializable
    {

        // Zero or more Resource entries; the list is created lazily, so no setter exists.
        @XmlElement(name = "Resource", namespace = "http://www.aps-technology.com")
        protected List<Alert.Resources.Resource> resource;

        /**
         * Gets the value of the resource property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the resource property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getResource().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Alert.Resources.Resource }
         * 
         * 
         */
        public List<Alert.Resources.Resource> getResource() {
            // Creating the list on first access means callers never see null and can add entries
            // directly.
            if (resource == null) {
                resource = new ArrayList<>();
            }
            return this.resource;
        }


        /**
         * <p>Java class for anonymous complex type.
         * 
         * <p>The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * {@code
         * <complexType>
         *   <complexContent>
         *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       <attribute name="key" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       <attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     </restriction>
         *   </complexContent>
         * </complexType>
         * }
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Resource
            implements Serializable
        {

            /**
             * Each entry carries a key and value pair; duplicate keys are kept as separate list
             * entries, with no merging.
             */
            @XmlAttribute(name = "key", required = true)
            protected String key;
            @XmlAttribute(name = "value", required = true)
            protected String value;

            /**
             * Gets the value of the key property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getKey() {
                return key;
            }

            /**
             * Sets the value of the key property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setKey(String value) {
                this.key = value;
            }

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

        }

    }

}
