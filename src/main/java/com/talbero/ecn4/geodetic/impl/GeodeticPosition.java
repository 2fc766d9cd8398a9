/*
 * Holds one position read from XML RDT data: geodetic strings (latitude, longitude, height,
 * heading), Cartesian strings (x, y, z), an origin ID and a slot name that can be changed later.
 * The XmlRdtPosition overload of create pulls these values out of the XML objects and hands them
 * to the string overload, which calls the private constructor. The constructor runs the nested
 * Point3DBuilder once to parse the Cartesian strings into a Point3D and to record whether that
 * point is exactly the origin. getKey and getCartesianKey join the raw strings, not the parsed
 * values, into comma-separated keys.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtCartesianPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtGeodeticPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes position(in WGS-84 and Cartesian system) of anything localizable: Crane, Portal, Block, CHE available in Ecn4.
 */
public class GeodeticPosition implements IGeodeticPosition {

  @Nullable
  private final String _latitude;
  @Nullable
  private final String _longitude;
  @Nullable
  private final String _height;
  @Nullable
  private final String _heading;
  @Nullable
  private final String _xcoord;
  @Nullable
  private final String _ycoord;
  @Nullable
  private final String _zcoord;
  @Nullable
  private final String _originID;
  /**
   * Parsed from the x/y/z strings at construction; null when any non-blank coordinate is not a
   * number.
   */
  @Nullable
  private final Point3D _cartesianCoord;
  @Nullable
  private String _slotName;

  /**
   * True only when parsing succeeded and all three axes are zero, which includes the case where
   * all three strings are blank and default to "0.0".
   */
  private final boolean _cartesianOrigin;
  /**
   * Both flags are taken from the caller as given and are not checked against which coordinate
   * strings are null.
   */
  private final boolean _cartesianPosition;
  private final boolean _geoPosition;

  private static final Logger LOGGER = Logger.getLogger(GeodeticPosition.class);

  private static final String SLOT_NAME = "SLOT NAME";
  private static final String LATITUDE = "LATITUDE";
  private static final String LONGITUDE = "LONGITUDE";
  private static final String XCOORD = "XCOORD";
  private static final String YCOORD = "YCOORD";
  private static final String ZCOORD = "ZCOORD";
  private static final String ORIGIN_ID = "ORIGIN ID";
  private static final String HEIGHT = "HEIGHT";
  private static final String HEADING = "HEADING";

  /**
   * A missing geodetic or Cartesian sub-element leaves its fields null instead of failing, and
   * inXmlRdtChe may be null since it only supplies a fallback origin ID.
   */
  public static IGeodeticPosition create(@NotNull XmlRdtPosition inXmlRdtPosition, @Nullable XmlRdtChe inXmlRdtChe) {
    XmlRdtGeodeticPosition geodeticPosition = inXmlRdtPosition.getGeodeticPosition();
    XmlRdtCartesianPosition cartesianposition = inXmlRdtPosition.getCartesianposition();

    String latitude = geodeticPosition != null ? geodeticPosition.getLatitude() : null;
    String longitude = geodeticPosition != null ? geodeticPosition.getLongitude() : null;
    String height = geodeticPosition != null ? geodeticPosition.getHeight() : null;
    String heading = geodeticPosition != null ? geodeticPosition.getHeading() : null;
    String xcoord = cartesianposition != null ? cartesianposition.getXCoordinate() : null;
    String ycoord = cartesianposition != null ? cartesianposition.getYCoordinate() : null;
    // The z coordinate comes from the Cartesian element's height, separate from the geodetic
    // height above.
    String zcoord = cartesianposition != null ? cartesianposition.getHeight() : null;
    String originID = determineOriginID(cartesianposition, inXmlRdtChe);
    String slotName = inXmlRdtPosition.getPositionName();

    // The two flags come from the position's own isGeodeticPosition and isCartesianPosition, not
    // from whether the sub-elements were found.
    return create(latitude, longitude, height, heading, xcoord, ycoord, zcoord, originID, slotName, inXmlRdtPosition.isGeodeticPosition(),
      inXmlRdtPosition.isCartesianPosition());
  }

  public static IGeodeticPosition create(
    @Nullable String inLatitude,
    @Nullable String inLongitude,
    @Nullable String inHeight,
    @Nullable String inHeading,
    @Nullable String inXcoord,
    @Nullable String inYcoord,
    @Nullable String inZcoord,
    @Nullable String inOriginID,
    @Nullable String inSlotName,
    boolean inGeoPosition,
    boolean inCartesianPosition) {

    return new GeodeticPosition(inLatitude, inLongitude, inHeight, inHeading, inXcoord, inYcoord, inZcoord, inOriginID, inSlotName,
      inGeoPosition, inCartesianPosition);
  }

  private GeodeticPosition(
    @Nullable String inLatitude,
    @Nullable String inLongitude,
    @Nullable String inHeight,
    @Nullable String inHeading,
    @Nullable String inXcoord,
    @Nullable String inYcoord,
    @Nullable String inZcoord,
    @Nullable String inOriginID,
    @Nullable String inSlotName,
    boolean inGeoPosition,
    boolean inCartesianPosition) {

    _latitude = inLatitude;
    _longitude = inLongitude;
    _height = inHeight;
    _heading = inHeading;
    _xcoord = inXcoord;
    _ycoord = inYcoord;
    _zcoord = inZcoord;
    _originID = inOriginID;
    _slotName = inSlotName;

    // build must run before isOrigin, because _origin is set only inside build; reversing these
    // calls would leave _cartesianOrigin false for every position.
    Point3DBuilder point3DBuilder = new Point3DBuilder(inXcoord, inYcoord, inZcoord);
    _cartesianCoord = point3DBuilder.build();
    _cartesianOrigin = point3DBuilder.isOrigin();

    _geoPosition = inGeoPosition;
    _cartesianPosition = inCartesianPosition;
  }

