/*
 * Lists the move stages of a work execution, each paired with the integer code used on the XPS
 * side, and converts a code back to its constant by linear search. The comparison helpers use Java
 * declaration order, not the XPS code, so COMPLETE (code 4) comes after PUT_COMPLETE (code 8).
 * Reordering the constants therefore changes every isBefore and isAfter result and the static
 * range checks built on them.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum WorkExecutionMoveStage {

    /**
     * Declaration order is the progress order. The codes are not sorted but are all distinct, so
     * fromXpsOrdinal finds at most one constant for each code.
     */
    PLANNED(0),
    FETCH_UNDERWAY(5),
    CARRY_READY(1),
    CARRY_UNDERWAY(2),
    CARRY_COMPLETE(3),
    PUT_UNDERWAY(6),
    PUT_COMPLETE(8),
    COMPLETE(4);

    private final int _xpsOrdinal;

    /**
     * @param inInXpsOrdinal the enum position in the XPS environment
     */
    WorkExecutionMoveStage(int inInXpsOrdinal) {
        _xpsOrdinal = inInXpsOrdinal;
    }

    /** @return the position of the move stage in the XPS environment */
    public int getXpsOrdinal() {
        return _xpsOrdinal;
    }

    /** @return the move stage name as it is presented in the XML RDT interface */
    @NotNull
    public String getXmlRdtString() {
        return name();
    }

    /** @return the move stage name followed by its XPS ordinal, in STAF form */
    @NotNull
    public String getStafString() {
        return name() + " - " + getXpsOrdinal();
    }

    public boolean isBefore(@NotNull WorkExecutionMoveStage inStage) {
        // Compares ordinal(), not the code. For example, FETCH_UNDERWAY (position 1, code 5)
        // isBefore CARRY_READY (position 2, code 1) is true.
        return ordinal() < inStage.ordinal();
    }

    public boolean isBeforeOrEqual(@NotNull WorkExecutionMoveStage inStage) {
        return ordinal() <= inStage.ordinal();
    }


    public boolean isAfter(@NotNull WorkExecutionMoveStage inStage) {
        return ordinal() > inStage.ordinal();
    }

    public boolean isAfterOrEqual(@NotNull WorkExecutionMoveStage inStage) {
        return ordinal() >= inStage.ordinal();
    }

    public static boolean isNotCarryUnderway(@Nullable WorkExecutionMoveStage inMoveStage) {
        // True for any stage except CARRY_UNDERWAY; null gives false.
        return inMoveStage != null && inMoveStage.ordinal() !=  CARRY_UNDERWAY.ordinal();
    }

    public static boolean isBeforeCarryUnderway(@Nullable WorkExecutionMoveStage inMoveStage) {
        // True for PLANNED, FETCH_UNDERWAY and CARRY_READY.
        return inMoveStage != null && CARRY_READY.isAfterOrEqual(inMoveStage);
    }

    public static boolean isBeforeCarryComplete(@Nullable WorkExecutionMoveStage inMoveStage) {
        return inMoveStage != null && CARRY_UNDERWAY.isAfterOrEqual(inMoveStage);
    }

    public static boolean isBeforeComplete(@Nullable WorkExecutionMoveStage inMoveStage) {
        // True for every stage except COMPLETE.
        return inMoveStage != null && PUT_COMPLETE.isAfterOrEqual(inMoveStage);
    }

    public static boolean isCarryUnderwayOrGreater(@Nullable WorkExecutionMoveStage inMoveStage) {
        // True for CARRY_UNDERWAY through COMPLETE in declaration order.
        return inMoveStage != null && CARRY_READY.isBefore(inMoveStage);
    }

    @Nullable
    public static WorkExecutionMoveStage fromXpsOrdinal(int inXpsOrdinal) {
        // Scans all constants. An unknown code such as 7 falls through and returns null.
        for (WorkExecutionMoveStage moveStage : values()) {
            if (moveStage.getXpsOrdinal() == inXpsOrdinal) {
                return moveStage;
            }
        }
        return null;
    }

    @NonNls
    public static final String NONE_XML_RDT_STRING = "NONE";

}
