/*
 * Lists the DSTA codes a CHE can report, each paired with a readable description, and works out
 * which code applies to a given CHE. A static EnumMap, built once when the class loads, maps job
 * step statuses to codes. calculateDsta checks that map first. If no entry is found, it falls back
 * to the CHE's status (unavailable, then rehandling) and then to a current work assignment with
 * exactly one work instruction. It returns the constant's name, or null when none of these cases
 * apply.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enumeration that organizes the values of DSTA
 */
public enum CheDSTA {
	/**
	 * Declaration order is significant because valueOf(int) indexes by ordinal: 0 is BADJ, 1 is
	 * DNON, and so on; inserting or reordering constants changes which integer resolves to which
	 * code.
	 */
	BADJ("Bad job step"),
	DNON("Direction - None"),
	DSSI("Direction - Ship Side"),
	DGSI("Direction - Grid Side"),
	DINR("Direction - In Row"),
	E0AH("Empty at Buffer Heap"),
	E0AR("Empty At Rail"),
	E0AT("Empty At Grid"),
	E0AV("Empty At Ship"),
	E0AY("Empty At Row"),
	E0TR("Empty To Rail"),
	E0TT("Empty To Grid"),
	E0TV("Empty To Ship"),
	E0TY("Empty To Row"),
	E1AY("Fetch 2nd Twin At Row"),
	E1TY("Fetch 2nd Twin To Row"),
	EASE("Empty in Ship Buffer Entry"),
	EASX("Empty in Ship Buffer Exit"),
	ERCC("Empty in Row to carry Che"),
	ERCP("Empty in Row to container Position"),
	ICAR("At Rail to collect container"),
	ICAV("At Ship to collect container"),
	ICAY("At Row to collect container"),
	ICTR("To Rail to collect container"),
	ICTV("To Ship to collect container"),
	ICTY("To Row to collect container"),
	IDAR("At Rail to drop container"),
	IDAV("At Ship to drop container"),
	IDAY("At Row to drop container"),
	IDTR("To Rail to drop container"),
	IDTV("To Ship to drop container"),
	IDTY("To Row to drop container"),
	IMKW("To Park Chassis"),
	IMUW("To Pull Chassis"),
	IDLE("CHE is idle"),
	JOBL("CHE is using job list"),
	L1AR("Laden At Rail"),
	L1AT("Laden At Grid"),
	L1AV("Laden At Ship"),
	L1AY("Laden At Row"),
	L1MD("CHE has single job"),
	L1MS("CHE has single yard shift"),
	L1PD("CHE lifted single job"),
	L1PS("CHE lifted single yard shift"),
	L1TR("Laden to Rail"),
	L1TT("Laden to Grid"),
	L1TV("Laden to Ship"),
	L1TY("Laden to Row"),
	L2AV("Laden twin at Ship"),
	L2AY("Laden twin at Row"),
	L2MD("Che has twin job"),
	L2MS("CHE has twin yard shift"),
	L2PD("CHE lifted twin jobs"),
	L2PS("CHE lifted twin yard shift"),
	L2TV("Laden Twin To Ship"),
	L2TY("Laden Twin To Row"),
	LASE("Laden in Ship buffer Entry"),
	LASX("Laden in Ship buffer Exit"),
	LRCC("Laden in Row to Carry Che"),
	LRCP("Laden in Row to Container plan position"),
	POWR("CHE is Powered Off"),
	PRKG("Repositioning"),
	RHDL("CHE in Rehandle State"),
	S1AY("Shift In Row"),
	XOUT("CHE is logged out"),
	XUNV("CHE is Unavailable");

	/**
	 * Holds the description text, such as "Empty To Ship" for E0TV; it is returned only by
	 * getDstaValue, never by calculateDsta.
	 */
	private final String _dstaValue;

	CheDSTA(@NotNull String inDstaValue) {
		_dstaValue = inDstaValue;
	}

	/**
	 * Overloads the built-in valueOf(String) with an ordinal lookup; with 66 constants the valid
	 * range is 0 to 65, and anything outside it throws ArrayIndexOutOfBoundsException rather than
	 * returning null.
	 */
	@NotNull
	public static CheDSTA valueOf(int inIndex) {
		return values()[inIndex];
	}