  @Nullable
  @Override
  public String getLongitude() {
    return _longitude;
  }

  @Nullable
  @Override
  public String getLatitude() {
    return _latitude;
  }

  @Nullable
  @Override
  public String getHeight() {
    return _height;
  }

  @Nullable
  @Override
  public String getHeading() {
    return _heading;
  }

  @Nullable
  @Override
  public String getXcoord() {
    return _xcoord;
  }

  @Nullable
  @Override
  public String getYcoord() {
    return _ycoord;
  }

  @Nullable
  @Override
  public String getZcoord() {
    return _zcoord;
  }

  @Nullable
  @Override
  public String getOriginID() {
    return _originID;
  }

  @Override
  public String toString() {
    // Shows the slot name and raw strings only, not the flags or the parsed point; since the slot
    // name can change, the output can change too.
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append(SLOT_NAME, _slotName);
    builder.append(LATITUDE, _latitude);
    builder.append(LONGITUDE, _longitude);
    builder.append(HEIGHT, _height);
    builder.append(HEADING, _heading);
    builder.append(XCOORD, _xcoord);
    builder.append(YCOORD, _ycoord);
    builder.append(ZCOORD, _zcoord);
    builder.append(ORIGIN_ID, _originID);
    return builder.toString();
  }

  @NotNull
  @Override
  public String getKey() {
    // Null fields are joined as the text "null", so a position with no geodetic data gives
    // "null,null,null,null".
    return _latitude + "," + _longitude + "," + _height + "," + _heading;
  }

  @NotNull
  @Override
  public String getCartesianKey() {
    // Uses the raw strings, so "1" and "1.0" give different keys for the same parsed point, and
    // blank coordinates are not replaced by "0.0" here as they are in the builder.
    return _xcoord + "," + _ycoord + "," + _zcoord;
  }

  @Nullable
  @Override
  public Point3D getCartesianCoord() {
    return _cartesianCoord;
  }

  @Nullable
  @Override
  public String getSlotName() {
    return _slotName;
  }

  @Override
  public void setSlotName(String inSlotName) {
    // The slot name is the only field that can change after construction.
    _slotName = inSlotName;
  }

  @Override
  public boolean isCartesianOrigin() {
    return _cartesianOrigin;
  }

  @Override
  public boolean hasGeoPosition() {
    return _geoPosition;
  }

  @Override
  public boolean hasCartesianPosition() {
    return _cartesianPosition;
  }

  @Nullable
  private static String determineOriginID(@Nullable XmlRdtCartesianPosition inXmlRdtCartesianPosition, @Nullable XmlRdtChe inXmlRdtChe) {
    String cheOriginID = inXmlRdtChe != null ? inXmlRdtChe.getOriginID() : null;
    String cartesianOriginID = inXmlRdtCartesianPosition != null ? inXmlRdtCartesianPosition.getOriginID() : null;
    return cartesianOriginID != null ? cartesianOriginID : cheOriginID;
  }

  @NotNull
  public String toLogString() {
    return this.toString();
  }

  /**
   * Parses the coordinate strings once and reports afterwards whether the result was the origin.
   */
  protected static class Point3DBuilder {

    @NotNull
    private final String _xcoord;
    @NotNull
    private final String _ycoord;
    @NotNull
    private final String _zcoord;
    private boolean _origin;

    public Point3DBuilder(@Nullable final String inXCoord, @Nullable final String inYCoord, @Nullable final String inZCoord) {
      // Null, empty or whitespace-only input becomes "0.0", so ("5", null, " ") builds the point
      // (5.0, 0.0, 0.0) rather than null.
      _xcoord = StringUtils.isNotBlank(inXCoord) ? inXCoord : "0.0";
      _ycoord = StringUtils.isNotBlank(inYCoord) ? inYCoord : "0.0";
      _zcoord = StringUtils.isNotBlank(inZCoord) ? inZCoord : "0.0";
      _origin = false;
    }

    @Nullable
    public Point3D build() {
      Point3D cartesianPos;
      try {
        cartesianPos = new Point3D(Double.parseDouble(_xcoord), Double.parseDouble(_ycoord), Double.parseDouble(_zcoord));
        // The comparison is exact, and -0.0 == 0D holds in Java, so inputs such as "0", "0.00" or
        // "-0" all count as the origin.
        _origin = cartesianPos.getX() == 0D && cartesianPos.getY() == 0D && cartesianPos.getZ() == 0D;
      } catch (NumberFormatException e) {
        cartesianPos = null;
        // The error is logged and not rethrown, so building the surrounding GeodeticPosition still
        // succeeds with a null point.
        LOGGER.error(Ecn4Util.buildErrorMessage("Cartesian position error ", e), e);
      }
      return cartesianPos;
    }

    public boolean isOrigin() {
      return _origin;
    }
  }
}
