/*
 * Translates between four-letter event code strings and pairs of EcEventType and EcEventSubType,
 * and turns stored ordinals back into sub type constants. One static table holds every code
 * together with its type and sub type. getTypeByString and getSubTypeByString search that table by
 * code, getStringByTypeSubType searches it by the pair, and getEcEventSubTypeByOrdinal indexes the
 * declaration order instead. Reading a code therefore takes two calls, one per half of the pair.
 * Writing it back takes one call that needs both halves, because several types share a sub type
 * such as Begin or End.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Enhanced Cranes Event Sub Type enumeration.
 * </br>
 * A collection of {@link EcEventType} sub types.
 */
public enum EcEventSubType {
    /**
     * Undefined is the sub type of every table entry whose type carries no sub type, and it is
     * also what an unmatched code yields. getEcEventSubTypeByOrdinal indexes values() by position,
     * so Undefined is ordinal 0 and the constants after it take 1, 2 and so on. Inserting or
     * reordering constants changes which constant a stored index resolves to.
     */
    Undefined,
    //Enhanced Job Steps for Jobs
    JSLadenToGrid, JSLadenToRow, JSLadenToShip, JSLadenToRail,
    JSLadenAtGrid, JSLadenAtRow, JSLadenAtShip, JSLadenAtRail,
    JSEmptyToGrid, JSEmptyToRow, JSEmptyToShip, JSEmptyToRail,
    JSEmptyAtGrid, JSEmptyAtRow, JSEmptyAtShip, JSEmptyAtRail,
    JSShiftInRow, JSEmptyAtBufferHeap, JSLadenTwinToRow, JSLadenTwinToShip,
    JSLadenTwinAtRow, JSLadenTwinAtShip,
    JSFetch2ndTwinToRow, JSFetch2ndTwinAtRow,
    /**
     * Begin and End are shared: the table pairs them with Che_Service, Che_Zone, Che_Pow,
     * Che_Trailer, CraneShift_Work and CraneShift_Lift, so the sub type alone does not pick a
     * code. End maps back to OTSV only when the type is Che_Service, and to WEND when it is
     * CraneShift_Work.
     */
    LogonToShipAndCrane, UpdatePool, Begin, End,
    /**
     * The QC waiting, fetch and put sub types on this line are stored under Che_Advanced, whereas
     * the lane variants QCFetchFromLane and QCPutToLane are stored under Che_QuayCrane.
     */
    QCWaitingForTTLoad, QCWaitingForTTDischarge, QCFetchFromTT, QCPutToTT,
    JSLadenInShipBufferEntry, JSEmptyInShipBufferEntry, JSLadenInShipBufferExit, JSEmptyInShipBufferExit,
    JSLadenInRowToContainerPosition, JSEmptyInRowToCarryChe, JSLadenInRowToCarryChe, JSEmptyInRowToContainerPosition,
    JSRepositioning,
    QCFetchFromLane, QCPutToLane,
    AutoRehandle, ManualRehandle,
    /**
     * These five abort sub types, together with CheAbandonJob, CheCancelJob and CheFault, are
     * stored under Che_JobAbort, while CheLift, CheDrop and the rehandle and status sub types are
     * stored under Che_Advanced.
     */
    AbortDoorDir, AbortCraneLift, AbortCraneSet, AbortCraneError, AbortTOSCancel,
    CheStatusAutoTOS, CheStatusManual, CheStatusOffline,
    CheLift, CheDrop,
    CheAbandonJob, CheCancelJob,
    /**
     * CheFault is the last constant, so its ordinal is the largest index
     * getEcEventSubTypeByOrdinal accepts.
     */
    CheFault;

