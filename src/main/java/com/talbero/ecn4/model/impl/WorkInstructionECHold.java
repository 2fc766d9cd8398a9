package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

public enum WorkInstructionECHold {

	/*
	 * *do not reorder without code inspection! the ord values are set with ordinal index! code inspection can help
	 * prevent breaking this constraint
	 */

	NOT_YET_EVALUATED,
    NONE,
    MEN_WORKING,
    ON_POWER,
    FAIL_TO_DECK,
    OVERSTOWED,
    SUSPENDED,
    YARD_SEQUENCE,
    LOAD_SEQUENCE,
    DEPENDENT,
    PENDING_MOVE,
    CHE_LIFT_HEIGHT,
    CHE_LIMITATION,
    REJECTED,
    MULTIPLE_PLANS,
    NO_FRAMES,
    INFEASIBLE_JOB,
    BUFFER_FULL,
    MAX_TTS_PER_FETCH_RTG_VIOLATION,
    MAX_TTS_WITH_NO_RTGS_VIOLATION,
    MULTIPLE_REHANDLES,
    INACTIVE_PLAN;


    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    @NotNull
    public static WorkInstructionECHold valueOf(int inIndex) {
        // The index is the constant's ordinal, so it must be in 0 to values().length - 1 or an
        // ArrayIndexOutOfBoundsException is thrown; for example, 2 gives MEN_WORKING.
        return WorkInstructionECHold.values()[inIndex];
    }
}
