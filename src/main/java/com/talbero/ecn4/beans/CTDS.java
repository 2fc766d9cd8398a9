/*
 * Binds the CTDS root element under OCREventMessage: event time, an optional vessel voyage and any
 * number of Bay elements. Element names and order match CTDB, but Bay repeats here.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"eventTime", "vesselVoyage", "bay"})
@XmlRootElement(name = "CTDS", namespace = "http://www.aps-technology.com")
public class CTDS extends OCREventMessage
        implements Serializable {

    @XmlElement(name = "EventTime", namespace = "http://www.aps-technology.com", required = true)
    protected String eventTime;
    @XmlElement(name = "VesselVoyage", namespace = "http://www.aps-technology.com")
    protected VesselVoyageType vesselVoyage;
    @XmlElement(name = "Bay", namespace = "http://www.aps-technology.com", required = true)
    protected List<BayStowPositionsListType> bay;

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

    // Creates the list on first access and returns it live, so callers append bays to it. Though
    // marked required, an empty list still writes no Bay element, since JAXB does not enforce the
    // flag.
    public List<BayStowPositionsListType> getBay() {
        if (bay == null) {
            bay = new ArrayList<BayStowPositionsListType>();
        }
        return this.bay;
    }

}
