package com.talbero.ecn4.model.impl;
import com.google.common.collect.Lists;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {
	public static final Collection<CheKind> CRANE_CHES = EnumSet.of(CheKind.WSVGC, CheKind.ASC);

	private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

	@NotNull
	protected final IEcn4Context _context;
	@NotNull
	private final ContainerHandler _containerHandler;
	@NotNull
	private final WorkInstructionHandler _workInstructionHandler;
	@NotNull
	private final SharedParameterHandler _sharedParameterHandler;
	private final boolean _standalone;

	private List<IUnit> processSingleCompletionData(
			@NotNull final WorkAssignment inWorkAssignment,
			@NotNull final List<UnitAndPosition> inUnitAndPositions, @Nullable IPositionRefiner inPositionRefiner,
			@NotNull final WorkAssignment.CompletionData inCompletionDataElement, @NotNull final IUnit inUnit,
			@NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
		boolean vsLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD));
		Che completingChe = inWorkAssignment.getChe();
		boolean rlLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_LOAD));
		UnitAndPosition unitAndPosition = UnitAndPosition.findForUnit(inUnit, inUnitAndPositions);
		String slot = unitAndPosition == null ? null : unitAndPosition.getPosition();
		WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
		Point3D cartesianPoint = unitAndPosition == null ? null : unitAndPosition.getCartesianPosition();
		LocOrientation locOrientation = unitAndPosition == null ? null : unitAndPosition.getLocOrientation();
		boolean isCheOnJobListMode = Ecn4Util.isCheInJobListMode(completingChe, _context);
		Set<WorkInstruction> workInstructionOnJoblist = workInstructionHandler.getWorkInstructionsForSpecificUnitInJobList(inUnit, inWorkAssignment);

		// Standalone mode reads all work instructions of the unit, otherwise only the active ones;
		// both are ordered by move stage and move number, which the index 0 and 1 lookups below
		// rely on.
		List<WorkInstruction> workInstructions = _standalone ? inUnit.getWorkInstructionsByMoveStageAndMoveNumber(_context) : inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);

		// In job list mode with exactly one selected job for this unit, that job replaces the
		// unit's full work instruction list, so all follow-on checks below see a one-element list.
		if (isCheOnJobListMode && !_standalone && workInstructionOnJoblist.size() == 1) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Processing single completion with the currently selected job from joblist filter");
			}
			Iterator<WorkInstruction> iterator = workInstructionOnJoblist.iterator();
			workInstructions = Lists.newArrayList(iterator.next());
		}
		TripleValue<Character, String, String> positionAttributes = getPositionAttributes(inCompletionDataElement, workInstructions, slot, inPositionRefiner);
		Character locationType = positionAttributes.getFirst();
		String locationID = positionAttributes.getSecond();
		boolean directVesselLoad = AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locationType) && vsLoad;
		// A direct vessel load (vessel location with VS_LOAD on) keeps the planned slot of the
		// work instruction instead of the reported position.
		String locationSlot = directVesselLoad ? inWorkInstruction.getLocSlot() : positionAttributes.getThird();

		Che itv = unitAndPosition == null ? null : unitAndPosition.getItv();
		boolean isPlacedOnITV = unitAndPosition != null && unitAndPosition.isOnePositionTruck();
		boolean isDeliveryMoveKind = !workInstructions.isEmpty() && WorkInstructionMoveKind.DLVR.equals(workInstructions.get(0).getMoveKindEnum());
		String placeOnOTRFromWorkInstruction = !workInstructions.isEmpty() ? (getTruckLicenseFromDlvrWorkInstruction(workInstructions.get(0), unitAndPosition)) : null;
		// A truck license reported with the position wins over one derived from a delivery work
		// instruction.
		String placedOnOTR = (unitAndPosition != null && StringUtils.isNotBlank(unitAndPosition.getTrkl())) ? unitAndPosition.getTrkl() : placeOnOTRFromWorkInstruction;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("in processSingleCompletionData place on OTR with truck license no %s check moveKind isDeliver %s", placedOnOTR, isDeliveryMoveKind));
		}

		//Carry complete has already been reported.
		boolean isRailLoadCarryPhaseComplete = AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locationType) && !rlLoad && !isPlacedOnITV;
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new IllegalStateException("Unable to process single completion without a yard model");
		}

		//Determine if drop was made to a chassis like position, or a carry phase drop
		// If the bin cannot be found from direct slot to bin query (and the CHE is not an ASC)
		// look the bin up from the slot.
		IXpsYardBin yardBinDropped = theYard.getBin(locationSlot);
		// Non-ASC CHEs whose slot is not itself a bin name fall back to a slot-to-bin lookup; for
		// an ASC a null bin stays null, so the transfer zone kind becomes NOT_A_TRANSFERZONE.
		IXpsYardBin binDropped = (!CheKind.ASC.equals(inWorkAssignment.getChe().getCheKindEnum())) && (yardBinDropped == null) ? theYard.getBinFromSlot(locationSlot) : yardBinDropped;
		boolean dropInRamp = getIsDropInRamp(binDropped,inUnit);
		boolean followOnRailLoad = getHasFollowOnRailLoadAndSlotIsRail(workInstructions, locationSlot);
		TransferZoneKind transferZoneKind = binDropped != null ? theYard.getTransferZoneKind(binDropped) : TransferZoneKind.NOT_A_TRANSFERZONE;
		boolean isVesselLoadCarryPhaseComplete =  isVesselLoadCarryPhaseComplete(locationType, vsLoad, transferZoneKind,isPlacedOnITV, inWorkInstruction);
		boolean parkInRailTransferZone = TransferZoneKind.RAIL.equals(transferZoneKind);
		boolean isRailLoadCarryCompleteInRampOrWheeledSlot =  getIsRailLoadCarryComplete(inWorkInstruction, dropInRamp, parkInRailTransferZone);

		boolean parkLadenChassisInAscTransferZone = TransferZoneKind.IS_ASC_TRANSFER_ZONE.contains(transferZoneKind) && !CheKind.isStrad(completingChe.getCheKind());
		boolean isInOtherTransferZone = TransferZoneKind.OTHER.equals(transferZoneKind);

		// if a container exists on a truck (chassis) in a collector then check if work instruction is yard and it is only move number in plan
		// if this is truck pre positioning of bare chassis then need to complete carry move if the movement is to a rail Transfer Zone (rail collector)
		//Need to make sure the container is being pre-positioned onto a bare chassis
		boolean truckPrePositioningBareChassis = isTruckPrepositioningBareChassisInRailTZ(inWorkInstruction, transferZoneKind);

		//OTHER is part of the shouldUpdate, but it is also part of the logic to know which move stage and type of container update to make.
		//If it is detected as OTHER, just update the position, don't complete the move.
		boolean shouldUpdateContainerPosition = isRailLoadCarryCompleteInRampOrWheeledSlot ||
				isInOtherTransferZone || followOnRailLoad || truckPrePositioningBareChassis;

		// The move stage stays unchanged for OTHER transfer zones and for drops to a rail transfer
		// point with a follow-on rail load.
		boolean shouldUpdateMoveStage = !isInOtherTransferZone && !getHasFollowOnRailLoadAndDropBinIsRailTp(inUnit, binDropped);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("shouldUpdateMoveStage(%s) = !isInOtherTransferZone(%s) && !getHasFollowOnRailLoadAndDropBinIsRailTp(%s).",
					shouldUpdateMoveStage, isInOtherTransferZone, (getHasFollowOnRailLoadAndDropBinIsRailTp(inUnit, binDropped))));

		// Non-crane CHEs complete the carry phase here; WSVGC and ASC skip this branch and fall
		// through to the other cases even when a carry flag is set.
		if ((isRailLoadCarryPhaseComplete || shouldUpdateContainerPosition || isVesselLoadCarryPhaseComplete || truckPrePositioningBareChassis) && !CRANE_CHES.contains(completingChe.getCheKindEnum())) {
			return processCarryCompleteLoadCompletionData(inWorkAssignment, inUnit, inWorkInstruction,
					locationType, locationID, locationSlot, locOrientation, cartesianPoint, shouldUpdateContainerPosition, shouldUpdateMoveStage);
		} else if (parkLadenChassisInAscTransferZone) {
			return processPlannedLadenChassisToAscTZData(inWorkAssignment, inUnit, inWorkInstruction, locationType, locationID, locationSlot, locOrientation, cartesianPoint);
		} else if (itv != null && AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(locationType)) {
			return processContainerPositionOnCarriage(inUnit, inWorkInstruction, unitAndPosition, itv);
		} else if (StringUtils.isNotBlank(placedOnOTR)) {
			processPlacedOnOTR(inUnit, inWorkInstruction, unitAndPosition, placedOnOTR);
			return Arrays.asList(inUnit);
		} else if ((isRailDischargeAndHasFollowOnYard(workInstructions, locationSlot) && !isFollowOnDispatchedToIgnored(workInstructions))
				|| isFollowOnASCDispatchMove(workInstructions)
				|| WorkInstructionHandler.isSingleMoveRailDischargeBeingDroppedToNotConnectedChassis(workInstructions, locationSlot, _context)) {
			// No return here: after marking the follow-on move carry ready, processing continues
			// to the default completion.
			setFollowOnMoveCarryReady(workInstructions);
		}

		// A one-position lift into a block of type 3 resets the move stage before the default
		// completion.
		if (unitAndPosition != null && unitAndPosition.isOnePositionLift() && 3 == AscUtil.getBlockType(inWorkInstruction.getLocSlot(), _context)) {
			resetMoveStage(inWorkInstruction);
		}

		return processDefaultCompletionData(inWorkAssignment, inUnit, inWorkInstruction, locationType, locationID, locationSlot, locOrientation, cartesianPoint);
	}

	/**
	 * True only for a chassis-like unit (or a non-container unit) planned as a yard move to a yard
	 * location in a rail transfer zone, with exactly one work instruction in its whole plan.
	 */
	public boolean isTruckPrepositioningBareChassisInRailTZ(@NotNull final WorkInstruction inWorkInstruction, @NotNull final TransferZoneKind inTransferZoneKind) {
		final IUnit unit = inWorkInstruction.getUnit();

		if (null == unit) {
			LOGGER.error("Work instruction is not associated with any unit, this is not bare chassis preposition");
			return false;
		}

		if (unit instanceof Container && !((Container) unit).isChassisLike()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Unit is not chassis like so this is not bare chassis work instruction");
			}
			return false;
		}

		if (!TransferZoneKind.RAIL.equals(inTransferZoneKind)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Plan transfer >%s< zone kind is not rail transfer zone", inTransferZoneKind.toLogString()));
			}
			return false;
		}

		if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("This is not bare chassis preposition, plan is not a yard move");
			}
			return false;
		}

		if (!WorkInstructionMoveKind.YARD.equals(inWorkInstruction.getMoveKindEnum())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Work instruction move kind >%s< is not a yard move kind", inWorkInstruction.getMoveKind()));
			}
			return false;
		}

		// The unit's full plan is read inside a read action; any exception it raised is rethrown
		// before the result is used.
		final AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<List<WorkInstruction>> inResult) {
				inResult.setResultValue(unit.getWorkInstructionsByMoveStageAndMoveNumber(EcOperations.this._context));
			}
		};

		final ActionResult<List<WorkInstruction>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		final List<WorkInstruction> workInstructions = actionResult.getResultValue();

		// A null result counts as not a preposition, and so does a plan of more than one move.
		return workInstructions != null && workInstructions.size() == 1;
	}

	/**
	 * Sets the truck dispatch order from the mapped truck position, then places the unit at its
	 * yard position if that validates, else on the truck license; non-container units are left
	 * untouched.
	 */
	private void processPlacedOnOTR(@NotNull IUnit inUnit, @NotNull WorkInstruction inWorkInstruction, UnitAndPosition inUnitAndPosition, String inTruckLicense) {
		String mappedTruckPosition = XmlRdtJposType.getPositionFromPositionType(inUnitAndPosition.getTkps());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("retrieved mapped position type %s  for  position on truck %s with license %s", mappedTruckPosition, inUnitAndPosition.getTkps(), inTruckLicense));
		}
		// A mapped position must parse as a long greater than zero; a non-numeric value throws
		// NumberFormatException.
		boolean isPositionOnTruck = StringUtils.isNotBlank(mappedTruckPosition) && Long.parseLong(mappedTruckPosition) > 0;
		if (!inUnit.isAContainer()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("unit %s is not a container type  hence skipping the position update for OTR ", inUnit.toLogString()));
			}
			return;
		}
		LocOrientation locOrientation = inUnitAndPosition.getLocOrientation();
		if (isPositionOnTruck) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			// The truck position doubles as the CHE dispatch order, e.g. mapped position "2" gives
			// dispatch order 2.
			workExecution.setCheDispatchOrder(Long.parseLong(mappedTruckPosition));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("...setting " + inUnit.toLogString() + " at truck position >" + mappedTruckPosition + "< on external truck with license no %s" + inUnitAndPosition.getTrkl());
			}

			processContainerMovementUpdateTkpsValues(mappedTruckPosition, locOrientation, (Container) inUnit);
		}

		//If validations fail, set the container position on truck license.
		String position = inUnitAndPosition.getPosition();
		// The yard position takes precedence; the truck license is used only when the position is
		// blank or fails validation.
		if (StringUtils.isNotBlank(position) && validateYardPosition(position, inWorkInstruction)) {
			_containerHandler.setContainerPosition(inUnit, inWorkInstruction, locOrientation, position, AbstractXpsYardBin.LOC_TYPE_YARD);
		} else if (StringUtils.isNotBlank(inTruckLicense)) {
			_containerHandler.setContainerPosition(inUnit, inWorkInstruction, locOrientation, inTruckLicense, AbstractXpsYardBin.LOC_TYPE_TRUCK);
		}
	}


	/**
	 * Sets the follow-on move (the second work instruction, or the only one if there is just one) to carry ready.
	 */
	private void setFollowOnMoveCarryReady(@NotNull List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.isEmpty()) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Couldn't find follow on move to set the move stage to carry ready");
			return;
		}
		if (inWorkInstructions.size() == 1 && LOGGER.isTraceEnabled()) {
			LOGGER.trace("Resetting Move Stage for single rail discharge move to Carry Ready by thread: " + Thread.currentThread().getName());
		}
		// With a single work instruction that one move is the follow-on, e.g. a single-move rail
		// discharge; otherwise index 1 is taken.
		WorkInstruction secondWorkInstruction = inWorkInstructions.size() == 1 ? inWorkInstructions.get(0) : inWorkInstructions.get(1);
		WorkExecution workExecution = secondWorkInstruction.getWorkExecution();
		// The stage change is persisted at once through the work execution mapper.
		workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
		IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
		workExecutionMapper.update(workExecution);
	}

	/**
	 * Sets fetch on the work execution of this work instruction and persists it.
	 */
	private void markForFetch(@NotNull WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		workExecution.setSetFetch(inWorkInstruction, _context);
		IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
		workExecutionMapper.update(workExecution);
	}

	/**
	 * True for a known slot and a plan of at least two moves whose first is a rail discharge.
	 */
	private boolean isRailDischargeAndHasFollowOnYard(@NotNull List<WorkInstruction> inWorkInstructions, @Nullable String inSlot) {

		return inSlot != null && getRailDischargeWI(inWorkInstructions) != null;
	}



	/**
	 * True only when the first two planned moves both end in protected bins of the same named
	 * block; fewer than two moves, unknown bins or unnamed blocks give false.
	 */
	private boolean isFollowOnASCDispatchMove(List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.size() < 2) {
			return false;
		}

		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new IllegalStateException("Unable to screen for follow-on ASC moves without a yard model");
		}

		//Get Planned Destination for 1st Work Instruction
		WorkInstruction wi1 = inWorkInstructions.get(0);
		IXpsYardBin bin1 = theYard.getBinFromSlot(wi1.getLocSlot());

		//Get Planned Destination for 2nd Work Instruction
		WorkInstruction wi2 = inWorkInstructions.get(1);
		IXpsYardBin bin2 = theYard.getBinFromSlot(wi2.getLocSlot());

		//If both locations are protected bins and they're in the same block, true.
		if (bin1 != null && bin2 != null) {

			if (!bin1.isProtectedBin() || !bin2.isProtectedBin())
				return false;

			String blockName1 = bin1.getBlock() == null ? null : bin1.getBlock().getBlockName();
			String blockName2 = bin2.getBlock() == null ? null : bin2.getBlock().getBlockName();

			return blockName1 != null && blockName1.equals(blockName2);
		}

		return false;
	}

	/**
	 * Needs at least two moves; only the second one is checked.
	 */
	private boolean isFollowOnDispatchedToIgnored(List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.size() < 2) {
			return false;
		}

		WorkInstruction secondWorkInstruction = inWorkInstructions.get(1);
		return _workInstructionHandler.isDispatchedToIgnoredByECN4(secondWorkInstruction);
	}

	@Nullable
	private WorkInstruction getRailDischargeWI(@NotNull List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.size() < 2) {
			return null;
		}

		WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
		if (!firstWorkInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC)) {
			//In this case we're talking about some other type of move.  Do nothing.
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Detected at least a 2 WI rail discharge, assuming the follow on move should be carry ready. Follow on move is of type %s",
					inWorkInstructions.get(1).getMoveKindEnum()));
		}
		return firstWorkInstruction;
	}

	@Nullable
	private WorkInstruction getPriorRailDischarge(@NotNull WorkInstruction inWorkInstruction) {
		final IUnit unit = inWorkInstruction.getUnit();
		if (unit != null && unit.isAContainer()) {
			List<WorkInstruction> workInstructions = unit.
					getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
			return getRailDischargeWI(workInstructions);
		}
		return null;
	}

	/**
	 * Rail load carry is complete only for an RLOD move dropped in a ramp or a rail transfer zone;
	 * a null work instruction gives false.
	 */
	private boolean getIsRailLoadCarryComplete(@Nullable WorkInstruction inWorkInstruction, boolean inDropInRamp, boolean inParkInRailTransferZone) {
		if (inWorkInstruction == null) {
			return false;
		}
		return WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum()) && (inDropInRamp || inParkInRailTransferZone);
	}

	/**
	 * A drop is in a ramp only when the bin is a logical block whose purpose name equals the RAMP
	 * purpose name.
	 */
	private boolean getIsDropInRamp(@Nullable IXpsYardBin inBinDropped, @NotNull IUnit inUnit) {
		if (inBinDropped == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Drop to null bin for %s assuming not a drop in ramp", inUnit.toLogString()));
			}
			return false;
		}
		XpsLogicalBlock lBlock = inBinDropped.isLogicalBlock() ? (XpsLogicalBlock) inBinDropped : null;
		if (lBlock != null && XpsLogicalBlockPurpose.RAMP.getName().equals(lBlock.getLogicalBlockPurpose())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("received drop in RAMP: %s", inUnit.toLogString()));
			}
			return true;
		}
		return false;
	}

	@NotNull
	private List<IUnit> processCarryCompleteLoadCompletionData(@NotNull WorkAssignment inWorkAssignment, @NotNull IUnit inUnit,
																  @Nullable WorkInstruction inWorkInstruction,
																  @NotNull Character inLocationType, @NotNull String inLocationID,
																  @NotNull String inLocationSlot, @Nullable LocOrientation inLocOrientation,
																  @Nullable Point3D inCartesianPoint, boolean inUpdateContainerPosition,
																  boolean inUpdateMoveStage) {
		if (inWorkInstruction != null) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			if (inUpdateMoveStage) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting %s to have ms CARRY_COMPLETE", inWorkInstruction.toLogString()));
				}
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
			}
			if (inUpdateContainerPosition) {
				// Only containers get a movement update; other units are still returned.
				if (inUnit.isAContainer()) {
					processContainerMovement(inWorkAssignment, (Container)inUnit, inWorkInstruction, inLocationType, inLocationID, inLocationSlot, inLocOrientation, inCartesianPoint);
				}

				return Arrays.asList(inUnit);
			}
		}
		return Collections.emptyList();
	}

}
