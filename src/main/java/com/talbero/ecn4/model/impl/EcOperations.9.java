package com.talbero.ecn4.model.impl;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {
	/**
	 * Matches NOSLOT, NO SLOT, NO_SLOT and NO|SLOT in any letter case. A slot matching this leaves
	 * the stored position fields untouched, but a movement is still recorded.
	 */
	public static final Pattern NO_SLOT_PATTERN = Pattern.compile("^NO[ |_]?SLOT$", Pattern.CASE_INSENSITIVE);
	public static final Pattern VESSEL_PATTERN = Pattern.compile("^VESSEL$", Pattern.CASE_INSENSITIVE);
	private static final Logger LOGGER = Logger.getLogger(EcOperations.class);
	@NotNull
	protected final IEcn4Context _context;
	@NotNull
	private final CarHandler _carHandler;
	@NotNull
	private final ContainerHandler _containerHandler;
	@NotNull
	private final TbdUnitHandler _tbdUnitHandler;

	@NotNull
	private List<IUnit> processPlannedLadenChassisToAscTZData(@NotNull final WorkAssignment inWorkAssignment,
															  @NotNull final IUnit inUnit,
															 @Nullable final WorkInstruction inWorkInstruction,
															 @NotNull final Character inLocationType,
															 @NotNull final String inLocationID,
															 @NotNull final String inLocationSlot,
															 @Nullable final LocOrientation inLocOrientation,
															  @Nullable final Point3D inCartesianPoint) {

		// Without a work instruction nothing is changed and the result is empty.
		if (inWorkInstruction != null) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Setting %s to have ms PLANNED", inWorkInstruction.toLogString()));
			}
			// The move stage is set back to PLANNED before the container position is updated.
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
			if (inUnit.isAContainer()){
				processContainerMovement(inWorkAssignment,(Container)inUnit,inWorkInstruction,
						inLocationType,inLocationID,inLocationSlot,inLocOrientation,inCartesianPoint);
			}
			return Arrays.asList(inUnit);
		}
		return Collections.emptyList();
	}

	@NotNull
	private List<IUnit> processContainerPositionOnCarriage(@NotNull IUnit inUnit,
														   @Nullable WorkInstruction inWorkInstruction,
														   @NotNull UnitAndPosition inUnitAndPosition,
														   @NotNull Che inItv) {
		if (inWorkInstruction != null) {

			String truckPosition ;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("tkps value from inUnitAndPosition %s and container id %s ",
						inUnitAndPosition.getTkps(), inUnit.getEquipmentId()));
			}


			String tkps = XmlRdtJposType.getPositionFromPositionType(inUnitAndPosition.getTkps());

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("retrieved respective position type %s for  %s ", tkps, inUnit.toLogString()));
			}

			// A position of "" or "0" counts as no position, and the slot on the truck is worked
			// out from TRK_SSQ instead. The value -1 turns that lookup off, so the truck position
			// stays blank and nothing is updated.
			if (tkps.isEmpty() || tkps.equals("0")) {
				// No position given: derive it from the TRK_SSQ parameter
				SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
				int trkSSQInt = sharedParameterHandler.getIntEcParameterDefaultZero(EcParameter.TRK_SSQ);
				if (trkSSQInt != -1) {
					truckPosition = TruckOperations.
							getPositionOnTruckByEcParamTRKSSQ(inItv, null, inUnit, _context);
				} else {
					truckPosition = "";
					LOGGER.info(String.format("Skipped to update Truck position since EcParameter >%s< value is >%s<",
							EcParameter.TRK_SSQ.getLiteral(), trkSSQInt));
				}

			}
			else {
				truckPosition = tkps;
			}

			// The position must be numeric from here on. It is parsed as a long for both the
			// dispatch order and the slot on the carriage, so for example "2" gives dispatch order
			// 2 and carriage slot 2.
			if (StringUtils.isNotBlank(truckPosition)) {
				WorkExecution workExecution = inWorkInstruction.getWorkExecution();
				workExecution.setCheDispatchOrder(Long.parseLong(truckPosition));
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("...setting " + inUnit.toLogString() + " at truck position >" +
							truckPosition + "< on " + inItv.toLogString());
				}
				if (inUnit.isAContainer()){
					processContainerMovementUpdateTkpsValues(truckPosition, inUnitAndPosition.getLocOrientation(),(Container)inUnit);
				}
			}
		}
		// The unit is returned even when no work instruction was given and nothing was updated.
		return Arrays.asList(inUnit);
	}

	/**
	 * Records a carriage slot and an optional orientation on the container and attaches a movement
	 * that carries no move info. The mapper hook runs last, so it sees the finished position.
	 */
	private void processContainerMovementUpdateTkpsValues( @NotNull String inTkps,
														  @Nullable LocOrientation inLocOrientation,
														  @NotNull Container inContainer) {

		final ContainerPosition containerPosition = inContainer.getContainerPosition();

		containerPosition.setLocSlotOnCarriage(Long.parseLong(inTkps));
		ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
		containerMovement.setPosition(containerPosition);
		containerMovement.setCorrectionOnly(false);
		containerMovement.setHasMoveInfo(false);

		containerPosition.setMovement(containerMovement);

		if (inLocOrientation != null) {
			containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
		}

		updateContainerPositionMapper(containerPosition);
	}

	/**
	 * Does nothing here. It is a hook for subclasses that need to persist the updated position.
	 */
	protected void updateContainerPositionMapper( @NotNull ContainerPosition inContainerPosition) {
	}

	@NotNull
	private List<IUnit> processDefaultCompletionData(@NotNull final WorkAssignment inWorkAssignment,
													 @NotNull final IUnit inUnit,
													 @NotNull final WorkInstruction inWorkInstruction,
													 @NotNull final Character inLocationType,
													 @NotNull final String inLocationID,
													 @NotNull final String inLocationSlot,
													 @Nullable final LocOrientation inLocOrientation,
													 @Nullable final Point3D inCartesianPoint) {


		if (inUnit.isAContainer()){
			processContainerMovement(inWorkAssignment,(Container)inUnit,inWorkInstruction,
					inLocationType,inLocationID,inLocationSlot,inLocOrientation,inCartesianPoint);
		}
		return Arrays.asList(inUnit);
	}

	public List<IUnit> inventoryLadenChassisLocation( @Nullable final WorkAssignment inITVWorkAssignment,
														@Nullable final IUnit inChassisOrContainer,
														@NotNull final WorkInstruction inWorkInstruction,
														@NotNull final Character inLocationType,
														@NotNull final String inLocationID,
														@NotNull final String inLocationSlot,
														@Nullable final LocOrientation inLocOrientation,
														@Nullable final String inAction) {

		// Both the assignment and the unit are needed. Without them nothing is updated and an
		// empty list is returned.
		if (inITVWorkAssignment != null && inChassisOrContainer != null) {
			Che completingChe = inITVWorkAssignment.getChe();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Request to complete the inventory update for the chekind %s of che %s  ",
						completingChe.getCheKindEnum(), completingChe.toLogString()));
			}

			Container chassisOrContainer = (Container) inChassisOrContainer;
			// Every member of the chassis and unit combo is handled, not only the unit that was
			// passed in.
			List<Container> chassisMatchingUnitCombo = ChassisOperations.validateChassisAndUnitCombo(chassisOrContainer);

			IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();

			final IXpsYardBin yardBin = xpsYardModel != null ? xpsYardModel.getBinFromSlot(inLocationSlot) : null;

			final IXpsYardBlock block = yardBin != null ? yardBin.getBlock() : null;
			final boolean isWheeledSlot = block != null && block.isWheeled();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"validation for wheeled location %s for the slot %s  on action %s",
						isWheeledSlot, inLocationSlot,inAction));
			}
			List<IUnit> unitsList = new ArrayList<>();

			for (Container chassisCombo : chassisMatchingUnitCombo) {
				// Members already in CITC are skipped unless the action is PARK_CHASSIS, so a
				// later completion does not move them again.
				if (!(XpsLogicalBlockPurpose.CITC.name().equals(chassisCombo.getLocSlot()))
						|| XmlRdtActionType.PARK_CHASSIS.getName().equals(inAction)) {

					// The reported slot is used when the action is PARK_CHASSIS, or when the
					// completing CHE is not a truck and this combo member is a chassis not already
					// in CITC. Otherwise the member is placed in the CITC logical block. The &&
					// conditions bind tighter than ||, so PARK_CHASSIS alone is enough to pick the
					// reported slot.
					String locationSlot = (StringUtils.isNotBlank(inAction) &&
							XmlRdtActionType.PARK_CHASSIS.getName().equals(inAction)) ||
							(!CheKind.TRUCK.equals(completingChe.getCheKindEnum()))
									&& !XpsLogicalBlockPurpose.CITC.toString().equals(chassisCombo.getLocSlot())
									&& chassisCombo.isChassisLike()
									? inLocationSlot : XpsLogicalBlockPurpose.CITC.name();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("updating the location as %s for equipment %s " +
										"with che job step  action %s  for che "  +  "%s ",
								locationSlot, chassisCombo.getEquipmentId(), inAction, completingChe.getNaturalKey()));
					}
					// Each member is reloaded by its equipment id. Members that cannot be found
					// are left out of the returned list.
					final Container ladenChassis = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisCombo.getEquipmentId()));

					if (ladenChassis != null) {

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Found the chassis %s  for the che %s and unit combo value for chassis is %s ",
									ladenChassis.getEquipmentId(), completingChe.toLogString(), ladenChassis.getUnitCombo()));
						}
						processContainerMovement(inITVWorkAssignment,ladenChassis,inWorkInstruction,
								inLocationType,inLocationID,
								locationSlot,inLocOrientation,null);

						unitsList.add(ladenChassis);
					}
				} else if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("container %s of type chassis %s is already inventoried to logical block so skipping further update ",
							chassisOrContainer.getEquipmentId(), chassisOrContainer.isChassisLike()));
				}
			}
			return unitsList;
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Not able to update the location CIT for chassis as no workassignments found for the workinstruction %s  ",
						inWorkInstruction.toLogString()));
			}
		}

		return Collections.emptyList();
	}


	public void inventoryLocationForBareChassis( @Nullable final WorkAssignment inITVWorkAssignment, final Container inChassis,@Nullable final WorkInstruction inWorkInstruction,
							@NotNull final Character inLocationType,
							@NotNull final String inLocationSlot) {
		// The position update and the mapper write run inside one write action. Any exception
		// raised inside it is rethrown to the caller by throwExceptionIfExists.
		AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(ActionResult<Void> inResult) {


				IXpsYardModel xpsYardModel = EcOperations.this._context.getStorageIndexManager().getYardModel();
				// Without a yard model the location id becomes an empty string.
				String yardCode = xpsYardModel != null ? xpsYardModel.getYardCode() : "";
				if (EcOperations.LOGGER.isDebugEnabled()) {
					EcOperations.LOGGER.debug(String.format("Found yard code %s and yard model %s while updating chassis %s location ",
							yardCode, xpsYardModel, inChassis.getEquipmentId()));
				}
				EcOperations.this.processContainerMovement(inITVWorkAssignment, inChassis, inWorkInstruction,
						inLocationType, yardCode, inLocationSlot, null,null);

				IContainerPositionMapper containerPositionMapper = EcOperations.this._context.getContainerPositionMapper();
				ContainerPosition containerPosition = inChassis.getPosition();
				containerPositionMapper.update(containerPosition);
			}

		};
		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}



	private void processContainerMovement(
			WorkAssignment inWorkAssignment,
			Container inContainer,
			WorkInstruction inWorkInstruction,
			Character inLocationType,
			String inLocationID,
			String inLocationSlot,
			LocOrientation inLocOrientation,
			Point3D inCartesianPoint) {

		final ContainerPosition containerPosition = inContainer.getPosition();
		// Location type, id, slot, coordinates, assignment key and orientation change only when a
		// real slot is given. The movement below is built either way, so a NO SLOT completion
		// still records who put the unit and when.
		if (!NO_SLOT_PATTERN.matcher(inLocationSlot).matches()) {
			containerPosition.setLocType(inLocationType);

			containerPosition.setLocId(inLocationID);
			containerPosition.setLocSlot(inLocationSlot);
			containerPosition.setLocPdsCoordinates(inCartesianPoint);
			if (inWorkAssignment != null) {
				containerPosition.setWorkAsssignmentPkey(inWorkAssignment.getAllFields().getPKey());
			}
			updateLocOrientation(inLocOrientation, inWorkInstruction, containerPosition);
		}
		ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
		containerMovement.setPosition(containerPosition);
		containerMovement.setCorrectionOnly(false);
		containerMovement.setHasMoveInfo(false);
		Che che = inWorkAssignment != null ? inWorkAssignment.getChe() : null;
		containerMovement.setCompletedByAutomatedEquipment(che != null &&
				CheKind.isAutomatedEquipment(che.getCheKind()));
		// With a work instruction, the movement takes its move details from that instruction.
		// Without one, the put CHE, the put time and the point of work are filled in here.
		if (inWorkInstruction != null) {
			containerMovement.setHasMoveInfo(true);
			containerMovement.setWorkInstruction(inWorkInstruction, _context);
		} else {
			if (che != null) {
				containerMovement.setCheIndexPut(che.getCheId());
			}
			containerMovement.setTimePut(TimeUtils.getCurrentTime());
			PointOfWork pow = che != null ? che.getPow() : null;
			if (pow != null) {
				containerMovement.setWiPow(pow.getName());
			} else if (che != null) {
				Pool pool = che.getPool();
				List<PointOfWork> pows = pool.getPointOfWorks(_context);
				// A pool's point of work is used only when it is unambiguous. With zero or
				// several, the movement gets no point of work.
				if (pows.size() == 1) {
					containerMovement.setWiPow(pows.get(0).getName());
				}
			}
		}
		containerPosition.setMovement(containerMovement);
	}

	/**
	 * An orientation given by the caller always wins. Without one, the work instruction's
	 * orientation is used only once its confirmed stage is at or after PUT_COMPLETE. The position
	 * is changed only when there is a new value that differs from the stored one.
	 */
	private void updateLocOrientation(@Nullable LocOrientation inLocOrientation,
									  @Nullable WorkInstruction inWorkInstruction,
									  @NotNull ContainerPosition inContainerPosition) {
		Long updateLongLocOrientation = null;
		// Orientation is taken from the instruction only after the put is confirmed. Before that,
		// the instruction's orientation may not yet describe where the unit actually is.
		if (inLocOrientation == null) {
			if ((inWorkInstruction != null) &&
					(WorkExecutionMoveStage.PUT_COMPLETE.isBeforeOrEqual(inWorkInstruction.getWorkExecution().getConfMoveStageEnum()))) {
				updateLongLocOrientation = inWorkInstruction.getLocOrientation();
			}
		} else {
			updateLongLocOrientation = (long) inLocOrientation.toSerialValue();
		}
		Long previousLongLocOrientation = inContainerPosition.getLocOrientation();
		if ((updateLongLocOrientation != null) &&
				(updateLongLocOrientation != previousLongLocOrientation)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("LocOrientation updated from >%s< to >%s< for >%s<",
						previousLongLocOrientation != null ? previousLongLocOrientation : "null",
						updateLongLocOrientation,
						inWorkInstruction.toLogString()
				));
			}
			inContainerPosition.setLocOrientation(updateLongLocOrientation);
		}
	}

	/**
	 * Records a put that has no work instruction. The CHE, if given, supplies the put CHE, the
	 * point of work and the automated-equipment flag. The put time is always the current time.
	 */
	public void processUndispatchedContainerMovement(
			Che inChe,
			Container inContainer,
			Character inLocationType,
			String inLocationID,
			String inLocationSlot,
			LocOrientation inLocOrientation,
			Point3D inCartesianPoint) {

		final ContainerPosition containerPosition = inContainer.getPosition();
		if (!NO_SLOT_PATTERN.matcher(inLocationSlot).matches()) {
			containerPosition.setLocType(inLocationType);
			// A "???" slot reported with the truck location type is placed in the yard instead
			final String NO_SLOT = "???";
			if (NO_SLOT.equals(inLocationSlot) && AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocationType)) {
				LOGGER.warn(String.format("Setting the location Type as Yard for the NO_SLOT park .. Originally location type as %s",containerPosition.getLocType()));
				containerPosition.setLocType(AbstractXpsYardBin.LOC_TYPE_YARD);
			}
			containerPosition.setLocId(inLocationID);
			containerPosition.setLocSlot(inLocationSlot);
			containerPosition.setLocPdsCoordinates(inCartesianPoint);
			if (inLocOrientation != null) {
				containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
			}
		}
		ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
		containerMovement.setPosition(containerPosition);
		containerMovement.setCorrectionOnly(false);
		containerMovement.setHasMoveInfo(false);
		Che che = inChe != null ? inChe : null;
		containerMovement.setCompletedByAutomatedEquipment(che != null &&
				CheKind.isAutomatedEquipment(che.getCheKind()));
		if (che != null) {
			containerMovement.setCheIndexPut(che.getCheId());
		}
		containerMovement.setTimePut(TimeUtils.getCurrentTime());
		PointOfWork pow = che != null ? che.getPow() : null;
		if (pow != null) {
			containerMovement.setWiPow(pow.getName());
		} else if (che != null) {
			Pool pool = che.getPool();
			List<PointOfWork> pows = pool.getPointOfWorks(_context);
			if (pows.size() == 1) {
				containerMovement.setWiPow(pows.get(0).getName());
			}
		}
		containerPosition.setMovement(containerMovement);
	}

	/**
	 * Container lookup comes first, then TBD unit. Returns null and logs an error when neither is
	 * found.
	 */
	@Nullable
	private IUnit getUnitFromEquipmentID(@NotNull final String inEquipmentID){
		final Container container = _containerHandler.
				getContainerByNaturalKey(ContainerNaturalKey.get(inEquipmentID));
		if(container != null){
			return container;
		}
		final TbdUnit tbdUnit = _tbdUnitHandler.getTbdUnitByNaturalKey(TbdUnitNaturalKey.get(inEquipmentID));
		if(tbdUnit != null){
			return tbdUnit;
		}
		LOGGER.error(String.format("Could not find container or TBD unit from equipment ID %s", inEquipmentID));
		return null;
	}

	/**
	 * Builds the location type, id and slot. The starting values come from the first work
	 * instruction if there is one, otherwise from the completion data, and the type defaults to
	 * yard. A reported slot then overrides them in this order: valid yard position, NO SLOT,
	 * VESSEL, VESSEL???, rail follow-on, rail car slot, and finally a reroute check.
	 */
	private TripleValue<Character, String, String> getPositionAttributes(
			@NotNull final WorkAssignment.CompletionData inCompletionDataElement,
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@Nullable final String inSlot,
			@Nullable final IPositionRefiner inPositionRefiner) throws Ecn4Exception {
		WorkInstruction firstWorkInstruction = inWorkInstructions.isEmpty() ? null : inWorkInstructions.get(0);

		Character locationType = firstWorkInstruction != null ? firstWorkInstruction.getLocType() : inCompletionDataElement.getLocationType();
		String locationID = firstWorkInstruction != null ? firstWorkInstruction.getLocId() : inCompletionDataElement.getLocationID();
		String locationSlot = firstWorkInstruction != null ? firstWorkInstruction.getLocSlot() : inCompletionDataElement.getLocationSlot();
		if (locationType == null) {
			locationType = AbstractXpsYardBin.LOC_TYPE_YARD;
		}

		if (inSlot != null) {
			if (validateYardPosition(inSlot, firstWorkInstruction)) {
				// A rail car slot stays rail only if the starting type was already rail. Otherwise
				// the slot is treated as yard.
				if (_carHandler.isValidRailCarSlot(inSlot) && AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locationType)) {
					locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
				} else {
					locationType = AbstractXpsYardBin.LOC_TYPE_YARD;

					IXpsYardBin bin = getYardBinFromSlot(inSlot);

					PositionableHandler positionableHandler = new PositionableHandler(_context);
					// A logical block with a known purpose takes its location type from that
					// purpose rather than plain yard.
					if (!positionableHandler.isBinOfLogicalPurposeType(bin, XpsLogicalBlockPurpose.UNKNOWN) && bin instanceof XpsLogicalBlock) {
						XpsLogicalBlock xpsLogicalBlock = (XpsLogicalBlock) bin;
						final String logicalBlockPurpose = xpsLogicalBlock.getLogicalBlockPurpose();
						locationType = XpsLogicalBlockPurpose.getLocationTypeFromName(logicalBlockPurpose);
					}
				}
			} else if (NO_SLOT_PATTERN.matcher(inSlot).matches()) {
				// This second match only repeats the check above, and it always succeeds at this
				// point.
				Matcher m = NO_SLOT_PATTERN.matcher(inSlot);
				if(m.matches()){
					locationType = AbstractXpsYardBin.LOC_TYPE_TRUCK;
				}
			}
			else if (VESSEL_PATTERN.matcher(inSlot).matches()){
				// Keep the position taken from the work instruction or the completion data
				return new TripleValue<>(locationType, locationID, locationSlot);
			}else if ("VESSEL???".equalsIgnoreCase(inSlot)){
				if(LOGGER.isDebugEnabled() && firstWorkInstruction != null){
					LOGGER.debug("Updating position of " + firstWorkInstruction.getContainer().toLogString() + " to VESSEL???");
				}
				return new TripleValue<>(locationType, locationID, "VESSEL???");
			} else if (getHasFollowOnRailLoadAndSlotIsRail(inWorkInstructions, inSlot) && !AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locationType)) {
				// Assume the slot is a rail car position
				if (LOGGER.isDebugEnabled() && firstWorkInstruction != null) {
					LOGGER.debug(String.format("Slot position %s assumed to be completing to rail car pos for %s",inSlot,
							firstWorkInstruction.getContainer().toLogString()));
				}
				locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
			} else if (_carHandler.isValidRailCarSlot(inSlot)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Slot position completing to rail car position %s", inSlot));
				}
				locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
			} else {
				// Reached when the slot is none of the recognised forms; the check happens before
				// the slot is stored.
				validateReroute(locationType, inSlot);
			}

			// Every branch that falls through here stores the reported slot as given.
			locationSlot = inSlot;

			// A yard slot always takes the current yard code as its id, when a yard model is
			// loaded.
			if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locationType)) {
				IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
				if (theYard != null) {
					locationID = theYard.getYardCode();
				}
			}
		}

		// The refiner runs last, so it sees the final slot whether that slot came from the report
		// or from the starting values.
		if (inPositionRefiner != null) {
			locationSlot = inPositionRefiner.refine(locationSlot);
		}
		TripleValue<Character, String, String> positionAttributes = new TripleValue<Character, String, String>(locationType, locationID, locationSlot);
		return positionAttributes;
	}

}
