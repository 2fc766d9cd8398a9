/*
 * Handles an ITV parking a bare chassis as one state-machine transition. The message, CHE and
 * context are read from request attributes. The chassis, ITV and work assignment are found either
 * from the chassis id in the message or from the ITV alone, and the park slot comes from the
 * message. The slot is then validated, the chassis is inventoried there as a shift move, and an
 * ASC transfer point is updated if the slot lies in a transfer zone. Last, the work assignment is
 * either completed, which also records the bare-chassis location, or the ITV's nominated chassis
 * is reset. Each step depends on the earlier ones: validation precedes the inventory change, and
 * the inventory change precedes the transfer-point update and the completion.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition action for a bare-chassis park; perform only adds debug logging around
 * parkBareChassis, which holds all the logic.
 */
public final class TruckParkBareChassisTransitionEvent extends BasePullParkTransitionEvent
{
	//----------------------------------------------------------------------
	// PUBLIC METHODS
	//----------------------------------------------------------------------

	@Override
	public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
		throws XmlRdtStateTransitionException
	{
		// The guard keeps String.format from building a message when debug logging is off.
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("Performing truck park transition action from [%s] to [%s]...", inFrom, inTo));
		}

		parkBareChassis(inStateContext);

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("...performed truck park transition action from [%s] to [%s]", inFrom, inTo));
		}
	}

	//----------------------------------------------------------------------
	// PRIVATE METHODS
	//----------------------------------------------------------------------

	private void parkBareChassis(@NotNull IStateContext inStateContext)
		throws XmlRdtStateTransitionException
	{
		// A missing message, CHE name or context is treated as a caller error and raises
		// IllegalArgumentException, not a transition exception carrying an RDT error code.
		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(
			StateRequestAttributeKey.MESSAGE);
		if (message == null)
		{
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		XmlRdtChe xmlRdtChe = message.getChe();
		CheNaturalKey itvKey = message.getCheName();
		if (xmlRdtChe == null || itvKey == null)
		{
			throw new IllegalArgumentException("No Che supplied in truck park transition event");
		}

		IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null)
		{
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		// A chassis id exists only when the message carries exactly one container; with zero or
		// two containers it is null, so the chassis is looked up from the ITV through
		// getItvAndBareChassis instead.
		String messageChassisId = getChassisIdFromMessage(xmlRdtChe);
		TripleValue<Container, Che, WorkAssignment> chassisAndItv = StringUtils.isEmpty(messageChassisId)
																	? getItvAndBareChassis(itvKey, context)
																	: getItvAndBareChassisFromMessage(
				itvKey,
				messageChassisId,
				context);
		List<XmlRdtPosition> messagePositions = xmlRdtChe.getPositions();
		// A missing chassis or ITV ends the transition quietly with a debug log, before any
		// validation or inventory change, and no error is returned to the device.
		Container chassis = chassisAndItv.getFirst();
		if (chassis == null)
		{
			LOGGER.debug(String.format(
				"Position supplied during park for %s however ITV is not attached to any trailer",
				itvKey));
			return;
		}

		Che itv = chassisAndItv.getSecond();
		if (itv == null)
		{
			LOGGER.debug(String.format("Position supplied during park for %s however ITV is null", itvKey));
			return;
		}
		// The park slot is the first message position if any; otherwise it is the first
		// container's position; otherwise it is an empty string.
		String parkPosition = getParkPosition(messagePositions, xmlRdtChe);

		boolean isParkingForPulledUnDispatchedEquipment = isParkingRequiredForPulledUndispatchedEquipment(
				itv.getNaturalKey(),
				parkPosition,
				true,
				context);
		LOGGER.debug(String.format(
				"Is parking required validation %s for undispatched equipment",
				isParkingForPulledUnDispatchedEquipment));
		
		EcOperations ecOperations = new EcOperations(context);
		// An empty slot fails before EcOperations is asked, so every empty result from
		// getParkPosition ends in INVALID_PARK_POSITION; a non-empty name must also be a fully
		// qualified stack name.
		boolean isValid = !StringUtils.isEmpty(parkPosition) &&
						  ecOperations.isSlotFullyQualifiedStackName(parkPosition);
		if (!isValid)
		{
			XmlRdtError xmlRdtError =
				XmlRdtError.create(XmlRdtErrorCode.INVALID_PARK_POSITION, null, parkPosition);
			throw new XmlRdtStateTransitionException(xmlRdtError, true);
		}

		final WorkAssignment itvWorkAssignment = chassisAndItv.getThird();
		// The earliest work instruction is read inside a read action and is null when the ITV has
		// no work assignment; throwExceptionIfExists rethrows anything run raised, so the code
		// below sees only a successful result.
		AbstractAction<WorkInstruction> action1 = new AbstractReadAction<WorkInstruction>(context)
		{
			@Override
			protected void run(ActionResult<WorkInstruction> inResult) throws Ecn4Exception
			{
				WorkInstruction workInstruction = itvWorkAssignment != null
				                                  ? itvWorkAssignment.getEarliestWorkInstruction(context)
				                                  : null;
				inResult.setResultValue(workInstruction);
			}
		};
		ActionResult<WorkInstruction> actionResult1 = action1.execute();
		actionResult1.throwExceptionIfExists();

		WorkInstruction workInstruction = actionResult1.getResultValue();

		// These truck checks run only after the slot name has passed the format check and before
		// the inventory is touched.
		boolean isITVParkedInNotAllowedTZ =
				TruckOperations.isMoveKindAllowedToParkTruck(itv.getNaturalKey(),
						parkPosition,
						context);
		LOGGER.debug(String.format(
				"isMoveKindAllowed %s for ITV %s  to park in the TZ slot position %s ",
				isITVParkedInNotAllowedTZ,
				itv.getNaturalKey(),
				parkPosition));
		
		TruckOperations.validateForOccupiedEquipmentsInParkSlot(itv.getNaturalKey(), parkPosition, context);

		TruckOperations.validateForOccupiedEquipmentsInParkSlot(itv.getNaturalKey(), parkPosition, context);

		try
		{
			// The chassis is placed into the park slot for this ITV as a SHFT move; any failure is
			// routed through handleExecutionException with CANNOT_UPDATE_INVENTORY.
			ecOperations.inventoryContainer(itv,
			                                Arrays.asList(chassis),
			                                parkPosition,
			                                null,
			                                null,
			                                WorkInstructionMoveKind.SHFT, false);
		}
		catch (Exception e)
		{
			handleExecutionException(e,"Error handling complete rehandle message",
			                         XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,
			                         LOGGER);
		}

		// The transfer-point update runs only for an ASC transfer zone and comes after the
		// inventory change. It reads the earliest work instruction again in its own read action
		// rather than reusing the earlier value.
		boolean isTransferZone = TruckOperations.isASCTransferZonePosition(parkPosition, context);

		if (isTransferZone)
		{
			AbstractAction<Void> action = new AbstractReadAction<Void>(context)
			{
				@Override
				protected void run(ActionResult<Void> inResult)
				{
					WorkInstruction workInstruction = itvWorkAssignment != null
					                                  ? itvWorkAssignment.getEarliestWorkInstruction(context)
					                                  : null;
					updateTransferPoint(workInstruction, chassis, parkPosition,
					                    AscTransferPointStatusEnum.OccupiedByBareChassisOrCassette, context);
				}
			};
			ActionResult<Void> actionResult = action.execute();
			actionResult.throwExceptionIfExists();
		}

		// The form id together with the work assignment decides whether the assignment is
		// completed or the truck stays active.
		String messageFormID = message.getFormId();
		if (shouldCompleteITVWorkAssignment(itv, itvWorkAssignment, messageFormID))
		{
			try
			{
				// The unit-and-position carries no unit id, only the park slot; the chassis id is
				// set only when the message supplied one, and setBareChassis marks it as a chassis
				// with no container.
				UnitAndPosition.Builder unitAndPositionBuilder = new UnitAndPosition.Builder(null,
				                                                                             parkPosition,
				                                                                             null,
				                                                                             context);
				if (messageChassisId != null)
				{
					unitAndPositionBuilder.chassis(messageChassisId);
				}
				UnitAndPosition unitAndPosition = unitAndPositionBuilder.build();
				unitAndPosition.setBareChassis();

				// Completion comes first, then the bare chassis is recorded at a yard location
				// using the earliest work instruction, and only after both succeed is the trailer
				// status cleared.
				ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(itvWorkAssignment,
				                                                             Arrays.asList(unitAndPosition));

				ecOperations.inventoryLocationForBareChassis(itvWorkAssignment,
				                                             chassis,
				                                             workInstruction,
				                                             AbstractXpsYardBin.LOC_TYPE_YARD,
				                                             parkPosition);
				setTrailerStatus(HasTrailer.DOES_NOT_HAVE_TRAILER, inStateContext, null);
			}
			catch (Ecn4Exception e)
			{
				handleExecutionException(e,
				                         "Error handling complete itvWorkAssignment",
				                         XmlRdtErrorCode.STATE_TRANSITION_FAILURE,
				                         LOGGER);
			}
		}
		else
		{
			// The trailer status is cleared here only when resetTruckNominatedChassis returns
			// false.
			if (!resetTruckNominatedChassis(itv, workInstruction, context))
			{
				setTrailerStatus(HasTrailer.DOES_NOT_HAVE_TRAILER, inStateContext, null);
			}
		}
	}

	/**
	 * Returns false when there is no work assignment, since there is nothing to complete, or when
	 * the form is FORM_TRUCK_PARK_TRAILER, since the truck stays active. Otherwise it returns
	 * true; for example, a non-null assignment with a null form id completes.
	 */
	private boolean shouldCompleteITVWorkAssignment(@NotNull Che inITV,
	                                                @Nullable WorkAssignment inWorkAssignment,
	                                                @Nullable String inMessageFormID)
	{
		if (inWorkAssignment == null)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format(
					"%s is parking bare chassis with no work assignment",
					inITV.toLogString()));
			}
			return false;
		}

		if ("FORM_TRUCK_PARK_TRAILER".equals(inMessageFormID))
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format(
					"%s is parking bare chassis - truck stays active",
					inITV.toLogString()));
			}
			return false;
		}
		return true;
	}

	/**
	 * Exactly one container must be present: an empty list or a list of two returns null. With one
	 * container its equipment id is returned, and that id may itself be null or empty, which the
	 * caller's isEmpty check also covers.
	 */
	@Nullable
	private String getChassisIdFromMessage(@NotNull XmlRdtChe inXmlRdtChe)
	{
		List<XmlRdtContainer> xmlRdtContainers = inXmlRdtChe.getContainers();
		if (xmlRdtContainers.size() != 1)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format("No chassis ID supplied in message for %s", inXmlRdtChe.getCheId()));
			}
			return null;
		}

		return xmlRdtContainers.get(0).getEquipmentId();
	}

	/**
	 * Never returns null; it returns an empty string when there are no positions and either no
	 * containers or a first container with no position. For example, with no positions and one
	 * container positioned at a given slot, that slot's name is returned.
	 */
	@NotNull
	private String getParkPosition(@NotNull List<XmlRdtPosition> inMessagePositions, @NotNull XmlRdtChe inXmlRdtChe)
	{
		if (!inMessagePositions.isEmpty())
		{
			XmlRdtPosition firstPosition = inMessagePositions.get(0);
			return firstPosition.getPositionName();
		}

		List<XmlRdtContainer> messageContainers = inXmlRdtChe.getContainers();
		if (messageContainers.isEmpty())
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format(
					"No Chassis ID or park position found in park message for %s",
					inXmlRdtChe.getCheId()));
			}
			return "";
		}

		XmlRdtContainer chassis = messageContainers.get(0);
		XmlRdtContainerPosition chassisPosition = chassis.getPosition();
		if (chassisPosition == null)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug(String.format(
					"Cannot get park position because the chassis position is null for %s",
					inXmlRdtChe.getCheId()));
			}
			return "";
		}

		return chassisPosition.getPositionName();
	}

	//----------------------------------------------------------------------
	// PRIVATE CONSTANTS
	//----------------------------------------------------------------------

	private static final Logger LOGGER = Logger.getLogger(TruckParkBareChassisTransitionEvent.class);
}
