/*
 * Reads a map payload naming a container and its ASC destination (bay type, block, bay, cell and
 * tier) and returns a case-insensitive copy of that map with transfer point fields added. A first
 * read action finds the container and builds the destination slot string. For landside or
 * waterside bays, transformTP then runs a second read action: it writes the container's fields
 * under its slot index, the decoded destination position and a status that getTPStatus works out,
 * and getTPStatus may marry a chassis found at a landside position. After that action, the code
 * may wait for a chassis to appear, and road moves get a transaction key and vehicle type.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.util.CaseInsensitiveHashMap;

public class TransferPointfromPayload extends AbstractTransformer {
	@Override
	protected Object doTransform(Object inSrc, String inEncoding) throws TransformerException {
        // The returned object is this copy, not inSrc, and the payload must be a Map or the cast
        // fails.
        final CaseInsensitiveHashMap values = new CaseInsensitiveHashMap((Map)inSrc);
        final IEcn4Context ecn4Context = MuleUtils.getEcn4Context();

        // Domain lookups run inside the read action, and the container leaves it only as a
        // replicate made by DomainObjectHandler.replicate(container, 0) inside run.
        ActionResult<TripleValue<Container, String, AscBayType>> actionResult =
			new AbstractReadAction<TripleValue<Container, String, AscBayType>>(ecn4Context) {
				@Override
				protected void run(ActionResult<TripleValue<Container, String, AscBayType>> inResult) {
					final String containerId = (String) values.get("CONTAINER_ID");
					final String destBayType = (String) values.get("DEST_BAY_TYPE");
					final String destBlock = (String) values.get("DEST_BLOCK");
					final String destBay = (String) values.get("DEST_BAY");
					final String destCell = (String) values.get("DEST_CELL");
					final String destTier = (String) values.get("DEST_TIER");
					// Builds the destination slot string from the five DEST_ fields; the same
					// string is later decoded again by AscPosition.create in transformTP and
					// getTPStatus.
					final String destPosition = AscPosition.toNavisLocSlot(destBayType, destBlock, destBay, destCell, destTier, ecn4Context);
					final AscBayType destAscBayType = AscBayType.fromXmlRdtString(destBayType);
					ContainerHandler containerHandler = new ContainerHandler(ecn4Context);
					Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(containerId));
					TripleValue<Container, String, AscBayType> tpValue = new TripleValue<Container, String, AscBayType>(DomainObjectHandler.replicate(container, 0), destPosition, destAscBayType);
					inResult.setResultValue(tpValue);
				}
			}.execute();
		
		// Any exception recorded by the read action is rethrown here, before the result value is
		// read.
		actionResult.throwExceptionIfExists();
		TripleValue<Container, String, AscBayType> resultValue = actionResult.getResultValue();
		if (resultValue != null) {
			final Container container = resultValue.getFirst();
			final String destLoc = resultValue.getSecond();
			final AscBayType ascBayType = resultValue.getThird();
			// If any of the three values is null, the copied map is returned with no fields added.
			if (container != null && destLoc != null && ascBayType != null) {
				transformTP(container, destLoc, ascBayType, values, ecn4Context);
			}
		}
		return values;
	}

	private void transformTP(
		@NotNull final Container inContainer,
		@NotNull final String inDestLoc,
		@NotNull final AscBayType inDestBayType,
		@NotNull final CaseInsensitiveHashMap inMap,
		@NotNull final IEcn4Context inContext) {

		// Only landside and waterside bay types get transfer point fields. CONTAINER_IDX is
		// written before the action runs, so it stays in the map even if the action fails.
		if (AscBayType.isLandSideBayType(inDestBayType) || AscBayType.isWaterSideBayType(inDestBayType)) {
			inMap.put("CONTAINER_IDX", "C");		
			ActionResult<DoubleValue<WorkInstruction, AscTransferPointStatusEnum>> actionResult1 =
				new AbstractReadAction<DoubleValue<WorkInstruction, AscTransferPointStatusEnum>>(inContext) {
					@Override 
					protected void run(ActionResult<DoubleValue<WorkInstruction, AscTransferPointStatusEnum>> inResult) throws Ecn4Exception {
						// The container's next work instruction drives the truck attributes, the
						// status and the slot index read below.
						WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);

						TripleValue<AscVehicleType, String, String> truckAttrs =
							AscUtil.getTruckAttrs(workInstruction, null, null, inContext);

						// getTPStatus runs before any container field is written, and for a
						// landside position with a chassis it marries the chassis as a side
						// effect.
						AscTransferPointStatusEnum statusEnum = getTPStatus(workInstruction, inDestLoc, inContext);

                        Integer index = AscUtil.getWorkInstructionIndexInTP(workInstruction, inContext);
                        List<WorkInstruction> workInstructions = AscUtil.getWorkInstructions(workInstruction, true, inContext);

                        // The result is only logged and does not change the map.
                        boolean isLastContainerProcessed = AscUtil.isLastContainerProcessed(workInstructions);
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Is last container processed ? %s, index %s", isLastContainerProcessed ? "Yes" : "No", index));
                        }

						// The work instruction's gate position wins over the third truck
						// attribute, and a blank value counts as absent: gate "B" with truck "F"
						// gives "B", while a blank gate with truck "F" gives "F".
						String positionOnTruck = StringUtils.isNotBlank(truckAttrs.getThird()) ? truckAttrs.getThird() : null;
						String gatePositionOnTruck = workInstruction != null ? workInstruction.getGatePositionOnTruck() : null;
						String containerPositionOnTruck = StringUtils.isNotBlank(gatePositionOnTruck) ? gatePositionOnTruck : positionOnTruck;

						// index is the container's slot (1 to 4) on the transfer point
						switch (index) {
							case 1:
								inMap.put("CONTAINER1_ID", inContainer.getEquipmentId());
								inMap.put("CONTAINER1_ISO", inContainer.getEquipmentType());
								inMap.put("CONTAINER1_TRK_POS", containerPositionOnTruck);
								inMap.put("CONTAINER1_LENGTH_CM", AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
								inMap.put("CONTAINER1_HEIGHT_CM", AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
								inMap.put("CONTAINER1_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext));
								// Integer.valueOf parses the weight's string form, so that form
								// must be a whole number.
								inMap.put("CONTAINER1_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
								break;
							case 2:
								inMap.put("CONTAINER2_ID", inContainer.getEquipmentId());
								inMap.put("CONTAINER2_ISO", inContainer.getEquipmentType());
								inMap.put("CONTAINER2_TRK_POS", containerPositionOnTruck);
								inMap.put("CONTAINER2_LENGTH_CM", AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
								inMap.put("CONTAINER2_HEIGHT_CM", AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
								inMap.put("CONTAINER2_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext));
								inMap.put("CONTAINER2_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
								break;
							case 3:
								inMap.put("CONTAINER3_ID", inContainer.getEquipmentId());
								inMap.put("CONTAINER3_ISO", inContainer.getEquipmentType());
								inMap.put("CONTAINER3_TRK_POS", containerPositionOnTruck);
								inMap.put("CONTAINER3_LENGTH_CM", AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
								inMap.put("CONTAINER3_HEIGHT_CM", AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
								inMap.put("CONTAINER3_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext));
								inMap.put("CONTAINER3_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
								break;
							case 4:
								inMap.put("CONTAINER4_ID", inContainer.getEquipmentId());
								inMap.put("CONTAINER4_ISO", inContainer.getEquipmentType());
								inMap.put("CONTAINER4_TRK_POS", containerPositionOnTruck);
								inMap.put("CONTAINER4_LENGTH_CM", AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
								inMap.put("CONTAINER4_HEIGHT_CM", AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
								inMap.put("CONTAINER4_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext));
								inMap.put("CONTAINER4_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
								break;
							// Any index outside 1 to 4 is logged, no CONTAINERn fields are
							// written, and the position and status fields below are still set.
							default:
								LOGGER.error(String.format("Invalid index %d", index));
								break;
						}

						// Any basic length other than BASIC40, including null, is treated as
						// BASIC20 when the destination string is decoded into block, bay, cell and
						// tier.
						EquipBasicLengthEnum basicLengthEnum = AscUtil.determineBasicLength(inContainer.getNominalLength(inContext));
						EquipBasicLengthEnum basicLength = EquipBasicLengthEnum.BASIC40.equals(basicLengthEnum) ? EquipBasicLengthEnum.BASIC40 : EquipBasicLengthEnum.BASIC20;
						IAscPosition ascPosition = AscPosition.create(inDestLoc, basicLength, inContext);
						inMap.put("BLOCK", ascPosition.getStackBlock());
						inMap.put("BAY_TYPE", ascPosition.getBayType());
						inMap.put("BAY", ascPosition.getRow());
						inMap.put("CELL", ascPosition.getCol());
						inMap.put("TIER", ascPosition.getTier());
						
						// STATUS holds the enum's ordinal, so reordering
						// AscTransferPointStatusEnum constants changes the number sent.
						inMap.put("STATUS", statusEnum.ordinal());

						inResult.setResultValue(new DoubleValue<WorkInstruction, AscTransferPointStatusEnum>(DomainObjectHandler.replicate(workInstruction, 0), statusEnum));
					}
				}.execute();
		
			// Rethrows a failure from the second action; after this, the map may already hold
			// fields written before the failure.
			actionResult1.throwExceptionIfExists();
			DoubleValue<WorkInstruction, AscTransferPointStatusEnum> resultValue1 = actionResult1.getResultValue();
			assert resultValue1 != null;
			final WorkInstruction workInstruction = resultValue1.getFirst();
			// A missing status falls back to OccupiedByContainer, which skips the chassis wait.
			AscTransferPointStatusEnum statusEnum = resultValue1.getSecond() != null ? resultValue1.getSecond() : AscTransferPointStatusEnum.OccupiedByContainer;
			// With no work instruction, the map keeps the fields written so far and gets no
			// chassis, vehicle type or tranGkey fields.
			if (workInstruction == null) {
				return;
			}

			// if OccupiedByContainerOnChassisOrCassette, then wait for wi unit to be married to chassis.
			if (AscTransferPointStatusEnum.OccupiedByContainerOnChassisOrCassette.equals(statusEnum)) {
				// Ecn4Util.waitForEvent repeats the check with the 1*1000 and 60*1000 timing
				// arguments and returns whether it succeeded. If it never succeeds, processing
				// continues without chassis fields.
				boolean bUpdatedChassis = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						// The unit is fetched again from the work instruction on each check, so
						// the loop can see a chassis assigned after the marriage.
						IUnit unit = workInstruction.getUnit();
						if (unit != null && unit.isAContainer()) {
							Container container = (Container) unit;
							String chassis = container.getChassis();

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Waiting for domain update to get chassis information for <" + container.getNaturalKey() + ">");
							}

                            // TODO: assume only one chassis. process more chassis if present.
							if (StringUtils.isNotBlank(chassis)) {
								List<String> chassisIds = new ArrayList<String>();
								chassisIds.add(chassis);
								inMap.put("chassisIds", chassisIds);
								inMap.put("CHASSIS1_ID", chassis);
								
								inMap.put("VEHICLE_TYPE", AscVehicleType.UTR.getXmlRdtString());
									
								return true;
							}
						}

						return false;
					}
				}, 1 * 1000, 60 * 1000);

				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Chassis married %s ", bUpdatedChassis ? "Yes" : "No"));
				}
			}

			// For RECV and DLVR moves, OTR replaces any UTR vehicle type set during the chassis
			// wait, and a tranGkey of null or 0 is stored as null.
			if (ROAD_MOVES.contains(workInstruction.getMoveKindEnum())) {
				Long tranGkey = workInstruction.getTranGkey();
				inMap.put("tranGkey", tranGkey != null && !tranGkey.equals(0L) ? tranGkey : null);
				inMap.put("VEHICLE_TYPE", AscVehicleType.OTR.getXmlRdtString());
			}
		}
	}

	/**
	 * Returns a status other than OccupiedByContainer only for a LANDSIDE position with a work
	 * instruction, so waterside positions always get OccupiedByContainer. A chassis at the
	 * position leads to a marriage attempt, giving OccupiedByContainerOnChassisOrCassette on OK
	 * and OccupiedByContainer otherwise. With no chassis, DLVR gives OccupiedByRoadTruck only if
	 * more than one work instruction exists and some move is uncompleted, else UnOccupied, so a
	 * DLVR with a single instruction is always UnOccupied. RECV gives OccupiedByRoadTruck, and any
	 * other move kind gives OccupiedByContainer.
	 */
	protected AscTransferPointStatusEnum getTPStatus(
		@Nullable final WorkInstruction inWorkInstruction,
		@NotNull final String inDestLoc, @NotNull final IEcn4Context inContext) {

        // Here the basic length comes from the position itself, while transformTP derives it from
        // the container's nominal length.
        EquipBasicLengthEnum basicLength = AscUtil.determineBasicEquipmentLengthByPosition(inDestLoc, inContext);
        IAscPosition ascPosition = AscPosition.create(inDestLoc, basicLength, inContext);
        AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());

        if (AscBayType.LANDSIDE.equals(ascBayType) && inWorkInstruction != null) {
			// if chassis present at position, then marry the container with that chassis.
			Container chassisAtLocation = ChassisOperations.getFirstChassisFromPosition(inDestLoc, inContext);
            if (chassisAtLocation != null) {
				XmlRdtError xmlRdtError = marryChassisFromPosition(inWorkInstruction, chassisAtLocation, inDestLoc, inContext);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Chassis Marry %d-%s", xmlRdtError.getId(), xmlRdtError.getDescription()));
				}

				if (XmlRdtErrorCode.OK.getId() == xmlRdtError.getId()) {
					return AscTransferPointStatusEnum.OccupiedByContainerOnChassisOrCassette;
				}
			} else {
				WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
				if (WorkInstructionMoveKind.DLVR.equals(moveKind)) {
					List<WorkInstruction> allWorkInstructionList = AscUtil.getWorkInstructions(inWorkInstruction, true, inContext);
					boolean areThereUncompletedMoves = (allWorkInstructionList.size() > 1) &&
							AscUtil.areThereAnyUncompletedMoves(allWorkInstructionList);
					AscTransferPointStatusEnum statusEnum = areThereUncompletedMoves ? AscTransferPointStatusEnum.OccupiedByRoadTruck :
							AscTransferPointStatusEnum.UnOccupied;
					return statusEnum;
				} else if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
					return AscTransferPointStatusEnum.OccupiedByRoadTruck;
				}
			}
		}
    	
    	return AscTransferPointStatusEnum.OccupiedByContainer;
	}
	
	/**
	 * Marries the given chassis to the work instruction's container at the position through the
	 * default chassis validator from the context's extension registry. The returned XmlRdtError id
	 * is compared with XmlRdtErrorCode.OK by the caller.
	 */
	private XmlRdtError marryChassisFromPosition(
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final Container inChassisFromPosition,
			@NotNull final String inPosition,
			@NotNull final IEcn4Context inContext) {
		IExtensionManager<IChassisValidator> chassisValidationManager = inContext.getExtensionManagerRegistry().getChassisValidationManager();
		IChassisValidator chassisValidator = chassisValidationManager.getDefault(inContext);
		final Container container = inWorkInstruction.getContainer();
		return chassisValidator.marryChassis(inChassisFromPosition.getNaturalKey(), Arrays.asList(container), inPosition);
	}

    /**
     * Move kinds treated as road moves, which get OTR as vehicle type and a tranGkey in
     * transformTP.
     */
    public static final Collection<WorkInstructionMoveKind> ROAD_MOVES = 
		EnumSet.of(WorkInstructionMoveKind.RECV, WorkInstructionMoveKind.DLVR);
    private static final Logger LOGGER = Logger.getLogger(TransferPointfromPayload.class);
}
