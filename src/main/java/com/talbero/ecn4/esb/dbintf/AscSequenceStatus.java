package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * com.talbero.ecn4.esb.dbintf.AscSequenceStatus
 * <p/>
 * Stores sequence status values for dbintf.
 */
public class AscSequenceStatus extends org.apache.commons.lang.enums.Enum
{
    /**
     * Guards get() so that the check for a name and the creation of its instance stay together.
     */
    private static final Object LOCK = new Object();

    /**
     * Identifies an order that has been sent from navis but the QC is waiting for a move instruction.
     */
    public static final AscSequenceStatus WAITING_FOR_INSTRUCTION = new AscSequenceStatus("WAITING FOR INSTRUCTION");

    /**
     * The QC is waiting to be safe to begin traveling to the origin location.
     */
    public static final AscSequenceStatus WAITING_CRANE_TO_CLEAR_AREA = new AscSequenceStatus("WAITING CRANE TO CLEAR AREA");

    /**
     * The QC is traveling towards the origin location.
     */
    public static final AscSequenceStatus TRAVELING_TO_ORIGIN = new AscSequenceStatus("TRAVELING TO ORIGIN");

    /**
     * The QC is lowering its spreader at the origin location.
     */
    public static final AscSequenceStatus LOWERING_TO_ORIGIN = new AscSequenceStatus("LOWERING TO ORIGIN");

    /**
     * The QC is waiting to perform the container pickup.
     */
    public static final AscSequenceStatus LANDED = new AscSequenceStatus("LANDED");

    /**
     * The QC is hoisting the container at the origin location.
     */
    public static final AscSequenceStatus HOISTING_CONTAINER = new AscSequenceStatus("HOISTING CONTAINER");

    /**
     * The QC is traveling to the destination location.
     */
    public static final AscSequenceStatus TRAVELING_TO_DESTINATION = new AscSequenceStatus("TRAVELING TO DESTINATION");

    /**
     * The QC is lowering its spreader at the destination location.
     */
    public static final AscSequenceStatus LOWERING_TO_DESTINATION = new AscSequenceStatus("LOWERING TO DESTINATION");

    /**
     * Waiting for the OtherCrane to advance beyond the TransferPoint.
     */
    public static final AscSequenceStatus WAITING_TO_ENTER_TRANSFER_AREA = new AscSequenceStatus("WAITING TO ENTER TRANSFER AREA");

    /**
     * Moving out of the way of OtherCrane.
     */
    public static final AscSequenceStatus MOVING_AWAY_FROM_OTHER_CRANE = new AscSequenceStatus("MOVING AWAY FROM OTHER CRANE");

    /**
     * Hoisting the spreader at the landside transfer point.
     */
    public static final AscSequenceStatus HOISTING_SPREADER = new AscSequenceStatus("HOISTING SPREADER");

    /**
     * QC is in semi-automation mode (coupled mode). QC is processing the orders while it is coupled.
     */
    public static final AscSequenceStatus MANUAL = new AscSequenceStatus("MANUAL");

    @NotNull
    private final String _ascSequenceStatus;

    protected AscSequenceStatus(String inStatus) {
        super(inStatus);
        _ascSequenceStatus = inStatus;
    }

    /**
     * Returns the XML string representation for the sequence status.
     *
     * @return XML string representation for the sequence status.
     */
    @NotNull
    public String getXmlRdtString() {
        return getName();
    }

    /**
     * Sometimes the status comes in RDT other times direct.  Lets try to deal with that.
     *
     * @param inXmlRdtString One of the expected strings, or possibly something else received in the system
     * @return Associated com.talbero.ecn4.esb.dbintf.AscSequenceStatus entry or null
     */
    @Nullable
    public static AscSequenceStatus fromXmlRdtString(@Nullable String inXmlRdtString) {
        if (StringUtils.isNotBlank(inXmlRdtString)) {
            List<AscSequenceStatus> ascSequenceStatuses = (List<AscSequenceStatus>) getEnumList(AscSequenceStatus.class);
            for (AscSequenceStatus dbintfworkstatus : ascSequenceStatuses) {
                // Exact name match first, then a case-insensitive match on the status. For example
                // "landed" resolves to LANDED. Underscore forms such as "HOISTING_CONTAINER" do
                // not match, because the names use spaces.
                if (dbintfworkstatus.getXmlRdtString().equals(inXmlRdtString)) {
                    return dbintfworkstatus;
                } else if (dbintfworkstatus.getStatus().equalsIgnoreCase(inXmlRdtString)) {
                    return dbintfworkstatus;
                }
            }

            // If we have a string that looks like a command, then we have a legacy RDT process.  Return it like normal
            return XmlRdtHelper.actionTypeContainsColon(inXmlRdtString) ?  get(inXmlRdtString) : null;
        } else
            return  null;
    }

    private static AscSequenceStatus get(@NotNull String inName) {
        synchronized (LOCK) {
            AscSequenceStatus ascSequenceStatus = (AscSequenceStatus) getEnum(AscSequenceStatus.class, inName);
            // Creating the instance registers its name, so repeated legacy strings resolve to the
            // same object afterwards.
            return ascSequenceStatus == null ? new AscSequenceStatus(inName) : ascSequenceStatus;
        }
    }

    @NotNull
    public String getStatus() {
        return _ascSequenceStatus;
    }
}
