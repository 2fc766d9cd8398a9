package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {

	public static final Pattern NO_SLOT_PATTERN = Pattern.compile("^NO[ |_]?SLOT$", Pattern.CASE_INSENSITIVE);

	private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

	@NotNull
	protected final IEcn4Context _context;
	@NotNull
	private final CheHandler _cheHandler;
	@NotNull
	private final WorkInstructionHandler _workInstructionHandler;
	@NotNull
	private final SharedParameterHandler _sharedParameterHandler;
	@NotNull
	private final PositionableHandler _positionableHandler;

	/**
	 * Given a straddle calculation work queue and a work instruction, look at the pending moves in the straddle calculation queue.  Return the
	 * straddle that has the peceding move.
	 *
	 * @return null means the work instruction is the first or we're not sure so return a random straddle. Else a specific straddle to follow
	 */
	@Nullable
	private Che getStraddleToFollow(@NotNull final IEquipmentQueue inEquipmentQueue,
									@NotNull final WorkQueue inWorkQueue,
									@NotNull final Che inStraddleChe,
									@NotNull final WorkInstruction inCheWI) {

		// Both lookups resolve the current versions, so indexOf and equalsByKey compare against
		// up-to-date records rather than the caller's copies.
		final WorkInstruction baseWI = _workInstructionHandler.getRequiredCurrentVersion(inCheWI);
		final Che baseChe = _cheHandler.getRequiredCurrentVersion(inStraddleChe);

		// The uncompleted moves are read inside a read action; any exception raised there is
		// rethrown by throwExceptionIfExists before the list is used.
		AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<List<WorkInstruction>> inResult) {

				List<WorkInstruction> wiList = _workInstructionHandler.getUncompletedWorkInstructionsForQueue(inWorkQueue, _context);
				inResult.setResultValue(wiList);
			}
		};
		final ActionResult<List<WorkInstruction>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		final List<WorkInstruction> wqMoveList = actionResult.getResultValue();

		// no uncompleted moves, so there is no preceding move
		if (wqMoveList == null || wqMoveList.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s has no uncompleted moves.", inWorkQueue.getName()));
			}
			return null; // Allow assign straddle to choose a random strad.
		}

		// Look back through the preceding moves for one dispatched to another straddle
		final int wiIndex = wqMoveList.indexOf(baseWI);
		// An instruction absent from its own queue gives no position to look back from, so no
		// straddle is chosen.
		if (wiIndex < 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Work instruction %s is not in work queue %s", baseWI.toLogString(), inWorkQueue.getName()));
			}
			return null;
		}
		final int prevWiIndex = wiIndex - 1;
		Che prevChe = null;

		// Walks backwards from the move just before this work instruction toward the head of the
		// queue. If the instruction is first (index 0), the loop does not run and null is
		// returned.
		for (int counter = prevWiIndex; counter >= 0; counter--) {
			WorkInstruction workWI = wqMoveList.get(counter);
			// A null entry stops the scan entirely rather than being skipped, so any earlier
			// dispatched move is never considered.
			if (workWI == null) {
				LOGGER.error(String.format("Work instruction reference error in work queue %s", inWorkQueue.getName()));
				break;
			}
			final WorkInstruction prevWI = _workInstructionHandler.getRequiredCurrentVersion(workWI);
			final WorkExecution prevWE = prevWI.getWorkExecution();
			final WorkAssignment prevWA = prevWE.getCheWorkAssignment();
			if (prevWA == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Preceding move %s is not dispatched.", prevWI.toLogString()));
				}
				// The walk stops at the first undispatched move; moves before it are not examined,
				// so a gap in dispatching falls back to a random straddle.
				break; // Allow assign straddle to choose a random strad.
			}
			final Che prevWAChe = prevWA.getChe();
			if (prevWAChe == null) {
				LOGGER.error(String.format("Work Assignment reference %s has an invalid che reference", prevWA.toLogString()));
				break;
			}
			// Moves already carried by the same straddle are skipped, so the walk continues back
			// until it reaches a move dispatched to a different che.
			if (!prevWAChe.equalsByKey(baseChe)) { // if not the same strad; so we're good
				prevChe = prevWAChe;
				break;
			}
		}
		if (prevChe != null) {
			// A preceding move held by a non-straddle che gives no straddle to follow, so the
			// caller picks one itself.
			if (!CheKind.isStrad(prevChe.getCheKind())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Preceding che us bit a straddle (%s).", prevChe.getShortName()));
				}
				return null; // Allow assign straddle to choose a random strad.
			}
			// The followed straddle must also be present in the equipment queue; otherwise null is
			// returned.
			if (inEquipmentQueue.indexOf(prevChe) < 0) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Straddle %s is not included in equipment queue %s", prevChe.getShortName(), inEquipmentQueue.toLogString()));
				}
				return null;
			}
		}
		return prevChe;
	}

	/**
	 * Count how many entries in the equipment queue are for the given work queue
	 */
	private int getEquipmentQueueCheCountForWorkQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull WorkQueue inWorkQueue) {
		 int retCount = 0;
		// The equipment queue is a list of straddle groups; every che in every group is checked,
		// and ches with no moves or no queue are logged and left out of the count.
		for (List<Che> straddleGroup : inEquipmentQueue) {
			for (Che workStrad : straddleGroup) {
				final Che stradInGroup = _cheHandler.getRequiredCurrentVersion(workStrad);
				List<WorkInstruction> straddleWIList = _cheHandler.getCheCarriedWorkInstructions(stradInGroup);
				if (straddleWIList.isEmpty()) {
					LOGGER.error(String.format("Che %s in equipment queue %s has no moves", stradInGroup.toLogString(),	inEquipmentQueue.toLogString()));
					// keep scanning
					continue;
				}
				// Assume only one per Che
				WorkInstruction cheWI = straddleWIList.get(0);
				WorkQueue cheWIWorkQueue = cheWI.getQueue();
				if (cheWIWorkQueue == null) {
					LOGGER.error(String.format("Che %s work instruction %s has no work queue", stradInGroup.getShortName(), cheWI.toLogString()));
					// keep scanning
					continue;
				}
				if (cheWIWorkQueue.equalsByKey(inWorkQueue)) {
					retCount++;
				}
			}
		}
		return retCount;
	}


	/**
	 * This routine validates that we should do the update inventory service based on the container,
	 * work instruction and this new location
	 */
	public boolean validateInventoryUpdateAllowed(@NotNull Container inContainer, @NotNull Che inChe, @NotNull String inLocSlot) {
        Character locType = inContainer.getLocType();

		// Yard targets: ASC equipment may always update, while any other che is refused for
		// protected positions.
		if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
			CheKind cheKind = inChe.getCheKindEnum();

			if (CheKind.ASC.equals(cheKind)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Allowing inventory update for ASC for %s to %s", inContainer.toLogString(), inLocSlot));
				}
				return true;
			} else if (AscUtil.isProtectedPosition(inLocSlot, _context)) {
				LOGGER.warn(String.format("Prevent inventory update to protected position for %s to %s", inContainer.toLogString(), inLocSlot));
				return false;
			}
			return true;
		} else if (CheKind.WSVGC.equals(inChe.getCheKindEnum()) && AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType)) {
			return true;

			// Rail location updated by rail equipment
		} else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locType) &&
				CheKind.isRailEquipment(inChe)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Allowing rail inventory update for for %s to %s by che %s", inContainer.toLogString(), inLocSlot, inChe.getFullName()));
			}
			return true;
		}
		// Direct vessel load of a transship container to an apron slot
		else if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType) &&
				_positionableHandler.isBinApron(inLocSlot) && _sharedParameterHandler.getEcParameterAsBoolean(EcParameter.DVS_LLD) &&
				QCategoryType.TRANSSHIP.getQCatType().equals(inContainer.getQCategory())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Direct Vessel Load flag enabled, Tying to discharge transship container %s to %s Slot", inContainer.toLogString(), inLocSlot));
			}
			return true;
		} else if (!AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType) && !AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locType) && !AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(locType)) {
			LOGGER.warn(String.format("Preventing inventory update for %s to %s by che %s", inContainer.toLogString(), inLocSlot, inChe.getFullName()));
			return false;
		}

		WorkInstruction activeWI = (inContainer.getActiveWorkInstruction(_context) == null ? null
                : inContainer.getActiveWorkInstruction(_context));
        if (activeWI == null) {
			LOGGER.warn("activeWI is NULL");
			return false;
		}
		// the update is only allowed when the active work instruction is going to the yard
		if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(activeWI.getLocType())) {
			LOGGER.warn(String.format("activeWI location type is not YARD, loc type >%s<", activeWI.getLocType().toString()));
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a move may be rerouted, based on the planned location type and the invalid slot.
	 * Yard positions are only allowed when the slot is unknown, vessel positions are accepted,
	 * rail positions are accepted and truck positions must be in a grid area.
	 *
	 * @param inPlannedLocationType
	 * @param inInvalidYardSlot
	 * @throws Ecn4Exception when the reroute is not allowed
	 */
	void validateReroute(@NotNull Character inPlannedLocationType, @NotNull String inInvalidYardSlot) throws Ecn4Exception {
		if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inPlannedLocationType)) {
			// A yard plan may be rerouted only when the slot is one of the two unknown-slot
			// markers; any other yard slot is rejected.
			if (!"???".equals(inInvalidYardSlot) && !"ASC???".equals(inInvalidYardSlot)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to complete move because of invalid yard position: " + inInvalidYardSlot);
				}
				throw new Ecn4Exception("Invalid yard position: " + inInvalidYardSlot);
			}
		} else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inPlannedLocationType)) {
			// A slot that does not match the rail car pattern is only logged; rail reroutes are
			// never rejected here.
			if (!CarHandler.RAIL_CAR_PATTERN.matcher(inInvalidYardSlot).matches()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Rerouting permitted to invalid rail car position: " + inInvalidYardSlot);
				}
			}
		} else if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inPlannedLocationType)) {
			// Vessel positions are accepted
		} else if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inPlannedLocationType)) {
			// For truck plans, the slot must resolve to a grid area, or the reroute is refused.
			AreaType straddleTruckAreaType = AreaType.forLocType(inPlannedLocationType, inInvalidYardSlot, _context);
			if (!AreaType.Grid.equals(straddleTruckAreaType)) {
				throw new Ecn4Exception("Invalid Area Type >" + inPlannedLocationType + "< or Location: >" + inInvalidYardSlot + "<");
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Unable to complete move because of invalid  planned location type: " + inPlannedLocationType);
			}
			throw new Ecn4Exception("Invalid planned location type: " + inPlannedLocationType);
		}
	}

	/**
	 * This method was written to deal with a difficulty in OCCS with respect to setting position name
	 * where no slot is specified. In OCCS we pass in 'AR-No Slot-21'.  And when OCCS do this, it will set
	 * the POW name for the WorkInstruction as AR-No Slot-21 (instead of what is should be, which is NO_SLOT).
	 * This routine will check for multiple patterns that look like POW name and return false with logging.
	 *
	 * @param inSlot - can be slot-full slotLess of INVALID_SLOT
	 * @return false when inSlot looks like name of POW.  GIGO
	 */
	public boolean validateYardPosition(@NotNull final String inSlot, @Nullable final WorkInstruction inWorkInstruction) {

		final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) {
				if (inWorkInstruction == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Skipping Equals POW name validation for %s, since the WorkInstruction is null", inSlot));
					}
				} else {
					// The POW name check is done only for LOAD moves; other move kinds go straight
					// to the yard bin lookup.
					if (WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum()) && inWorkInstruction.isLocationSlotEqualsPowName(inSlot, _context)) {
						LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because it maches with POW name", inSlot));
						inResult.setResultValue(false);
						return;
					}
				}

				IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
				if (theYard == null) {
					LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because the yard model could not be found", inSlot));
					inResult.setResultValue(false);
				} else {
					// A slot such as "NO SLOT", "NO_SLOT" or "noslot" is rejected even when the
					// yard model resolves it to a bin.
					Matcher m = NO_SLOT_PATTERN.matcher(inSlot);
					// When OCCS sees AR NO_SLOT it will label it as "AR-No Slot-21" or "AR No Slot-21" which is their DISPLAY name
					IXpsYardBin bin = theYard.getBinFromSlot(inSlot);
					if (bin == null || m.matches()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Validated that position %s is NOT a valid yard spot", inSlot));
						}
						inResult.setResultValue(false);
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Validated that position %s is a valid yard spot", inSlot));
						}
						inResult.setResultValue(true);
					}
				}


			}
		};

		final ActionResult<Boolean> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		final Boolean validYardPos = actionResult.getResultValue();
		// A missing result counts as not valid.
		return Ecn4Util.toPrimitiveDefaultFalse(validYardPos);

	}

	/**
	 * True only when the slot resolves to a single stack; block or section level positions and
	 * unresolvable slots give false. Unlike the other checks, an exception from the action is not
	 * rethrown, and a missing result yields false.
	 */
	public boolean isSlotFullyQualifiedStackName(@NotNull final String inLocSlot) {

		AbstractAction<Boolean> stackAction = new AbstractReadAction<Boolean>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<Boolean> inResult) {
				IXpsYardBin xpsYardBin = Ecn4Util.getBinFromSlot(inLocSlot, _context);
				if (xpsYardBin == null) {
					if(LOGGER.isInfoEnabled()) {
						LOGGER.info("Yard bin cannot be resolved for location slot " + inLocSlot);
					}
					inResult.setResultValue(Boolean.FALSE);
					return;
				}
				if (xpsYardBin instanceof IXpsYardStack) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Yard bin resolved for location slot %s", inLocSlot));
					}
					inResult.setResultValue(Boolean.TRUE);
					return;
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Yard bin cannot be resolved for location slot >%s<. A section or Block level "
							+ "position is not supported", inLocSlot));
				}
				inResult.setResultValue(Boolean.FALSE);
			}
		};
		ActionResult<Boolean> resultValue = stackAction.execute();
		return resultValue.getResultValue() != null ? resultValue.getResultValue() : false;
	}

	/**
	 * Delegates to the yard model; a missing yard model counts as not valid.
	 */
	public boolean isValidYardSlotPosition(@NotNull final String inSlot) {
		final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) {

				IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
				if (theYard == null) {
					LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because the yard model could not be found", inSlot));
					inResult.setResultValue(false);
				} else {
					boolean isValidYardSlot = theYard.isValidYardSlot(inSlot);
					inResult.setResultValue(isValidYardSlot);
				}

			}
		};
		final ActionResult<Boolean> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		final Boolean validYardPos = actionResult.getResultValue();
		return Ecn4Util.toPrimitiveDefaultFalse(validYardPos);
	}

	/**
	 * Returns false only when both slots are yard stacks whose blocks have different, non-blank
	 * first code characters. A missing yard model, non-stack bins, other block types or a blank
	 * first character all allow the placement.
	 */
	public boolean compareBlockAffiliationCharacters(@NotNull final String inSlot, @NotNull final WorkInstruction inWorkInstruction) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Comparing Block Affiliation when placing %s at %s", inSlot, inWorkInstruction.toLogString()));
		}

		final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		if (xpsYardModel == null) {
			LOGGER.error(String.format("The yard model is null when working out the block affiliation for %s to %s", inSlot, inWorkInstruction.toLogString()));
			return true;
		}
		final IXpsYardBin placedBin = xpsYardModel.getBinFromSlot(inSlot);
		final PositionableHandler positionableHandler = new PositionableHandler(_context);
		final IXpsYardBin plannedBin = positionableHandler.getBin(inWorkInstruction);
		if (placedBin instanceof XpsYardStack && plannedBin instanceof XpsYardStack) {
			final IXpsYardBlock placedBlock = placedBin.getBlock();
			final IXpsYardBlock plannedBlock = plannedBin.getBlock();
			if (placedBlock instanceof AbstractXpsYardBlock && plannedBlock instanceof AbstractXpsYardBlock) {
				final AbstractXpsYardBlock abstractPlacedBlock = (AbstractXpsYardBlock) placedBlock;
				final AbstractXpsYardBlock abstractPlannedBlock = (AbstractXpsYardBlock) plannedBlock;
				final String placedCodeChars = abstractPlacedBlock.getCodeChars();
				final String plannedCodeChars = abstractPlannedBlock.getCodeChars();
				// Assumes non-empty code strings; an empty string would throw here.
				final char placedCodeChar = placedCodeChars.charAt(0);
				final char plannedCodeChar = plannedCodeChars.charAt(0);
				if (placedCodeChar == ' ' || plannedCodeChar == ' ') {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Placed or planned block char is blank for %s", inWorkInstruction.toLogString()));
					}
					return true;
				}
				if (placedCodeChar == plannedCodeChar) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Placed location for %s block %c matches planned", inWorkInstruction.toLogString(), placedCodeChar));
					}
					return true;
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Placed location for %s block %c does not match planned %c", inWorkInstruction.toLogString(), placedCodeChar, plannedCodeChar));
					}
					return false;
				}
			} else {
				LOGGER.error(String.format("Either the placed or the planned block is not inherited from AbstractXpsYardBlock for %s", inWorkInstruction.toLogString()));
				return true;
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Either the placed or the planned stack is not a yard stack for %s", inWorkInstruction.toLogString()));
			}
			return true;
		}
	}

	@NotNull
	private IXpsYardBin getYardBinFromSlot(@NotNull String inSlot) throws Ecn4Exception {
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new Ecn4Exception("No yard model can be found from the context.");
		}
		IXpsYardBin bin = theYard.getBinFromSlot(inSlot);
		if (bin == null) {
			throw new Ecn4Exception("Location Slot Does not specify a yard position");
		}
		return bin;
	}

	/**
	 * Update SetSystemBypass field for all WIs present in the provided WA's workInstructions
	 * Throw Ecn4Exception when encountered.
	 *
	 * @param inWorkAssignment Work Assignment's workInstructions
	 * @param inContext        Input context
	 */
	public void systemBypassWorkInstructions(@NotNull final WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext) throws Ecn4Exception {
		AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(final ActionResult<Void> inResult) {
				try {
					final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
					List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
					for (WorkInstruction workInstruction : workInstructions) {
						WorkExecution workExecution = workInstruction.getWorkExecution();
						// Each execution is saved right after its flag is set. resetSetBooleans
						// then clears the set markers, so the next update starts clean.
						workExecution.setSetSystemBypass(workInstruction, inContext);
						workExecutionMapper.update(workExecution);
						workExecution.resetSetBooleans();
					}
				} catch (Exception e) {
					String message = String.format(
							"Error setting SetSystemBypass for WI associated with %s",
							inWorkAssignment.toLogString());
					LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
					inResult.setException(e);
				}
			}
		};
		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}


}
