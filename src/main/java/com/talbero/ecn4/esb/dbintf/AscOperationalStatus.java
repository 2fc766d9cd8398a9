package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typesafe enum of transfer outcomes. Each constant registers its name with the commons-lang Enum
 * base class.
 */
public class AscOperationalStatus extends org.apache.commons.lang.enums.Enum
{
    private static final Object LOCK = new Object();

    //  Transference Status


    public static final AscOperationalStatus ENTERED = new AscOperationalStatus("ENTERED");
    public static final AscOperationalStatus COMPLETE = new AscOperationalStatus("COMPLETE");
    public static final AscOperationalStatus COMPLETE_01 = new AscOperationalStatus("COMPLETE_01");
    public static final AscOperationalStatus ABORT_01 = new AscOperationalStatus("ABORT_01");
    public static final AscOperationalStatus ABORT_02 = new AscOperationalStatus("ABORT_02");
    public static final AscOperationalStatus ABORT_03 = new AscOperationalStatus("ABORT_03");
    public static final AscOperationalStatus ABORT_04 = new AscOperationalStatus("ABORT_04");
    public static final AscOperationalStatus CANCEL = new AscOperationalStatus("CANCEL");

    @NotNull
    private final String _dbintfStatus;

    protected AscOperationalStatus(String inStatus) {
        super(inStatus);
        _dbintfStatus = inStatus;
    }

    /**
     * Returns the XML string representation for the operational status.
     *
     * @return XML string representation for the operational status.
     */
    @NotNull
    public String getXmlRdtString() {
        return getName();
    }

    /**
     * Sometimes the status comes in RDT other times direct.  Lets try to deal with that.
     *
     * @param inXmlRdtString One of the expected strings, or possibly something else received in the system
     * @return Associated com.talbero.ecn4.esb.dbintf.AscOperationalStatus entry or null
     */
    @Nullable
    public static AscOperationalStatus fromXmlRdtString(@Nullable String inXmlRdtString) {
        if (StringUtils.isNotBlank(inXmlRdtString)) {
            List<AscOperationalStatus> ascOperationalStatuses = (List<AscOperationalStatus>) getEnumList(AscOperationalStatus.class);
            for (AscOperationalStatus ascOperationalStatus : ascOperationalStatuses) {
                // Exact name match first, then a case-insensitive match on the status. For example
                // "cancel" resolves to CANCEL.
                if (ascOperationalStatus.getXmlRdtString().equals(inXmlRdtString)) {
                    return ascOperationalStatus;
                } else if (ascOperationalStatus.getStatus().equalsIgnoreCase(inXmlRdtString)) {
                    return ascOperationalStatus;
                }
            }

            // If we have a string that looks like a command, then we have a legacy RDT process.  Return it like normal
            return XmlRdtHelper.actionTypeContainsColon(inXmlRdtString) ?  get(inXmlRdtString) : null;
        } else
            return  null;
    }

    private static AscOperationalStatus get(@NotNull String inName) {
        // Held across the lookup and the construction so that one name never gets two instances.
        synchronized (LOCK) {
            AscOperationalStatus ascOperationalStatus = (AscOperationalStatus) getEnum(AscOperationalStatus.class, inName);
            return ascOperationalStatus == null ? new AscOperationalStatus(inName) : ascOperationalStatus;
        }
    }

    /**
     * Accepts a string abort status and returns a boolean value if it is an abort status.
     *
     * @param inAbortStatus String potentially representing an abort status.
     * @return true if inAbortStatus represents an abort status, false otherwise.
     */
    public static boolean isAbort(@Nullable String inAbortStatus) {
        // Null or blank input gives false. Matching is exact and case-sensitive, so "abort_01" is
        // not an abort.
        return !StringUtils.isNotBlank(inAbortStatus)
            ? false :  ((ABORT_01.getStatus().equals(inAbortStatus)) ||
                        (ABORT_02.getStatus().equals(inAbortStatus)) ||
                        (ABORT_03.getStatus().equals(inAbortStatus)) ||
                        (ABORT_04.getStatus().equals(inAbortStatus)));
    }

    @NotNull
    public String getStatus() {
        return _dbintfStatus;
    }
}
