package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.util.Ecn4Util;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class that hold information about a XML RDT geodetic position XML fragment XML.
 */
public final class XmlRdtGeodeticPosition extends AbstractXmlRdtMessage {

    @NotNull
    private final String _latitude;

    @NotNull
    private final String _longitude;

    @NotNull
    private final String _height;

    @NotNull
    private final String _heading;

    /**
     * Create a XML RDT geodetic position.
     *
     * @param inElement XML RDT geodetic position JDOM element
     * @return XML RDT geodetic position (null if argument is null)
     */
    @Nullable
    public static XmlRdtGeodeticPosition create(@Nullable Element inElement) {
        // The factory maps a null element to null instead of throwing, so callers can pass an
        // optional child element directly.
        XmlRdtGeodeticPosition xmlRdtContainerPosition = null;
        if (inElement != null) {
            xmlRdtContainerPosition = new XmlRdtGeodeticPosition(inElement);
        }
        return xmlRdtContainerPosition;
    }

    /**
     * Constructor.
     *
     * @param inElement XML RDT geodetic position JDOM element
     */
    private XmlRdtGeodeticPosition(@NotNull Element inElement) {
        super(inElement);
        // Attribute values are stored as raw strings; a missing attribute gives null here despite
        // the NotNull annotation, and parsing is deferred to getGeodeticPosition.
        _latitude = inElement.getAttributeValue(ATTRIBUTE_LATITUDE);
        _longitude = inElement.getAttributeValue(ATTRIBUTE_LONGITUDE);
        _height = inElement.getAttributeValue(ATTRIBUTE_HEIGHT);
        _heading = inElement.getAttributeValue(ATTRIBUTE_HEADING);
    }

    @Override
    public String toString() {
        // Separators are appended as separate values so the log output keeps the four fields
        // distinguishable.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(ATTRIBUTE_LATITUDE, _latitude);
        builder.append(",");
        builder.append(ATTRIBUTE_LONGITUDE, _longitude);
        builder.append(",");
        builder.append(ATTRIBUTE_HEIGHT, _height);
        builder.append(",");
        builder.append(ATTRIBUTE_HEADING, _heading);
        return builder.toString();
    }

    @NotNull
    public String getLatitude() {
        return _latitude;
    }

    @NotNull
    public String getLongitude() {
        return _longitude;
    }

    @NotNull
    public String getHeight() {
        return _height;
    }

    @NotNull
    public String getHeading() {
        return _heading;
    }

    /**
     * Get the container geodetic position .
     *
     * @return geodetic position (null if one of the values is not a number; the error is logged)
     */
    @Nullable
    public Point3D getGeodeticPosition() throws NumberFormatException {
        // Heading is not part of the point; only latitude, longitude and height are parsed, in
        // that order.
        Point3D geodeticPos = null;
        try {
            geodeticPos = new Point3D(Double.parseDouble(_latitude),
                   Double.parseDouble(_longitude), Double.parseDouble(_height));
        }
        catch (NumberFormatException | NullPointerException e) {

            // A non-numeric or missing value is logged with the whole position instead of being thrown, so
            // the caller receives null and must handle it.
            String message = String.format("Geodetic position error associated with position %s",
                    toLogString());
            LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
        }
        return geodeticPos;
    }


    @NonNls
    public static final String ATTRIBUTE_LATITUDE = "Latitude";
    @NonNls
    public static final String ATTRIBUTE_LONGITUDE = "Longitude";
    @NonNls
    public static final String ATTRIBUTE_HEIGHT = "Height";
    @NonNls
    public static final String ATTRIBUTE_HEADING = "Heading";

    @NonNls
    public static final String ELEMENT_NAME = "geodeticData";

    private static final Logger LOGGER = Logger.getLogger(XmlRdtGeodeticPosition.class);
}