    /*
     * Maps each event code string to its event type and sub type.
     */
    private static final EcEventStorage[] MY_INNER = {
            new EcEventStorage("UNKN", EcEventType.Unknown, Undefined),
            new EcEventStorage("LGON", EcEventType.CheLogin, Undefined),
            new EcEventStorage("LGOF", EcEventType.CheLogout, Undefined),
            new EcEventStorage("BKON", EcEventType.CheStartBreak, Undefined),
            new EcEventStorage("BKOF", EcEventType.CheEndBreak, Undefined),
            new EcEventStorage("AVAL", EcEventType.CheAvailable, Undefined),
            new EcEventStorage("PEND", EcEventType.ChePending, Undefined),
            new EcEventStorage("UNAV", EcEventType.CheUnavailable, Undefined),
            new EcEventStorage("DSPT", EcEventType.CheJobDispatch, Undefined),
            new EcEventStorage("FTCH", EcEventType.CheJobFetch, Undefined),
            new EcEventStorage("CMPL", EcEventType.CheJobComplete, Undefined),
            new EcEventStorage("IDLE", EcEventType.Che_JobStep_Idle, Undefined),
            new EcEventStorage("AYDR", EcEventType.Che_JobStep_AtRowToDropCntr, Undefined),
            new EcEventStorage("TYDR", EcEventType.Che_JobStep_ToRowToDropCntr, Undefined),
            new EcEventStorage("AYCO", EcEventType.Che_JobStep_AtRowToCollectCntr, Undefined),
            new EcEventStorage("TYCO", EcEventType.Che_JobStep_ToRowToCollectCntr, Undefined),
            new EcEventStorage("AVDR", EcEventType.Che_JobStep_AtShipToDropCntr, Undefined),
            new EcEventStorage("TVDR", EcEventType.Che_JobStep_ToShipToDropCntr, Undefined),
            new EcEventStorage("AVCO", EcEventType.Che_JobStep_AtShipToCollectCntr, Undefined),
            new EcEventStorage("TVCO", EcEventType.Che_JobStep_ToShipToCollectCntr, Undefined),
            new EcEventStorage("ARDR", EcEventType.Che_JobStep_AtRailToDropCntr, Undefined),
            new EcEventStorage("TRDR", EcEventType.Che_JobStep_ToRailToDropCntr, Undefined),
            new EcEventStorage("ARCO", EcEventType.Che_JobStep_AtRailToCollectCntr, Undefined),
            new EcEventStorage("TRCO", EcEventType.Che_JobStep_ToRailToCollectCntr, Undefined),
            new EcEventStorage("LTGD", EcEventType.Che_JobStep_Enhanced, JSLadenToGrid),
            new EcEventStorage("LTRW", EcEventType.Che_JobStep_Enhanced, JSLadenToRow),
            new EcEventStorage("LTSH", EcEventType.Che_JobStep_Enhanced, JSLadenToShip),
            new EcEventStorage("LTRL", EcEventType.Che_JobStep_Enhanced, JSLadenToRail),
            new EcEventStorage("LAGD", EcEventType.Che_JobStep_Enhanced, JSLadenAtGrid),
            new EcEventStorage("LARW", EcEventType.Che_JobStep_Enhanced, JSLadenAtRow),
            new EcEventStorage("LASH", EcEventType.Che_JobStep_Enhanced, JSLadenAtShip),
            new EcEventStorage("LARL", EcEventType.Che_JobStep_Enhanced, JSLadenAtRail),
            new EcEventStorage("ETGD", EcEventType.Che_JobStep_Enhanced, JSEmptyToGrid),
            new EcEventStorage("ETRW", EcEventType.Che_JobStep_Enhanced, JSEmptyToRow),
            new EcEventStorage("ETSH", EcEventType.Che_JobStep_Enhanced, JSEmptyToShip),
            new EcEventStorage("ETRL", EcEventType.Che_JobStep_Enhanced, JSEmptyToRail),
            new EcEventStorage("EAGD", EcEventType.Che_JobStep_Enhanced, JSEmptyAtGrid),
            new EcEventStorage("EARW", EcEventType.Che_JobStep_Enhanced, JSEmptyAtRow),
            new EcEventStorage("EASH", EcEventType.Che_JobStep_Enhanced, JSEmptyAtShip),
            new EcEventStorage("EARL", EcEventType.Che_JobStep_Enhanced, JSEmptyAtRail),
            new EcEventStorage("SIRW", EcEventType.Che_JobStep_Enhanced, JSShiftInRow),
            new EcEventStorage("EABH", EcEventType.Che_JobStep_Enhanced, JSEmptyAtBufferHeap),
            new EcEventStorage("LTTR", EcEventType.Che_JobStep_Enhanced, JSLadenTwinToRow),
            new EcEventStorage("LTTS", EcEventType.Che_JobStep_Enhanced, JSLadenTwinToShip),
            new EcEventStorage("LTAR", EcEventType.Che_JobStep_Enhanced, JSLadenTwinAtRow),
            new EcEventStorage("LTAS", EcEventType.Che_JobStep_Enhanced, JSLadenTwinAtShip),
            new EcEventStorage("FTTR", EcEventType.Che_JobStep_Enhanced, JSFetch2ndTwinToRow),
            new EcEventStorage("FTAR", EcEventType.Che_JobStep_Enhanced, JSFetch2ndTwinAtRow),
            new EcEventStorage("LSBN", EcEventType.Che_JobStep_Enhanced, JSLadenInShipBufferEntry),
            new EcEventStorage("ESBN", EcEventType.Che_JobStep_Enhanced, JSEmptyInShipBufferEntry),
            new EcEventStorage("LSBX", EcEventType.Che_JobStep_Enhanced, JSLadenInShipBufferExit),
            new EcEventStorage("ESBX", EcEventType.Che_JobStep_Enhanced, JSEmptyInShipBufferExit),
            new EcEventStorage("LRTP", EcEventType.Che_JobStep_Enhanced, JSLadenInRowToContainerPosition),
            new EcEventStorage("ERTC", EcEventType.Che_JobStep_Enhanced, JSEmptyInRowToCarryChe),
            new EcEventStorage("LRTC", EcEventType.Che_JobStep_Enhanced, JSLadenInRowToCarryChe),
            new EcEventStorage("ERTP", EcEventType.Che_JobStep_Enhanced, JSEmptyInRowToContainerPosition),
            new EcEventStorage("RPSN", EcEventType.Che_JobStep_Enhanced, JSRepositioning),
            new EcEventStorage("LSAC", EcEventType.Che_Advanced, LogonToShipAndCrane),
            new EcEventStorage("UPOL", EcEventType.Che_Advanced, UpdatePool),
            new EcEventStorage("QCWL", EcEventType.Che_Advanced, QCWaitingForTTLoad),
            new EcEventStorage("QCWD", EcEventType.Che_Advanced, QCWaitingForTTDischarge),
            new EcEventStorage("QCFI", EcEventType.Che_Advanced, QCFetchFromTT),
            new EcEventStorage("QCPI", EcEventType.Che_Advanced, QCPutToTT),
            new EcEventStorage("DROP", EcEventType.Che_Advanced, CheDrop),
            new EcEventStorage("LIFT", EcEventType.Che_Advanced, CheLift),
            new EcEventStorage("QCFL", EcEventType.Che_QuayCrane, QCFetchFromLane),
            new EcEventStorage("QCPL", EcEventType.Che_QuayCrane, QCPutToLane),
            new EcEventStorage("INSV", EcEventType.Che_Service, Begin),
            new EcEventStorage("OTSV", EcEventType.Che_Service, End),
            new EcEventStorage("CZAS", EcEventType.Che_Zone, Begin),
            new EcEventStorage("CZAU", EcEventType.Che_Zone, End),
            new EcEventStorage("PWAS", EcEventType.Che_Pow, Begin),
            new EcEventStorage("PWAU", EcEventType.Che_Pow, End),
            new EcEventStorage("TRLK", EcEventType.Che_Trailer, Begin),
            new EcEventStorage("TRUK", EcEventType.Che_Trailer, End),
            new EcEventStorage("WSTT", EcEventType.CraneShift_Work, Begin),
            new EcEventStorage("WEND", EcEventType.CraneShift_Work, End),
            new EcEventStorage("SFLF", EcEventType.CraneShift_Lift, Begin),
            new EcEventStorage("SLLF", EcEventType.CraneShift_Lift, End),
            new EcEventStorage("ATRH", EcEventType.Che_Advanced, AutoRehandle),
            new EcEventStorage("MNRH", EcEventType.Che_Advanced, ManualRehandle),
            new EcEventStorage("SUTS", EcEventType.Che_Advanced, CheStatusAutoTOS),
            new EcEventStorage("SUMA", EcEventType.Che_Advanced, CheStatusManual),
            new EcEventStorage("SUOF", EcEventType.Che_Advanced, CheStatusOffline),
            new EcEventStorage("ABDR", EcEventType.Che_JobAbort, AbortDoorDir),
            new EcEventStorage("ABLF", EcEventType.Che_JobAbort, AbortCraneLift),
            new EcEventStorage("ABST", EcEventType.Che_JobAbort, AbortCraneSet),
            new EcEventStorage("ABER", EcEventType.Che_JobAbort, AbortCraneError),
            new EcEventStorage("ABCN", EcEventType.Che_JobAbort, AbortTOSCancel),
            new EcEventStorage("ABJB", EcEventType.Che_JobAbort, CheAbandonJob),
            new EcEventStorage("CNCL", EcEventType.Che_JobAbort, CheCancelJob),
            new EcEventStorage("SUBD", EcEventType.Che_JobAbort, CheFault)
    };

