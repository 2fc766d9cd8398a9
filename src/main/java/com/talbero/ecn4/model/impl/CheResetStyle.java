/*
 * Lists the ways a CHE can be reset and marks CANCEL_JOB, OUT_OF_SERVICE, CLEAR_JOB and ABORT as
 * resets that change work instructions.
 */
package com.talbero.ecn4.model.impl;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public enum CheResetStyle {
	NONE,
	ABORT,
	REDISPATCH,
	OUT_OF_SERVICE,
	LOGOUT,
	ABANDON_JOB,
	CANCEL_JOB,
	COMPLETE_JOB,
	HARD_RESET,
	TP_STATUS,
	CLEAR_JOB;

	private static final Collection<CheResetStyle> IS_WORK_INSTRUCTION_CHANGING_RESET
			= EnumSet.of(
			CANCEL_JOB,
			OUT_OF_SERVICE,
			CLEAR_JOB,
			ABORT);

	@NotNull
	public static CheResetStyle valueOf(int inIndex) {
		// Constant order defines this mapping; an index outside 0..10 throws
		// ArrayIndexOutOfBoundsException.
		return values()[inIndex];
	}

	public boolean isWorkInstructionChangingReset() {
		return IS_WORK_INSTRUCTION_CHANGING_RESET.contains(this);
	}
}
