package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups, filters and inspects work instructions using the mapper from the inherited context.
 * Filter methods change the caller's list in place.
 */
public class WorkInstructionHandler extends PositionableHandler {
	private static final Logger LOGGER = Logger.getLogger( WorkInstructionHandler.class );
	
	/**
	 * Return all Work Instructions on the same truck visit as the supplied inWorkInstruction, as long as
	 * their DLVR/RECV locations match the same block as the supplied inWorkInstruction.
	 * Which location (from or to) is compared depends on the move kinds and on whether each WI is complete.
	 * Candidates of other move kinds on the same truck visit are accepted.
	 */
	@NotNull
	public List<WorkInstruction> getWorkInstructionsInTruckVisit(@NotNull final WorkInstruction inWorkInstruction) {

		// Every WI the mapper holds is passed through the filter. The base WI itself passes, since
		// it shares its own truck visit and each rule compares it with itself.
		IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();

		List<WorkInstruction> workInstructionsByFilter = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
			@Override
			public boolean accept(WorkInstruction inCandidate) {
				// Calls equals on the base WI's key, so a null gate truck visit gkey on
				// inWorkInstruction throws. A null key on the candidate just rejects it.
				if (!inWorkInstruction.getGateTruckVisitGkey().equals(inCandidate.getGateTruckVisitGkey()))
					return false;
				WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
				WorkInstructionMoveKind moveKindEnum1 = inCandidate.getMoveKindEnum();
				boolean same = true;
					
				// Same move kind compares the matching location on both sides; DLVR and RECV use
				// opposite ends. Both complete DLVR uses to/to, both complete RECV uses from/from.
				if (moveKindEnum == moveKindEnum1) {
						//Case where both have the same move kind, e.g. dlvr.dlvr or recv.recv:
					if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
						// if both complete, confirm match of toLoc's.
						if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.1 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
							}
						// If the candidate is complete, we look for a from/to to match, with base WI representing the origin.
						} else if (inCandidate.isCompleteOrPutComplete()) {
							// Only the candidate has reached its destination. The base WI's origin
							// is compared with the candidate's final slot.
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.2 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
							}
						// now switch and if the base is complete, we look for to/from to match with canidate as origin
						} else if (inWorkInstruction.isCompleteOrPutComplete()) {
							// Only the base has reached its destination. Its final slot is
							// compared with the candidate's origin.
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.3 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
							}
						// compare from to from since neither is complete
						} else {
							// Neither DLVR has been put yet, so only the origins are known to
							// compare.
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.4 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
							}
						}
						
					// the recv.recv's cases:
					} else if (WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
						// if both complete, confirm match of from's.
						if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.1 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getFromLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
										same));
							}
						} else if (inCandidate.isCompleteOrPutComplete()) {
							// For RECV, a complete candidate's origin is compared with the base
							// WI's destination.
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.2 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getFromLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
										same));
							}
						} else if (inWorkInstruction.isCompleteOrPutComplete()) {
							// For RECV, a complete base WI's origin is compared with the
							// candidate's destination.
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.3 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
										same));
							}
						} else {
							// Neither RECV is complete, so destinations are compared.
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.4 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
										same));
							}
						}
					}
						
				} else if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum) && WorkInstructionMoveKind.RECV.equals(moveKindEnum1)) {
					if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.1 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					} else if (inCandidate.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.2 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					} else if (inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.3 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					} else {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.4 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					}
				} else if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum1) && WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
					if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.1 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					} else if (inCandidate.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.2 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					} else if (inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.3 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					} else {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.4 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					}
				}
				// Stays true when the move kinds are neither equal nor a DLVR/RECV pair, or when
				// both share a kind other than DLVR or RECV. Such candidates are accepted on truck
				// visit alone.
				return same;
			}
		});

		return workInstructionsByFilter;
	}	

	/**
	 * Returns every WI on the same gate truck visit, with no location check. The list is ordered
	 * by gate transaction sequence.
	 */
	@NotNull
	public List<WorkInstruction> getWorkInstructionSetInTruckVisit(@NotNull final WorkInstruction inWorkInstruction) {
		IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();

		List<WorkInstruction> workInstructionsByFilter = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
			@Override
			public boolean accept(WorkInstruction inCandidate) {
				return inWorkInstruction.getGateTruckVisitGkey().equals(inCandidate.getGateTruckVisitGkey());
			}
		});
		// sort by gate tran seq number.
		Collections.sort(workInstructionsByFilter, WorkInstructionComparators.COMPARE_BY_GATE_TRAN_SEQ);
		return workInstructionsByFilter;
	}

	public void filterWIListByMoveStage(@NotNull List<WorkInstruction> inOutWorkInstructions,
			@NotNull final WorkExecutionMoveStage inWorkExecutionMoveStage) {
		// Wraps the single stage so both overloads share one filter path.
		List<WorkExecutionMoveStage> list = new ArrayList<>();
		list.add(inWorkExecutionMoveStage);
		filterWIListByMoveStage(inOutWorkInstructions, list);
	}
	
	/**
	 * Keeps only WIs whose work execution stage appears in inWorkExecutionMoveStages. An empty
	 * stage list removes every WI. The list must support Iterator.remove.
	 */
	public void filterWIListByMoveStage(@NotNull List<WorkInstruction> inWorkInstructions,
			@NotNull List<WorkExecutionMoveStage> inWorkExecutionMoveStages) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Processing in %s find all before move stage(s) %s...",
						Ecn4Util.concatenateLogStrings(inWorkInstructions), inWorkExecutionMoveStages));		     
		}      
		
		for (Iterator<WorkInstruction> iter = inWorkInstructions.iterator();iter.hasNext();) { 
			WorkInstruction workInstruction = iter.next(); 
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			// A WI with no stage can't be matched, so it is always dropped rather than kept.
			if (workExecutionMoveStage == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found with no WE MoveStage", workInstruction.toLogString()));
				}
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the list.
				iter.remove();
				continue;
			}
			if (!inWorkExecutionMoveStages.contains(workExecutionMoveStage)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found to be not equal (%s) to any of the move stages %s", 
						workInstruction.toLogString(), workExecutionMoveStage, inWorkExecutionMoveStages));
				}
				iter.remove();
			}
		} 
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("...Finished Processing");
		}			
	}	
	
	/**
	 * Keeps only WIs whose stage is strictly before the given stage. A WI at the given stage
	 * itself is removed.
	 */
	public void filterWIListBeforeMoveStage(@NotNull List<WorkInstruction> inOutWorkInstructions, @NotNull WorkExecutionMoveStage inWorkExecutionMoveStage) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Processing in %s find all before move stage %s...",
						Ecn4Util.concatenateLogStrings(inOutWorkInstructions), inWorkExecutionMoveStage));		     
		}      
		
		for (Iterator<WorkInstruction> iter = inOutWorkInstructions.iterator();iter.hasNext();) { 
			WorkInstruction workInstruction = iter.next(); 
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			// A missing stage counts as not before, so the WI is removed.
			if (workExecutionMoveStage == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found with no WE MoveStage", workInstruction.toLogString()));
				}
				iter.remove();
				continue;
			}
			if (!workExecutionMoveStage.isBefore(inWorkExecutionMoveStage)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found to be after or = move stage %s", workInstruction.toLogString(), inWorkExecutionMoveStage));
				}
				iter.remove();
			}
		} 
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("...Finished Processing");
		}			
	}

	/**
	 * Null input is allowed and yields false. Any ITV or CHE assignment counts as dispatched; no
	 * EC state flag is consulted.
	 */
	public boolean isDispatched(@Nullable WorkInstruction inWorkInstruction) {
		if (inWorkInstruction == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("isDispatched has been passed a null WI - this cannot be dispatched");
			}
			return false;
		}
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
		
		if (itvWorkAssignment != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s is Dispatched to an ITV", inWorkInstruction.toLogString()));
			}
			return true;
		}
		WorkAssignment cheWorkAssignment = workExecution.getCheWorkAssignment();
		if (cheWorkAssignment != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s is Dispatched to something which is not an ITV", inWorkInstruction.toLogString()));
			}
			return true;
		}
		return false;		
	}	
		
	/**
	 * True if an ITV assignment exists, or if the EC ITV dispatch flag alone is set even without
	 * an assignment.
	 */
	public boolean isAlreadyDispatchedToITV(@NotNull WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
		if (itvWorkAssignment != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: itvWorkAssignment is valid - job has already been dispatched",
					inWorkInstruction.toLogString()));
			}
			return true;
		}
		
		if (workExecution.getEcStateItvDispatch()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: Is already dispatched to ITV",
					inWorkInstruction.toLogString()));
			}
			return true;			
		}
		return false;
	}
	
	/**
	 * True only when three things hold: a CHE assignment exists, its CHE is a STRAD, and the EC
	 * dispatch state is set.
	 */
	public boolean isAlreadyDispatchedToStraddle(@NotNull WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
		if (workAssignment == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("... rejecting %s: job has not been dispatched", inWorkInstruction.toLogString()));				
			}
			return false;
		} else {
			Che che = workAssignment.getChe();
			// An assignment without a CHE is logged at error level whatever the log level, and is
			// treated as not dispatched.
			if (che == null) {
				LOGGER.error(String.format("...rejecting %s: workAssignment %s has an invalid Che reference",
					inWorkInstruction.toLogString(), workAssignment.toLogString()));
				return false;
			} else {
				if (!CheKind.STRAD.equals(che.getCheKindEnum())) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("...rejecting %s: Is not dispatched to a straddle",
								inWorkInstruction.toLogString()));
					}
					return false;
				} else if (!workExecution.getEcStateDispatch()){
					if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("...rejecting %s: waiting to dispatch to %s",
							inWorkInstruction.toLogString(), che.getShortName()));
					}
					return false;
				} else {	
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("%s is dispatched to %s",
							inWorkInstruction.toLogString(), che.getShortName()));
					}
					return true;
				}
			}
		}
	}
}
