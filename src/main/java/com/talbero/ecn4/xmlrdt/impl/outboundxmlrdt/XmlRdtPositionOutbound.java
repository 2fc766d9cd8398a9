package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dto that corresponds to ELEMENT_NAME element of an outbound XML RDT message. The element represents
 * a POSITION that is part of an RDT message.
 * The position can have a geodetic or cartesian object associated with it;
 * that data is added later through addGeometryElements.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtPositionOutbound extends AbstractXmlRdtMessage {


    @Nullable
    public static XmlRdtPositionOutbound create(@Nullable Element inElement) {
        XmlRdtPositionOutbound xmlRdtPositionOutbound =
                inElement == null ? null : new XmlRdtPositionOutbound(inElement);
        return xmlRdtPositionOutbound;
    }


    //------
    /**
     * Creates geodetic and cartesian data XML elements and adds them to the position element.
     * Geodetic values that are not defined are written as empty attributes; the cartesian coordinates
     * are always written.
     * @param inGeodeticEntity geodetic entity that contains data
     * @return the position element with added Geometry related data
     */
    public Element addGeometryElements(@NotNull IGeodeticEntity inGeodeticEntity) {
        //geodetic element
        IGeodeticPosition geodeticPosition = inGeodeticEntity.getGeodeticPosition();
        // If the entity has no geodetic position, no geodeticData element is written at all. Only
        // missing individual values become empty strings.
        if (geodeticPosition != null) {
            Element element = new Element("geodeticData");

            //default to an empty value for Latitude, Longitude, Height, Heading
            element.setAttribute("Latitude", geodeticPosition.getLatitude()!= null?geodeticPosition.getLatitude():"");
            element.setAttribute("Longitude", geodeticPosition.getLongitude()!=null?geodeticPosition.getLongitude():"");
            element.setAttribute("Height", geodeticPosition.getHeight()!=null ?geodeticPosition.getHeight():"");
            element.setAttribute("Heading", geodeticPosition.getHeading()!=null?geodeticPosition.getHeading():"");

            // This changes the parsed element in place, so the added data also shows in
            // getPositionElement and in the parent document. Each call appends again, so calling
            // twice writes duplicate children.
            _positionElement.addContent(element);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Adding Geodetic data >%s< to position element [%s] ", geodeticPosition.toString(), toString()));
            }
        }

        //cartesian element
        Point3D cartesianPoint = inGeodeticEntity.getCartesianPoint();
        if (cartesianPoint != null) {
            Element element = new Element("cartesianData");
            // Double.toString can produce scientific notation for very small or very large values,
            // such as "1.0E-5".
            element.setAttribute("XCoordinate", Double.toString(cartesianPoint.getX()));
            element.setAttribute("YCoordinate", Double.toString(cartesianPoint.getY()));
            // The cartesian Z value is written under the attribute name "Height", the same name
            // the geodetic element uses.
            element.setAttribute("Height", Double.toString(cartesianPoint.getZ()));
            // OriginID is taken from the geodetic position, so cartesianData carries it only when
            // geodetic data is present too.
            if ((geodeticPosition != null) && (geodeticPosition.getOriginID() != null)) {
                element.setAttribute("OriginID", inGeodeticEntity.getGeodeticPosition().getOriginID());
            }
            _positionElement.addContent(element);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Adding Cartesian data >%s< to position element [%s] ", cartesianPoint.toString(), toString()));
            }
        }

        return _positionElement;
    }

    //---------------

    private XmlRdtPositionOutbound(@NotNull Element inElement) {
        super(inElement);

        // PPOS and type are marked NotNull, but getAttributeValue returns null when they are
        // absent.
        _ppos = inElement.getAttributeValue(ATTRIBUTE_PPOS);
        _refID = inElement.getAttributeValue(ATTRIBUTE_REFID);
        _areaType = inElement.getAttributeValue(ATTRIBUTE_AREA_TYPE);
        _positionType = inElement.getAttributeValue(ATTRIBUTE_POSITION_TYPE);
        // Keeps a reference to the source element, not a copy; addGeometryElements writes into it.
        _positionElement = inElement;
    }

    //---------------
    @NotNull
    public String getPpos() {
        return _ppos;
    }

    @Nullable
    public String getRefID() {
        return _refID;
    }

    @Nullable
    public String getAreaType() {
        return _areaType;
    }

    @NotNull
    public String getPositionType() {
        return _positionType;
    }

    @NotNull
    public Element getPositionElement() {
        return _positionElement;
    }

    @Override
    public String toString() {
        // Only PPOS and refID are shown; the "..." marks the other fields, which are left out.
        return "< PPOS=" + _ppos + " refID=" + _refID + " ...>";
    }

    //---------------

    //M - Post Position id
    @NotNull
    private final String _ppos;
    //C - Reference Position ID
    @Nullable
    private final String _refID;
    //C - Zone Type
    @Nullable
    private final String _areaType;
    //C - What is the Position Type
    @NotNull
    private final String _positionType;
    @NotNull
    private final Element _positionElement;
    //---------------

    @NonNls
    final static String ATTRIBUTE_PPOS = "PPOS";
    @NonNls
    final static String ATTRIBUTE_REFID = "refID";
    @NonNls
    final static String ATTRIBUTE_AREA_TYPE = "AREA_TYPE";
    @NonNls
    final static String ATTRIBUTE_POSITION_TYPE = "type";
    @NonNls
    final static String ELEMENT_NAME = "position";
    private static final Logger LOGGER = Logger.getLogger(XmlRdtPositionOutbound.class);
}
