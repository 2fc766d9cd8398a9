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
 * This class provides methods for creating and parsing
 * a cartesian positon element.
 */
public final class XmlRdtCartesianPosition extends AbstractXmlRdtMessage
{
    @NotNull
    private final String _xCoordinate;
    @NotNull
    private final String _yCoordinate;
    @NotNull
    private final String _height;
    @Nullable
    private final String _originID;

    @NonNls
    public static final String ATTRIBUTE_XCOORDINATE = "XCoordinate";
    @NonNls
    public static final String ATTRIBUTE_YCOORDINATE = "YCoordinate";
    @NonNls
    public static final String ATTRIBUTE_HEIGHT = "Height";
    @NonNls
    public static final String ATTRIBUTE_ORIGIN_ID = "OriginID";
    @NonNls
    public static final String ELEMENT_NAME = "cartesianData";

    /**
     * Create an instance of the XmlRdtCartesianPosition given the
     * cartesian positon element.
     * @param inElement cartesian positon element.
     * @return instance of XmlRdtCartesianPosition if inElement is != null,
     * otherwise null.
     */
    @Nullable
    public static XmlRdtCartesianPosition create(@Nullable final Element inElement)
    {
        // A missing element gives null, so callers can pass getChild results straight through.
        return inElement == null ? null : new XmlRdtCartesianPosition(inElement);
    }

    private XmlRdtCartesianPosition(@NotNull final Element inElement)
    {
        super(inElement);

        // Attributes are stored as raw strings; an absent one gives null despite the NotNull
        // marking, which getCartesianPosition then handles.
        _xCoordinate = inElement.getAttributeValue(ATTRIBUTE_XCOORDINATE);
        _yCoordinate = inElement.getAttributeValue(ATTRIBUTE_YCOORDINATE);
        _height = inElement.getAttributeValue(ATTRIBUTE_HEIGHT);
        _originID = inElement.getAttributeValue(ATTRIBUTE_ORIGIN_ID);
    }

    /**
     * Print the object.
     *
     * @return the object
     */
    @Override
    public String toString()
    {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(ATTRIBUTE_XCOORDINATE, _xCoordinate);
        builder.append(",");
        builder.append(ATTRIBUTE_YCOORDINATE, _yCoordinate);
        builder.append(",");
        builder.append(ATTRIBUTE_HEIGHT, _height);
        // OriginID is optional, so it is left out of the text entirely when absent.
        if (_originID != null)
        {
            builder.append(",");
            builder.append(ATTRIBUTE_ORIGIN_ID, _originID);
        }
        return builder.toString();
    }

    /**
     * Return the XCoordinate for cartesian position.
     *
     * @return the cartesian x coordinate
     */
    @NotNull
    public String getXCoordinate()
    {
        return _xCoordinate;
    }

    /**
     * Return the YCoordinate for cartesian position.
     *
     * @return the cartesian y coordinate
     */
    @NotNull
    public String getYCoordinate()
    {
        return _yCoordinate;
    }

    /**
     * Return the Height for cartesian position.
     *
     * @return the cartesian z (height) coordinate
     */
    @NotNull
    public String getHeight()
    {
        return _height;
    }

    /**
     * Return the origin ID, which is optional in the cartesianData element.
     *
     * @return the origin ID
     */
    @Nullable
    public String getOriginID()
    {
        return _originID;
    }
    
    /**
     * It will return the Point3D with X, Y and height parsed from cartesians position.
     * Parse errors are logged.
     * 
     * @return the Point3D if parsing is successful, or null.
     */
    @Nullable
    public Point3D getCartesianPosition() throws NumberFormatException
    {
        Point3D cartesianPos;
        
        try
        {
            // All three values must parse; e.g. "12.5", "3", "0" gives the point (12.5, 3.0, 0.0).
            if (_xCoordinate == null || _yCoordinate == null || _height == null)
            {
                throw new NumberFormatException("Missing cartesian position attribute");
            }
            cartesianPos = new Point3D(
                    Double.parseDouble(_xCoordinate),
                    Double.parseDouble(_yCoordinate),
                    Double.parseDouble(_height));
        }
        catch (final NumberFormatException e)
        {
            // One bad coordinate makes the whole point null; no partial point is returned.
            cartesianPos = null;

            final String message = String.format(
                    "Cartesian position error associated with position %s",
                    toLogString());
            // The failure is logged here and not rethrown, even though the signature declares it.
            LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
        }

        return cartesianPos;
    }

    private static final Logger LOGGER = Logger.getLogger(XmlRdtCartesianPosition.class);
}
