/*
 * Binds the COVA root element: a required Source text, zero or more Container entries and an
 * optional MatchMaker. Container and MatchMaker carry the same three attributes: length, position
 * and number. Their position enums differ, CraneContainerPositionType against TractorPositionType,
 * so a name valid for one may not exist in the other. Children are written in the order Source,
 * Container, MatchMaker.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"source", "container", "matchMaker"})
@XmlRootElement(name = "COVA", namespace = "http://www.aps-technology.com")
public class COVA extends OCREventMessage
        implements Serializable {

    @XmlElement(name = "Source", namespace = "http://www.aps-technology.com", required = true)
    protected String source;
    // Not required, so a message may carry no Container elements; the getter then still returns an
    // empty list.
    @XmlElement(name = "Container", namespace = "http://www.aps-technology.com")
    protected List<COVA.Container> container;
    // Optional single element; null when absent and left out on output.
    @XmlElement(name = "MatchMaker", namespace = "http://www.aps-technology.com")
    protected MatchMaker matchMaker;

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    // Returns the same live list on every call, creating it on first use; there is no setter, so
    // callers fill it by adding to it.
    public List<COVA.Container> getContainer() {
        if (container == null) {
            container = new ArrayList<COVA.Container>();
        }
        return this.container;
    }

    public MatchMaker getMatchMaker() {
        return matchMaker;
    }

    public void setMatchMaker(MatchMaker value) {
        this.matchMaker = value;
    }

    // No propOrder, since the type has only attributes and no child elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Container
            implements Serializable {

        @XmlAttribute(name = "length", required = true)
        protected String length;
        @XmlAttribute(name = "position", required = true)
        protected CraneContainerPositionType position;
        @XmlAttribute(name = "number", required = true)
        protected String number;

        public String getLength() {
            return length;
        }

        public void setLength(String value) {
            this.length = value;
        }

        public CraneContainerPositionType getPosition() {
            return position;
        }

        public void setPosition(CraneContainerPositionType value) {
            this.position = value;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String value) {
            this.number = value;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class MatchMaker
            implements Serializable {

        @XmlAttribute(name = "length", required = true)
        protected String length;
        /**
         * TractorPositionType here, unlike Container.position, so the two classes are not
         * interchangeable despite matching attribute names.
         */
        @XmlAttribute(name = "position", required = true)
        protected TractorPositionType position;
        @XmlAttribute(name = "number", required = true)
        protected String number;

        public String getLength() {
            return length;
        }

        public void setLength(String value) {
            this.length = value;
        }

        public TractorPositionType getPosition() {
            return position;
        }

        public void setPosition(TractorPositionType value) {
            this.position = value;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String value) {
            this.number = value;
        }

    }

}