	/**
	 * Filled once in the static block and wrapped unmodifiable; a job step status with no entry
	 * makes get return null, which sends calculateDsta on to its fallbacks.
	 */
	private static final Map<JobStepStatus, CheDSTA> DSTA_VALUE_MAP;

	static {
		DSTA_VALUE_MAP = Collections.unmodifiableMap(initializeMapping());
	}

	/**
	 * Each call builds and returns a new mutable EnumMap; only the copy held by the static block
	 * is wrapped. XUNV, RHDL and L1MD have no job step status mapped to them, so calculateDsta
	 * reaches those codes only through its fallback checks.
	 */
	@NotNull
	public static Map<JobStepStatus, CheDSTA> initializeMapping() {
		Map<JobStepStatus, CheDSTA>  dstaValuesMap = new EnumMap<JobStepStatus, CheDSTA>(JobStepStatus.class);

		dstaValuesMap.put(JobStepStatus.BAD_JOB_STEP, BADJ);

		dstaValuesMap.put(JobStepStatus.IDLE, IDLE);

		dstaValuesMap.put(JobStepStatus.LOGGED_OUT, XOUT);

		dstaValuesMap.put(JobStepStatus.FETCH_2_ND_TWIN_AT_ROW, E1AY);
		dstaValuesMap.put(JobStepStatus.FETCH_2_ND_TWIN_TO_ROW, E1TY);

		dstaValuesMap.put(JobStepStatus.EMPTY_AT_RAIL, E0AR);
		dstaValuesMap.put(JobStepStatus.EMPTY_AT_GRID, E0AT);
		dstaValuesMap.put(JobStepStatus.EMPTY_AT_ROW, E0AY);
		dstaValuesMap.put(JobStepStatus.EMPTY_AT_SHIP, E0AV);

		dstaValuesMap.put(JobStepStatus.EMPTY_TO_RAIL, E0TR);
		dstaValuesMap.put(JobStepStatus.EMPTY_TO_GRID, E0TT);

		dstaValuesMap.put(JobStepStatus.EMPTY_TO_SHIP, E0TV);
		dstaValuesMap.put(JobStepStatus.EMPTY_TO_ROW, E0TY);

		dstaValuesMap.put(JobStepStatus.LADEN_AT_RAIL, L1AR);
		dstaValuesMap.put(JobStepStatus.LADEN_AT_GRID, L1AT);
		dstaValuesMap.put(JobStepStatus.LADEN_AT_SHIP, L1AV);
		dstaValuesMap.put(JobStepStatus.LADEN_AT_ROW, L1AY);
		dstaValuesMap.put(JobStepStatus.SHIFT_IN_ROW, S1AY);

		dstaValuesMap.put(JobStepStatus.LADEN_TWIN_TO_SHIP, L2TV);
		dstaValuesMap.put(JobStepStatus.LADEN_TWIN_TO_ROW, L2TY);

		dstaValuesMap.put(JobStepStatus.LADEN_TO_RAIL, L1TR);
		dstaValuesMap.put(JobStepStatus.LADEN_TO_GRID, L1TT);
		dstaValuesMap.put(JobStepStatus.LADEN_TO_SHIP, L1TV);
		dstaValuesMap.put(JobStepStatus.LADEN_TO_ROW, L1TY);

		dstaValuesMap.put(JobStepStatus.LADEN_TWIN_AT_ROW, L2AY);
		dstaValuesMap.put(JobStepStatus.LADEN_TWIN_AT_SHIP, L2AV);

		dstaValuesMap.put(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, ICAR);
		dstaValuesMap.put(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, ICAV);
		dstaValuesMap.put(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ICAY);
		dstaValuesMap.put(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, ICTR);
		dstaValuesMap.put(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, ICTV);
		dstaValuesMap.put(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ICTY);

		dstaValuesMap.put(JobStepStatus.AT_RAIL_TO_DROP_CNTR, IDAR);
		dstaValuesMap.put(JobStepStatus.AT_SHIP_TO_DROP_CNTR, IDAV);
		dstaValuesMap.put(JobStepStatus.AT_ROW_TO_DROP_CNTR, IDAY);
		dstaValuesMap.put(JobStepStatus.TO_RAIL_TO_DROP_CNTR, IDTR);
		dstaValuesMap.put(JobStepStatus.TO_SHIP_TO_DROP_CNTR, IDTV);
		dstaValuesMap.put(JobStepStatus.TO_ROW_TO_DROP_CNTR, IDTY);

		dstaValuesMap.put(JobStepStatus.TO_PARK_CHASSIS, IMKW); 
		dstaValuesMap.put(JobStepStatus.TO_PULL_CHASSIS, IMUW);

		dstaValuesMap.put(JobStepStatus.LADEN_IN_SHIP_BUFFER_ENTRY, LASE);
		dstaValuesMap.put(JobStepStatus.LADEN_IN_SHIP_BUFFER_EXIT, LASX);

		dstaValuesMap.put(JobStepStatus.REPOSITIONING, PRKG);

		dstaValuesMap.put(JobStepStatus.EMPTY_IN_SHIP_BUFFER_ENTRY, EASE);
		dstaValuesMap.put(JobStepStatus.EMPTY_IN_SHIP_BUFFER_EXIT, EASX);
		dstaValuesMap.put(JobStepStatus.EMPTY_IN_ROW_TO_CARRY_CHE, ERCC);
		dstaValuesMap.put(JobStepStatus.EMPTY_IN_ROW_TO_CONTAINER_POSITION, ERCP);
		dstaValuesMap.put(JobStepStatus.EMPTY_IN_SHIP_BUFFER_EXIT, EASX);

		return dstaValuesMap;
	}

