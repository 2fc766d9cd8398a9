/*
 * Turns each CHE operating mode into a completion strategy that, when executed, writes fetch,
 * carry and put history onto the work instruction's work execution and reports the move stage the
 * move ends in. A caller first gets a strategy from createCompletionStrategy. It passes the CHE,
 * the completion time, the optional unit position, the work instruction, any ITV the unit was
 * placed on or lifted from, and the same-block flag. It then calls execute, which works from the
 * parameters captured when the strategy was built. Most modes return PUT_COMPLETE. REQUIRE_HANDLER
 * and SELF_COMPLETE can roll the stage back to PLANNED or CARRY_READY when the unit position asks
 * for it.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum CheOperatingMode {
	/**
	 * Touches no work execution history and writes no move stage; execute only logs and reports
	 * PUT_COMPLETE.
	 */
	DEFAULT {

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			return new ICompletionStrategy() {

				@Override
				public WorkExecutionMoveStage execute() {
					LOGGER.info("Default completion strategy: none");
					return WorkExecutionMoveStage.PUT_COMPLETE;
				}
			};
		}
	},

	/**
	 * Picks the history entries from the first of four cases that matches, in order: placed on an
	 * ITV, lifted off an ITV, a road move, otherwise a plain put. A road move that also lifted a
	 * unit off an ITV therefore takes the ITV branch.
	 */
	REQUIRE_HANDLER {
		private Che _workChe;
		private Date _currentTime;
		private UnitAndPosition _unitAndPosition;
		private WorkExecution _workExecution;
		private WorkExecutionMoveStage _moveStage;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			// These fields belong to the enum constant, so every call to createCompletionStrategy
			// overwrites them for every strategy this constant has handed out. The returned
			// strategy reads the captured parameters and keeps its own _workExecution and _moveStage.
			_workChe = inWorkChe;
			_currentTime = new Date(inCurrentTime.getTime());
			_unitAndPosition = inUnitAndPosition;
			_workExecution = inWorkInstruction.getWorkExecution();
			_moveStage = WorkExecutionMoveStage.PUT_COMPLETE;
			return new ICompletionStrategy() {
				// Reads getWorkExecution once, when the strategy is built, so execute does not see
				// a work execution swapped onto the instruction later.
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();
				// Starts at PUT_COMPLETE and is replaced only when a unit position is supplied, so
				// a null inUnitAndPosition always yields PUT_COMPLETE.
				private WorkExecutionMoveStage _moveStage = WorkExecutionMoveStage.PUT_COMPLETE;

				@Override
				public WorkExecutionMoveStage execute() {

					// A null move kind counts as not a road move, so such instructions reach the
					// plain put branch unless an ITV was involved.
					boolean isRoadMove = inWorkInstruction.getMoveKindEnum() != null
							&& inWorkInstruction.getMoveKindEnum()
													.isRoadMove();

					//For road moves, we have to wait until we are certain which entity will fetch or put
					//the container before we set history for the WE. We do that below by setting the historyChe field.

					if (inPlacedOnItv != null) {
						// manual put to ITV
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH,
								inWorkChe,
								inCurrentTime,
								true);
						// The ITV is recorded as the carrier. This branch writes no PUT history
						// and no move stage, yet execute still returns PUT_COMPLETE.
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY,
								inPlacedOnItv,
								inCurrentTime,
								true);
						_workExecution.setEcStateItvDispatch(true);
					} else if (inLiftedFromItv != null) {
						// manual lift off ITV
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH,
								inWorkChe,
								inCurrentTime,
								false);
						// Lifting off an ITV records the work CHE as both fetcher and putter with
						// the ITV as carrier, and closes the carry at the completion time.
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY,
								inLiftedFromItv,
								inCurrentTime,
								true);
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT,
								inWorkChe,
								inCurrentTime,
								true);
						_workExecution.setHistoryCarryCompleteTime(inCurrentTime);
						if (inUnitAndPosition != null) {
							// Example: a position that requires rollback gives PLANNED, which is
							// written to the work execution and returned; any other position gives
							// PUT_COMPLETE.
							_moveStage = inUnitAndPosition.isMoveStageRollBackRequired()
									? WorkExecutionMoveStage.PLANNED
									: WorkExecutionMoveStage.PUT_COMPLETE;
						}
						_workExecution.setMoveStageEnum(_moveStage, true);
					} else if (isRoadMove) {
						_workExecution.setHistoryCarryCompleteTime(inCurrentTime);

						// A road delivery records the work CHE as fetcher and sets the put time to
						// now; a PUT CHE is added below only for automated equipment.
						if (WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
							_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
									inCurrentTime, false);
							_workExecution.setHistoryPutTime(inCurrentTime);
						}

						//The work CHE is carrying the unit
						if (CheKind.isCarryEquipment(inWorkChe.getCheKind())) {
							// Only carry equipment is recorded as the carrier; other CHE kinds
							// leave CARRY history untouched.
							_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inWorkChe,
									inCurrentTime, false);
						}

						//The work CHE is putting the unit
						if (WorkInstructionMoveKind.RECV.equals(inWorkInstruction.getMoveKindEnum())
								|| (WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())
								&& CheKind.isAutomatedEquipment(inWorkChe.getCheKind()))) {
							// Example: RECV with any CHE kind, or DLVR with automated equipment,
							// records the work CHE as putter; DLVR with a manned CHE keeps only
							// the fetch above.
							_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe,
									inCurrentTime, true);
						}

						if (inUnitAndPosition != null) {
							_moveStage = inUnitAndPosition.isMoveStageRollBackRequired()
									? WorkExecutionMoveStage.PLANNED
									: WorkExecutionMoveStage.PUT_COMPLETE;
						}

						// The guard skips building the format string and calling toLogString when
						// INFO is disabled.
						if (LOGGER.isInfoEnabled()) {
							LOGGER.info(String.format("Completing moves (REQUIRE_HANDLER). WE: %s, moveStage: %s",
									_workExecution.toLogString(), _moveStage));
						}

						_workExecution.setMoveStageEnum(_moveStage, true);

					} else {
						// PUT occurred
						// Set the carry to end at the put time.
						if (CheKind.isCarryEquipment(inWorkChe.getCheKind())) {
							_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inWorkChe,
									inCurrentTime, false);
						}

						// If the work execution has not reached carry underway yet...
						WorkExecutionMoveStage moveStage = _workExecution.getMoveStageEnum();
						// A null stage fails this test and goes to the else branch, so it is
						// handled like a stage at or past CARRY_UNDERWAY and a PUT is recorded.
						if (moveStage != null && moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
							// The unit has not been carried yet, so only a FETCH is recorded
							// unless the check below also adds the put and the carry end.
							_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
									inCurrentTime, false);

							// Rolled back or planned to the same block: record the put and carry end as well
							if ((inUnitAndPosition != null && inUnitAndPosition.isMoveStageRollBackRequired()) || inPlannedToSameBlock) {
								_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe,
										inCurrentTime, true);
								_workExecution.setHistoryCarryCompleteTime(inCurrentTime);
							}
						} else {
							_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe,
									inCurrentTime, true);

							// Keeps any carry-complete time already set; only an unset time is
							// filled with the completion time.
							if (_workExecution.getHistoryCarryCompleteTime() == null) {
								_workExecution.setHistoryCarryCompleteTime(inCurrentTime);
							}
						}

						if (inUnitAndPosition != null) {
							_moveStage = inUnitAndPosition.isMoveStageRollBackRequired()
									? WorkExecutionMoveStage.PLANNED
									: WorkExecutionMoveStage.PUT_COMPLETE;
						}

						if (LOGGER.isInfoEnabled()) {
							LOGGER.info(String.format("Completing moves (REQUIRE_HANDLER). WE: %s, moveStage: %s",
									_workExecution.toLogString(), _moveStage));
						}

						_workExecution.setMoveStageEnum(_moveStage, true);
					}
				
				return _moveStage;
				}
			};
		}
	},

	/**
	 * Treats the work CHE as doing the move itself. History depends only on the move kind, and a
	 * rollback chooses between CARRY_READY and PLANNED.
	 */
	SELF_COMPLETE {
		private Che _workChe;
		private Date _currentTime;
		private UnitAndPosition _unitAndPosition;
		private WorkExecution _workExecution;
		private WorkExecutionMoveStage _moveStage;
		private Che _placedOnItv;
		private Che _liftedFromItv;
		private boolean _isRoadMove;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			_workChe = inWorkChe;
			_currentTime = new Date(inCurrentTime.getTime());
			_unitAndPosition = inUnitAndPosition;
			_workExecution = inWorkInstruction.getWorkExecution();
			_moveStage = WorkExecutionMoveStage.PUT_COMPLETE;
			_placedOnItv = inPlacedOnItv;
			_liftedFromItv = inLiftedFromItv;

			return new ICompletionStrategy() {
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();
				private WorkExecutionMoveStage _moveStage = WorkExecutionMoveStage.PUT_COMPLETE;

				@Override
				public WorkExecutionMoveStage execute() {
					// DLVR records only the fetch and the put time. RECV records only the carry
					// end and the put. Every other kind, null included, records fetch, carry,
					// carry end and put by the work CHE.
					if (WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
								inCurrentTime, true);
						_workExecution.setHistoryPutTime(inCurrentTime);
					} else if (WorkInstructionMoveKind.RECV.equals(inWorkInstruction.getMoveKindEnum())) {
						_workExecution.setHistoryCarryCompleteTime(inCurrentTime);
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe, inCurrentTime,
								true);
					} else {
						// The work CHE fetched, carried and put the unit itself
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
								inCurrentTime, false);
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inWorkChe,
								inCurrentTime, false);
						_workExecution.setHistoryCarryCompleteTime(inCurrentTime);
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe, inCurrentTime,
								true);
					}
					if (inUnitAndPosition != null) {
						if (inUnitAndPosition.isMoveStageRollBackRequired()) {
							// Looks up the work instructions that share this work execution
							// through the indexer registered under that name; a different indexer
							// type there makes the cast throw ClassCastException.
							WorkInstructionByWorkExecutionIndexer workExecutionIndexer =
									(WorkInstructionByWorkExecutionIndexer) inContext.getIndexer("WorkInstructionByWorkExecution");
							List<WorkInstruction> workInstructions = workExecutionIndexer.getDomainObjects(_workExecution.getKey());
							// Example: a rollback inside the QC transfer zone whose first listed
							// instruction is DSCH gives CARRY_READY. An empty or null list, a
							// different first move kind, or a position outside the zone gives
							// PLANNED. Only element 0 is examined.
							if (inUnitAndPosition.isInQCTransferZone() && workInstructions != null &&
									!workInstructions.isEmpty() &&
									workInstructions.get(0) != null &&
									WorkInstructionMoveKind.DSCH.equals(workInstructions.get(0).getMoveKindEnum())) {

								_moveStage = WorkExecutionMoveStage.CARRY_READY;
							} else {
								_moveStage = WorkExecutionMoveStage.PLANNED;
							}
						} else {
							_moveStage = WorkExecutionMoveStage.PUT_COMPLETE;
						}

						// Inside the QC transfer zone a rollback keeps the stage chosen above from
						// the work instructions.
						_moveStage = inUnitAndPosition.isMoveStageRollBackRequired() ?
								(inUnitAndPosition.isInQCTransferZone() ?
										_moveStage : WorkExecutionMoveStage.PLANNED)
								: WorkExecutionMoveStage.PUT_COMPLETE;
					}

					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Completing moves (SELF_COMPLETE). WE: %s, moveStage: %s",
								_workExecution.toLogString(), _moveStage));
					}

					// Every path in this strategy writes the chosen stage to the work execution
					// before returning it.
					_workExecution.setMoveStageEnum(_moveStage, true);

					return _moveStage;
				}
			};
		}
	},

	/**
	 * Records the work CHE as fetcher and carrier and returns PUT_COMPLETE without writing a stage
	 * to the work execution.
	 */
	TRUCK {
		private Che _workChe;
		private Date _currentTime;
		private UnitAndPosition _unitAndPosition;
		private WorkExecution _workExecution;
		private WorkExecutionMoveStage _moveStage;
		private Che _placedOnItv;
		private Che _liftedFromItv;
		private boolean _isRoadMove;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			_workChe = inWorkChe;
			_currentTime = new Date(inCurrentTime.getTime());
			_unitAndPosition = inUnitAndPosition;
			_workExecution = inWorkInstruction.getWorkExecution();
			_moveStage = WorkExecutionMoveStage.PUT_COMPLETE;
			_placedOnItv = inPlacedOnItv;
			_liftedFromItv = inLiftedFromItv;

			return new ICompletionStrategy() {
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();

				@Override
				public WorkExecutionMoveStage execute() {
					_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
							inCurrentTime, false);
					_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY,
							inWorkChe,
							inCurrentTime, true);

					// the put is recorded here only when no ITV was involved
					if (inPlacedOnItv == null && inLiftedFromItv == null) {
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe,
								inCurrentTime, true);
					}

					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Completing moves (TRUCK). WE: %s, moveStage: %s",
								_workExecution.toLogString(), WorkExecutionMoveStage.PUT_COMPLETE));
					}

					return WorkExecutionMoveStage.PUT_COMPLETE;
				}
			};
		}
	},

	/**
	 * Writes no history and no stage; execute only logs and returns PUT_COMPLETE.
	 */
	CRANE {
		private WorkExecution _workExecution;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			_workExecution = inWorkInstruction.getWorkExecution();

			return new ICompletionStrategy() {
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();

				@Override
				public WorkExecutionMoveStage execute() {
					LOGGER.info("Default completion strategy: none");

					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Completing moves (CRANE). WE: %s, moveStage: %s",
								_workExecution.toLogString(), WorkExecutionMoveStage.PUT_COMPLETE));
					}

					return WorkExecutionMoveStage.PUT_COMPLETE;
				}
			};
		}

	},

	/**
	 * Follows the same history steps as TRUCK and reports PUT_COMPLETE without writing a stage to
	 * the work execution.
	 */
	TRUCK_SHIFT_CHASSIS {
		private Che _workChe;
		private Date _currentTime;
		private UnitAndPosition _unitAndPosition;
		private WorkExecution _workExecution;
		private WorkExecutionMoveStage _moveStage;
		private Che _placedOnItv;
		private Che _liftedFromItv;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			_workChe = inWorkChe;
			_currentTime = new Date(inCurrentTime.getTime());
			_unitAndPosition = inUnitAndPosition;
			_workExecution = inWorkInstruction.getWorkExecution();
			_moveStage = WorkExecutionMoveStage.PUT_COMPLETE;
			_placedOnItv = inPlacedOnItv;
			_liftedFromItv = inLiftedFromItv;

			return new ICompletionStrategy() {
				@Override
				public WorkExecutionMoveStage execute() {
					_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
							inCurrentTime, false);
					_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inWorkChe,
							inCurrentTime, true);


					// the put is recorded here only when no ITV was involved
					if (inPlacedOnItv == null && inLiftedFromItv == null) {
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe,
								inCurrentTime, true);
					}

					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Completing moves (TRUCK_SHIFT_CHASSIS). WE: %s, moveStage: %s",
								_workExecution.toLogString(), WorkExecutionMoveStage.PUT_COMPLETE));
					}

					return WorkExecutionMoveStage.PUT_COMPLETE;
				}

				// Although declared after execute, this field is set when the anonymous object is
				// built, so it is ready before execute can run.
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();
			};
		}
	},

	/**
	 * Follows the same history steps as TRUCK and reports PUT_COMPLETE without writing a stage.
	 */
	TRUCK_COUPLED {
		private Che _workChe;
		private Date _currentTime;
		private UnitAndPosition _unitAndPosition;
		private WorkExecution _workExecution;
		private WorkExecutionMoveStage _moveStage;
		private Che _placedOnItv;
		private Che _liftedFromItv;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			_workChe = inWorkChe;
			_currentTime = new Date(inCurrentTime.getTime());
			_unitAndPosition = inUnitAndPosition;
			_workExecution = inWorkInstruction.getWorkExecution();
			_moveStage = WorkExecutionMoveStage.PUT_COMPLETE;
			_placedOnItv = inPlacedOnItv;
			_liftedFromItv = inLiftedFromItv;

			return new ICompletionStrategy() {
				@Override
				public WorkExecutionMoveStage execute() {
					_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe,
							inCurrentTime, false);
					_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inWorkChe,
							inCurrentTime, true);

					// the put is recorded here only when no ITV was involved
					if (inPlacedOnItv == null && inLiftedFromItv == null) {
						_workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe,
								inCurrentTime, true);
					}

					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Completing moves (TRUCK_COUPLED). WE: %s, moveStage: %s",
								_workExecution.toLogString(), WorkExecutionMoveStage.PUT_COMPLETE));
					}

					return WorkExecutionMoveStage.PUT_COMPLETE;
				}

				// Set when the anonymous object is built, so execute sees it despite the later
				// declaration.
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();
			};
		}
	},

	/**
	 * Writes no history and no stage; execute only logs and returns PUT_COMPLETE.
	 */
	UNKNOWN {
		private WorkExecution _workExecution;

		@Override
		ICompletionStrategy createCompletionStrategy(
				@NotNull Che inWorkChe,
				@NotNull Date inCurrentTime,
				@Nullable UnitAndPosition inUnitAndPosition,
				@NotNull WorkInstruction inWorkInstruction,
				@Nullable Che inPlacedOnItv,
				@Nullable Che inLiftedFromItv,
				boolean inPlannedToSameBlock,
				@NotNull IEcn4Context inContext) {

			_workExecution = inWorkInstruction.getWorkExecution();

			return new ICompletionStrategy() {
				private final WorkExecution _workExecution = inWorkInstruction.getWorkExecution();

				@Override
				public WorkExecutionMoveStage execute() {
					LOGGER.info("Default completion strategy: none");

					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(String.format("Completing moves (UNKNOWN). WE: %s, moveStage: %s",
								_workExecution.toLogString(), WorkExecutionMoveStage.PUT_COMPLETE));
					}

					return WorkExecutionMoveStage.PUT_COMPLETE;
				}
			};
		}
	};

	/**
	 * Package-private, so only code in this package can build strategies. Only the position and
	 * the two ITV arguments may be null; strategies dereference inWorkInstruction, and
	 * REQUIRE_HANDLER also dereferences inWorkChe.
	 */
	abstract ICompletionStrategy createCompletionStrategy(
			@NotNull Che inWorkChe,
			@NotNull Date inCurrentTime,
			@Nullable UnitAndPosition inUnitAndPosition,
			@NotNull WorkInstruction inWorkInstruction,
			@Nullable Che inPlacedOnItv,
			@Nullable Che inLiftedFromItv,
			boolean inPlannedToSameBlock,
			@NotNull IEcn4Context inContext);

	@NotNull
	public String getXmlRdtString() {
		// Returns the constant's name, so renaming a constant changes this string.
		return name();
	}

	@NotNull
	public String getStafString() {
		return Ecn4Util.getVerboseToString(this);
	}

	@NotNull
	public static CheOperatingMode valueOf(int inIndex) {
		return values()[inIndex];
	}

	/**
	 * Shared by every strategy; it is assigned after the constants are created and read only when
	 * execute runs.
	 */
	private static final Logger LOGGER = Logger.getLogger(CheOperatingMode.class);
}
