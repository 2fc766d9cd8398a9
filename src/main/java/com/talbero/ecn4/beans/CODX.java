/*
 * Binds the CODX root element, a list of Correction entries. Each Correction keeps its text
 * content in value and has five attributes: ghostID, type and movetype are declared required,
 * while direction and spreaderPosition are optional. Fields are bound directly, and the list is
 * reached only through its lazy getter.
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
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"correction"})
@XmlRootElement(name = "CODX", namespace = "http://www.aps-technology.com")
public class CODX extends OCREventMessage
        implements Serializable {

    @XmlElement(name = "Correction", namespace = "http://www.aps-technology.com", required = true)
    protected List<CODX.Correction> correction;

    // Creates the list on first use and returns the same live list each time; with no setter,
    // callers add entries to it, and an empty list writes no Correction elements.
    public List<CODX.Correction> getCorrection() {
        if (correction == null) {
            correction = new ArrayList<CODX.Correction>();
        }
        return this.correction;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class Correction
            implements Serializable {

        // @XmlValue maps the element's character content, so <Correction ...>text</Correction>
        // gives value "text"; a class using it may hold attributes but no child elements.
        @XmlValue
        protected String value;
        @XmlAttribute(name = "ghostID", required = true)
        protected String ghostID;
        @XmlAttribute(name = "type", required = true)
        protected InventoryItemType type;
        @XmlAttribute(name = "movetype", required = true)
        protected String movetype;
        // The two optional attributes stay null when absent and are left out on output while null.
        @XmlAttribute(name = "direction")
        protected String direction;
        @XmlAttribute(name = "spreaderPosition")
        protected String spreaderPosition;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getGhostID() {
            return ghostID;
        }

        public void setGhostID(String value) {
            this.ghostID = value;
        }

        public InventoryItemType getType() {
            return type;
        }

        public void setType(InventoryItemType value) {
            this.type = value;
        }

        public String getMovetype() {
            return movetype;
        }

        public void setMovetype(String value) {
            this.movetype = value;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String value) {
            this.direction = value;
        }

        public String getSpreaderPosition() {
            return spreaderPosition;
        }

        public void setSpreaderPosition(String value) {
            this.spreaderPosition = value;
        }

    }

}
