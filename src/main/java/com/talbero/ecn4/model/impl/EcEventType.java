package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Enhanced Cranes event Type enumeration.
 */
public enum EcEventType {
    /**
     * Each id equals the constant's ordinal (Unknown 0 through Unit_CheCorrected 35);
     * getEcEventTypeByOrdinal relies on ordinal order, so keep ids and declaration order in step
     * when adding constants.
     */
    Unknown(0L),
    CheLogin(1L),
    CheLogout(2L),
    CheStartBreak(3L),
    CheEndBreak(4L),
    CheAvailable(5L),
    ChePending(6L),
    CheUnavailable(7L),
    CheJobDispatch(8L),
    CheJobFetch(9L),
    CheJobComplete(10L),
    Che_JobStep_Idle(11L),
    Che_JobStep_AtRowToDropCntr(12L),
    Che_JobStep_ToRowToDropCntr(13L),
    Che_JobStep_AtRowToCollectCntr(14L),
    Che_JobStep_ToRowToCollectCntr(15L),
    Che_JobStep_AtShipToDropCntr(16L),
    Che_JobStep_ToShipToDropCntr(17L),
    Che_JobStep_AtShipToCollectCntr(18L),
    Che_JobStep_ToShipToCollectCntr(19L),
    Che_JobStep_AtRailToDropCntr(20L),
    Che_JobStep_ToRailToDropCntr(21L),
    Che_JobStep_AtRailToCollectCntr(22L),
    Che_JobStep_ToRailToCollectCntr(23L),
    Che_JobStep_Enhanced(24L),
    Che_Advanced(25L),
    Che_Service(26L),
    Che_Zone(27L),
    Che_Pow(28L),
    Che_Act(29L),
    CraneShift_Work(30L),
    CraneShift_Lift(31L),
    Che_Trailer(32L),
    Che_QuayCrane(33L),
    Che_JobAbort(34L),
    Unit_CheCorrected(35L);

    /**
     * Fixed per constant and independent of Java's ordinal(), though the two currently coincide.
     */
    private final long _eventID;

    /**
     * Constructs an instance of {@link EcEventType} with the given ID.
     *
     * @param inEventID the ID of this EventType.
     */
    EcEventType(long inEventID) {
        _eventID = inEventID;
    }

    /**
     * Get the ID that was assigned to this event type.
     *
     * @return the ID of this event type.
     */
    public long getEventID() {
        return _eventID;
    }

    /**
     * Retrieves the {@link com.talbero.ecn4.model.impl.EcEventType} instance associated with the provided parameter
     * <code>inIdx</code>. <code>inIdx</code> is used as an index into
     * {@link com.talbero.ecn4.model.impl.EcEventType#values()}.
     *
     * @param inIdx - A {@link Long}.
     * @return the {@link com.talbero.ecn4.model.impl.EcEventType} instance associated with the
     * provided parameter <code>inIdx</code>.
     */
    @NotNull
    public static EcEventType getEcEventTypeByOrdinal(@NotNull Long inIdx) {
        // Indexes by ordinal, not by _eventID; this is correct only while each id matches its
        // position. A value outside 0 to 35 throws ArrayIndexOutOfBoundsException.
        return values()[inIdx.intValue()];
    }
}
