/*
 * Static comparators that order WorkInstruction objects, plus one for IUnit, so that callers can
 * sort job lists by completion, move stage, sequence, queue, time, crane lane and tier, location
 * or container tier. Most comparators read one attribute, often through the instruction's
 * WorkExecution, and return -1, 0 or 1. A tie returns 0, which lets the MultiComparator chains
 * fall through to the next key. Missing values are placed at whichever end each comparator
 * chooses. Two comparators need runtime collaborators, so they are built by the factory methods
 * instead of being held in constants.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.MultiComparator;
import com.talbero.ecn4.xmlrdt.impl.sorters.BaseJobListSort;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static methods for getting various comparators for work instructions
 *
 */
@SuppressWarnings("unused")
public class WorkInstructionComparators {
	
	/**
	 * The private constructor stops instances from being created; every member is static.
	 */
	private WorkInstructionComparators() {}

	/**
	 * Sort by move stage. Completed jobs first.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_COMPLETION = new Comparator<WorkInstruction>() {

		// Splits instructions into COMPLETE and everything else. Two non-complete stages always
		// tie, whatever stage they are in. getWorkExecution() is dereferenced directly, so each
		// instruction passed in needs a work execution.
		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {
			
	        WorkExecution workExecutionA = inA.getWorkExecution();
	        WorkExecutionMoveStage moveStageA = workExecutionA.getMoveStageEnum();

	        WorkExecution workExecutionB = inB.getWorkExecution();
	        WorkExecutionMoveStage moveStageB = workExecutionB.getMoveStageEnum();

	        // Example: A COMPLETE and B in any other stage gives -1. A in any stage and B COMPLETE
	        // gives 1. Two COMPLETE instructions give 0.
	        if (moveStageA == WorkExecutionMoveStage.COMPLETE) {
	        	if (moveStageB == WorkExecutionMoveStage.COMPLETE) {
					return 0;
				}
				else {
					return -1;
				}
			}
	        else if (moveStageB == WorkExecutionMoveStage.COMPLETE) {
	        	return 1;
			}
	        else {
	        	return 0;
			}
		}
	};


	/**
	 * Sort by move stage. Later move stages first, jobs without a move stage last.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_MOVE_STAGE = new Comparator<WorkInstruction>() {

		// Instructions with a null move stage go last. Otherwise the stage enum's isBefore and
		// isAfter decide, and an earlier stage returns 1 so that it sorts after a later one. If
		// neither isBefore nor isAfter holds, the result is 0.
		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {

			WorkExecution workExecutionA = inA.getWorkExecution();
			WorkExecutionMoveStage moveStageA = workExecutionA.getMoveStageEnum();

			WorkExecution workExecutionB = inB.getWorkExecution();
			WorkExecutionMoveStage moveStageB = workExecutionB.getMoveStageEnum();

			if (moveStageA == null) {
				if (moveStageB == null) {
					return 0;
				}
				else {
					return 1;
				}
			}
			else if (moveStageB == null) {
				return -1;
			}
			if (moveStageA.isBefore(moveStageB)) {
				return 1;
			}
			else if (moveStageA.isAfter(moveStageB)) {
				return -1;
			}
			else {
				return 0;
			}
		}
	};

	/**
	 * Collections.reverseOrder flips every result. Instructions without a move stage therefore
	 * come first, and earlier stages come before later ones.
	 */
	public static final Comparator<WorkInstruction> REVERSE_COMPARE_BY_MOVE_STAGE = Collections.reverseOrder(COMPARE_BY_MOVE_STAGE);


