/*
 * Defines crane work statuses as an open set on commons-lang Enum: three predefined constants,
 * plus statuses registered on demand from parsed strings. fromXmlRdtString turns incoming text
 * into an instance, getCheStatus reduces an instance to a CHE status, and
 * mapStringToAscWorkStatusType maps exact names onto the nested plain enum.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscWorkStatus extends org.apache.commons.lang.enums.Enum {

    public final static AscWorkStatus WORKING = new AscWorkStatus("WORKING");
    public final static AscWorkStatus IDLE = new AscWorkStatus("IDLE");
    public final static AscWorkStatus FAULT = new AscWorkStatus("FAULT");
    /**
     * UNKNOWN stands for any text other than the three exact status names.
     */
    public enum AscWorkStatusType {
        UNKNOWN,
        WORKING,
        IDLE,
        FAULT
    }

    private static final Object LOCK = new Object();

    @NotNull
    private final String _dbintfWorkStatus;

    protected AscWorkStatus(final String inStatus) {
        super(inStatus);
        _dbintfWorkStatus = inStatus;
    }

    public @NotNull
    String getXmlRdtString() {
        return getName();
    }

    public static @Nullable
    AscWorkStatus fromXmlRdtString(final @Nullable String inXmlRdtString) {
        // Null or blank input gives null; "idle" misses the exact match but hits the
        // case-insensitive branch and yields IDLE.
        if (StringUtils.isNotBlank(inXmlRdtString)) {
            List<AscWorkStatus> ascWorkStatuses = getEnumList(AscWorkStatus.class);

            for (AscWorkStatus ascWorkStatus : ascWorkStatuses) {
                if (ascWorkStatus.getXmlRdtString().equals(inXmlRdtString)) {
                    return ascWorkStatus;
                }
                // Handle DBINTF action types like WORKING, IDLE, FAULT
                else if (ascWorkStatus.getStatus().equalsIgnoreCase(inXmlRdtString)) {
                    return ascWorkStatus;
                }
            }

            // Unmatched text yields an on-demand instance only when
            // XmlRdtHelper.actionTypeContainsColon accepts it; otherwise the result is null.
            return XmlRdtHelper.actionTypeContainsColon(inXmlRdtString) ? get(inXmlRdtString) : null;
        }

        return null;
    }

    /**
     * Maps this status to a CHE status.
     */
    public CheStatus getCheStatus() {
        // Only a status named exactly WORKING maps to CheStatus.WORKING; IDLE, FAULT and any
        // on-demand status all become UNAVAILABLE.
        final AscWorkStatus workStatus = get(_dbintfWorkStatus);
        if (WORKING.equals(workStatus)) {
            return CheStatus.WORKING;
        } else {
            return CheStatus.UNAVAILABLE;
        }
    }


    private static AscWorkStatus get(final @NotNull String inName) {
        // The lock makes the lookup and creation one step; a new instance registers itself, so the
        // same name later returns it.
        synchronized (LOCK) {
            AscWorkStatus ascWorkStatus = (AscWorkStatus) getEnum(AscWorkStatus.class, inName);
            if(ascWorkStatus == null) {
                ascWorkStatus = new AscWorkStatus(inName);
            }
            return ascWorkStatus;
        }
    }

    public static AscWorkStatusType mapStringToAscWorkStatusType(@NotNull final String inAscWorkStatus) {
        // The comparison is case-sensitive: "working" gives UNKNOWN even though fromXmlRdtString
        // accepts it, and null also gives UNKNOWN.
        if(WORKING.getStatus().equals(inAscWorkStatus)) {
            return AscWorkStatusType.WORKING;
        } else if(IDLE.getStatus().equals(inAscWorkStatus)) {
            return AscWorkStatusType.IDLE;
        } else if(FAULT.getStatus().equals(inAscWorkStatus)) {
            return AscWorkStatusType.FAULT;
        } else {
            return AscWorkStatusType.UNKNOWN;
        }
    }

    public @NotNull String getStatus() {
        return _dbintfWorkStatus;
    }
}
