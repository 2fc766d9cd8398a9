/*
 * Gives message filters helpers that turn position data into JDOM elements for subclasses to use.
 * One helper builds a cartesianData element from a Point3D, and the other builds a geodeticData
 * element from an IGeodeticPosition. Each call returns a newly created element that has no parent.
 */
package com.talbero.ecn4.xmlrdt.filters;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.xmlrdt.filters.impl.AbstractMessageFilter;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractGeodeticMessageFilter extends AbstractMessageFilter {
    /**
     * Operation names
     */
    @NonNls protected static final String COM_NAVIS_ECN4_GEODETIC_OPERATION = "com.talbero.ecn4.geodetic.OPERATION";
    
    protected static final String NONE = "none";

    /**
     * Convert cartesian coords to xml element
     *
     * @param inCartesianPoint cartesian point.
     * @return xml element.
     */
    protected Element getCartesianElement(@NotNull final Point3D inCartesianPoint) {
        Element cartesianElement = new Element("cartesianData");
        // Coordinates go through Double.toString, so 12.5 is written as "12.5" while 1.0E7 comes
        // out in scientific notation as "1.0E7". The Z value lands in the attribute named Height.
        cartesianElement.setAttribute("XCoordinate", Double.toString(inCartesianPoint.getX()));
        cartesianElement.setAttribute("YCoordinate", Double.toString(inCartesianPoint.getY()));
        cartesianElement.setAttribute("Height", Double.toString(inCartesianPoint.getZ()));
        return cartesianElement;
    }

    /**
     * Convert geodetic position to xml element
     *
     * @param inGeodeticPosition geodetic position.
     * @return xml element.
     */
    protected Element getGeodeticElement(IGeodeticPosition inGeodeticPosition) {

        Element geodeticElement = new Element("geodeticData");
        // The getters' values are passed to setAttribute unchanged, so IGeodeticPosition alone
        // decides how they are formatted.
        geodeticElement.setAttribute("Latitude", (inGeodeticPosition.getLatitude()));
        geodeticElement.setAttribute("Longitude", (inGeodeticPosition.getLongitude()));
        geodeticElement.setAttribute("Height", (inGeodeticPosition.getHeight()));
        geodeticElement.setAttribute("Heading", (inGeodeticPosition.getHeading()));
        return geodeticElement;
    }
}
