/*
 * Holds the fields of a JDOM "container" element: the JPOS, TRKL and CHID attributes and an
 * optional nested position. All of them are read once at construction into final fields. create
 * accepts a null element and returns null, and toString lists the attributes together with the
 * position.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Corresponds to element "container"
 */
public final class XmlRdtContainer extends XmlRdtUnit {

    @Nullable
    public static XmlRdtContainer create(@Nullable Element inElement) {
        // A missing element, such as a null getChild result, yields null rather than an exception.
        XmlRdtContainer result = (null == inElement ? null : new XmlRdtContainer(inElement));
        return result;
    }

    private XmlRdtContainer(@NotNull Element inElement) {
        // getChild returns null when there is no position child, and create then passes a null
        // position to the superclass.
        super(inElement, XmlRdtContainerPosition.create(inElement.getChild(XmlRdtContainerPosition.ELEMENT_NAME)));
        // getAttributeValue returns null for an absent attribute, so each getter below may return
        // null.
        _jobPositionOnSpread = inElement.getAttributeValue(ATTRIBUTE_JPOS);
        _truckLicense = inElement.getAttributeValue(ATTRIBUTE_TRKL);
        _itvId = inElement.getAttributeValue(ATTRIBUTE_CHID);
    }

    @Override
    public boolean isAContainer() {
        return true;
    }


    @Nullable
    public String getJobPositionOnSpread() {
        return _jobPositionOnSpread;
    }

    @Nullable
    public String getTruckLicense() {
        return _truckLicense;
    }

    @Nullable
    public String getITVId() {
        return _itvId;
    }


    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("EQID", getEquipmentId());
        builder.append(ATTRIBUTE_JPOS, _jobPositionOnSpread);
        builder.append(ATTRIBUTE_TRKL, _truckLicense);
        builder.append(ATTRIBUTE_CHID, _itvId);
        builder.append(XmlRdtContainerPosition.ELEMENT_NAME, getPosition());
        return builder.toString();
    }



    private final @Nullable
    String _jobPositionOnSpread;
    private final @Nullable
    String _truckLicense;
    private final @Nullable
    String _itvId;

    public static final @NonNls
    String ATTRIBUTE_JPOS = "JPOS";
    public static final @NonNls
    String ATTRIBUTE_TRKL = "TRKL";

    public static final @NonNls
    String ELEMENT_NAME = "container";
    private static final @NonNls
    String ATTRIBUTE_CHID = "CHID";
}
