/*
 * Completes a reroute for a CHE when its current work assignment is dropped at positions other
 * than the planned ones, as one state transition of the XML RDT flow. The context and message come
 * from the state context's request attributes. A read action checks the request and returns
 * replicas of the CHE, its work assignment and one unit-and-position entry per container. If a
 * truck license was sent, the IFT move is reported first. The assignment is then completed to
 * those positions, dynamic VMT messages are refreshed, and the transition is rejected afterwards
 * if the CHE wants to quit or is unavailable.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no state apart from the static logger; each perform call builds its own handlers from the
 * request's context.
 */
public final class CompleteReRouteStateTransitionEvent extends AbstractStateTransitionEvent {

	/**
	 * Requires both the CONTEXT and MESSAGE request attributes. If either is missing, an
	 * IllegalArgumentException is thrown rather than an XML RDT error.
	 */
	@Override
	public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Performing reroute transition action from [%s] to [%s]", inFrom, inTo));
		}

		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		// These values are read before the anonymous read action is built, so it can capture them
		// as final locals.
		final CheNaturalKey cheName = message.getCheName();
		final List<XmlRdtContainer> xmlRdtContainers = message.getContainers();
		final String truckLicense = message.getFirstContainerTruckLicense();

		// The handlers are made once and shared. ecOperations serves both the position checks
		// inside the read action and the completion after it.
		final ContainerHandler containerHandler = new ContainerHandler(context);
		final TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(context);
		final EcOperations ecOperations = new EcOperations(context);

		// Exceptions thrown inside run are not thrown out of execute here; they are reported
		// through the returned ActionResult, which is then passed to handleInputException.
		final AbstractAction<TripleValue<Che, WorkAssignment, UnitAndPosition[]>> validateRerouteAction = new AbstractReadAction<TripleValue<Che, WorkAssignment, UnitAndPosition[]>>(context) {
			@Override
			protected void run(final ActionResult<TripleValue<Che, WorkAssignment, UnitAndPosition[]>> inResult) throws XmlRdtStateTransitionException {

				final CheHandler cheHandler = new CheHandler(context);
				final Che che = cheHandler.getCheByNaturalKey(cheName);
				if (che == null) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
				}
				// Checks run in a fixed order: known CHE, current work assignment, at least one
				// container, then container count against handled units.
				final WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);

				if (workAssignment == null) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, cheName));
				}

				if (xmlRdtContainers.isEmpty()) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null));
				}

				final List<IUnit> handledUnits = workAssignment.getHandledUnits(context);
				// For example, a work assignment with two handled units and a message with one
				// container fails here, with 1 and 2 passed as error arguments.
				if (xmlRdtContainers.size() != handledUnits.size()) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_NR_OF_DROP_POSITIONS, null, xmlRdtContainers.size(), handledUnits.size()));
				}

				//Can not re-route to an invalid block
				if (workAssignment.isPlannedToInvalidLogicalBlock(context)) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_TO_EC_OR_FTD, null));
				}

				final Boolean isPlannedToIFT = workAssignment.isPlannedToIFT(context);
				// IFT moves need a non-blank license. Non-IFT moves need the license to be null,
				// so even an empty string is rejected for them.
				if (isPlannedToIFT && StringUtils.isBlank(truckLicense)) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_TRUCKLICENSE_SPECIFIED, null), true);
				}
				if (!isPlannedToIFT && truckLicense != null) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TRUCKLICENSE_SPECIFIED, null));
				}

				//we don't support for IFT jobs to have more than 1 container
				if (isPlannedToIFT && handledUnits.size() != 1) {
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.IFT_MOVE_FOR_ONE_CONTAINER, null), true);
				}

				// The array size equals the container count because of the earlier size check, so
				// index i stays in range.
				final UnitAndPosition[] unitAndPositionsArray = new UnitAndPosition[handledUnits.size()];
				for (int i = 0; i < xmlRdtContainers.size(); i++) {
					final XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(i);

					final String equipmentId = xmlRdtContainer.getEquipmentId();
					// A real container is looked up first and a TBD unit with the same equipment
					// id second. UNKNOWN_CONTAINER is raised only when both are missing.
					IUnit unit = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId));
					if (unit == null) {
						unit = tbdUnitHandler.getTbdUnitByNaturalKey(TbdUnitNaturalKey.get(equipmentId));
						if (unit == null) {
							throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, equipmentId));
						}
					}
					if (!workAssignment.containsHandledUnit(unit, context)) {
						throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_NOT_HANDLED, null, equipmentId, workAssignment.getNaturalKey()));
					}

					final XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer.getPosition();
					// The position name is upper-cased. A missing position, or a position without
					// a name, gives null here.
					final String positionNameUpperCase = xmlRdtContainerPosition != null ? (xmlRdtContainerPosition.getPositionName() != null ? xmlRdtContainerPosition.getPositionName().toUpperCase() : null) : null;

					// The first work instruction's loc type is handed to getLocType along with the
					// position name, and the result is used to check the slot.
					final WorkInstruction firstWorkInstruction = workAssignment.getFirstWorkInstruction(context);
					final Character locType = getLocType(positionNameUpperCase, firstWorkInstruction.getLocType(), firstWorkInstruction, ecOperations);
					validateSlotPosition(positionNameUpperCase, locType, unit, ecOperations, context);

					assert positionNameUpperCase != null; //NOSONAR
					// The unit is replicated, like the CHE and work assignment below, so the entry
					// holds a replica rather than the instance loaded in this read action.
					final UnitAndPosition unitAndPosition = new UnitAndPosition.Builder((IUnit) unit.replicate(0), positionNameUpperCase, null, context).build();

					unitAndPositionsArray[i] =  unitAndPosition;
				}

				//Replicate the che and work assignment before handing them out of the read action
				final TripleValue<Che, WorkAssignment, UnitAndPosition[]> result  = new TripleValue<Che, WorkAssignment, UnitAndPosition[]>((Che)che.replicate(0), (WorkAssignment)workAssignment.replicate(0), unitAndPositionsArray);
				// A result is set only after every container has passed the checks.
				inResult.setResultValue(result);
			}
		};

		final ActionResult<TripleValue<Che, WorkAssignment, UnitAndPosition[]>> actionResult = validateRerouteAction.execute();
		// Failures inside the read action are passed on here with CANNOT_DROP_CONTAINER as the
		// error code.
		handleInputException(actionResult, "Error processing reroute request", XmlRdtErrorCode.CANNOT_DROP_CONTAINER, LOGGER);

		final TripleValue<Che, WorkAssignment, UnitAndPosition[]> result = actionResult.getResultValue();
		final Che che = result.getFirst();
		final WorkAssignment workAssignment = result.getSecond();
		final UnitAndPosition[] unitAndPositionsArray = result.getThird();

		assert che != null;
		assert workAssignment != null;
		assert unitAndPositionsArray != null && unitAndPositionsArray.length > 0;
		// A non-null license passes only for IFT moves, and those carry one unit, so the array has
		// a single entry.
		assert truckLicense == null || unitAndPositionsArray.length == 1;

		if (truckLicense != null) {
			final IUnit iftUnit = unitAndPositionsArray[0].getContainer();
			if (iftUnit == null) {
				throw new RejectedStateTransitionException("No IFT container found for re-route");
			}
			// Only real containers are reported to the TBD unit merger. A TBD unit is just logged,
			// and the reroute still goes ahead.
			if (iftUnit.isAContainer()) {
				handleIFTMoveNotification((Container) iftUnit, truckLicense, context);
			} else {
				LOGGER.error(String.format("It is not possible to ift move a tbd unit %s", iftUnit.toErrorString()));
			}
		}

		try {
			// The IFT notification comes before this completion. Any exception here is mapped to
			// CANNOT_REROUTE_CONTAINER.
			ecOperations.completeWorkAssignment(workAssignment, Arrays.asList(unitAndPositionsArray), null);
		} catch(final Exception e) {
			handleExecutionException(e, "Error handling reroute message", XmlRdtErrorCode.CANNOT_REROUTE_CONTAINER, LOGGER);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...performed reroute transition action from [%s] to [%s]", inFrom, inTo));
		}

		final DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
		// Uses the replicated CHE returned from the read action.
		msgHandler.updateDynamicVMTMessages(che);

		// This check runs after completion, so the work assignment is already completed even when
		// the transition is rejected here.
		final CheStatus cheStatus = che.getCheECState().getCheStatusEnum();
		final boolean wantsToQuit = CheStatus.WANT_TO_QUIT.equals(cheStatus) || CheStatus.UNAVAILABLE.equals(cheStatus);
		if (wantsToQuit) {
			throw new RejectedStateTransitionException("Che is unavailable");
		}
	}

	/**
	 * Reports the IFT container move for the given truck license to the TBD unit merger. A
	 * ValidationException is passed to handleExecutionException with the final flag true, and any
	 * other exception with false; both use CANNOT_COMPLETE_IFT_JOB.
	 */
	private void handleIFTMoveNotification(@NotNull final Container inContainer, @NotNull final String inTruckLicense, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
		final ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
		final ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();
		try {
			tbdUnitMerger.notifyIFTMove(inTruckLicense, inContainer);
		} catch (final ValidationException ve) {
			final String message = String.format("Error handling IFT complete message: Unable to validate %s being moved by %s", inContainer.toLogString(), inTruckLicense);
			handleExecutionException(ve, message, XmlRdtErrorCode.CANNOT_COMPLETE_IFT_JOB, LOGGER, true);
		} catch (final Exception e) {
			final String message = String.format("Error handling IFT complete message: Unable to validate %s being moved by %s", inContainer.toLogString(), inTruckLicense);
			handleExecutionException(e, message, XmlRdtErrorCode.CANNOT_COMPLETE_IFT_JOB, LOGGER, false);
		}
	}

	/**
	 * Shared by perform and handleIFTMoveNotification. Debug messages are formatted only when
	 * debug logging is enabled.
	 */
	private static final Logger LOGGER = Logger.getLogger(CompleteReRouteStateTransitionEvent.class);
}