    /**
     * Retrieves the {@link EcEventType} for the given <code>inSubEventString</code>.
     *
     * @param inSubEventString - a string that represents a {@link EcEventType}.
     * @return {@link EcEventType} for the given <code>inSubEventString</code>.
     */
    @NotNull
    public static EcEventType getTypeByString(@NotNull String inSubEventString) {
        // Linear scan in table order; the first entry whose code equals the argument decides the
        // result. The comparison is exact and case sensitive, so ltrw does not match LTRW.
        for (EcEventStorage ecEventStorage : MY_INNER) {
            if (ecEventStorage.getName().equals(inSubEventString)) {
                return ecEventStorage.getEcEventType();
            }
        }
        // An unmatched code falls back to Unknown, the same type the UNKN entry yields, so this
        // result alone cannot tell an unknown code from UNKN.
        return EcEventType.Unknown;
    }

    /**
     * Retrieves the {@link EcEventSubType} for the given <code>inSubEventString</code>.
     *
     * @param inSubEventString - a string that represents a {@link EcEventSubType}.
     * @return {@link EcEventSubType} for the given <code>inSubEventString</code>.
     */
    @NotNull
    public static EcEventSubType getSubTypeByString(@NotNull String inSubEventString) {
        // Same scan as getTypeByString, but it returns the sub type half of the matched entry.
        // Calling both methods with one code gives a consistent pair, because both stop at the
        // same first match.
        for (EcEventStorage ecEventStorage : MY_INNER) {
            if (ecEventStorage.getName().equals(inSubEventString)) {
                return ecEventStorage.getEventSubType();
            }
        }
        // Unmatched codes give Undefined, which is also the sub type of every entry from UNKN
        // through TRCO, so Undefined by itself does not show whether the code was found.
        return Undefined;
    }

