/*
 * Adds crane details to the base scan record: optional start and end vessel positions as elements,
 * plus a required spreader position and an optional tractor position as attributes. Because it
 * extends a mapped base, its elements follow the inherited Images element on output. It is
 * selected by xsi:type through the base class's @XmlSeeAlso.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "CraneContainerScanElemType",
    namespace = "http://www.aps-technology.com",
    propOrder = {"startVesselPosition", "endVesselPosition"}
)
public class CraneContainerScanElemType
        extends ContainerScanElemType
        implements Serializable {

    @XmlElement(name = "StartVesselPosition", namespace = "http://www.aps-technology.com")
    protected VesselPositionType startVesselPosition;
    @XmlElement(name = "EndVesselPosition", namespace = "http://www.aps-technology.com")
    protected VesselPositionType endVesselPosition;
    // Uses the same enum as COVA.Container.position, so both accept the same names.
    @XmlAttribute(name = "spreaderPosition", required = true)
    protected CraneContainerPositionType spreaderPosition;
    // Optional; null when absent and left out on output.
    @XmlAttribute(name = "tractorPosition")
    protected TractorPositionType tractorPosition;

    public VesselPositionType getStartVesselPosition() {
        return startVesselPosition;
    }

    public void setStartVesselPosition(VesselPositionType value) {
        this.startVesselPosition = value;
    }

    public VesselPositionType getEndVesselPosition() {
        return endVesselPosition;
    }

    public void setEndVesselPosition(VesselPositionType value) {
        this.endVesselPosition = value;
    }

    public CraneContainerPositionType getSpreaderPosition() {
        return spreaderPosition;
    }

    public void setSpreaderPosition(CraneContainerPositionType value) {
        this.spreaderPosition = value;
    }

    public TractorPositionType getTractorPosition() {
        return tractorPosition;
    }

    public void setTractorPosition(TractorPositionType value) {
        this.tractorPosition = value;
    }

}
