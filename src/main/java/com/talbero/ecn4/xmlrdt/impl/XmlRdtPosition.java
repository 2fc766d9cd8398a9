/*
 * Builds a container position from a JDOM "position" element, with every value read once in the
 * private constructor that create calls, and with every field final. Most attributes are kept as
 * the raw strings found on the element, so a missing attribute leaves its field null. The door
 * direction and stack status are turned into enums in the constructor, whereas the job position
 * and position type stay as text and are converted on each getter call. The geodetic and cartesian
 * children are wrapped in their own objects, and getXYPosition reaches through the cartesian one
 * to a Point3D. toString and toLogString give a full and a short text form.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.xpscache.util.RefIDPosition;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container position.
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class XmlRdtPosition extends AbstractXmlRdtMessage implements IXmlRdtPosition {
    // This is the only way to build an instance, since the constructor is private, and it adds
    // nothing to the constructor call.
    @NotNull
    public static XmlRdtPosition create(@NotNull final Element inElement) {
        final XmlRdtPosition xmlRdtPos = new XmlRdtPosition(inElement);

        return xmlRdtPos;
    }

    // The element goes to the parent first, then each attribute is copied by its short code.
    // JDOM's getAttributeValue returns null for an absent attribute, so each such field is null
    // when its attribute is missing. The names refID, geodeticData and cartesianData are written
    // as literals here and again in toString, so renaming one means changing both places.
    private XmlRdtPosition(@NotNull final Element inElement) {
        super(inElement);

        this._positionName = inElement.getAttributeValue(ATTRIBUTE_PPOS);
        this._refID = RefIDPosition.create(inElement.getAttributeValue("refID"));
        this._cheId = inElement.getAttributeValue(ATTRIBUTE_CHID);
        this._positionOnTruck = inElement.getAttributeValue(ATTRIBUTE_TKPS);
        this._jobPosition = inElement.getAttributeValue(ATTRIBUTE_JPOS);
        this._containerWeight = inElement.getAttributeValue(ATTRIBUTE_QWGT);

        // JDOM's getChild returns null when there is no such child, and what create makes of that
        // decides whether isGeodeticPosition reports true.
        this._geoposition = XmlRdtGeodeticPosition.create(inElement.getChild("geodeticData"));

        this._cartesianposition = XmlRdtCartesianPosition.create(inElement.getChild("cartesianData"));

        this._chassisID = inElement.getAttributeValue(ATTRIBUTE_CHASSIS);
        this._isCassette = inElement.getAttributeValue(ATTRIBUTE_IS_CASSETTE);
        this._isBombcart = inElement.getAttributeValue(ATTRIBUTE_IS_BOMBCART);
        this._positionType = inElement.getAttributeValue(ATTRIBUTE_POSITION_TYPE);
        this._lane = inElement.getAttributeValue(ATTRIBUTE_LANE);
        this._truckLicense = inElement.getAttributeValue(ATTRIBUTE_TRKL);
        // These two values are matched to enums here, once per instance. For stack status, an
        // absent or unrecognised value ends as null, because XmlRdtPositionStatus.fromXmlRdtString
        // returns null when nothing matches.
        this._doorDirection = XmlRdtDoorDirection.fromXmlRdtString(inElement.getAttributeValue(ATTRIBUTE_DOOR));
        this._stackstatus = XmlRdtPositionStatus.fromXmlRdtString(inElement.getAttributeValue(ATTRIBUTE_STACKSTATUS));
    }

    @NotNull private final String _positionName;
    @Nullable private final RefIDPosition _refID;
    @Nullable private final String _cheId;
    @Nullable private final String _positionOnTruck;
    @Nullable private final String _jobPosition;
    @Nullable private final String _containerWeight;
    @Nullable private final XmlRdtGeodeticPosition _geoposition;
    @Nullable private final XmlRdtCartesianPosition _cartesianposition;
    @Nullable private final String _chassisID;
    @Nullable private final String _isCassette;
    @Nullable private final String _isBombcart;
    @Nullable private final String _positionType;
    @Nullable private final String _lane;
    @Nullable private final String _truckLicense;
    @Nullable private final XmlRdtDoorDirection _doorDirection;
    @Nullable private final XmlRdtPositionStatus _stackstatus;

    // These are the short attribute codes as they appear on the XML element; the ones without
    // public are visible only inside this package.
    @NonNls static final String ATTRIBUTE_JPOS = "JPOS";
    @NonNls static final String ATTRIBUTE_QWGT = "QWGT";
    @NonNls static final String ATTRIBUTE_CHASSIS = "CHASSIS";
    @NonNls static final String ATTRIBUTE_IS_CASSETTE = "isCassette";
    @NonNls static final String ATTRIBUTE_IS_BOMBCART = "isBombcart";
    @NonNls static final String ATTRIBUTE_POSITION_TYPE = "type";
    @NonNls static final String ATTRIBUTE_LANE = "lane";

    public static final @NonNls String ATTRIBUTE_PPOS = "PPOS";
    public static final @NonNls String ATTRIBUTE_CHID = "CHID";
    public static final @NonNls String ATTRIBUTE_TKPS = "TKPS";
    public static final @NonNls String ATTRIBUTE_TRKL = "TRKL";
    // Door direction
    static final @NonNls String ATTRIBUTE_DOOR = "DOOR";
    static final @NonNls String ATTRIBUTE_STACKSTATUS = "stackstatus";
    public static final @NonNls String ELEMENT_NAME = "position";

    // Values for ATTRIBUTE_POSITION_TYPE
    static final @NonNls String ATTRIBUTE_POSITION_TYPE_VALUE_FROM = "from";
    static final @NonNls String ATTRIBUTE_POSITION_TYPE_VALUE_TO = "to";

    @NotNull
    public String getPositionName() {
        return _positionName;
    }

    @Nullable
    public RefIDPosition getRefID() {
        return _refID;
    }

    @Nullable
    public String getCheId() {
        return _cheId;
    }

    @Nullable
    public String getPositionOnTruck() {
        return _positionOnTruck;
    }

    @Nullable
    public String getJobPosition() {
        return _jobPosition;
    }

    // The stored JPOS text is converted again on every call and never cached. The result is null
    // when the attribute was absent, and otherwise whatever XmlRdtJposType.fromXmlRdtString
    // returns for that text.
    @Nullable
    public XmlRdtJposType getJobPositionEnum() {
        final XmlRdtJposType retVal = _jobPosition != null  ? XmlRdtJposType.fromXmlRdtString(_jobPosition) : null;
        return retVal;
    }

    @Nullable
    public String getContainerWeight() {
        return _containerWeight;
    }

    @Nullable
    public XmlRdtGeodeticPosition getGeodeticPosition() {
        return _geoposition;
    }

    // This is true only when the geodetic child produced a non-null object; check it before using
    // getGeodeticPosition to avoid working with null.
    public boolean isGeodeticPosition() {
        return _geoposition != null;
    }

    @Nullable
    public XmlRdtCartesianPosition getCartesianposition() {
        return _cartesianposition;
    }

    public boolean isCartesianPosition() {
        return _cartesianposition != null;
    }

    @Nullable
    public String getChassisID() {
        return _chassisID;
    }

    // This returns the attribute's raw text, not a boolean, so callers must compare the string
    // themselves; isBombcart below works the same way.
    @Nullable
    public String isCassette() {
        return _isCassette;
    }

    @Nullable
    public String isBombcart() {
        return _isBombcart;
    }

    // This uses the same on-demand conversion as getJobPositionEnum, applied to the type
    // attribute, whose expected values include the from and to constants above.
    @Nullable
    public XmlRdtPositionFormatType getPositionType() {
        final XmlRdtPositionFormatType retVal = _positionType != null ? XmlRdtPositionFormatType.fromXmlRdtString(_positionType) : null;
        return retVal;
    }

    @Nullable
    public String getLane() {
        return _lane;
    }

    @Nullable
    public String getTruckLicense() {
        return _truckLicense;
    }

    @Nullable
    public XmlRdtDoorDirection getDoorDirection() {
        return _doorDirection;
    }

    @Nullable
    public XmlRdtPositionStatus getStackStatus() {
        return _stackstatus;
    }

    /**
     * If this has an XY coordinate location, then return that, else return null.
     */
    @Nullable
    public Point3D getXYPosition() throws NumberFormatException {
        // The result is null when there is no cartesian object. Nothing here catches the declared
        // NumberFormatException, so one raised by getCartesianPosition reaches the caller.
        final Point3D retVal = _cartesianposition != null ? _cartesianposition.getCartesianPosition() : null;
        return retVal;
    }

    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        // Each value is labelled with its XML attribute or element name, so log lines can be
        // matched against the incoming message.
        builder.append(ATTRIBUTE_PPOS, _positionName);
        builder.append("refID", _refID);
        builder.append(ATTRIBUTE_CHID, _cheId);
        builder.append(ATTRIBUTE_TKPS, _positionOnTruck);
        builder.append(ATTRIBUTE_JPOS, _jobPosition);
        builder.append(ATTRIBUTE_QWGT, _containerWeight);
        builder.append("geodeticData", _geoposition);
        builder.append("cartesianData", _cartesianposition);
        builder.append(ATTRIBUTE_CHASSIS, _chassisID);
        builder.append(ATTRIBUTE_IS_CASSETTE, _isCassette);
        builder.append(ATTRIBUTE_IS_BOMBCART, _isBombcart);
        builder.append(ATTRIBUTE_POSITION_TYPE, _positionType);
        builder.append(ATTRIBUTE_LANE, _lane);
        builder.append(ATTRIBUTE_DOOR, _doorDirection);
        
        final String retString = builder.toString();
        return retString;
    }

    /**
     * Create an abbreviated string representation of this object for logging.
     */
    @NotNull
    public synchronized String toLogString() {
        // Only the position name is shown; for example, a PPOS of A01 gives the text Position
        // PPOS='A01'.
        final String retString = String.format("Position %s='%s'", ATTRIBUTE_PPOS, _positionName);
        return retString;
    }
}