    /**
     * Retrieves the {@link String} for the given <code>inEcEventType</code>, <code>inEcEventSubType</code>
     *
     * @param inEcEventType    - A {@link EcEventType} instance
     * @param inEcEventSubType - A {@link EcEventSubType} instance
     * @return - A {@link String} for the given <code>inEcEventType</code>, <code>inEcEventSubType</code> if
     * found, if not empty <code>String</code>
     */
    @NotNull
    public static String getStringByTypeSubType(@NotNull EcEventType inEcEventType, @NotNull EcEventSubType inEcEventSubType) {
        for (EcEventStorage ecEventStorage : MY_INNER) {
            // Both halves must match; the type alone is not enough because Undefined, Begin and
            // End recur across types. For example, (CheLogin, Undefined) returns LGON, while
            // (CheLogin, Begin) has no entry.
            if (ecEventStorage.getEcEventType().equals(inEcEventType) && ecEventStorage.getEventSubType().equals(inEcEventSubType)) {
                return ecEventStorage.getName();
            }
        }
        // Some pairs have no entry, for example any pair with Che_Act or Unit_CheCorrected, since
        // those types never appear in the table; such calls return the empty string rather than
        // null.
        return "";
    }

    /**
     * Retrieves the {@link EcEventSubType} instance associated with the provided parameter <code>inIdx</code>.
     * <code>inIdx</code> is used as an index into {@link com.talbero.ecn4.model.impl.EcEventSubType#values()}.
     *
     * @param inIdx - A {@link Long}.
     * @return the {@link EcEventSubType} instance associated with the provided parameter <code>inIdx</code>.
     */
    @NotNull
    public static EcEventSubType getEcEventSubTypeByOrdinal(Long inIdx) {
        // The Long is narrowed with intValue and used directly as an array index: 0 gives
        // Undefined and 1 gives JSLadenToGrid. A negative or too large value throws
        // ArrayIndexOutOfBoundsException, and a null argument fails with NullPointerException on
        // the unboxing call. Values outside the int range are truncated by intValue before the
        // bounds check.
        return values()[inIdx.intValue()];
    }
}
