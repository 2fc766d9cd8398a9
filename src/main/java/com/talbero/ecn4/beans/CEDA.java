package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Send crane spreader configuration.
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * {@code
 * <complexType>
 *   <complexContent>
 *     <extension base="OCREventMessage">
 *       <sequence>
 *         <element name="Crane" type="CraneType"/>
 *         <element name="EventTime" type="xsdTimeStampStringType"/>
 *         <element name="Spreader" maxOccurs="unbounded">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element name="State">
 *                     <complexType>
 *                       <complexContent>
 *                         <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           <sequence>
 *                             <element name="RawPosition" type="plcPositionType"/>
 *                             <element name="AdjPosition" type="plcPositionType"/>
 *                           </sequence>
 *                           <attribute name="twistlock" use="required" type="TwistlockStateType" />
 *                           <attribute name="size" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                           <attribute name="weight" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *                           <attribute name="landed" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *                         </restriction>
 *                       </complexContent>
 *                     </complexType>
 *                   </element>
 *                 </sequence>
 *                 <attribute name="area" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 <attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               </restriction>
 *             </complexContent>
 *           </complexType>
 *         </element>
 *       </sequence>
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
    "crane",
    "eventTime",
    "spreader"
})
@XmlRootElement(name = "CEDA", namespace = "http://www.aps-technology.com")
public class CEDA
    extends OCREventMessage implements Serializable
{

    // Required at schema level; without validation a missing crane leaves this null.
    @XmlElement(name = "Crane", namespace = "http://www.aps-technology.com", required = true)
    protected CraneType crane;
    // Kept as text; the timestamp format is not parsed or checked here.
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    // The schema demands at least one Spreader, but the Java list may still be empty; nothing here
    // enforces the minimum.
    @XmlElement(name = "Spreader", namespace = "http://www.aps-technology.com", required = true)
    protected List<CEDA.Spreader> spreader;

    /**
     * Gets the value of the crane property.
     * 
     * @return
     *     possible object is
     *     {@link CraneType }
     *     
     */
    public CraneType getCrane() {
        return crane;
    }

    /**
     * Sets the value of the crane property.
     * 
     * @param value
     *     allowed object is
     *     {@link CraneType }
     *     
     */
    public void setCrane(CraneType value) {
        this.crane = value;
    }

    /**
     * Gets the value of the eventTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventTime() {
        return eventTime;
    }

    /**
     * Sets the value of the eventTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEventTime(String value) {
        this.eventTime = value;
    }

    /**
     * Gets the value of the spreader property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the spreader property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSpreader().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CEDA.Spreader }
     * 
     * 
     */
    public List<CEDA.Spreader> getSpreader() {
        // Lazy creation means an absent list reads back as empty, never null.
        if (spreader == null) {
            spreader = new ArrayList<>();
        }
        return this.spreader;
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
     *         <element name="State">
     *           <complexType>
     *             <complexContent>
     *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 <sequence>
     *                   <element name="RawPosition" type="plcPositionType"/>
     *                   <element name="AdjPosition" type="plcPositionType"/>
     *                 </sequence>
     *                 <attribute name="twistlock" use="required" type="TwistlockStateType" />
     *                 <attribute name="size" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *                 <attribute name="weight" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
     *                 <attribute name="landed" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
     *               </restriction>
     *             </complexContent>
     *           </complexType>
     *         </element>
     *       </sequence>
     *       <attribute name="area" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       <attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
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
        "state"
    })
    public static class Spreader
        implements Serializable
    {

        // Each spreader carries exactly one State block holding its positions and load details.
        @XmlElement(name = "State", namespace = "http://www.aps-technology.com", required = true)
        protected CEDA.Spreader.State state;
        // The area and name pair labels the spreader; no uniqueness across the list is checked.
        @XmlAttribute(name = "area", required = true)
        protected String area;
        @XmlAttribute(name = "name", required = true)
        protected String name;

        /**
         * Gets the value of the state property.
         * 
         * @return
         *     possible object is
         *     {@link CEDA.Spreader.State }
         *     
         */
        public CEDA.Spreader.State getState() {
            return state;
        }

        /**
         * Sets the value of the state property.
         * 
         * @param value
         *     allowed object is
         *     {@link CEDA.Spreader.State }
         *     
         */
        public void setState(CEDA.Spreader.State value) {
            this.state = value;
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
         *         <element name="RawPosition" type="plcPositionType"/>
         *         <element name="AdjPosition" type="plcPositionType"/>
         *       </sequence>
         *       <attribute name="twistlock" use="required" type="TwistlockStateType" />
         *       <attribute name="size" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       <attribute name="weight" use="required" type="{http://www.w3.org/2001/XMLSchema}integer" />
         *       <attribute name="landed" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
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
            "rawPosition",
            "adjPosition"
        })
        public static class State
            implements Serializable
        {

            // Raw and adjusted positions are both required and are sent as separate elements, in
            // this order per propOrder.
            @XmlElement(name = "RawPosition", namespace = "http://www.aps-technology.com", required = true)
            protected PlcPositionType rawPosition;
            @XmlElement(name = "AdjPosition", namespace = "http://www.aps-technology.com", required = true)
            protected PlcPositionType adjPosition;
            @XmlAttribute(name = "twistlock", required = true)
            protected TwistlockStateType twistlock;
            // Size is free text with no enumeration at this level.
            @XmlAttribute(name = "size", required = true)
            protected String size;
            // xs:integer is unbounded, hence BigInteger instead of int or long; null when the
            // attribute is absent.
            @XmlAttribute(name = "weight", required = true)
            protected BigInteger weight;
            // Primitive boolean, so a missing landed attribute reads as false and cannot be told
            // apart from an explicit false.
            @XmlAttribute(name = "landed", required = true)
            protected boolean landed;

            /**
             * Gets the value of the rawPosition property.
             * 
             * @return
             *     possible object is
             *     {@link PlcPositionType }
             *     
             */
            public PlcPositionType getRawPosition() {
                return rawPosition;
            }

            /**
             * Sets the value of the rawPosition property.
             * 
             * @param value
             *     allowed object is
             *     {@link PlcPositionType }
             *     
             */
            public void setRawPosition(PlcPositionType value) {
                this.rawPosition = value;
            }

            /**
             * Gets the value of the adjPosition property.
             * 
             * @return
             *     possible object is
             *     {@link PlcPositionType }
             *     
             */
            public PlcPositionType getAdjPosition() {
                return adjPosition;
            }

            /**
             * Sets the value of the adjPosition property.
             * 
             * @param value
             *     allowed object is
             *     {@link PlcPositionType }
             *     
             */
            public void setAdjPosition(PlcPositionType value) {
                this.adjPosition = value;
            }

            /**
             * Gets the value of the twistlock property.
             * 
             * @return
             *     possible object is
             *     {@link TwistlockStateType }
             *     
             */
            public TwistlockStateType getTwistlock() {
                return twistlock;
            }

            /**
             * Sets the value of the twistlock property.
             * 
             * @param value
             *     allowed object is
             *     {@link TwistlockStateType }
             *     
             */
            public void setTwistlock(TwistlockStateType value) {
                this.twistlock = value;
            }

            /**
             * Gets the value of the size property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getSize() {
                return size;
            }

            /**
             * Sets the value of the size property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setSize(String value) {
                this.size = value;
            }

            /**
             * Gets the value of the weight property.
             * 
             * @return
             *     possible object is
             *     {@link BigInteger }
             *     
             */
            public BigInteger getWeight() {
                return weight;
            }

            /**
             * Sets the value of the weight property.
             * 
             * @param value
             *     allowed object is
             *     {@link BigInteger }
             *     
             */
            public void setWeight(BigInteger value) {
                this.weight = value;
            }

            /**
             * Gets the value of the landed property.
             * 
             */
            public boolean isLanded() {
                return landed;
            }

            /**
             * Sets the value of the landed property.
             * 
             */
            public void setLanded(boolean value) {
                this.landed = value;
            }

        }

    }

}
