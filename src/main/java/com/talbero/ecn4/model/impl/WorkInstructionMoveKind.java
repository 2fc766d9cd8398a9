/*
 * Defines the kinds of work instruction move and groups them by transport and direction in fixed
 * EnumSets, which the boolean predicates check with a simple membership test. valueOf(int) maps a
 * stored ordinal back to a constant, so the declaration order is part of the stored format.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public enum WorkInstructionMoveKind {
	/*
	 * *do not reorder without code inspection! the ord values are set with ordinal index! code inspection can help
	 * prevent breaking this constraint
	 */
	RECV,
	DLVR,
	SHFT,
	YARD,
	DSCH,
	LOAD,
	SHOB,
	RDSC, // rail disch
	RLOD, // rail load
	OTHR,
	;

	/**
	 * SHFT, YARD, SHOB and OTHR belong to none of these sets, so every predicate below returns
	 * false for them.
	 */
	private static final Collection<WorkInstructionMoveKind> IS_VESSEL_OR_RAIL_DISCHARGE = EnumSet.of(DSCH, RDSC);
	private static final Collection<WorkInstructionMoveKind> IS_VESSEL_OR_RAIL_LOAD = EnumSet.of(LOAD, RLOD);
	private static final Collection<WorkInstructionMoveKind> IS_RAIL_MOVES = EnumSet.of(RLOD, RDSC);
	private static final Collection<WorkInstructionMoveKind> IS_ROAD_MOVES = EnumSet.of(RECV, DLVR);
	private static final Collection<WorkInstructionMoveKind> IS_VESSEL_OR_RAIL_MOVES = EnumSet.of(LOAD, DSCH, RLOD, RDSC);
	private static final Collection<WorkInstructionMoveKind> IS_OUTBOUND_MOVES = EnumSet.of(LOAD, RLOD, DLVR);

	@NotNull
	public String getXmlRdtString() {
		return name();
	}
	
	@NotNull
	public String getStafString() {
		return Ecn4Util.getVerboseToString(this);
	}
	public boolean isRailOrVesselDischarge(){
		return IS_VESSEL_OR_RAIL_DISCHARGE.contains(this);
	}
	public boolean isRailOrVesselLoad(){
		return IS_VESSEL_OR_RAIL_LOAD.contains(this);
	}
	public boolean isRailMove(){
		return IS_RAIL_MOVES.contains(this);
	}
	public boolean isRoadMove(){
		return IS_ROAD_MOVES.contains(this);
	}
	public boolean isVesselOrRailMove(){
		return IS_VESSEL_OR_RAIL_MOVES.contains(this);
	}
	public boolean isOutboundMove(){
		return IS_OUTBOUND_MOVES.contains(this);
	}
	/**
	 * Indexes values() by ordinal, so inserting or moving a constant changes what stored numbers
	 * decode to: 5 gives LOAD (RECV 0, DLVR 1, SHFT 2, YARD 3, DSCH 4, LOAD 5). A negative index,
	 * or one of 10 or more, throws ArrayIndexOutOfBoundsException.
	 */
	@NotNull
	public static WorkInstructionMoveKind valueOf(int inIndex) {
		return WorkInstructionMoveKind.values()[inIndex];
	}
}
