package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.CheTrailerPayload;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"OverloadedMethodsWithSameNumberOfParameters", "OverloadedMethodsWithoutOverrides", "OverloadedVarargsMethod", "UnusedDeclaration"})
public class EcOperations {

	@NotNull protected final IEcn4Context _context;
	@NotNull private final CheHandler _cheHandler;
	@NotNull private final ContainerHandler _containerHandler;
	@NotNull private final WorkInstructionHandler _workInstructionHandler;
	@NotNull private final WorkAssignmentHandler _workAssignmentHandler;
	@NotNull private final Dispatcher _dispatcher;

	private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

	public boolean updateWorkAssignmentForBareChassisPark(@NotNull WorkAssignment inCurrentWorkAssignment, @NotNull Che inWorkChe,
														  @Nullable CheECState inEcState, @Nullable String inChassisParkingPosition, @NotNull List<UnitAndPosition> inUnitAndPositions) {
		boolean isParkingBareChassis;
		// Only the first unit is checked. A bare park needs an attached trailer, at least one
		// unit, and a bare chassis first in the list.
		if (inEcState != null && inEcState.isTrailerAttached() && !inUnitAndPositions.isEmpty() && inUnitAndPositions.get(0).isBareChassis()) {
			// An empty or null parking position counts as not parking, and the work assignment
			// status is left untouched.
			if (StringUtils.isNotEmpty(inChassisParkingPosition)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s Set parked bare chassis %s at %s", inWorkChe.toLogString(), inEcState.getAttachedChassisId(), inChassisParkingPosition));
				}
				isParkingBareChassis = true;
				// The raw status and its timestamp are set together, so the time always matches
				// the latest status change.
				inCurrentWorkAssignment.setRawStatus("PARKED_BARE_CHASSIS");
				inCurrentWorkAssignment.setLastRawStatusUpdate(new Date());
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s Empty or invalid parking position for %s", inWorkChe.toLogString(), inEcState.getAttachedChassisId()));
				}
				isParkingBareChassis = false;
			}
		} else {
			// The values for the log are worked out only when debug is on. Either the unit list or
			// the EC state may be missing here, hence the "undefined" fallbacks.
			if (LOGGER.isDebugEnabled()){
				String chassisStatus;
				String chassisID;
				String parkingPosition;
				String trailerStatus;
				if (!inUnitAndPositions.isEmpty() && inEcState != null){
					chassisStatus = inUnitAndPositions.get(0).isBareChassis() ? "is bare Chassis" : "not bare";
					chassisID = inEcState.getAttachedChassisId();
					parkingPosition = inUnitAndPositions.get(0).getPosition();
					trailerStatus = inEcState.isTrailerAttached() ? "attached" : "not attached";
				} else {
					chassisStatus = "undefined";
					chassisID = "undefined";
					parkingPosition = "undefined";
					trailerStatus = "undefined";
				}
				LOGGER.debug(String.format("Assuming not bare park: Trailer is %s, unit and position %s and %s, %s, chassis %s", trailerStatus,
					inUnitAndPositions.isEmpty() ? "empty" : "not empty at " + parkingPosition,
					chassisStatus, inWorkChe.toLogString(), chassisID));
			}
			isParkingBareChassis = false;
		}
		return isParkingBareChassis;
	}

	protected void setITVLastPosition(@NotNull Che inWorkChe, @NotNull Container inContainer, @NotNull List<WorkInstruction> inCurrentWorkInstructions) {
		String toLocSlot = inContainer.getPosition().getLocSlot();
		Character toQual = inContainer.getPosition().getLocType();
		CheECState workCheECState = inWorkChe.getECState();
		if (toQual != null && AbstractXpsYardBin.LOC_TYPE_YARD.equals(toQual)) {
			//Only update the last yard position when the move is not to or from a CARMG block
			CARMGHandler carmgHandler = new CARMGHandler(_context);
			if (carmgHandler.getMoveDirection(inCurrentWorkInstructions).equals(CarmgDirectionKind.NotToOrFromCARMGBlock)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting last yard pos of %s to be %s", inWorkChe.toLogString(), toLocSlot));
				}
				workCheECState.setLastYardPosition(toLocSlot);
				// Last put is taken from the last position before that position is updated, so it
				// keeps the previous value.
				workCheECState.setLastPut(workCheECState.getLastPosition());
			}
		} else {
			// The move is not to the yard. If it came from the yard, that source slot becomes the
			// last yard position and the destination becomes the last put.
			ContainerPosition position = inContainer.getContainerPosition();
			Character fromQual = position.getPreviousLocType();
			if (fromQual != null && AbstractXpsYardBin.LOC_TYPE_YARD.equals(fromQual)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Container position %s is not a yard position, updating %s to container from position %s", toLocSlot, inWorkChe.toLogString(), position.getPreviousLocSlot()));
				}
				workCheECState.setLastYardPosition(position.getPreviousLocSlot());
				workCheECState.setLastPut(toLocSlot);
			}
		}
	}

	private void processITVWorkChe(@NotNull Che inWorkChe, @NotNull Date inCurrentTime, @NotNull List<WorkInstruction> inCurrentWorkInstructions,
									@NotNull List<IUnit> inUnits) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Completing " + inWorkChe.toLogString());
		}
		CheECState workCheECState = inWorkChe.getECState();
		// The CHE is set to idle first. A CHE that asked to quit is made unavailable only after
		// its last job has been recorded.
		workCheECState.setJobStepStateEnum(JobStepStatus.IDLE);
		if (!inUnits.isEmpty()) {
			IUnit firstUnit = inUnits.get(0);
			if (firstUnit.isAContainer()) {
				Container firstContainer = (Container) firstUnit;
				// Only a container as the first unit updates the last positions. Bare chassis and
				// other non-container units leave them unchanged.
				setITVLastPosition(inWorkChe, firstContainer, inCurrentWorkInstructions);
			}
		}
		if (!inCurrentWorkInstructions.isEmpty()) { //Only set the reference when there's a WI to reference
			WorkInstruction firstWI = inCurrentWorkInstructions.get(0);
			workCheECState.setLastWorkInstructionReference(firstWI.getKey());
		}
		workCheECState.setTimeCompleteLastJob(inCurrentTime);
		if (workCheECState.getCheStatusEnum() == CheStatus.WANT_TO_QUIT) {
			workCheECState.setCheStatusEnum(CheStatus.UNAVAILABLE);
		}
		workCheECState.setLastTime(inCurrentTime);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("...successfully completed " + inWorkChe.toLogString());
		}
	}

	// Returns null unless the WI is a vessel load with a twin companion for the put that holds a
	// container.
	private WorkInstruction getValidVesselLoadTwinContainer(@NotNull WorkInstruction inWorkInstruction) {
		if (!WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum())) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...Not a vessel load move %s..", inWorkInstruction.toLogString()));
			}
			return null;
		}
		WorkInstruction twinCompanionWI = _workInstructionHandler.getTwinCompanionForPut(inWorkInstruction);
		if (twinCompanionWI == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...No Twinned WorkInstruction found %s..", inWorkInstruction.toLogString()));
			}
			return null;
		}
		Container twinnedContainer = twinCompanionWI.getContainer();
		if (twinnedContainer == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...No twinned Companion container is null for the WI %s..", inWorkInstruction.toLogString()));
			}
			return null;
		}
		return twinCompanionWI;
	}

	private void processPlacedOnITV(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull Che inTargetChe,
								  @NotNull Set<CheNaturalKey> inSourceCheKeyRefreshScreen, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
		Container chassis = getChassisFromUnitAndPositions(inUnitAndPositions, inTargetChe);
		// The payload is built around the chassis when one can be resolved from the first unit.
		// Otherwise it is built around the CHE itself.
		CheTrailerPayload targetPayload = chassis != null ? CheTrailerPayload.getInstanceBasedOnChassis(chassis, inTargetChe, _context) : CheTrailerPayload.getInstanceBasedOnChe(inTargetChe, _context);
		targetPayload.add(inSourceWorkInstruction);
		WorkAssignment targetWorkAssignment = targetPayload.getWorkAssignment();
		if (inSourceWorkInstruction.getUnit() != null) {
			for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
				// Only units whose container id matches the source WI's container get their
				// carriage position (tkps) updated.
				if (unitAndPosition.getContainer() != null && inSourceWorkInstruction.getContainer().isAContainer() &&
					inSourceWorkInstruction.getContainer().getEquipmentId().equals(unitAndPosition.getContainer().getEquipmentId())) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Request to update the tkps value %s  for container id %s", unitAndPosition.getTkps(), unitAndPosition.getContainer().getEquipmentId()));
					}
					processContainerPositionOnCarriage(inSourceWorkInstruction.getUnit(), inSourceWorkInstruction, unitAndPosition, inTargetChe);
				}
			}
		}
		// When the WI is already planned on the target payload, nothing needs moving between
		// assignments, so the swap and undispatch steps are skipped.
		if (targetPayload.plannedKeysView().contains(inSourceWorkInstruction.getKeyHolder())) {
			//The WI is already planned on the target payload; just move it into carried state
			markAsCarried(inSourceWorkInstruction, inTargetChe);
			return;
		}
		WorkAssignment sourceWorkAssignment = _workAssignmentHandler.getWorkAssignment(inSourceWorkInstruction, true);
		SwapOperations swapOperations = new SwapOperations(_context);
		if (sourceWorkAssignment != null) {
			// Source and target are the same assignment, so there is nothing to swap. This return
			// comes before markAsCarried, so the WI is not marked carried on this path.
			if (sourceWorkAssignment.equalsByKey(targetWorkAssignment)) {
				return;
			}
			Container sourceChassis = getChassisFromWorkAssignment(sourceWorkAssignment);
			CheTrailerPayload sourcePayload = sourceChassis != null ? CheTrailerPayload.getInstanceBasedOnChassis(sourceChassis, sourceWorkAssignment.getChe(), _context) : CheTrailerPayload.getInstanceBasedOnChe(sourceWorkAssignment.getChe(), _context);
			//Remove the WI from the source payload before the swap
			Iterators.removeIf(sourcePayload.getPlanned().iterator(), new Predicate<WorkInstruction>() {
				@Override
				public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
					return inWorkInstruction != null && inWorkInstruction.equalsByKey(inSourceWorkInstruction);
				}
			});
			// Checking the target CHE comes before any undispatch, so a failure here leaves the
			// source assignment as it was.
			_dispatcher.validateCheAvailable(targetPayload.getChe(), true);
			undispatchWorkInstructionLeaveMoveStage(sourceWorkAssignment, inSourceWorkInstruction);
			// The flag is named for the new case but holds SWAP_TO_EXISTING_WA when the target
			// already has an assignment, and SWAP_TO_NEW_WA when one is created just below.
			boolean swapToNewAssignment = targetWorkAssignment != null ? SwapOperations.SWAP_TO_EXISTING_WA : SwapOperations.SWAP_TO_NEW_WA;
			if (targetWorkAssignment == null) {
				targetWorkAssignment = createNewWorkAssignment(targetPayload.getChe(), true, targetPayload.placedKeysView());
			} else {
				validateAndDispatchITVWorkAssignment(targetWorkAssignment, inSourceWorkInstruction);
			}
			swapOperations.resetWorkAssignmentDetails(sourceWorkAssignment, targetWorkAssignment, swapToNewAssignment, SwapOperations.PLANNED_WORK_ASSIGNMENT);
			//Move source WI's from source payload to target payload
			moveSourceWorkInstructions(targetPayload, targetWorkAssignment, sourceWorkAssignment, sourcePayload);
			markAsCarried(inSourceWorkInstruction, inTargetChe);
			// The source assignment may be left with no work after the move. It is undone only
			// after the swap and carry, so the target already holds everything it needs.
			if (shouldUndoWorkAssignment(sourceWorkAssignment.getChe(), sourceWorkAssignment, targetWorkAssignment)) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Undoing Work Assignment %s", sourceWorkAssignment.toLogString()));
				}
				undoWorkAssignment(sourceWorkAssignment, false);
			}
			// Both the source and target CHE screens are queued for refresh, because the move
			// changed what each one shows.
			CheNaturalKey cheNaturalKey = sourcePayload.getChe().getNaturalKey();
			inSourceCheKeyRefreshScreen.add(cheNaturalKey);
			inSourceCheKeyRefreshScreen.add(targetWorkAssignment.getChe().getNaturalKey());
		} else {
			if (targetWorkAssignment != null) {
				if (targetPayload.carriedKeysView().isEmpty()) {
					//First carry onto this payload: start a new work assignment, keeping a vessel load twin companion if there is one
					WorkInstruction twinCompanionWI = getValidVesselLoadTwinContainer(inSourceWorkInstruction);
					// Without a vessel load twin companion the old target assignment is undone.
					// With one it is kept, and its planned WIs are moved onto the new assignment
					// below.
					if (twinCompanionWI == null) {
						undoWorkAssignment(targetWorkAssignment, true);
					}
					//Limit the new assignment to the ASC drop WI if a truck is required for it
					String inModule = AscUtil.getWorkInstructionModule(inSourceWorkInstruction, _context);
					IUnit unit = inSourceWorkInstruction.getUnit();
					WorkInstruction ascDropWI = unit != null ? getWIForAscDrop(inModule, unit) : null;
					boolean truckRequiredForJob = ascDropWI != null && isTruckRequiredForJob(ascDropWI);
					// When a truck is required for the ASC drop, the new assignment covers only
					// that WI's key. Otherwise it covers every WI already placed on the payload.
					WorkAssignment newWorkAssignment = createNewWorkAssignment(targetPayload.getChe(), true, truckRequiredForJob
							? ImmutableSet.of(ascDropWI.getKeyHolder())
							: targetPayload.placedKeysView());
					if (twinCompanionWI != null) {
						// The iterator's remove is used so the planned list can shrink while it is
						// being walked. Each entry is then undispatched before the twin companion
						// is dispatched.
						Iterator<WorkInstruction> it = targetPayload.getPlanned().iterator();
						while (it.hasNext()) {
							WorkInstruction targetWorkInstruction = it.next();
							it.remove();
							undispatchWorkInstruction(newWorkAssignment, targetWorkInstruction);
						}
						dispatchToITVWorkAssignment(newWorkAssignment, twinCompanionWI);
					}
				} else {
					//This code path is for Tandem Twin lifts.
					Che dispatchedChe = targetWorkAssignment.getChe();
					// Check to see if the Che is in a location where it is allowed to perform a tandem twin lift.
					validateTTEligible(inSourceWorkInstruction, dispatchedChe);
					// Every planned WI is cleared off the assignment so that only the newly
					// carried WI of the tandem twin stays dispatched.
					Iterator<WorkInstruction> it = targetPayload.getPlanned().iterator();
					while (it.hasNext()) {
						WorkInstruction targetWorkInstruction = it.next();
						it.remove();
						undispatchWorkInstruction(targetWorkAssignment, targetWorkInstruction);
					}
					dispatchToITVWorkAssignment(targetWorkAssignment, inSourceWorkInstruction);
				}
			} else {
				WorkAssignment newWorkAssignment = createNewWorkAssignment(targetPayload.getChe(), true, targetPayload.placedKeysView());
				swapOperations.resetWorkAssignmentDetails(null, newWorkAssignment, SwapOperations.SWAP_TO_NEW_WA, SwapOperations.NO_PLANNED_WORK_ASSIGNMENT);
			}
			markAsCarried(inSourceWorkInstruction, inTargetChe);
		}
	}

	public void processPlacedOnOTR(@NotNull List<WorkInstruction> inPlacedWorkInstructions, @NotNull String inTruckLicense, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
		// An empty list is logged and ignored. The unit positions are not used on the OTR path.
		if (inPlacedWorkInstructions.isEmpty()) {
			LOGGER.error(String.format("Placed null work instructions on %s", inTruckLicense));
			return;
		}
		for (WorkInstruction sourceWorkInstruction : inPlacedWorkInstructions) {
			processPlacedOnOTR(sourceWorkInstruction, inTruckLicense);
		}
	}

	private void processPlacedOnOTR(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull String inTargetChe) {
		markAsOTVCarried(inSourceWorkInstruction, inTargetChe);
	}

	@Nullable
	private Container getChassisFromWorkAssignment(@NotNull WorkAssignment inSourceWorkAssignment) {
		Che sourceITV = inSourceWorkAssignment.getChe();
		//Only tractor-trailers have an attached chassis
		if (sourceITV != null && CheKind.isTT(sourceITV.getCheKind())) {
			CheECState cheECState = sourceITV.getECState();
			String chassisID = cheECState.getAttachedChassisId();
			if (chassisID != null && !chassisID.isEmpty()) {
				return _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
			} else {
				return null;
			}
		}
		return null;
	}
	
	@Nullable
	private Container getChassisFromUnitAndPositions(@NotNull List<UnitAndPosition> inUnitAndPositions, @NotNull Che inTargetChe) {
		if (inUnitAndPositions.isEmpty()) {
			return null;
		}
		UnitAndPosition firstUnitAndPosition = inUnitAndPositions.get(0);
		String chassisID = _cheHandler.getChassisId(firstUnitAndPosition, inTargetChe);
		if (chassisID != null && !chassisID.isEmpty()) {
			return _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
		} else {
			return null;
		}
	}

	protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction, @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
		WorkExecution sourceWorkExecution = inSourceWorkInstruction.getWorkExecution();
		WorkAssignment sourceWorkAssignment = sourceWorkExecution.getItvWorkAssignment();
		if (sourceWorkAssignment == null) {
			LOGGER.error(String.format("Cannot Set ITV location - Place onto %s , %s has no ITV work assignment", inITV.toErrorString(), sourceWorkExecution.toErrorString()));
			return;
		}
		boolean isComplete = sourceWorkExecution.isComplete();
		boolean checkFromPosition = XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition);
		String slot;
		Character locType;
		// The XOR picks the move's source when exactly one holds: a from-position on an incomplete
		// move, or a to-position on a complete move. Both true or both false falls through to the
		// requested position.
		if (checkFromPosition ^ isComplete) {
			//From position on an incomplete move, or to position on a complete one: use the source of the move
			slot = inSourceWorkInstruction.getFromLocSlot(_context);
			locType = inSourceWorkInstruction.getFromLocType();
		} else {
			//Otherwise take the slot and loc type for the requested position from the WI
			QuadrupleValue<String, Character, String, EquipBasicLengthEnum> positionRet = _workInstructionHandler.getSlotAndLocType(inSourceWorkInstruction, inPosition);
			slot = positionRet.getFirst();
			locType = positionRet.getSecond();
		}
		// Truck and CHE slots are swapped for the quay position on a discharge, or for the
		// container's slot otherwise. A missing container gives an empty string.
		String tweakedSlot = tweakSlotIfOnChe(slot, locType, inSourceWorkInstruction);

		String ppos = WorkInstructionHandler.getPPOsWithoutCraneLane(inSourceWorkInstruction, tweakedSlot, locType, null, _context);

		if (ppos == null) {
            LOGGER.error(String.format("Cannot Set ITV location - Place onto %s , has null ppos", inITV.toErrorString()));
            return;
        }
		// A slot passed in as an ASC transfer zone position takes priority over the computed ppos.
		String tzPosition = TruckOperations.isASCTransferZonePosition(inSlot, _context) ? inSlot : ppos;
		if (tzPosition == null) {
			LOGGER.error(String.format("Unable to apply location update for %s because the supplied slot was null", inITV.toErrorString()));
			return;
		}
		// A yard location is not applied when it lands on a protected position.
		if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType) && AscUtil.isProtectedPosition(tzPosition, _context)) {
			LOGGER.error(String.format("Cannot update ITV %s location to protected location %s", inITV.toErrorString(), tzPosition));
			return;
		}
		applyLocationUpdate(inITV, sourceWorkAssignment, tzPosition);
	}

	private String tweakSlotIfOnChe(@NotNull String inSlot, @NotNull Character inLocType, @NotNull WorkInstruction inSourceWorkInstruction) {
		if (!AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType) && !AbstractXpsYardBin.LOC_TYPE_CHE.equals(inLocType)) {
			return inSlot;
		}
		if (WorkInstructionMoveKind.DSCH.equals(inSourceWorkInstruction.getMoveKindEnum())) {
			//Use the fully qualified quay position if the slot is on an ITV
			return _workInstructionHandler.getQuayPosName(inSourceWorkInstruction, _context);
		} else {
			Container container = inSourceWorkInstruction.getContainer();
			//Use the container location if this is an ITV or Truck slot
			return container != null ? container.getLocSlot() : "";
		}
	}

	protected void applyLocationUpdate(@NotNull Che inITV, @NotNull WorkAssignment inSourceWorkAssignment, @NotNull String inTZPosition) {
		CheHandler cheHandler = CheHandler.getCheHandler(inITV, _context);
		// Job step state is deliberately not changed here. Only the location is updated.
		cheHandler.applyLocationUpdateDontSetJBSS(inITV, inSourceWorkAssignment, inTZPosition);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s last position set to be %s", inITV.toLogString(), inTZPosition));
		}
	}
}
