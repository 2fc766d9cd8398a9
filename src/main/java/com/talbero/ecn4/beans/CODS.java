/*
 * Binds the CODS root element: a crane reference, an event time kept as plain text, and a list of
 * spreaders. Each spreader holds one nested State with raw and adjusted positions plus twistlock,
 * size, weight and landed attributes. JAXB reads and writes the fields directly, so the getters
 * and setters only serve Java callers. The spreader list has no setter and is filled through its
 * lazy getter or by JAXB itself. On output the children follow the propOrder Crane, EventTime,
 * Spreader. The required flags shape a generated schema but are not checked when reading without
 * schema validation.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"crane", "eventTime", "spreader"})
@XmlRootElement(name = "CODS", namespace = "http://www.aps-technology.com")
public class CODS extends OCREventMessage
        implements Serializable {

    @XmlElement(name = "Crane", namespace = "http://www.aps-technology.com", required = true)
    protected CraneType crane;
    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    @XmlElement(name = "Spreader", namespace = "http://www.aps-technology.com", required = true)
    protected List<CODS.Spreader> spreader;

    public CraneType getCrane() {
        return crane;
    }

    public void setCrane(CraneType value) {
        this.crane = value;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String value) {
        this.eventTime = value;
    }

    // Creates an empty list on the first call and returns that same live list every time after,
    // never null, so callers add spreaders by changing the returned list.
    public List<CODS.Spreader> getSpreader() {
        if (spreader == null) {
            spreader = new ArrayList<CODS.Spreader>();
        }
        return this.spreader;
    }

    // Anonymous type, so it maps only as the Spreader child inside CODS; name and area become
    // attributes and State its single child element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"state"})
    public static class Spreader
            implements Serializable {

        @XmlElement(name = "State", namespace = "http://www.aps-technology.com", required = true)
        protected Spreader.State state;
        @XmlAttribute(name = "area", required = true)
        protected String area;
        @XmlAttribute(name = "name", required = true)
        protected String name;

        public Spreader.State getState() {
            return state;
        }

        public void setState(Spreader.State value) {
            this.state = value;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String value) {
            this.area = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        // RawPosition is written before AdjPosition as propOrder fixes; both use the same
        // PlcPositionType mapping.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"rawPosition", "adjPosition"})
        public static class State
                implements Serializable {

            @XmlElement(name = "RawPosition", namespace = "http://www.aps-technology.com", required = true)
            protected PlcPositionType rawPosition;
            @XmlElement(name = "AdjPosition", namespace = "http://www.aps-technology.com", required = true)
            protected PlcPositionType adjPosition;
            @XmlAttribute(name = "twistlock", required = true)
            protected TwistlockStateType twistlock;
            @XmlAttribute(name = "size", required = true)
            protected String size;
            // BigInteger takes any integer the attribute text holds without overflow; it is null
            // when the attribute is absent.
            @XmlAttribute(name = "weight", required = true)
            protected BigInteger weight;
            // Primitive, so a document missing the attribute reads as false, the same as an
            // explicit false, and the attribute is always written on output.
            @XmlAttribute(name = "landed", required = true)
            protected boolean landed;

            public PlcPositionType getRawPosition() {
                return rawPosition;
            }

            public void setRawPosition(PlcPositionType value) {
                this.rawPosition = value;
            }

            public PlcPositionType getAdjPosition() {
                return adjPosition;
            }

            public void setAdjPosition(PlcPositionType value) {
                this.adjPosition = value;
            }

            public TwistlockStateType getTwistlock() {
                return twistlock;
            }

            public void setTwistlock(TwistlockStateType value) {
                this.twistlock = value;
            }

            public String getSize() {
                return size;
            }

            public void setSize(String value) {
                this.size = value;
            }

            public BigInteger getWeight() {
                return weight;
            }

            public void setWeight(BigInteger value) {
                this.weight = value;
            }

            public boolean isLanded() {
                return landed;
            }

            public void setLanded(boolean value) {
                this.landed = value;
            }

        }

    }

}
