package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.EcEventGenerator;
import com.talbero.ecn4.xmlrdt.states.IEcEventGenerator;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {

	private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

	@NotNull
	protected final IEcn4Context _context;

	@NotNull
	private final WorkInstructionHandler _workInstructionHandler;
	@NotNull
	private final WorkAssignmentHandler _workAssignmentHandler;
	@NotNull
	private final SharedParameterHandler _sharedParameterHandler;

	private final boolean _standalone;

	/**
	 * True only when there are at least two instructions, the second goes to a rail location and
	 * the slot names a known rail car; a null slot always gives false.
	 */
	private boolean getHasFollowOnRailLoadAndSlotIsRail(@NotNull final List<WorkInstruction> inWorkInstructions,
	                                                    @Nullable final String inSlot) {
		if (inSlot == null) {
			return false;
		}
		if (inWorkInstructions.size() < 2) {
			return false;
		}
		WorkInstruction secondWorkInstruction = inWorkInstructions.get(1);
		if (!AbstractXpsYardBin.LOC_TYPE_RAIL.equals(secondWorkInstruction.getLocType())) {
			return false;
		}
		PositionableHandler positionableHandler = new PositionableHandler(_context);
		return positionableHandler.getRailCar(inSlot) != null;
	}

	/**
	 * Standalone mode looks at all work instructions, while connected mode looks only at active
	 * ones; the second instruction must be a rail load and the drop bin must be a rail transfer
	 * zone.
	 */
	private boolean getHasFollowOnRailLoadAndDropBinIsRailTp(@NotNull final IUnit inUnit,
	                                                         @Nullable final IXpsYardBin inDropBin) {
		if (inDropBin == null) {
			return false;
		}

		List<WorkInstruction> workInstructions;
		if (!_standalone) {
			workInstructions = inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
		} else {
			workInstructions = inUnit.getWorkInstructionsByMoveStageAndMoveNumber(_context);
		}
		if (workInstructions.size() < 2) {
			return false;
		}
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			return false;
		}

		WorkInstruction secondWorkInstruction = workInstructions.get(1);
		if (!AbstractXpsYardBin.LOC_TYPE_RAIL.equals(secondWorkInstruction.getLocType())) {
			return false;
		}
		return TransferZoneKind.RAIL.equals(theYard.getTransferZoneKind(inDropBin));
	}

	/**
	 * Instructions and unit positions are matched by index; an instruction without a matching
	 * position is completed with a null position. Exactly two instructions are treated as a twin.
	 */
	private void completeWorkInstructions(@NotNull final List<WorkInstruction> inWorkInstructions,
	                                      @NotNull final Che inWorkChe,
	                                      @Nullable final Che inPlacedOnItv,
	                                      @Nullable final Che inLiftedFromItv,
	                                      @NotNull final List<UnitAndPosition> inUnitAndPositions,
	                                      @NotNull final Date inCurrentTime) {
		final CheOperatingMode cheOperatingMode = inWorkChe.getCheOperatingModeEnum();
		boolean isCompletedAsTwin = inWorkInstructions.size() == 2;
		for (int i = 0; i < inWorkInstructions.size(); i++) {
			final WorkInstruction workInstruction = inWorkInstructions.get(i);
			final UnitAndPosition unitAndPosition;
			if (i < inUnitAndPositions.size()) {
				unitAndPosition = inUnitAndPositions.get(i);
			} else {
				unitAndPosition = null;
			}
			final WorkExecution workExecution = workInstruction.getWorkExecution();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Completing " + workInstruction.toLogString() + "...");
			}
			workExecution.setEcStateDispatch(false);
			boolean plannedToSameBlock = workInstruction.isPlannedToSameBlock(_context);

			// Execute the completion

			final WorkExecutionMoveStage moveStage =
					cheOperatingMode.createCompletionStrategy(
							inWorkChe,
							inCurrentTime,
							unitAndPosition,
							workInstruction,
							inPlacedOnItv,
							inLiftedFromItv,
							plannedToSameBlock,
							_context).execute();

			_workInstructionHandler.setTwinCompletionFlags(inWorkChe, workInstruction, isCompletedAsTwin);
			final boolean completeTbdUnit = workInstruction.isDispatchedToTbdUnit();
			// A TBD-dispatched instruction not placed on an ITV stops at CARRY_COMPLETE; in that
			// case the standalone full completion does not run.
			if (completeTbdUnit && inPlacedOnItv == null) {
				// Work instruction dispatched to a TBD unit: complete up to CARRY_COMPLETE.
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Completing for a TBD unit, setting CARRY_COMPLETE %s" +
							workInstruction.toLogString());
				}
			} else if (_standalone) {
				// See if we need to complete the whole thing for standalone EC
				setCompleteForStandAlone(inWorkChe, inPlacedOnItv, workInstruction, moveStage);
			}
			// The event covers all instructions in the list, so a twin may raise the same event
			// once per instruction.
			if (isEcEventNeeded(workInstruction, inWorkChe)) {
				createLoadOrDischargeEvent(inWorkInstructions, inWorkChe);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("...successfully completed " + workInstruction.toLogString());
			}
		}
	}

	/**
	 * In standalone mode a move is finished here because no other process will complete it; a
	 * PUT_COMPLETE stage is turned into COMPLETE, and any other stage is written back unchanged.
	 */
	private void setCompleteForStandAlone(@Nullable final Che inWorkChe,
	                                      @Nullable final Che inPlacedOnItv,
	                                      @NotNull final WorkInstruction inWorkInstruction,
	                                      WorkExecutionMoveStage inMoveStage) {
		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		// A self-complete CHE other than a WSVGC, working a plan outside the yard, is left at the
		// stage set by its completion strategy.
		if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
			if (inWorkChe != null &&
					CheOperatingMode.SELF_COMPLETE.equals(inWorkChe.getCheOperatingModeEnum()) &&
					!CheKind.WSVGC.equals(inWorkChe.getCheKindEnum())) {
				// Short circuit: do not set complete for a self complete WI outside of the yard
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("ECN4 is running in standalone mode and this is self complete che with plan outside of yard %s " +
							"not completing this move", inWorkInstruction.toLogString()));
				}
				return;
			}
		}
		// A move placed on an ITV is completed here only by automated equipment; for other CHEs
		// the ITV carries the move on.
		if (inPlacedOnItv == null || (inWorkChe != null && (CheKind.isAutomatedEquipment(inWorkChe.getCheKind())))) {
			WorkExecutionMoveStage moveStage = inMoveStage == WorkExecutionMoveStage.PUT_COMPLETE ? WorkExecutionMoveStage.COMPLETE : inMoveStage;
			workExecution.setMoveStageEnum(moveStage, true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("ECN4 is running in standalone mode and will set %s move stage to %s",
						inWorkInstruction.toLogString(), moveStage));
			}
		}
	}

	/*
	 * An EC event is needed for a WSVGC, for a put-completed vessel discharge/load when VS_LOAD is set,
	 * or for a put-completed rail discharge/load when RL_LOAD is set.
	 */
	private boolean isEcEventNeeded(@NotNull final WorkInstruction inWorkInstruction,
	                                @NotNull final Che inWorkChe) {
		if (CheKind.WSVGC.equals(inWorkChe.getCheKindEnum())) {
			return true;
		}
		final WorkExecution inWorkExecution = inWorkInstruction.getWorkExecution();
		final boolean vsLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD));
		if (vsLoad && WorkExecutionMoveStage.PUT_COMPLETE.equals(inWorkExecution.getMoveStageEnum()) &&
				(WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum()) ||
						WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum()))) {
			return true;
		}
		final boolean rlLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_LOAD));
		return rlLoad && WorkExecutionMoveStage.PUT_COMPLETE.equals(inWorkExecution.getMoveStageEnum()) &&
				(WorkInstructionMoveKind.RDSC.equals(inWorkInstruction.getMoveKindEnum()) ||
						WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum()));
	}

	/**
	 * The move kind of the first instruction decides the event for the whole list: QCPL for a rail
	 * or vessel discharge, QCFL for a vessel or rail load, and no event otherwise.
	 */
	private void createLoadOrDischargeEvent(@NotNull final List<WorkInstruction> inWorkInstructions,
	                                        @NotNull final Che inWorkChe) {
		final IEcEventGenerator ecEventGenerator = new EcEventGenerator();

		final WorkInstruction firstWi = inWorkInstructions.get(0);
		final String loginName = inWorkChe.getShortName();
		final List<IUnit> units;
		units = ImmutableList.copyOf(Iterables.transform(inWorkInstructions, new Function<WorkInstruction, IUnit>() {
			@Nullable
			@Override
			public IUnit apply(@Nullable WorkInstruction inWorkInstruction) {
				if (inWorkInstruction == null) {
					return null;
				}
				return inWorkInstruction.getUnit();
			}
		}));

		WorkInstructionMoveKind firstWIMoveKind = firstWi.getMoveKindEnum();
		if (firstWIMoveKind != null && firstWIMoveKind.isRailOrVesselDischarge()) {
			ecEventGenerator.createEcEvent("QCPL", inWorkChe, units, loginName, _context);
			// A WSVGC has no separate fetch step, so the fetch CHE and discharge time are recorded
			// here for each instruction.
			if (CheKind.WSVGC.equals(inWorkChe.getCheKindEnum())) {
				for (WorkInstruction theWI : inWorkInstructions) {
					WorkExecution we = theWI.getWorkExecution();
					we.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe, TimeUtils.getCurrentTime(), true);
					we.setHistoryDischargeTime(TimeUtils.getCurrentTime());
				}
			}
		} else if (WorkInstructionMoveKind.LOAD.equals(firstWi.getMoveKindEnum()) ||
				WorkInstructionMoveKind.RLOD.equals(firstWi.getMoveKindEnum())) {
			ecEventGenerator.createEcEvent("QCFL", inWorkChe, units, loginName, _context);
		}
	}

	public void cancelWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
	                                 @NotNull final CheResetStyle inResetStyle)
			throws Ecn4Exception {
		// The defaults apply only when the assignment carries no text of its own; an empty string
		// tells the overload below to leave the existing error details or raw status unchanged.
		final String errorDetails =
				StringUtils.isNotBlank(inWorkAssignment.getErrorDetails())
						? "": String.format("Resetstyle %s", inResetStyle);
		final String rawStatus =
				StringUtils.isNotBlank(inWorkAssignment.getRawStatus())
						? "" : WorkAssignmentStatus.REJECTED.name();
		cancelWorkAssignment(inWorkAssignment, inResetStyle, rawStatus, errorDetails);
	}

	public void cancelWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
	                                 @NotNull final CheResetStyle inResetStyle,
	                                 @NotNull final String inRawStatus,
	                                 @NotNull final String inErrorDetails)
			throws Ecn4Exception {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Cancelling %s...", inWorkAssignment.toLogString()));
		}

		registerEcEvent(inWorkAssignment, inResetStyle);

		final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(final ActionResult<Void> inResult) {

				// The assignment is reloaded inside the write action so the changes apply to its
				// current version and not to the caller's possibly stale copy.
				final WorkAssignment currentWorkAssignment =
						_workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
				final Che che = currentWorkAssignment.getChe();

				final CheECState ecState = che != null ? che.getECState() : null;
				final Date currentTime = new Date();

				final boolean cheIsUnknown = (che == null);
				if (cheIsUnknown) {
					// Cancel of a work assignment without a CHE
					LOGGER.warn(String.format("Handle Exception Case: No che associated with %s",
							currentWorkAssignment.toLogString()));
				}

				List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(_context);
				if (workInstructions.isEmpty()) {
					// Cancel of a work assignment without work instructions
					LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s",
							currentWorkAssignment.toLogString()));
				}

				// Validation runs after the warnings for a missing CHE or missing instructions, so
				// those cases are still logged before a finalized assignment is rejected.
				validateWorkAssignmentInNonFinalizedState(currentWorkAssignment);

				currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.REJECTED);
				currentWorkAssignment.setLastStatusUpdate(currentTime);
				// Blank values are skipped so that existing raw status, its timestamp and error
				// details survive a cancel that supplies none.
				if (StringUtils.isNotBlank(inRawStatus)) {
					currentWorkAssignment.setRawStatus(inRawStatus);
					currentWorkAssignment.setLastRawStatusUpdate(currentTime);
				}
				if (StringUtils.isNotBlank(inErrorDetails)) {
					currentWorkAssignment.setErrorDetails(inErrorDetails);
				}

				boolean isAscUnderWay = false;
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug(String.format("check for currentWorkAssignment %s has workinstructions %s ", currentWorkAssignment.toLogString(), workInstructions.isEmpty()));
				}
				for (WorkInstruction workInstruction : workInstructions) {
					final WorkExecution workExecution = workInstruction.getWorkExecution();

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cancelling " + workInstruction.toLogString() + "...");
					}
					// An ASC whose move is CARRY_UNDERWAY is left untouched: its dispatch flag,
					// assignment link and move stage stay as they are, and the flag set here also
					// keeps the CHE state from being reset to IDLE below.
					if (!cheIsUnknown && (CheKind.ASC.equals(che.getCheKindEnum()) &&
							WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum()))) {
						isAscUnderWay = true;
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("...ASC is underway, did not cancel " + workInstruction.toLogString());
						}
					} else {
						workExecution.setEcStateDispatchByCheKind(che, false);

						// ABORT keeps the link between the work execution and the assignment;
						// every other reset style clears it.
						if (!CheResetStyle.ABORT.equals(inResetStyle)) {
							workExecution.setWorkAssignmentByCheKind(che, null);
						}
			/*
			 * Roll back the move stage if:
			 *   - The CHE is unknown, or
			 *   - The CHE is a TT and the work instruction is not dispatched, or
			 *   - The CHE is not a TT and the work instruction is not ITV dispatched
			 */
                        boolean allowRollback;
                        if (cheIsUnknown) {
                            allowRollback = true;
                        } else if (CheKind.isTT(che.getCheKind())) {
                            allowRollback = !workExecution.getEcStateDispatch();
                        } else {
                            allowRollback = !workExecution.getEcStateItvDispatch();
                            // An ITV-dispatched instruction is not rolled back, but its dispatched
                            // truck is still updated through updateDispatchTruckChe.
                            if (workExecution.getEcStateItvDispatch()) {
                                List<WorkInstruction> wiList = Arrays.asList(workInstruction);
                                updateDispatchTruckChe(wiList);
                            }
                        }
                        if (!allowRollback) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format(".. did not cancel %s because it was dispatched to another CHE ", workInstruction.toLogString()));
							}
							// Skipping rather than breaking lets the other instruction of a twin
							// still be cancelled when only one of the pair was dispatched to
							// another CHE.
							continue; /* in case of twin load, we have to continue */
						}

						// For ABANDON_JOB the move stage is first reset to a restart point, and
						// then rollbackMoveStage runs on top of that reset stage.
						if (CheResetStyle.ABANDON_JOB.equals(inResetStyle)) {
							resetMoveStageForAbandonedJob(workInstruction, che);
						}
						_workInstructionHandler.rollbackMoveStage(workInstruction);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("...successfully canceled " + workInstruction.toLogString());
						}
					}
				}

				if (!isAscUnderWay) {
					if (ecState != null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cancelling " + che.toLogString());
						}

						ecState.setJobStepStateEnum(JobStepStatus.IDLE);

						// A CHE that wanted to quit becomes unavailable.
						if (ecState.getCheStatusEnum() == CheStatus.WANT_TO_QUIT) {
							ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
						}
						ecState.setLastTime(currentTime);

						// A truck with a nominated chassis drops the nomination and the chassis fetch request
						if (CheKind.isTT(che.getCheKind()) && ecState.getHasTrailerEnum() == HasTrailer.HAS_NOMINATED_TRAILER) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Clearing nominated chassis information, and chassis fetch bit for " + che.toLogString());
							}
							ecState.setAttachedChassisId("");
							ecState.setHasTrailerEnum(HasTrailer.DOES_NOT_HAVE_TRAILER);
							ecState.setChassisFetchReq(false);
						}
						if (ecState.getManualDispatch()) {
							ecState.setManualDispatch(false);
						}
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("...successfully canceled " + che.toLogString());
						}
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("...ASC is underway, did not cancel " + che.toLogString());
					}
				}

				// Update OBJECTs
				IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
				// Every instruction's work execution is persisted, including ones skipped above as
				// underway or dispatched elsewhere.
				workAssignmentMapper.update(currentWorkAssignment);
				for (WorkInstruction workInstruction : workInstructions) {
					WorkExecution workExecution = workInstruction.getWorkExecution();
					IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
					workExecutionMapper.update(workExecution);
				}
				if (ecState != null) {
					ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
					cheECStateMapper.update(ecState);
				}
			}
		};
		// The write action runs inside execute(); any exception it throws is captured in the
		// result rather than propagated, so it is logged here and rethrown as Ecn4Exception, and
		// no CHE or assignment changes count as done.
		final ActionResult<Void> actionResult = action.execute();
		if (actionResult.hasException()) {
			final String message = "Error canceling work assignment";
			final Throwable actionException = actionResult.getException();
			LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
			throw new Ecn4Exception(message, actionException);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...canceled %s", inWorkAssignment.toLogString()));
		}
	}

	/**
	 * For a rail or vessel discharge, a truck goes back to PLANNED and any other CHE goes back to
	 * CARRY_READY where that applies; every other move kind goes back to PLANNED.
	 */
	private void resetMoveStageForAbandonedJob(@NotNull final WorkInstruction inWorkInstruction,
	                                           @NotNull final Che inChe) {
		final WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();

		if (workInstructionMoveKind != null && workInstructionMoveKind.isRailOrVesselDischarge()) {
			if (CheKind.isTT(inChe.getCheKind())) {
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Reverting plan to %s for cancelled %s of %s",
							WorkExecutionMoveStage.PLANNED,
							inWorkInstruction.toLogString(),
							inChe.toLogString()));
				}
				return;
			}
			resetMoveStageToCarryReadyForAbandonedJob(inWorkInstruction);
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Reverting plan to %s for cancelled %s",
						WorkExecutionMoveStage.PLANNED,
						inWorkInstruction.toLogString()));
			}
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
		}
	}

	private void resetMoveStageToCarryReadyForAbandonedJob(@NotNull final WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();

		// Move stage at or after Carry Ready: revert to Carry Ready
		if (workExecutionMoveStage != null && WorkExecutionMoveStage.CARRY_READY.isBeforeOrEqual(workExecutionMoveStage)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Reverting plan to %s for cancelled %s " +
								"because plan was already after Carry Ready",
						WorkExecutionMoveStage.CARRY_READY,
						inWorkInstruction.toLogString()));
			}
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
			return;
		}
		// Otherwise revert to Carry Ready only if the container sits in a transfer zone stack
		Container container = inWorkInstruction.getContainer();
		PositionableHandler positionableHandler = new PositionableHandler(_context);
		IXpsYardBin fromBin = positionableHandler.getBin(container);
		// Only a container in a yard stack within a transfer zone block is moved up to
		// CARRY_READY; any other source bin leaves the stage unchanged.
		if (!(fromBin instanceof XpsYardStack)) {
			return;
		}
		IXpsYardBlock fromBlock = fromBin.getBlock();
		if (fromBlock instanceof XpsTransferZoneBlock) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Reverting plan to %s for cancelled %s " +
								"because plan originates from transfer zone stack block",
						WorkExecutionMoveStage.CARRY_READY,
						inWorkInstruction.toLogString()));
			}
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
		}
	}

}
