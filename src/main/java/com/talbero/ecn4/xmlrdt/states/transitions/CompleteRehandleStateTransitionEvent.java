/*
 * Completes a manual rehandle for a CHE by moving each container named in the incoming XML-RDT
 * message to the slot the operator entered. perform first resolves the CHE and the containers in a
 * read action, turning each entered position into a final slot and handing back replicated copies.
 * It then applies the moves in a separate write action that re-reads the current version of each
 * container. Moves whose next work instruction is a SHFT are not inventoried at that point; they
 * are collected as instruction-to-slot pairs and later completed, each in its own temporary work
 * assignment, before the CHE's original work is reassigned. After the moves, the containers are
 * cleared from the payload and the rehandle state attributes are reset.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleNotNullableValue;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtDoorDirection;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.RehandleEventGenerator;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.RefIDPosition;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 * Moves rehandled containers to the entered slot and completes the rehandle. This state transition does not care how
 * the rehandle got into the spreader.
 */
public class CompleteRehandleStateTransitionEvent extends AbstractRehandleStateTransitionEvent
{

	/**
	 * Package-private constructor that sets the inherited rehandle type to MANUAL_REHANDLE for
	 * every instance.
	 */
	CompleteRehandleStateTransitionEvent() {
		_rehandleType = RehandleType.MANUAL_REHANDLE;
	}

