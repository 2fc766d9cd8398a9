/*
 * Binds the CTDB root element under APSEventMessage: event time as text, an optional vessel voyage
 * and exactly one Bay, written in that order.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"eventTime", "vesselVoyage", "bay"})
@XmlRootElement(name = "CTDB", namespace = "http://www.aps-technology.com")
public class CTDB extends APSEventMessage
        implements Serializable {

    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    @XmlElement(name = "VesselVoyage", namespace = "http://www.aps-technology.com")
    protected VesselVoyageType vesselVoyage;
    // One bay with a plain setter, unlike CTDS, which holds a list of the same type behind a lazy
    // getter; a missing Bay element leaves this null.
    @XmlElement(name = "Bay", namespace = "http://www.aps-technology.com", required = true)
    protected BayStowPositionsListType bay;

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

    public BayStowPositionsListType getBay() {
        return bay;
    }

    public void setBay(BayStowPositionsListType value) {
        this.bay = value;
    }

}
