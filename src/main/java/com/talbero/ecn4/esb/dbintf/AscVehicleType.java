/*
 * Defines an open set of vehicle types on commons-lang Enum: three predefined constants, plus
 * names registered on demand when XML RDT strings are parsed.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscVehicleType extends org.apache.commons.lang.enums.Enum {

    public final static AscVehicleType OTR = new AscVehicleType("OTR");
    public final static AscVehicleType UTR = new AscVehicleType("UTR");
    public final static AscVehicleType NONE = new AscVehicleType("NONE");

    private static final Object LOCK = new Object();

    @NotNull
    private final String _ascVechicleType;

    protected AscVehicleType(final String inStatus) {
        super(inStatus);
        _ascVechicleType = inStatus;
    }

    public @NotNull
    String getXmlRdtString() {
        return getName();
    }

    public static @Nullable
    AscVehicleType fromXmlRdtString(final @Nullable String inXmlRdtString) {
        // Null or blank input gives null; the exact name is tried first, then a case-insensitive
        // match, so "otr" yields OTR.
        if (StringUtils.isNotBlank(inXmlRdtString)) {
            List<AscVehicleType> ascVechicleTypes = getEnumList(AscVehicleType.class);

            for (AscVehicleType ascVechicleType : ascVechicleTypes) {
                if (ascVechicleType.getXmlRdtString().equals(inXmlRdtString)) {
                    return ascVechicleType;
                } else if (ascVechicleType.getVehicleType().equalsIgnoreCase(inXmlRdtString)) {// case-insensitive match
                    return ascVechicleType;
                }
            }

            // Unmatched text yields an instance only when XmlRdtHelper.actionTypeContainsColon
            // accepts it; otherwise the result is null.
            return XmlRdtHelper.actionTypeContainsColon(inXmlRdtString) ? get(inXmlRdtString) : null;
        }

        return null;
    }

    private static AscVehicleType get(final @NotNull String inName) {
        // The lock makes lookup-then-create one step; constructing a commons-lang Enum registers
        // its name for the class, so later getEnum and getEnumList calls return that same
        // instance.
        synchronized (LOCK) {
            AscVehicleType vehicleType = (AscVehicleType) getEnum(AscVehicleType.class, inName);
            if (vehicleType == null) {
                vehicleType = new AscVehicleType(inName);
            }
            return vehicleType;
        }
    }

    public @NotNull
    String getVehicleType() {
        // Holds the same text as getName.
        return _ascVechicleType;
    }

}