	/**
	 * Runs in a fixed order. A read action validates the message and resolves the CHE and target
	 * slots. A write action then applies the inventory moves. Only after that succeeds are the
	 * payload, state attributes and job step updated and the deferred SHFT instructions completed.
	 * A missing CONTEXT, MESSAGE or CHE name raises IllegalArgumentException before any work is
	 * done. A blank first position name is reported as NO_POSITION_SPECIFIED.
	 */
	@Override
	public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("Performing complete rehandle transition action from [%s] to [%s]...", inFrom, inTo));
		}
		IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}
		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null)
		{
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}
		// Checked here and again in validateActionResult, which throws the same
		// IllegalArgumentException.
		CheNaturalKey cheName = message.getCheName();
		if (cheName == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CHE attribute");
		}
		EcOperations ecOperations = new EcOperations(context);
		// Only the first container's position is checked here; the position of each container is
		// checked again in updateInventory.
		String slotName = message.getFirstContainerPositionName();

		if (StringUtils.isBlank(slotName))
		{
			throw new XmlRdtStateTransitionException(
					XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED,null),
					true
			);
		}

		// The CHE and containers returned here are replicated copies made inside a read action;
		// the write action later fetches their current versions.
		ActionResult<DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>>> actionResult =
				validateActionResult(message, context);

		// Handles any failure the read action recorded before getResultValue is used below, with
		// CANNOT_UPDATE_INVENTORY as the error code and this text as the log message.
		handleInputException(actionResult,
				"Error processing complete rehandle request",XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);

		DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>> result = actionResult.getResultValue();
		Che che = result.getFirst();
		ImmutableList<UnitAndPosition> unitAndPositions = result.getSecond();

		// The result pairs the natural keys of the moved containers with the SHFT work
		// instructions deferred to their entered slots.
		ActionResult<DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>>> postInventoryActionResult = doInventory(unitAndPositions,che,inStateContext);
		// If any container failed, execution stops here, so the payload, state attributes and job
		// step are left untouched.
		postInventoryActionResult.throwExceptionIfExists();

		DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>> resultvalue = postInventoryActionResult.getResultValue();
		assert resultvalue != null;

		Set<AbstractNaturalKey<? extends IDomainObject>> containerNaturalKeys = resultvalue.getFirst();
		assert containerNaturalKeys != null;
		// Removes the moved containers from the payload kept in the state context, using the keys
		// gathered after each move.
		PayloadSummary.clearRehandledContainerFromPayload(containerNaturalKeys, inStateContext);

		// Clears the rehandled container ids stored for this CHE so a later request starts without
		// them.
		XmlRdtHelper.clearStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, context);

		markJobStepStateTransition(cheName, context);

		// SHFT work instructions collected during inventory are completed to their entered slots here.
		Map<WorkInstruction, String> rehandlingWISlot = resultvalue.getSecond();
		// A null map is replaced with an empty one, so the helper only has to handle the empty
		// case, where it just logs.
		handleRehandleShiftWorkInstructions(che, rehandlingWISlot != null ? rehandlingWISlot : Collections.<WorkInstruction, String>emptyMap(), ecOperations, context);

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("...performed complete rehandle transition action from [%s] to [%s]", inFrom, inTo));
		}

		// checkForRehandle runs only when at least one container was moved; with an empty list the
		// CHE's work assignment is not looked up.
		if ((unitAndPositions != null) && (!unitAndPositions.isEmpty()))
		{
			WorkAssignment workAssignment = Ecn4Util.lookupCheWorkAssigment(che, context);
			checkForRehandle(che, workAssignment, context);
		}

		// Runs last, after all inventory and work-assignment changes, and is never reached if an
		// earlier step threw.
		AcceptContainerOperations.clearAcceptContainerAttributes(message.getCheName(), context);
	}


	/**
	 * Applies the validated moves in one write action and returns the moved container keys
	 * together with the deferred SHFT instructions and their slots. The first container that is
	 * missing, fails validation or fails to inventory stops the loop. Its error is stored on the
	 * action result instead of thrown, and perform raises it.
	 */
	private ActionResult<DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>>> doInventory(final ImmutableList<UnitAndPosition> inUnitAndPositions,final Che inChe, @NotNull final IStateContext inStateContext) {

		final IEcn4Context inContext = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (inContext == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final EcOperations ecOperations = new EcOperations(inContext);

		AbstractAction<DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>>> postInventoryAction = new AbstractWriteAction<DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>>>(inContext)
		{
			@Override
			protected void run(ActionResult<DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>>> inResult)
			{
				// The builders collect results across iterations and are built only after every
				// container has been processed.
				ImmutableSet.Builder<AbstractNaturalKey<? extends IDomainObject>> containerNaturalKeyBuilder = new ImmutableSet.Builder<>();
				ImmutableMap.Builder<WorkInstruction, String> rehandlingWILocSlotBuilder = new ImmutableMap.Builder<>();

				for (UnitAndPosition containerAndPosition : inUnitAndPositions)
				{
					Container replicatedContainer = containerAndPosition.getContainer();

					// The read action builds a UnitAndPosition with a null container for an
					// unknown id; such an entry stops the loop with NO_EQUIPMENT_FOUND.
					if(replicatedContainer == null)
					{
						XmlRdtStateTransitionException xmlRdtStateTransitionException = new XmlRdtStateTransitionException(
								XmlRdtError.create(XmlRdtErrorCode.NO_EQUIPMENT_FOUND,null),
								true);
						inResult.setException(xmlRdtStateTransitionException);
						return;
					}
					// The container from the read action is a replica, so its live version is
					// fetched inside this write action before it is changed.
					Container container = containerHandler.getRequiredCurrentVersion(replicatedContainer);

					try
					{
						updateInventory(ecOperations, container, containerAndPosition, rehandlingWILocSlotBuilder, inChe, inContext);
					}
					catch (XmlRdtStateTransitionException xmlRdtSTException)
					{
						inResult.setException(xmlRdtSTException);
						return;
					}
					catch (Exception e)
					{
						inResult.setException(new XmlRdtStateTransitionException(
								XmlRdtError.create(XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,e,e.getCause() != null ? e.getCause().getMessage() : e.getMessage())
						));
						return;
					}
					// Fetched again after the move, so the event, the flag reset and the collected
					// key all use the container as it now stands.
					Container currentContainer = containerHandler.getRequiredCurrentVersion(container);

					// Passes no work assignment, so the CHE's current EC event work assignment is
					// not changed by this MNRH event.
					CompleteRehandleStateTransitionEvent.this.registerEcEvent(inChe, currentContainer, null, inStateContext);
					containerHandler.clearIsInventoriedByCheKnowingTheContainer(inChe, currentContainer);
					containerNaturalKeyBuilder.add(currentContainer.getNaturalKey());
				}

				Map<WorkInstruction, String> rehandlingWILocSlotReturn = rehandlingWILocSlotBuilder.build();

				if(rehandlingWILocSlotReturn == null)
				{
					rehandlingWILocSlotReturn = Collections.emptyMap();
				}

				Set<AbstractNaturalKey<? extends IDomainObject>> containerNaturalKeys = containerNaturalKeyBuilder.build();
				DoubleValue<Set<AbstractNaturalKey<? extends IDomainObject>>, Map<WorkInstruction, String>> returnDoubleValue = new DoubleValue<>(containerNaturalKeys, rehandlingWILocSlotReturn);
				inResult.setResultValue(returnDoubleValue);
			}
		};

		return postInventoryAction.execute();
	}


	/**
	 * Moves one container to its entered slot. On a vessel, the container is inventoried directly
	 * when it has no next work instruction or that instruction is still PLANNED; otherwise the
	 * move is only logged. Elsewhere, the location type is derived from the slot and the slot is
	 * validated. A next instruction of kind SHFT is only recorded in the builder for later
	 * completion; any other case is inventoried now and the rehandle count is updated. Both
	 * non-vessel cases update the transfer point.
	 */
	private void updateInventory(EcOperations inEcOperations, @NotNull Container inContainer, @NotNull UnitAndPosition inUnitAndPosition, @NotNull ImmutableMap.Builder<WorkInstruction, String> inRehandlingWILocSlotBuilder, Che inChe, IEcn4Context inContext) throws Ecn4Exception, MuleException {

		String enteredPosition = inUnitAndPosition.getPosition();

		// A blank position is rejected with NO_POSITION_SPECIFIED, and doInventory stores this
		// exception unchanged.
		if (enteredPosition == null || StringUtils.isBlank(enteredPosition))
		{
			XmlRdtStateTransitionException xmlRdtStateTransitionException = new XmlRdtStateTransitionException(
					XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED,null),
					true);
			throw xmlRdtStateTransitionException;
		}

		// Slots are matched in upper case
		String updatedSlot = enteredPosition.toUpperCase();

		LocOrientation locOrientation = inUnitAndPosition.getLocOrientation();
		Character locType = inContainer.getLocType();
		assert locType != null;
		String locSlot = inContainer.getLocSlot();
		assert locSlot != null;

		if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType))
		{
			WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);
			if (workInstruction != null)
			{
				// Only the work execution's move stage decides here; any stage other than PLANNED
				// leaves the container where it is.
				WorkExecutionMoveStage moveStage = workInstruction.getWorkExecution().getMoveStageEnum();
				if (WorkExecutionMoveStage.PLANNED.equals(moveStage))
				{
					inEcOperations.inventoryContainerOnVessel(inChe, inContainer, updatedSlot, locOrientation, getMoveKind());
				}
				else
				{
					// We don't inventory it unless its moveStage is PLANNED.
					LOGGER.warn(String.format("%s not inventoried on vessel because move stage is %s", inContainer.toLogString(),
							moveStage));
				}
			}
			else
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(String.format("Update inventory with no move associated with %s with location type %c",
							inContainer.toLogString(), locType));
				}
				inEcOperations.inventoryContainerOnVessel(inChe, inContainer, updatedSlot, locOrientation, getMoveKind());
			}
		}
		else
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("Allow inventory of %s with location type %c", inContainer.toLogString(),
						locType));
			}
			// Looked up before the location type is derived, because getLocType receives it.
			WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);

			//Change locType based on current slot name
			locType = getLocType(updatedSlot, locType, workInstruction, inEcOperations);

			// Validate the entered slot position
			validateSlotPosition(updatedSlot, locType, inContainer, inEcOperations, inContext);

			// A SHFT instruction is not inventoried here; its slot is kept so
			// handleRehandleShiftWorkInstructions can complete it after the write action.
			if (workInstruction != null && workInstruction.getMoveKindEnum() != null && workInstruction.getMoveKindEnum().equals(WorkInstructionMoveKind.SHFT))
			{
				inRehandlingWILocSlotBuilder.put(workInstruction, updatedSlot);
			}
			else
			{
				inEcOperations.inventoryContainer(inChe, Arrays.asList(inContainer), updatedSlot, locOrientation, null, getMoveKind(), false);
				// Runs after each direct inventory, so for three such containers it is called
				// three times.
				updateWorkInstructionRehandleCount(inChe, inContext);
			}

			// Runs for SHFT and non-SHFT moves alike, with a null work instruction when the
			// container has none.
			AscUtil.updateTransferPoint(workInstruction, inContainer, updatedSlot,AscTransferPointStatusEnum.OccupiedByContainer,inContext);
		}
	}

	/**
	 * Validates the request in a read action and returns a replicated CHE with one UnitAndPosition
	 * per message container, in message order. Problems with individual containers are stored on
	 * the result rather than thrown, so the mapping still runs for every container. An unknown CHE
	 * throws from run.
	 */
	private ActionResult<DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>>> validateActionResult(XmlRdtMessageWrapper inMessage, @NotNull IEcn4Context inContext)
	{

		// When the message carries no form id, the CHE F1 delay is ignored in the job step check.
		boolean ignoreCheF1Delay = inMessage.getFormId() == null;
		final CheNaturalKey cheName = inMessage.getCheName();
		if (cheName == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CHE attribute");
		}

		final ContainerNaturalKey containerID = inMessage.getFirstContainerId();

		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		AbstractAction<DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>>> validateInventoryAction = new
				AbstractReadAction<DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>>>(inContext)
				{
					@Override
					protected void run(ActionResult<DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>>> inResult) throws XmlRdtStateTransitionException
					{
						// Checked first, before the CHE or any container is resolved.
						checkJobStepStateTransition(cheName, ignoreCheF1Delay, inContext);

						CheHandler cheHandler = new CheHandler(inContext);
						Che che = cheHandler.getCheByNaturalKey(cheName);
						if (che == null)
						{
							throw new XmlRdtStateTransitionException(
									XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName),
									true);
						}

						// Lists.transform is lazy, so copyOf is what actually runs the mapping,
						// once per container, inside this read action.
						ImmutableList<UnitAndPosition> unitAndPositions =
								ImmutableList.copyOf(
										Lists.transform(inMessage.getContainers(), new Function<XmlRdtContainer, UnitAndPosition>()
										{
											@Override
											public UnitAndPosition apply(@NotNull XmlRdtContainer inXmlRdtContainer)
											{
												ContainerNaturalKey containerNaturalKey =
														ContainerNaturalKey.get(inXmlRdtContainer.getEquipmentId());
												Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);


												// container position to be used
												XmlRdtContainerPosition xmlRdtContainerPosition = inXmlRdtContainer.getPosition();
												assert xmlRdtContainerPosition != null : "container position can not be 'null'";

												XmlRdtDoorDirection doorDirection = xmlRdtContainerPosition.getDoorDirection();
												LocOrientation locOrientation =
														doorDirection != null ? LocOrientation.fromString(doorDirection.getXmlRdtString()) : null;

												String position = xmlRdtContainerPosition.getPositionName();

												if (container == null)
												{
													inResult.setException(new XmlRdtStateTransitionException(
															XmlRdtError.create(
																	XmlRdtErrorCode.UNKNOWN_CONTAINER,
																	null,
																	containerID
															)
													));
													// The entry has no container and no position;
													// doInventory stops on it with NO_EQUIPMENT_FOUND.
													return new UnitAndPosition.Builder(null,null,null,inContext)
															.locOrientation(locOrientation)
															.build();
												}
												// Resolves the entered position against the
												// container's current slot; see getUpdatedSlot for
												// how shorter entries are expanded.
												String updatedSlot = getUpdatedSlot(
																container,
																container.getLocType(),
																container.getLocSlot(),
																position,
																inContext
														);

												// Entering the slot the container already occupies
												// is recorded as CANNOT_UPDATE_INVENTORY, but an
												// entry is still built for it.
												if(updatedSlot.equals(container.getLocSlot())){
													if(LOGGER.isDebugEnabled()){
														LOGGER.debug(String.format("No inventory performed, since the container current position %s is same as planned position, for the container %s",updatedSlot,container.toLogString()));
													}
													inResult.setException(new XmlRdtStateTransitionException(
															XmlRdtError.create(
																	XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,
																	null,
																	containerID
															)
													));
												}

												// A replica is returned because the object is used
												// after the read action ends; doInventory re-reads
												// the current version from it.
												Container replicatedContainer = (Container) container.replicate(0);


												return new UnitAndPosition.Builder(replicatedContainer,
														updatedSlot,
														null,
														inContext)
														.locOrientation(locOrientation)
														.build();
											}
										}));

						DoubleNotNullableValue<Che, ImmutableList<UnitAndPosition>> result =
								new DoubleNotNullableValue<>(
										(Che) che.replicate(0),
										unitAndPositions);

						inResult.setResultValue(result);
					}
				};

		return validateInventoryAction.execute();
	}

	/**
	 * Turns the entered position into a full slot name. An entry of at least three characters that
	 * is shorter than the current slot is read as a column and tier, which are combined with the
	 * ref id of the container's current position. For example, with a seven-character current
	 * slot, a five-character entry is expanded, while a two- or seven-character entry is used as
	 * typed. If the current slot is blank, the entry cannot be split, or the lookup gives null,
	 * the entered text is returned unchanged.
	 */
	private String getUpdatedSlot(Container inContainer, Character inLocType, String inLocSlot, String inEnteredPositionUpperCase, IEcn4Context inContext)
	{
		PositionHandler positionHandler = new PositionHandler(inContext);
		EquipBasicLengthEnum basicLength = inContainer.getNominalLength(inContext).getBasicLength();
		final String locId = inContainer.getLocId();
		// Locates the container's current position from its location type, location id, slot and
		// basic length; the entered column and tier are applied to this ref id below.
		String positionRefId = positionHandler.getPositionRefId(inLocType, locId, inLocSlot, basicLength);

		String updatedSlot;

		// Container position length
		int slotNameLength = inEnteredPositionUpperCase.length();
		// container slot position(planned)  length
		int containerPosLength = inLocSlot.length();


		if(StringUtils.isNotBlank(inLocSlot)){
			if(slotNameLength >= 3 && slotNameLength < containerPosLength){
				String[] colAndTier = XpsYardModel.getColAndTierFromPosition(inEnteredPositionUpperCase);

				// Either part missing means the entry could not be split into column and tier, so
				// the fallback to the entered text applies.
				if(colAndTier[0] == null || colAndTier[1] == null)
				{
					updatedSlot = null;
				}
				else
				{
					RefIDPosition newRefID = RefIDPosition.create(positionRefId, colAndTier[0], colAndTier[1]);
					updatedSlot = positionHandler.getSlotNameByRefID(newRefID);
				}

			}else{
				updatedSlot = inEnteredPositionUpperCase;
			}
		}else{
			updatedSlot = null;
		}


		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("Updated Position is %s", updatedSlot));
		}

		return updatedSlot == null ? inEnteredPositionUpperCase : updatedSlot;
	}

	/**
	 * Raises an MNRH rehandle EC event for the CHE and container. When a work assignment is given,
	 * it is first stored as the CHE's current EC event work assignment key.
	 */
	protected void registerEcEvent(@NotNull Che inChe, @NotNull Container inCurrentRehandle, @Nullable WorkAssignment inWorkAssignment, @NotNull IStateContext inStateContext)
	{
		RehandleEventGenerator eventGenerator = new RehandleEventGenerator();
		if(inWorkAssignment != null)
		{
			inChe.setCurrentEcEventWANaturalKey(inWorkAssignment.getNaturalKey());
		}
		eventGenerator.createRehandleEcEvent("MNRH", inChe, inCurrentRehandle, inStateContext);
	}

	// Completes each rehandle SHFT work instruction in its own work assignment, then restores the CHE's current work.
	private void handleRehandleShiftWorkInstructions(@NotNull final Che inChe, @NotNull Map<WorkInstruction, String> inRehandleWILocSlot, @NotNull final EcOperations inEcOperations, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException
	{
		try
		{
			if (!inRehandleWILocSlot.isEmpty())
			{
				WorkAssignment currentWorkAssignment = Ecn4Util.lookupCheWorkAssigment(inChe, inContext);
				if (currentWorkAssignment == null)
				{
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(String.format("No WorkAssignment found for the CHE %s, so skipping Rehandle SHIFT WI ", inChe.toLogString()));
					}
					return;
				}

				// Captured before the undo below so the same instructions can be put back in a new
				// assignment at the end.
				List<WorkInstruction> currentWorkInstructions = getWorkInstructions(currentWorkAssignment, inContext);
				if (currentWorkInstructions == null)
				{
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(String.format("No Work Instructions found for the CHE %s, so skipping Rehandle SHIFT WI ", inChe.toLogString()));
					}
					return;
				}

				// Undo the current WorkAssignment so the rehandle WIs can be completed first.
				inEcOperations.undoWorkAssignment(currentWorkAssignment, false);

				// Reset the CHE status to working.
				CheECState ecState = inChe.getECState();
				ecState.setCheStatusEnum(CheStatus.WORKING);

				for (Map.Entry<WorkInstruction, String> rehandleWILoc : inRehandleWILocSlot.entrySet())
				{

					// Each deferred instruction gets a new assignment that holds only that
					// instruction, which is then completed to its entered slot.
					WorkAssignment rehandleWorkAssignment = inEcOperations.createNewWorkAssignment(inChe, true,
							ImmutableSet.of(rehandleWILoc.getKey().getKeyHolder()));

					inEcOperations.manuallyCompleteJobShift(rehandleWILoc.getKey(), rehandleWorkAssignment, rehandleWILoc.getValue());
				}
				ImmutableSet.Builder<IKeyHolder<WorkInstruction>> wiKeys = new ImmutableSet.Builder<>();
				for (WorkInstruction workInstruction : currentWorkInstructions)
				{
					wiKeys.add(workInstruction.getKeyHolder());
				}
				// Restores the CHE's earlier work as a new assignment built from the instructions
				// captured before the undo.
				inEcOperations.createNewWorkAssignment(inChe, false, wiKeys.build());
			}
			else
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug(
							String.format("No Rehandling WorkInstruction found for CHE %s, so skipping Rehandle SHIFT WI ",
									inChe.toLogString()));
				}
			}
		}
		catch (Ecn4Exception e)
		{
			// An Ecn4Exception from any step is reported as CANNOT_UPDATE_INVENTORY, using the
			// cause's message when there is one.
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,e,e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
		}
	}

	/**
	 * Used by the instance methods and the anonymous actions alike for debug and warning output.
	 */
	private static final Logger LOGGER = Logger.getLogger(CompleteRehandleStateTransitionEvent.class);
}
