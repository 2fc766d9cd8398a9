/*
 * Outcomes of checking whether a work assignment can be swapped. Each constant carries a readable
 * description, and only SWAPPABLE and SWAPPABLE_WITH_ANOTHER_CHE count as swappable; the rest name
 * reasons for refusal.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

public enum WorkAssignmentSwapState {
	WORKINSTRUCTION_NOT_MARKED_FOR_TWIN_CARRY("WorkInstruction not marked for twin carry"),
	WORKINSTRUCTION_HAS_NO_WORKQUEUE("WorkInstruction has no WorkQueue"),
    WORKINSTRUCTION_ALREADY_DISPATCHED("Work Instruction already dispatched"),
	WORKEXECUTION_STAGE_TOO_ADVANCED("WorkExecution Stage too advanced"),
	CONTAINER_HAS_NO_WORKINSTRUCTION("Container has no work instruction"),
	WORKQUEUE_IS_NOT_ACTIVE("WorkQueue is not active"),
	WORKQUEUE_DO_NOT_MATCH("WorkQueue do not match"),
	GREATER_THAN_LOAD_SEQUENCE_SWAP_TOLERANCE("Greater than Load Sequence Swap Tolerance"),
	CHE_IS_NOT_TWIN_LIFT_CAPABLE("Che is not twin lift capable"),
	CHE_IS_ALREADY_AT_ROW("Che is already at row"),
	CONTAINER_IS_INVENTORIED("Container is being inventoried"),
	/**
	 * Counts as swappable; isSwappableWithAnotherChe singles it out from plain SWAPPABLE.
	 */
	SWAPPABLE_WITH_ANOTHER_CHE("Swapped with another Che"),
	SWAPPABLE("Swappable");
		
	@NotNull
	private final String _description;
	
	private WorkAssignmentSwapState(@NotNull final String inDescription) {
		_description = inDescription; 
	}
	
	public static boolean isSwappable(@NotNull final WorkAssignmentSwapState inSwapState) {
		return inSwapState == SWAPPABLE || inSwapState == SWAPPABLE_WITH_ANOTHER_CHE; 
	}
	
	public static boolean isSwappableWithAnotherChe(@NotNull final WorkAssignmentSwapState inSwapState) {
		return inSwapState == SWAPPABLE_WITH_ANOTHER_CHE; 
	}

    @NotNull
	public String getStafString() {
		return Ecn4Util.getVerboseToString(this);
	}

	
	/**
	 * Decodes an ordinal, so the order of the constants must not change; an index outside 0 to 12
	 * throws.
	 */
	@NotNull
	public static WorkAssignmentSwapState valueOf(final int inIndex) {
		return values()[inIndex]; 
	}
	
	@NotNull
	public String getDescription() {
		return _description;
	}
}