	/**
	 * This comparator gives a consistent sort order for work instructions.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_NATURAL_KEY = new Comparator<WorkInstruction>() {

		// Compares the natural key strings with case-sensitive String.compareTo, so "A10" sorts
		// before "A9". Only equal keys tie, which makes this a suitable final tiebreaker in a
		// chain.
		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {
			String naturalKeyA = inA.getNaturalKey().value();
			String naturalKeyB = inB.getNaturalKey().value();
			return naturalKeyA.compareTo(naturalKeyB);
		}
	};

	public static final Comparator<WorkInstruction> COMPARE_BY_MOVE_NUMBER = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {

			// Uses Double.compareTo, so both move numbers must be non-null. Example: 2.5 sorts
			// before 10.0, NaN sorts after every number, and -0.0 sorts before 0.0.
			Double moveNumberA = inA.getMoveNumber();
			Double moveNumberB = inB.getMoveNumber();
			return moveNumberA.compareTo(moveNumberB);
		}
	};

	public static final Comparator<WorkInstruction> REVERSE_COMPARE_BY_MOVE_NUMBER = Collections.reverseOrder(COMPARE_BY_MOVE_NUMBER);


	/**
	 * Sort desired on ASC sequence (smallest sequence first).
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_SEQUENCE_NUMBER = new Comparator<WorkInstruction>() {
		
		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {
			
	        // The actual sequence decides only when both values are non-zero and they differ. A
	        // zero on either side, or equal actual sequences, falls through to the planned
	        // sequence. Example: actuals 3 and 7 give -1 whatever the planned values are. Actuals
	        // 5 and 0 compare the planned sequences instead.
	        long actualSequenceA = inA.getActualSequence();
	        long actualSequenceB = inB.getActualSequence();
	        if (actualSequenceA != 0 && actualSequenceB != 0) {
	        	if (actualSequenceA < actualSequenceB) {
	        		// The trace guard keeps the log strings from being built unless trace logging
	        		// is on.
	        		if (LOGGER.isTraceEnabled()){
	        			LOGGER.trace(String.format(inA.toLogString() + " is less than actualSequence " + inB.toLogString()));
	        		}
	        		return -1;
	        	}
	        	else if (actualSequenceA > actualSequenceB) {
	        		if (LOGGER.isTraceEnabled()){
	        			LOGGER.trace(String.format(inA.toLogString() + " is greater than actualSequence " + inB.toLogString()));
	        		}
	        		return 1;
	        	}
	        }
			
	        // This is the fallback key, compared ascending. It is the only path that can return 0.
	        long sequenceA = inA.getSequence();
	        long sequenceB = inB.getSequence();
	        if (sequenceA < sequenceB) {
	    		if (LOGGER.isTraceEnabled()){
	    			LOGGER.trace(String.format(inA.toLogString() + " is less than sequence " + inB.toLogString()));
	    		}
	    		return -1;
			}
	    	else if (sequenceA > sequenceB) {
	    		if (LOGGER.isTraceEnabled()){
	    			LOGGER.trace(String.format(inA.toLogString() + " is greater than sequence " + inB.toLogString()));
	    		}
	    		return 1;
	    	}
	    	else {
	    		if (LOGGER.isTraceEnabled()){
	    			LOGGER.trace(String.format(inA.toLogString() + " is equal to the sequence " + inB.toLogString()));
	    		}
	    		return 0;
	    	}
		}
	};

	/**
	 * Work instructions with an ITV assignment first, then by the ITV's
	 * relative queue position for the quay crane.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_IN_EQUIPMENT_QUEUE = new Comparator<WorkInstruction>() {
		
		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {
			
	        // Instructions without an ITV work assignment sort after those that have one. getChe()
	        // and getCheECState() are called without null checks when both assignments exist.
	        WorkExecution workExecutionA = inA.getWorkExecution();
	        WorkAssignment itvWorkAssignmentA = workExecutionA.getItvWorkAssignment();

	        WorkExecution workExecutionB = inB.getWorkExecution();
	        WorkAssignment itvWorkAssignmentB = workExecutionB.getItvWorkAssignment();

	        if (itvWorkAssignmentA == null) {
	        	if (itvWorkAssignmentB == null) {
					return 0;
				}
				else {
					return 1;
				}
			}
	        else if (itvWorkAssignmentB == null) {
				return -1;
			}

			// Compare by itvs, using rel queue position for quay cranes; a position of 0 sorts last
	        
			Che itvA = itvWorkAssignmentA.getChe();
			CheECState cheECStateA = itvA.getCheECState();
			Che itvB = itvWorkAssignmentB.getChe();
			CheECState cheECStateB = itvB.getCheECState();

			// Among positive positions, the lower one comes first. Example: positions 2 and 5 give
			// -1, and 5 and 2 give 1. Equal positive positions reach the final return 0.
			if (cheECStateA.getRelativeQueuePositionForQC() > 0) {
				if (cheECStateB.getRelativeQueuePositionForQC() == 0) {
					return -1;
				}
				if (cheECStateA.getRelativeQueuePositionForQC() < cheECStateB.getRelativeQueuePositionForQC()) {
					return -1;
				}
				else if (cheECStateA.getRelativeQueuePositionForQC() > cheECStateB.getRelativeQueuePositionForQC()) {
					return 1;
				}
			}
			else if (cheECStateB.getRelativeQueuePositionForQC() > 0) {
				return 1;
			}

	        return 0;
		}
	};
	
	/**
	 * Sort by work queue order (lowest first), work instructions without a queue last.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_QUEUE_ORDER = new Comparator<WorkInstruction>() {
		
		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {
			
	    	// A null queue sorts last. Otherwise the queue object orders are compared as floats,
	    	// ascending. Example: 1.5 comes before 2.0. A NaN order fails both tests and ties with
	    	// everything.
	    	WorkQueue workQueueA = inA.getQueue();
	        WorkQueue workQueueB = inB.getQueue();
	        
	        if (workQueueA == null){
	        	return workQueueB == null ? 0 : 1;
	        } else if (workQueueB == null){
	        	return -1;
	        }
	        float orderA = workQueueA.getObjectOrder();
	        float orderB = workQueueB.getObjectOrder();
	        if ( orderA < orderB){
	        	return -1;
	        } else if (orderA > orderB){
	        	return 1;
	        }
	        return 0;
		}
	};

	/**
	 * Sort work instructions being rehandled first
	 */
	public static final Comparator<WorkInstruction> COMPARE_IF_REHANDLED = new Comparator<WorkInstruction>() {

		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {

			// Only a difference in the rehandle flag orders the pair. Two rehandled or two
			// non-rehandled instructions tie.
			WorkExecution workExecutionA = inA.getWorkExecution();
			boolean isBeingRehandledA = workExecutionA.getIsBeingRehandled();

			WorkExecution workExecutionB = inB.getWorkExecution();
			boolean isBeingRehandledB = workExecutionB.getIsBeingRehandled();

			if (isBeingRehandledA && !isBeingRehandledB) {
				return -1;
			}
			else if (!isBeingRehandledA && isBeingRehandledB) {
				return 1;
			}

			return 0;
		}
	};

