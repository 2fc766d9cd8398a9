package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typesafe enum built on commons-lang Enum, so each constant registers itself by name with the
 * Enum base class when it is constructed; equality and lookup go through that name.
 */
public class AscOnlineStatus extends org.apache.commons.lang.enums.Enum
{
    private static final Object LOCK = new Object();

    //  ONLINE STATUS
    //    The OnlineStatus class indicates the control status of the automated crane.
    //
    //    Status          Meaning
    //    AUTO            Automated operations mode
    //    MANUAL          Manual operations mode
    //    OFF             The crane is in an "Off" state
    //    PENDING         The crane is transitional between automated and manual ops (waiting for container release)
    //    YARD            The crane is in automated yard mode (not assigned to a vessel)


    public static final AscOnlineStatus AUTO = new AscOnlineStatus("AUTO");
    public static final AscOnlineStatus MANUAL = new AscOnlineStatus("MANUAL");
    public static final AscOnlineStatus PENDING = new AscOnlineStatus("PENDING");
    public static final AscOnlineStatus YARD = new AscOnlineStatus("YARD");
    public static final AscOnlineStatus OFF = new AscOnlineStatus("OFF");

    @NotNull
    private final String _dbintfOnlineStatus;

    protected AscOnlineStatus(String inStatus) {
        super(inStatus);
        _dbintfOnlineStatus = inStatus;
    }

    /**
     * Returns the XML string representation for the online status.
     *
     * @return XML string representation for the online status.
     */
    @NotNull
    public String getXmlRdtString() {
        return getName();
    }

    /**
     * Sometimes the status comes in RDT other times direct.  Lets try to deal with that.
     *
     * @param inXmlRdtString One of the expected strings, or possibly something else received in the system
     * @return Associated com.talbero.ecn4.esb.dbintf.AscOnlineStatus entry or null
     */
    @Nullable
    public static AscOnlineStatus fromXmlRdtString(@Nullable String inXmlRdtString) {
        if (StringUtils.isNotBlank(inXmlRdtString)) {
            List<AscOnlineStatus> ascOnlineStatuses = (List<AscOnlineStatus>) getEnumList(AscOnlineStatus.class);
            for (AscOnlineStatus ascOnlineStatus : ascOnlineStatuses) {
                // An exact match on the name is tried first, then a case-insensitive match on the
                // status string. For example "auto" resolves to AUTO, because the name and status
                // always hold the same text.
                if (ascOnlineStatus.getXmlRdtString().equals(inXmlRdtString)) {
                    return ascOnlineStatus;
                } else if (ascOnlineStatus.getStatus().equalsIgnoreCase(inXmlRdtString)) {
                    return ascOnlineStatus;
                }
            }

            // If we have a string that looks like a command, then we have a legacy RDT process.  Return it like normal
            return XmlRdtHelper.actionTypeContainsColon(inXmlRdtString) ?  get(inXmlRdtString) : null;
        } else
            return  null;
    }

    private static AscOnlineStatus get(@NotNull String inName) {
        // Checking for the name and then creating the instance must happen as one step. Otherwise
        // two threads could each build an instance for the same new name.
        synchronized (LOCK) {
            AscOnlineStatus ascOnlineStatus = (AscOnlineStatus) getEnum(AscOnlineStatus.class, inName);
            // A name with no registered constant is wrapped in a new instance. Its construction
            // registers it with the Enum base class, so a later lookup of the same name returns
            // that instance.
            return ascOnlineStatus == null ? new AscOnlineStatus(inName) : ascOnlineStatus;
        }
    }

    /**
     * Looks up the appropriate type represented by the string.
     *
     * @param inAscOnlineStatus non-nullable string value to be looked up
     * @return Looked up enum value.
     */
    public static AscOnlineStatusType mapStringToAscOnlineStatusType(@NotNull String inAscOnlineStatus) {
        // This is a case-sensitive comparison, unlike fromXmlRdtString. Here "auto" maps to
        // UNKNOWN.
        if (inAscOnlineStatus.equals(AUTO.getStatus())) {
            return AscOnlineStatusType.AUTO;
        } else if (inAscOnlineStatus.equals(MANUAL.getStatus())) {
            return AscOnlineStatusType.MANUAL;
        } else if (inAscOnlineStatus.equals(OFF.getStatus())) {
            return AscOnlineStatusType.OFF;
        } else if (inAscOnlineStatus.equals(PENDING.getStatus())) {
            return AscOnlineStatusType.PENDING;
        } else if (inAscOnlineStatus.equals(YARD.getStatus())) {
            return AscOnlineStatusType.YARD;
        } else {
            // This branch also covers instances created for legacy command strings.
            return AscOnlineStatusType.UNKNOWN;
        }
    }

    @NotNull
    String getStatus() {
        return _dbintfOnlineStatus;
    }

    /**
     * Mirror enum of AscOnlineStatus, available at API level for consumers for proper type switch.
     */
    public enum AscOnlineStatusType {
        UNKNOWN,
        AUTO,
        MANUAL,
        OFF,
        PENDING,
        YARD
    }
}
