/*
 * Work assignment lifecycle states. All comparisons use declaration order, so reordering constants
 * changes isBefore, isAfter, isBetween and valueOf(int).
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

public enum WorkAssignmentStatus {
	INITIAL,
	SENDING,
	SENT,
	ACCEPTED,
	COMPLETED,
	REJECTED,
	PENDING_REJECTION,
	PENDING_DISPATCH,
	ABORTED,
	PENDING_COMPLETE;

	@NotNull
	public String getStafString() {
		return Ecn4Util.getVerboseToString(this);
	}
	
	public boolean isBefore(@NotNull final WorkAssignmentStatus inStatus) {
		return ordinal() < inStatus.ordinal();
	}
	
	public boolean isBeforeOrEqual(@NotNull final WorkAssignmentStatus inStatus) {
		return ordinal() <= inStatus.ordinal();
	}
	
	public boolean isAfter(@NotNull final WorkAssignmentStatus inStatus) {
		return ordinal() > inStatus.ordinal();
	}
	
	public boolean isAfterOrEqual(@NotNull final WorkAssignmentStatus inStatus) {
		return ordinal() >= inStatus.ordinal();
	}
	
	/**
	 * Exclusive at both ends: isBetween(SENT, SENDING, COMPLETED) is true (2 > 1 and 2 < 4), but
	 * isBetween(SENDING, SENDING, COMPLETED) is false.
	 */
	public static boolean isBetween(@NotNull final WorkAssignmentStatus inCurrentStatus,
			@NotNull final WorkAssignmentStatus inFirstStatus,
			@NotNull final WorkAssignmentStatus inSecondStatus) {
		return (inCurrentStatus.ordinal() > inFirstStatus.ordinal() && inCurrentStatus.ordinal() < inSecondStatus.ordinal());
	}

    @NotNull
	public static WorkAssignmentStatus valueOf(final int inIndex) {
		return values()[inIndex];
	}
	
}