	/**
	 * Sort desired on DESC modified time (latest modified time first).
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_MODIFIED_TIME = new Comparator<WorkInstruction>() {
		
		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {
			
			// A null modified time sorts last. Otherwise the millisecond values are compared
			// descending. Example: times of 2000 ms and 1000 ms give -1, so the newer instruction
			// comes first.
			if (inA.getModifiedTime() == null) {
				if (inB.getModifiedTime() != null) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else if (inB.getModifiedTime() == null) {
				return -1;
			}
			if (inA.getModifiedTime().getTime() > inB.getModifiedTime().getTime()) {
				return -1;
			}
			else if (inA.getModifiedTime().getTime() < inB.getModifiedTime().getTime()) {
				return 1;
			}
			else {
				return 0;
			}
		}
	};

	/**
	 * Sort most important item first.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_PRIORITIZATION = new Comparator<WorkInstruction>() {

		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {

			// A prioritized instruction comes before a non-prioritized one. When both are
			// prioritized, the TBD unit is read only for an instruction that has a container. Then
			// -1 is returned if A has a container and B has a TBD unit. Otherwise 1 is returned if
			// B has a container and A has a TBD unit. Any other pair ties.
			boolean isPrioritizedA = inA.isPrioritized();
			boolean isPrioritizedB = inB.isPrioritized();
			if (isPrioritizedA && !isPrioritizedB) {
				return -1;
			}
			else if (!isPrioritizedA && isPrioritizedB) {
				return 1;
			}
			if (isPrioritizedA) {
				Container containerA = inA.getContainer();
				Container containerB = inB.getContainer();
				TbdUnit tbdUnitA = ((containerA != null) ? inA.getTbd() : null);
				TbdUnit tbdUnitB = ((containerB != null) ? inB.getTbd() : null);
				if (containerA != null && tbdUnitB != null) {
					return -1;
				}
				else if (containerB != null && tbdUnitA != null) {
					return 1;
				}
			}
			return 0;
		}
	};

	/**
	 * Sort by quay crane lane (lowest first)
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_QUAY_CRANE_LANE = new Comparator<WorkInstruction>() {

		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {

			// Both work executions must be non-null. The lane values are boxed Longs and are
			// unboxed through minusOneIfNull.
			WorkExecution workExecutionA = inA.getWorkExecution();
			WorkExecution workExecutionB = inB.getWorkExecution();

			// Lower crane lane first, an unset lane as -1. Equal lanes tie.
			if (minusOneIfNull(workExecutionA.getCraneLane()) < minusOneIfNull(workExecutionB.getCraneLane())) {
				return -1;
			}
			else if (minusOneIfNull(workExecutionA.getCraneLane()) > minusOneIfNull(workExecutionB.getCraneLane())) {
				return 1;
			}

			return 0;
		}
	};

	/**
	 * Sort by quay crane lane tier (highest first)
	 */
	public static final Comparator<WorkInstruction> REVERSE_COMPARE_BY_QUAY_CRANE_TIER = new Comparator<WorkInstruction>() {

		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {

			// getCraneLaneTier() is called twice per branch. The two calls are expected to return
			// the same value within one comparison.
			WorkExecution workExecutionA = inA.getWorkExecution();
			WorkExecution workExecutionB = inB.getWorkExecution();

			// Higher tier first, an unset tier as -1. Equal tiers tie, leaving the order to the
			// next comparator in a chain.
			if (minusOneIfNull(workExecutionA.getCraneLaneTier()) < minusOneIfNull(workExecutionB.getCraneLaneTier())) {
				return 1;
			}
			else if (minusOneIfNull(workExecutionA.getCraneLaneTier()) > minusOneIfNull(workExecutionB.getCraneLaneTier())) {
				return -1;
			}

			return 0;
		}
	};

