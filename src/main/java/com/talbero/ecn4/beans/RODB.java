package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "portal",
    "move",
    "car"
})
@XmlRootElement(name = "RODB", namespace = "http://www.aps-technology.com")
public class RODB
    extends OCREventMessage
    implements Serializable
{

    // Required elements are not enforced on unmarshal without schema validation, so any of these
    // may be null.
    @XmlElement(name = "Portal", namespace = "http://www.aps-technology.com", required = true)
    protected Portal portal;
    @XmlElement(name = "Move", namespace = "http://www.aps-technology.com", required = true)
    protected Move move;
    @XmlElement(name = "Car", namespace = "http://www.aps-technology.com", required = true)
    protected Car car;

    /**
     * Gets the value of the portal property.
     * 
     * @return
     *     possible object is
     *     {@link Portal }
     *     
     */
    public Portal getPortal() {
        return portal;
    }

    /**
     * Sets the value of the portal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Portal }
     *     
     */
    public void setPortal(Portal value) {
        this.portal = value;
    }

    /**
     * Gets the value of the move property.
     * 
     * @return
     *     possible object is
     *     {@link Move }
     *     
     */
    public Move getMove() {
        return move;
    }

    /**
     * Sets the value of the move property.
     * 
     * @param value
     *     allowed object is
     *     {@link Move }
     *     
     */
    public void setMove(Move value) {
        this.move = value;
    }

    /**
     * Gets the value of the car property.
     * 
     * @return
     *     possible object is
     *     {@link Car }
     *     
     */
    public Car getCar() {
        return car;
    }

    /**
     * Sets the value of the car property.
     * 
     * @param value
     *     allowed object is
     *     {@link Car }
     *     
     */
    public void setCar(Car value) {
        this.car = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Car
        implements Serializable
    {

        @XmlAttribute(name = "name", required = true)
        protected String name;
        @XmlAttribute(name = "orientation", required = true)
        protected CarOrientationType orientation;
        /**
         * A primitive, so a missing attribute reads as 0.
         */
        @XmlAttribute(name = "wells", required = true)
        protected long wells;
        /**
         * Declared positiveInteger, but any BigInteger or null is accepted by the setter.
         */
        @XmlAttribute(name = "axles", required = true)
        @XmlSchemaType(name = "positiveInteger")
        protected BigInteger axles;
        /**
         * Same positiveInteger rule as axles, enforced only by schema validation.
         */
        @XmlAttribute(name = "length", required = true)
        @XmlSchemaType(name = "positiveInteger")
        protected BigInteger length;
        /**
         * A primitive boolean: a missing attribute reads as false, the same as an explicit false.
         */
        @XmlAttribute(name = "isEngine", required = true)
        protected boolean isEngine;
        /**
         * Same default as isEngine: absence and false cannot be told apart.
         */
        @XmlAttribute(name = "isGhost", required = true)
        protected boolean isGhost;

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
         * Gets the value of the orientation property.
         * 
         * @return
         *     possible object is
         *     {@link CarOrientationType }
         *     
         */
        public CarOrientationType getOrientation() {
            return orientation;
        }

        /**
         * Sets the value of the orientation property.
         * 
         * @param value
         *     allowed object is
         *     {@link CarOrientationType }
         *     
         */
        public void setOrientation(CarOrientationType value) {
            this.orientation = value;
        }

        /**
         * Gets the value of the wells property.
         * 
         */
        public long getWells() {
            return wells;
        }

        /**
         * Sets the value of the wells property.
         * 
         */
        public void setWells(long value) {
            this.wells = value;
        }

        /**
         * Gets the value of the axles property.
         * 
         * @return
         *     possible object is
         *     {@link BigInteger }
         *     
         */
        public BigInteger getAxles() {
            return axles;
        }

        /**
         * Sets the value of the axles property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *     
         */
        public void setAxles(BigInteger value) {
            this.axles = value;
        }

        /**
         * Gets the value of the length property.
         * 
         * @return
         *     possible object is
         *     {@link BigInteger }
         *     
         */
        public BigInteger getLength() {
            return length;
        }

        /**
         * Sets the value of the length property.
         * 
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *     
         */
        public void setLength(BigInteger value) {
            this.length = value;
        }

        /**
         * Gets the value of the isEngine property.
         * 
         */
        public boolean isIsEngine() {
            // The isIs name follows the JavaBeans rule for boolean getters on a field already
            // named isEngine.
            return isEngine;
        }

        /**
         * Sets the value of the isEngine property.
         * 
         */
        public void setIsEngine(boolean value) {
            this.isEngine = value;
        }

        /**
         * Gets the value of the isGhost property.
         * 
         */
        public boolean isIsGhost() {
            return isGhost;
        }

        /**
         * Sets the value of the isGhost property.
         * 
         */
        public void setIsGhost(boolean value) {
            this.isGhost = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Move
        implements Serializable
    {

        @XmlAttribute(name = "starttime", required = true)
        protected String starttime;
        @XmlAttribute(name = "endtime", required = true)
        protected String endtime;
        /**
         * Unknown enum values unmarshal to null.
         */
        @XmlAttribute(name = "movetype", required = true)
        protected RailMoveType movetype;

        /**
         * Gets the value of the starttime property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getStarttime() {
            return starttime;
        }

        /**
         * Sets the value of the starttime property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setStarttime(String value) {
            this.starttime = value;
        }

        /**
         * Gets the value of the endtime property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getEndtime() {
            return endtime;
        }

        /**
         * Sets the value of the endtime property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setEndtime(String value) {
            this.endtime = value;
        }

        /**
         * Gets the value of the movetype property.
         * 
         * @return
         *     possible object is
         *     {@link RailMoveType }
         *     
         */
        public RailMoveType getMovetype() {
            return movetype;
        }

        /**
         * Sets the value of the movetype property.
         * 
         * @param value
         *     allowed object is
         *     {@link RailMoveType }
         *     
         */
        public void setMovetype(RailMoveType value) {
            this.movetype = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Portal
        implements Serializable
    {

        @XmlAttribute(name = "name", required = true)
        protected String name;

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

    }

}