	/**
	 * Returns the constant's name, for example "L1MD", not its description; this is the string
	 * calculateDsta hands back.
	 */
	@NotNull
	public String getXmlRdtString() {
		return this.name();
	}

	@NotNull
	public String getStafString() {
		return Ecn4Util.getVerboseToString(this);
	}

	@NotNull
	public String getDstaValue() {
		return _dstaValue;
	}

	/**
	 * Works out the DSTA of the CHE from its job step status, its status or its current work assignment.
	 *
	 * @param inChe
	 * @param inContext
	 * @return the DSTA, or null if none could be found
	 */
	@Nullable
	public static String calculateDsta(@NotNull Che inChe, @NotNull IEcn4Context inContext) {

		// The job step status takes priority over the CHE status, so a CHE whose status is
		// UNAVAILABLE but whose job step status is LADEN_TO_SHIP yields "L1TV", not "XUNV".
		JobStepStatus jobStepStatus = inChe.getECState().getJobStepStateEnum();
		if (jobStepStatus != null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("%s is currently in %s Job step status", inChe.toLogString(), jobStepStatus));
			}

			// A non-null job step status that has no map entry does not return here; control
			// continues to the status checks below.
			CheDSTA dstaValue = DSTA_VALUE_MAP.get(jobStepStatus);
			if (dstaValue != null) {
				String dsta = dstaValue.getXmlRdtString();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Found dsta %s from map for %s", dsta, inChe.toLogString()));
				}
				return dsta;
			}
		}

		// UNAVAILABLE is tested before REHANDLING; since both compare the same single status
		// value, at most one of the two can match.
		if (CheStatus.UNAVAILABLE.equals(inChe.getCheECState().getCheStatusEnum())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("As %s is unav, assuming dsta is unav", inChe.toLogString()));
			}

			return CheDSTA.XUNV.getXmlRdtString();
		}

		if (CheStatus.REHANDLING.equals(inChe.getCheECState().getCheStatusEnum())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("As %s is rehandling, assuming dsta is rehandling", inChe.toLogString()));
			}
			return CheDSTA.RHDL.getXmlRdtString();
		}

		// When several unfinalized assignments exist, getCurrentWorkAssignment picks the one with
		// the highest gkey, so this check looks only at that assignment's instructions.
		WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);
		if (workAssignment != null) {
			List<WorkInstruction> workInstructionList = workAssignment.getWorkInstructions(inContext);
			// Only exactly one instruction maps to L1MD; zero instructions or two (for example a
			// twin move) fall through to the null result.
			if (workInstructionList.size() == 1) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("As %s has single job, assuming DSTA is L1MD", inChe.toLogString()));
				}
				return CheDSTA.L1MD.getXmlRdtString();
			}
		}

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Could not find dsta for %s", inChe.toLogString()));
		}

		// Also reached when the CHE has no current work assignment, so callers must handle a null
		// DSTA.
		return null;
	}

	private static final Logger LOGGER = Logger.getLogger(CheDSTA.class);
}