	/**
	 * Maps a null Long to -1, which is below any non-negative lane or tier. Example: in the
	 * ascending lane comparator an unset lane sorts before lane 0. In the descending tier
	 * comparator an unset tier sorts after tier 0.
	 */
	private static long minusOneIfNull(@Nullable Long inValue) {
		return inValue == null ? -1L : inValue;
	}

	/**
	 * Get the oldest crane discharge time first.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_QUAY_CRANE_DISCHARGE_TIME = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {

			WorkExecution workExecutionA = inA.getWorkExecution();
			WorkExecution workExecutionB = inB.getWorkExecution();

			// Both discharge times are dereferenced, so each must be non-null. Dates equal to the
			// millisecond tie.
			Date dischargeTimeA = workExecutionA.getHistoryDischargeTime();
			Date dischargeTimeB = workExecutionB.getHistoryDischargeTime();

			if (dischargeTimeA.before(dischargeTimeB)) {
				return -1;
			}
			else if (dischargeTimeA.after(dischargeTimeB)) {
				return 1;
			}

			return 0;
		}
	};

	/**
	 * Get the oldest put time first; missing put times come first.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_PUT_TIME = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {

			WorkExecution workExecutionA = inA.getWorkExecution();
			WorkExecution workExecutionB = inB.getWorkExecution();

			// Unlike the modified-time comparator, a missing put time sorts first. After that, the
			// oldest put time comes first.
			Date historyPutTimeA = workExecutionA.getHistoryPutTime();
			Date historyPutTimeB = workExecutionB.getHistoryPutTime();

			if (historyPutTimeA == null && historyPutTimeB == null) {
				return 0;
			}

			if (historyPutTimeA == null) {
				return -1;
			}

			if (historyPutTimeB == null) {
				return 1;
			}

			if (historyPutTimeA.before(historyPutTimeB)) {
				return -1;
			}
			else if (historyPutTimeA.after(historyPutTimeB)) {
				return 1;
			}

			return 0;
		}
	};

	/**
	 * This only works for gate work instruction.
	 * The lower the position on the truck, the higher the importance
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_GATE_POSITION_ON_TRUCK = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {

			// Null positions come first. Otherwise the strings are compared case-insensitively and
			// character by character. Example: "a" and "B" give a negative result. "10" sorts
			// before "9", because the strings are not compared as numbers.
			String positionOnTruckA = inA.getGatePositionOnTruck();			
			String positionOnTruckB = inB.getGatePositionOnTruck();
			
			if (positionOnTruckA == null && positionOnTruckB == null) {
				return 0;
			}
			
			if (positionOnTruckA == null) {
				return -1;
			}
			
			if (positionOnTruckB == null) {
				return 1;
			}

			return positionOnTruckA.compareToIgnoreCase(positionOnTruckB);
		}
	};
	
	/**
	 * Sort by dispatch time.
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_DISPATCH_TIME = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {
			WorkExecution weA = inA.getWorkExecution();
			WorkExecution weB = inB.getWorkExecution();

			// Both the dispatch time extraction and the comparison are delegated to
			// BaseJobListSort. The comparison receives the two instructions, the two times and a
			// key name.
			long dispatchTimeA = BaseJobListSort.getDispatchTime(weA);
			long dispatchTimeB = BaseJobListSort.getDispatchTime(weB);

			return BaseJobListSort.compareByTime(inA, inB, dispatchTimeA, dispatchTimeB, "dispatchtime");
		}
	};
	
	public static final Comparator<WorkInstruction> COMPARE_BY_EST_MOVE_TIME = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {
			// This follows the same delegation as the dispatch-time comparator. The times come
			// from BaseJobListSort.getMoveTime on the instructions themselves rather than on their
			// work executions.
			long estMoveTimeA = BaseJobListSort.getMoveTime(inA);
			long estMoveTimeB = BaseJobListSort.getMoveTime(inB);

			return BaseJobListSort.compareByTime(inA, inB, estMoveTimeA, estMoveTimeB, "estmovetime");
		}
	};

	/**
	 * This only works for gate work instructions
	 * Sort by gate transaction sequence (lowest first).
	 */
	public static final Comparator<WorkInstruction> COMPARE_BY_GATE_TRAN_SEQ = new Comparator<WorkInstruction>() {

		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {

			// The explicit less-than and greater-than tests stay correct across the full long
			// range. Returning the difference cast to an int could overflow and give the wrong
			// sign.
			long gateTranSeqA = inA.getGateTranSeq();
			long gateTranSeqB = inB.getGateTranSeq();

			if (gateTranSeqA < gateTranSeqB) {
				return -1;
			}
			else if (gateTranSeqA > gateTranSeqB) {
				return 1;
			}
			return 0;
		}
	};

