/*
 * Parses a JDOM "position" element into final fields. It reads the PPOS, AREA, CHID, TKPS and
 * CHASSIS attribute strings, decodes a door direction from DOOR, and reads geodetic and cartesian
 * data from optional child elements. The private constructor reads everything once and is called
 * only from create, which passes null through as null. getCheName derives a CheNaturalKey from
 * CHID, and toString prints only PPOS.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.model.impl.CheNaturalKey;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Corresponds to "position" element
 */
public final class XmlRdtContainerPosition extends AbstractXmlRdtMessage implements IXmlRdtPosition {

    @Nullable
    public static XmlRdtContainerPosition create(@Nullable Element inElement) {
        // Lets callers such as XmlRdtContainer pass a getChild result directly: when there is no
        // position element, the result is null.
        XmlRdtContainerPosition result = (null == inElement ? null : new XmlRdtContainerPosition(inElement));
        return result;
    }

    private XmlRdtContainerPosition(@NotNull Element inElement) {
        super(inElement);
        _positionName = inElement.getAttributeValue(ATTRIBUTE_PPOS);
        _area = inElement.getAttributeValue(ATTRIBUTE_AREA);
        _chid = inElement.getAttributeValue(ATTRIBUTE_CHID);
        _tkps = inElement.getAttributeValue(ATTRIBUTE_TKPS);
        _chassis = inElement.getAttributeValue(ATTRIBUTE_CHASSIS);

        // The child names here are literals, not constants. An absent child makes getChild return
        // null before create receives it.
        _geodeticPosition = XmlRdtGeodeticPosition.create(inElement.getChild("geodeticData"));
        _cartesianPosition = XmlRdtCartesianPosition.create(inElement.getChild("cartesianData"));
        // Decoding is an exact, case-sensitive match: DOOR='Fwd' gives FWD, while 'FWD' or a
        // missing attribute gives a null direction.
        _doorDirection = XmlRdtDoorDirection.fromXmlRdtString(inElement.getAttributeValue(ATTRIBUTE_DOOR));
    }

    @NotNull
    @Override
    public String getPositionName() {
        return _positionName;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        // Only the position name is appended, so area, CHID, TKPS, chassis and door never appear
        // in this string.
        builder.append(ATTRIBUTE_PPOS, _positionName);
        return builder.toString();
    }

    @Nullable
    public String getArea() {
        return _area;
    }

    @Nullable
    public CheNaturalKey getCheName() {
        String cheID = getCHID();
        // isEmpty covers both null and "", so CHID='' yields null. Whitespace such as ' ' is not
        // empty and is passed on to CheNaturalKey.get.
        if (StringUtils.isEmpty(cheID)) {
            return null;
        }
        return CheNaturalKey.get(cheID);
    }

    @Nullable
    public String getCHID() {
        return _chid;
    }

    @Nullable
    public String getTKPS() {
        return _tkps;
    }

    @Nullable
    public String getChassis() {
        return _chassis;
    }

    @Nullable
    public XmlRdtGeodeticPosition getGeodeticPosition() {
        return _geodeticPosition;
    }

    @Nullable
    public XmlRdtCartesianPosition getCartesianPosition() {
        return _cartesianPosition;
    }

    @Nullable
    public XmlRdtDoorDirection getDoorDirection() {
        return _doorDirection;
    }


    @Nullable
    private final XmlRdtGeodeticPosition _geodeticPosition;
    @Nullable
    private final XmlRdtCartesianPosition _cartesianPosition;
    @Nullable
    private final XmlRdtDoorDirection _doorDirection;
    @NotNull
    private final String _positionName;
    @Nullable
    private final String _area;
    @NotNull
    private final String _chid;
    @NotNull
    private final String _tkps;
    @Nullable
    private final String _chassis;

    static final @NonNls
    String ATTRIBUTE_PPOS = "PPOS";
    static final @NonNls
    String ATTRIBUTE_AREA = "AREA";
    static final @NonNls
    String ATTRIBUTE_CHID = "CHID";
    static final @NonNls
    String ATTRIBUTE_TKPS = "TKPS";
    static final @NonNls
    String ATTRIBUTE_CHASSIS = "CHASSIS";
    static final @NonNls
    String ATTRIBUTE_DOOR = "DOOR";

    /**
     * XmlRdtContainer looks up its position child by this name and uses the name as a label in its
     * toString.
     */
    static final @NonNls
    String ELEMENT_NAME = "position";
}
