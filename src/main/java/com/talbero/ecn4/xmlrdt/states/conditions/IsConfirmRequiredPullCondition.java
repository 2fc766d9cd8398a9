/*
 * Decides whether a truck-type CHE's pull must be confirmed by the operator before the transition.
 * It returns false at once when the operator already sent a chassis ID on the CHE position or an
 * equipment ID on any container. It returns true for more than one CHE position or a NO_SLOT
 * position. Otherwise it resolves the slot name and reads the CHE's work instructions to get the
 * expected chassis id and the dispatched container IDs. A read action then compares the slot's
 * chassis and primary units against them. Exceptions from the action are rethrown to the caller.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsConfirmRequiredPullCondition extends AbstractStateTransitionCondition {
	private static final Logger LOGGER = Logger.getLogger(IsConfirmRequiredPullCondition.class);

	public IsConfirmRequiredPullCondition() {
	}

	/**
	 * Throws IllegalArgumentException when CONTEXT, MESSAGE or the CHE element is missing, or when
	 * the resolved CHE's kind fails CheKind.isTT.
	 */
	@Override
	public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
		}
		final XmlRdtMessageWrapper message =
				(XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
		}
		final XmlRdtChe xmlChe = message.getChe();
		if (xmlChe == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid CHE attribute");
		}

		CheHandler cheHandler = new CheHandler(context);
		// The resolved CHE's natural key addresses user messages and selects its state machine in
		// isConfirmingWhileFetchingTrailer.
		final Che itv = cheHandler.getChe(xmlChe);
		if (!CheKind.isTT(itv.getCheKind())) {
			throw new IllegalArgumentException("Can't process pull transition with a non-TT CHE");
		}

		// Chassis ID or Equipment ID included with the pull means the user has confirmed what's in slot.
		final List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
		// More than one position is treated as ambiguous and requires confirmation. This check
		// comes before the chassis ID check, so a supplied chassis ID cannot skip it.
		if (xmlRdtPositions.size() > 1) {
			LOGGER.warn(String.format("Multiple CHE positions found for position %s", xmlRdtPositions.toString()));
			return true;
		}

		final XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
		final String xmlRdtPositionChassisID = xmlRdtPosition != null ? xmlRdtPosition.getChassisID() : null;
		// Only the first position's chassis ID is read, and a blank or whitespace-only ID does not
		// count as confirmation.
		if(StringUtils.isNotBlank(xmlRdtPositionChassisID)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Pull confirmed by provided chassis ID %s", xmlRdtPosition.getChassisID()));
			}
			return false;
		}

		final List<XmlRdtContainer> xmlContainerList = xmlChe.getContainers();
		// Any container in the list with a non-blank equipment ID confirms the pull, not only the
		// first container.
		for (XmlRdtContainer aCntr : xmlContainerList) {
			if (StringUtils.isNotBlank(aCntr.getEquipmentId())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Pull confirmed by provided equipment ID %s", aCntr.getEquipmentId()));
				}
				return false;
			}
		}

		final String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;

		// The position name is taken from the CHE position first, then from the first container's position.
		final XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
		final XmlRdtContainerPosition xmlRdtContainerPosition =
				xmlRdtContainer != null ? xmlRdtContainer.getPosition()
						: null;
		final String containerPositionValue =
				xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName() : null;
		final String positionName = chePositionValue != null ? chePositionValue : containerPositionValue;

		// A missing or empty slot name returns false without a user message, unlike the NO_SLOT
		// case below.
		if (positionName == null || positionName.isEmpty()) {
			LOGGER.warn(String.format("No position or blank position supplied"));
			return false;
		}

		final EcOperations ecOperations = new EcOperations(context);
		final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(positionName);
		// For NO_SLOT, the CHE is told the pulled unit cannot be determined, with the position
		// quoted, and confirmation is required.
		if (m.matches()) {
			XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_PULLED, null,
														 String.format("'%s'", positionName));
			XmlRdtHelper.setUserMessage(itv.getNaturalKey(), xmlRdtError, context);
			return true;
		}

		if (!ecOperations.isValidYardSlotPosition(positionName)) {
			LOGGER.warn(String.format("%s is not a valid yard slot", positionName));
			return false;
		}

		final List<WorkInstruction> dispatchedWIs = ecOperations.getCheWorkInstructions(itv);
		// The expected chassis comes from the first work instruction only. No work instructions
		// gives null, which turns off the chassis comparison in the loop below.
		final String dispatchedWIChassisId = dispatchedWIs.isEmpty() ? null : dispatchedWIs.get(0).getAssignedChassId();

		// Each work instruction maps to its container's equipment ID, and a null instruction or
		// one without a container maps to "". ImmutableList.copyOf takes a snapshot of the lazy
		// transformed view, so the mapping runs once.
		final List<String> dispatchedCntrIDs = ImmutableList.copyOf(Iterables.transform(dispatchedWIs,
																							   new Function<WorkInstruction, String>() {
			@Override
			public String apply(@Nullable final WorkInstruction inWorkInstruction) {
				if (inWorkInstruction == null) {
					return "";
				} else {
					final Container dispatchedContainer = inWorkInstruction.getContainer();
					if (dispatchedContainer == null) {
						return "";
					} else {
						return dispatchedContainer.getEquipmentId();
					}
				}
			}
		}
																						   ));

		final ContainerHandler containerHandler = new ContainerHandler(context);
		final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) throws IllegalArgumentException {
				// Two or more chassis in the slot require confirmation straight away, before any
				// unit is examined.
				final List<Container> chassisList = ChassisOperations.getChassisListFromPosition(positionName, context);
				if (chassisList.size() > 1) {
					LOGGER.warn(String.format("Multiple chassis (%s) found in location %s",
												  Ecn4Util.concatenateLogStrings(chassisList), positionName));
					inResult.setResultValue(Boolean.TRUE);
					return;
				}

				final Container chassisInSlot = !chassisList.isEmpty() ? chassisList.get(0) : null;
				final List<Container> unitList = containerHandler.getPrimaryUnitsFromLocSlot(positionName, context);
				// With no chassis and no units, the CHE is sent NO_EQUIPMENT_FOUND and
				// confirmation is required. With no chassis but some units, control falls through
				// to the unit loop.
				if (chassisInSlot == null) {
					if (unitList.isEmpty()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("There is no equipment " +
															   "found on the position %s " +
															   "provided for the > %s " +
															   "< to pull", positionName, itv.toLogString()));
						}
						XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_EQUIPMENT_FOUND, null,
																	 String.format("'%s'", positionName));
						XmlRdtHelper.setUserMessage(itv.getNaturalKey(), xmlRdtError, context);
						inResult.setResultValue(Boolean.TRUE);
						return;
					}
				} else {
					final WorkInstruction trailerWI = chassisInSlot.getNextWorkInstruction(context);
					// A chassis with no next work instruction and none found through nomination
					// needs no confirmation only while the CHE is fetching a trailer and the first
					// dispatched instruction has no assigned chassis.
					if (trailerWI == null && ChassisOperations.getWorkInstructionFromNominatedChassis(chassisInSlot, context) == null) {
						if (isConfirmingWhileFetchingTrailer(itv,  context) && StringUtils.isEmpty(dispatchedWIChassisId)) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("Itv > %s " +
																   "< is asked to pull an empty trailer > %s " +
																   "< with no plan from position  %s <", itv.toLogString(), chassisInSlot.toLogString(), positionName));
							}
							inResult.setResultValue(Boolean.FALSE);
							return;
						}
					}
				}
				// The first unit that decides the case ends the loop. A chassis-like unit matches
				// the expected chassis case-insensitively: a match gives false and a mismatch
				// gives true. A container must be married to the slot's chassis, or the result is
				// true. Container IDs are then matched exactly against the dispatched list. For
				// example, with dispatched IDs ["C1"] and no expected chassis, a chassis CH9
				// passes the first test but is not in the list, so the result is true.
				for (Container aUnit : unitList) {
					if (aUnit.isChassisLike()) {
						if (!StringUtils.isEmpty(dispatchedWIChassisId)) {
							if (dispatchedWIChassisId.equalsIgnoreCase(aUnit.getEquipmentId())) {
									LOGGER.warn(String.format("Found chassis %s in slot %s that matches WIAC %s",
															  aUnit.getEquipmentId(), positionName, dispatchedWIChassisId));
									inResult.setResultValue(Boolean.FALSE);
							} else {
									LOGGER.warn(String.format("Found chassis %s in slot %s that differs from WIAC %s",
															  aUnit.getEquipmentId(), positionName, dispatchedWIChassisId));
									inResult.setResultValue(Boolean.TRUE);
							}
							return;
						} else {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("Found chassis %s", aUnit.getEquipmentId()));
							}
						}
					} else {
						if (chassisInSlot != null && isContainerMarriedToChassis(aUnit, chassisInSlot)) {
							//all okay
						} else {
							LOGGER.warn(String.format("Found container %s not mounted on chassis",
															  aUnit.getEquipmentId()));
							inResult.setResultValue(Boolean.TRUE);
							return;
						}
					}
					if (!dispatchedCntrIDs.isEmpty()) {
						if (!dispatchedCntrIDs.contains(aUnit.getEquipmentId())) {
							if (LOGGER.isInfoEnabled()) {
								LOGGER.info(String.format("Found %s, but it doesn't match any dispatched jobs",
																aUnit.getEquipmentId()));
							}
							inResult.setResultValue(Boolean.TRUE);
							return;
						}
					}
				}
				// Reached when there are no units or every unit passed its checks.
				inResult.setResultValue(Boolean.FALSE);
			}
		};
		final ActionResult<Boolean> actionResult = readAction.execute();
		// An exception captured by the action is rethrown here, so errors reach the state machine
		// instead of being turned into a user message.
		actionResult.throwExceptionIfExists();
		// A null result is treated as false.
		return actionResult.getResultValue() != null ? actionResult.getResultValue() : false;
	}

	/**
	 * Looks up the state machine for the CHE's natural key and compares its current state's name
	 * with FORM_TRUCK_FETCH_TRAILER, ignoring case.
	 */
	private boolean isConfirmingWhileFetchingTrailer(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
		final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
		final StateMachine stateMachine = xmlRdtManager.getStateMachine(inChe.getNaturalKey());
		final StateId currentState = stateMachine.getCurrentState();
		return "FORM_TRUCK_FETCH_TRAILER".equalsIgnoreCase(currentState.getName());
	}

	/**
	 * A container is married to a chassis when it has a non-zero unit combo equal to the chassis' unit combo.
	 */
	private boolean isContainerMarriedToChassis(@NotNull final Container inContainer,
	                                            @NotNull final Container inChassis) {
		return inContainer.getUnitCombo() != 0 && inContainer.getUnitCombo().equals(inChassis.getUnitCombo());
	}

}