	/**
	 * Static initializers run in textual order, so a chain may only list comparators declared
	 * above it. A comparator declared later would still be null when the list is built. Queue
	 * order decides first, and instructions with equal queue orders, or both without a queue, fall
	 * to sequence.
	 */
	@NotNull
	public static final MultiComparator<WorkInstruction> COMPARE_BY_QUEUE_THEN_SEQUENCE = new MultiComparator<>(Arrays.asList(
			COMPARE_BY_QUEUE_ORDER,
			COMPARE_BY_SEQUENCE_NUMBER));

	/**
	 * Every earlier key can return 0, so the natural key runs last. It separates any remaining
	 * pair whose keys differ.
	 */
	@NotNull
	public static final MultiComparator<WorkInstruction> COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY = new MultiComparator<>(Arrays.asList(
			COMPARE_BY_QUEUE_ORDER,
			COMPARE_BY_SEQUENCE_NUMBER,
			COMPARE_BY_IN_EQUIPMENT_QUEUE,
			COMPARE_BY_NATURAL_KEY));

	/**
	 * Sort by reverse move stage order, then move number (smallest move number first).
	 */
	@NotNull
	public static final MultiComparator<WorkInstruction> COMPARE_BY_REVERSE_MOVE_STAGE_THEN_MOVE_NUMBER = new MultiComparator<>(Arrays.asList(
			REVERSE_COMPARE_BY_MOVE_STAGE,
			COMPARE_BY_MOVE_NUMBER));

