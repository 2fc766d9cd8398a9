/*
 * Binds the CTDA root element under APSEventMessage: an event time as text, an optional vessel
 * voyage and one required stow position. Elements are written as EventTime, VesselVoyage,
 * StowPosition. Fields are bound directly, so the getters and setters only serve Java code.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"eventTime", "vesselVoyage", "stowPosition"})
@XmlRootElement(name = "CTDA", namespace = "http://www.aps-technology.com")
public class CTDA extends APSEventMessage
        implements Serializable {

    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    // Not required, so null is an expected value here and callers must check before use.
    @XmlElement(name = "VesselVoyage", namespace = "http://www.aps-technology.com")
    protected VesselVoyageType vesselVoyage;
    // A single container position; CTDB and CTDS carry whole bays instead.
    @XmlElement(name = "StowPosition", namespace = "http://www.aps-technology.com", required = true)
    protected ContainerStowPositionType stowPosition;

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String value) {
        this.eventTime = value;
    }

    public VesselVoyageType getVesselVoyage() {
        return vesselVoyage;
    }

    public void setVesselVoyage(VesselVoyageType value) {
        this.vesselVoyage = value;
    }

    public ContainerStowPositionType getStowPosition() {
        return stowPosition;
    }

    public void setStowPosition(ContainerStowPositionType value) {
        this.stowPosition = value;
    }

}
