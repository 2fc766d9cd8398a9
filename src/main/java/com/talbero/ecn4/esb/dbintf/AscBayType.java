package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enum of possible ASC bay types that ASC can be successfully
 * instructed to move a container.
 *
 */
public class AscBayType extends org.apache.commons.lang.enums.Enum {
    /**
     * Constants are registered with the commons-lang Enum under their name, and that registry is
     * what fromXmlRdtString searches.
     */
    public static final AscBayType   RMG            = new AscBayType("RMG");
    public static final AscBayType   WATERSIDE      = new AscBayType("WATERSIDE");
    public static final AscBayType   LANDSIDE       = new AscBayType("LANDSIDE");
    public static final AscBayType   SPREADER       = new AscBayType("SPREADER");

    @NotNull
    private final String _ascBayType;

    protected AscBayType(@NotNull String inStatus) {
        super(inStatus);
        _ascBayType = inStatus;
    }

    @NotNull
    public String getXmlRdtString() {
        return getName();
    }

    /**
     * Converts an input xmlRdt string representation of a ASC BayType,
     * to an instance of the ASC BayType enum that matches the parameter.
     * <p/>
     * Returns null if inXmlRdtString is empty or blank, or if it matches none of
     * the bay types in this Enum and is not accepted by
     * XmlRdtHelper.actionTypeContainsColon.
     *
     * @param inXmlRdtString the xmlRdt string of a bay type
     * @return a AscBayType that matches the parameter String
     */
    @Nullable
    public static AscBayType fromXmlRdtString(@Nullable String inXmlRdtString) {
        // Null, empty and whitespace-only input always returns null.
        if (StringUtils.isNotBlank(inXmlRdtString)) {
            @SuppressWarnings({"unchecked"})
            List<AscBayType> ascBayTypes = getEnumList(AscBayType.class);

            for(AscBayType ascBayType : ascBayTypes) {
                // An exact match on the name is tried first. The bay-type value is then compared
                // ignoring case, so "rmg" resolves to RMG.
                if (ascBayType.getXmlRdtString().equals(inXmlRdtString)) {
                    return ascBayType;
                } else if (ascBayType.getBayType().equalsIgnoreCase(inXmlRdtString)) {
                    return ascBayType;
                }
            }

            // When nothing matches, the input can still become a type if actionTypeContainsColon
            // accepts it.
            return XmlRdtHelper.actionTypeContainsColon(inXmlRdtString)?get(inXmlRdtString):null;
        }
        return null;
    }

    /**
     * Returns the registered instance for the name, or creates a new one. Construction registers
     * that name with the Enum base class, so registration is serialised under LOCK to keep the
     * lookup and the creation together.
     */
    private static AscBayType get(@NotNull String inName) {
        synchronized (LOCK) {
            AscBayType ascBayType = (AscBayType) getEnum(AscBayType.class, inName);
            return ascBayType == null ? new AscBayType(inName) : ascBayType;
        }
    }

    /**
     *
     * @param inAscBayType Bay type of the moving ASC
     * @return True if It is a landside bay type else false
     */
    @NotNull
    public static Boolean isLandSideBayType(@Nullable AscBayType inAscBayType) {
        // A null argument gives false.
        return LANDSIDE.equals(inAscBayType);
    }

    /**
     * @param inAscBayType Bay type of the moving ASC
     * @return True if it is a Waterside bay type else false.
     */
    @NotNull
    public static Boolean isWaterSideBayType(@Nullable AscBayType inAscBayType) {
        return WATERSIDE.equals(inAscBayType);
    }

    @NotNull
    public String getBayType() {
        return _ascBayType;
    }

    private static final Object LOCK = new Object();
}