	/**
	 * Sort by reverse move stage order, then modified time (latest modified time first).
	 */
	@NotNull
	public static final MultiComparator<WorkInstruction> COMPARE_BY_REVERSE_MOVE_STAGE_THEN_MODIFIED_TIME = new MultiComparator<>(Arrays.asList(
			REVERSE_COMPARE_BY_MOVE_STAGE,
			COMPARE_BY_MODIFIED_TIME));
	
	public static final Comparator<WorkInstruction> COMPARE_BY_LOC_SLOT_ON_CARRIAGE_THEN_SEQUENCE = new Comparator<WorkInstruction>() {
		
		@Override
		public int compare(@NotNull WorkInstruction inA, @NotNull WorkInstruction inB) {
			
	        // The move stage is read for both instructions before the container check. Each
	        // instruction therefore needs a work execution even when it has no container.
	        WorkExecution workExecutionA = inA.getWorkExecution();
	        WorkExecutionMoveStage moveStageA = workExecutionA.getMoveStageEnum();

	        WorkExecution workExecutionB = inB.getWorkExecution();
	        WorkExecutionMoveStage moveStageB = workExecutionB.getMoveStageEnum();	        

            // Example: two carried containers in slots 1 and 3 give -1 straight away. If either
            // container is absent or not CARRY_UNDERWAY, the slots are skipped.
            if(inA.getContainer() != null && inB.getContainer() != null) {
                if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStageA)
                        && WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStageB)){
                    // The slots are compared only when both containers are being carried; a
                    // container off the carriage, e.g. in the yard, may have no slot.
                    int compareByLocSlotOnCarriage = COMPARE_BY_LOC_SLOT_ON_CARRIAGE.compare(inA, inB);
                    if (compareByLocSlotOnCarriage != 0) {
                        return compareByLocSlotOnCarriage;
                    } 
                }
            }
	        
            // This runs when the slot comparison is skipped or the slots are equal, so the queue
            // then sequence chain breaks the tie.
            return COMPARE_BY_QUEUE_THEN_SEQUENCE.compare(inA, inB);
	        
		}
	};
	
	public static final Comparator<WorkInstruction> COMPARE_BY_LOC_SLOT_ON_CARRIAGE = new Comparator<WorkInstruction>() {
		
		@Override
		public int compare(WorkInstruction inA, WorkInstruction inB) {
			// The container, its position and the slot value are all dereferenced, and
			// Long.compareTo needs both slots non-null. Callers reach this only after checking for
			// containers, and it orders the slots ascending.
			Long locSlotOnCarriageA = inA.getContainer().getContainerPosition().getLocSlotOnCarriage();
			Long locSlotOnCarriageB = inB.getContainer().getContainerPosition().getLocSlotOnCarriage();

			return locSlotOnCarriageA.compareTo(locSlotOnCarriageB);
		}
	};

	public static final Comparator<IUnit> COMPARE_BY_EQUIPMENT_KEY = new Comparator<IUnit>() {

		/**
		 * This comparator gives a consistent sort order for units.
		 */
		@Override
		public int compare(IUnit inA, IUnit inB) {
			// This is the same case-sensitive string comparison as the work instruction natural
			// key comparator, applied to units.
			String naturalKeyA = inA.getNaturalKey().value();
			String naturalKeyB = inB.getNaturalKey().value();
			return naturalKeyA.compareTo(naturalKeyB);
		}
	};
	
	/**
	 * Holds the context so that each comparison can look up the yard model the storage index
	 * manager returns at that moment. The model is not captured when the comparator is created.
	 */
	private static final class WorkInstructionLocationComparator implements Comparator<WorkInstruction> {

		@NotNull
		private final IEcn4Context _context;

		private WorkInstructionLocationComparator(@NotNull IEcn4Context inContext) {
			_context = inContext;
		}

		@Override
		public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
			// Higher priority sorts first, because a lower priority on A returns 1. Example:
			// vessel (4) against truck (2) gives -1.
			final int locationA = getLocationPriority(inWorkInstructionA);
			final int locationB = getLocationPriority(inWorkInstructionB);
			if (locationA < locationB) {
				return 1;
			}
			if (locationA > locationB) {
				return -1;
			}
			return 0;
		}

		/**
		 * Scores 4 for vessel, 3 for a yard block of type 8, 2 for truck and 1 otherwise. A null
		 * loc type also scores 1, as does any failed lookup of the yard model, bin or block.
		 */
		private int getLocationPriority(@NotNull WorkInstruction inWorkInstruction) {
			final int defaultPriority = 1;

			final Character locType = inWorkInstruction.getLocType();
			if (locType == null) {
				return defaultPriority;
			}

			if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType)) {
				return 4;
			}

			if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(locType)) {
				return 2;
			}

			// The vessel and truck checks come first, so the slot-to-bin lookup and the yard model
			// query run only for other location types.
			final String slot = inWorkInstruction.getLocSlot();

			final String binName = StorageIndex.getBinNameForSlot(slot);

			final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
			if (xpsYardModel == null) {
				return defaultPriority;
			}

			final IXpsYardBin bin = xpsYardModel.getBin(binName);
			if (bin == null) {
				return defaultPriority;
			}

			final IXpsYardBlock block = bin.getBlock();
			if (block == null) {
				return defaultPriority;
			}

			final int blockType = block.getBlockType();
			// Block type 8 ranks between vessel and truck
			if (blockType == 8) {
				return 3;
			}

			return defaultPriority;
		}
	}

	/**
	 * Creates a comparator that sorts by location priority (highest first):
	 * vessel, then block type 8, then truck, then anything else.
	 */
	public static Comparator<WorkInstruction> createLocationComparator(@NotNull IEcn4Context inContext) {
		return new WorkInstructionLocationComparator(inContext);
	}
	
	private static final class WorkInstructionTierComparator implements Comparator<WorkInstruction> {
		
		@NotNull
		private final ContainerHandler _containerHandler;

		private WorkInstructionTierComparator(@NotNull ContainerHandler inContainerHandler) {
			_containerHandler = inContainerHandler;
		}
		
		@Override
		public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
			final Container containerA = inWorkInstructionA.getContainer();
			final Container containerB = inWorkInstructionB.getContainer();
			// An instruction without a container is given tier 0. The tier of a container comes
			// from the handler.
			final int tierA = containerA != null ? _containerHandler.getTier(containerA) : 0;
			final int tierB = containerB != null ? _containerHandler.getTier(containerB) : 0;

			// Higher tiers sort first. Example: tiers 3 and 1 give -1, and an instruction without
			// a container ranks like tier 0.
			if (tierA < tierB) {
				return 1;
			}
			else if (tierA > tierB) {
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * Creates a comparator that sorts by container tier (highest tier first).
	 */
	public static Comparator<WorkInstruction> createTierComparator(@NotNull ContainerHandler inContainerHandler) {
		return new WorkInstructionTierComparator(inContainerHandler);
	}
	
	/**
	 * The logger is declared after the comparator constants and so is initialized after them. It
	 * is only read inside compare, which runs once class initialization has finished.
	 */
	private static final Logger LOGGER = Logger.getLogger(WorkInstructionComparators.class);

}
