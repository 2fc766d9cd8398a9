/*
 * Decides whether a pull transition needs confirmation because the yard slot named in the message
 * holds more than one chassis. It returns false early for a non-blank form id, for any CHE
 * position matching NO_SLOT, or when the CHE element or CHE name is missing. Otherwise it takes a
 * slot name from the first CHE position, or else from the first container's position. A read
 * action then validates that slot and counts its chassis, and the result is true only when it
 * finds two or more. Failures inside the action turn into a user message to the CHE instead of
 * reaching the caller.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcOperations;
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
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * If we are confirming a PDS pull transition it is important to check if there were multiple chassis in the slot
 * specified by the PULL message.
 */
public class IsConfirmPullCondition extends AbstractStateTransitionCondition {

	private static final Logger LOGGER = Logger.getLogger(IsConfirmPullCondition.class);

	/**
	 * Both request attributes must be present, or IllegalArgumentException is thrown. Apart from
	 * that, every outcome other than finding several chassis yields false.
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

		//This is not a PDS message so we don't need to confirm anything.
		final String formId = message.getFormId();
		// The flag is true when the form id is null, empty or whitespace only. Any message with a
		// non-blank form id leaves the condition false without touching the yard.
		final boolean isPdsMessage = StringUtils.isBlank(formId);
		if (!isPdsMessage) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("No PDS message found");
			}
			return false;
		}

		final List<XmlRdtPosition> chePositions = message.getChePositions();
		// Every CHE position is checked, not only the first one used later, so one NO_SLOT match
		// anywhere rejects the message.
		for (final XmlRdtPosition position : chePositions) {
			final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
			if (m.matches()) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Cannot resolve container from NO_SLOT");
				}
				return false;
			}
		}

		final XmlRdtChe xmlChe = message.getChe();
		final CheNaturalKey cheName = message.getCheName();
		// Both are needed: the CHE element supplies the positions and containers, and the name is
		// used to address user messages to the CHE.
		if (xmlChe == null || cheName == null) {
			LOGGER.error("lift message did not contain CHE element");
			return false;
		}

		final List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
		final List<XmlRdtContainer> xmlContainerList = xmlChe.getContainers();

		if (xmlRdtPositions.isEmpty() && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Pull message did not contain che position %s elements", xmlRdtPositions));
		}
		if (xmlContainerList.isEmpty() && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Pull message did not contain container position %s elements", xmlContainerList));
		}

		// Only the first container and the first position are considered, and extra entries are
		// ignored. The values are final locals so the anonymous action below can read them.
		final XmlRdtContainer xmlRdtContainer = !xmlContainerList.isEmpty() ? xmlContainerList.get(0) : null;
		final XmlRdtPosition xmlRdtPosition = !xmlRdtPositions.isEmpty() ? xmlRdtPositions.get(0) : null;
		final XmlRdtContainerPosition xmlRdtContainerPosition =
				xmlRdtContainer != null ? xmlRdtContainer.getPosition() : null;
		final String chePositionValue = xmlRdtPosition != null ? xmlRdtPosition.getPositionName() : null;
		final String containerPositionValue =
				xmlRdtContainerPosition != null ? xmlRdtContainerPosition.getPositionName()
				: null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("che position value %s and container position value %s in PDS pull message",
										   chePositionValue, containerPositionValue));
		}

		// The yard lookups run inside a read action on the context. The answer is passed back
		// through inResult rather than a return value.
		final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
				// Throwing here ends the action before any result value is set.
				if (chePositionValue == null && containerPositionValue == null) {
					LOGGER.error(String.format("PDS pull on %s has null position", cheName));
					final XmlRdtError xmlRdtUserMessage =
							XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null);
					throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);

				}
				// The CHE position wins over the container position. For example, a CHE value of
				// "A01" and a container value of "B02" give "A01". An empty CHE value is still
				// chosen, and the next check rejects it even when a container position was sent.
				final String positionName = chePositionValue != null ? chePositionValue : containerPositionValue;

				if (positionName.isEmpty()) {
					LOGGER.error(String.format("PDS pull on %s has empty position value", cheName));
					final XmlRdtError xmlRdtUserMessage =
							XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null);
					throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
				}
				// The chosen name is checked again because a container position was not covered by
				// the loop over CHE positions.
				final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(positionName);
				if (m.matches()) {
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Cannot resolve chassis from NO_SLOT");
					}
					inResult.setResultValue(Boolean.FALSE);
					return;
				}


				final EcOperations ecOperations = new EcOperations(context);
				// For an unknown slot, the CHE is sent INVALID_YARD_POSITION naming the slot, and
				// the condition stays false.
				if (!ecOperations.isValidYardSlotPosition(positionName)) {
					LOGGER.error(String.format("%s is a invalid yard slot", positionName));
					XmlRdtHelper.setUserMessage(cheName, XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION,
																				null,
																				positionName), context);
					inResult.setResultValue(Boolean.FALSE);
					return;
				}

				// Zero chassis gives false, exactly one falls through to false at the end, and two
				// or more give true.
				final List<Container> chassisList = ChassisOperations.getChassisListFromPosition(positionName, context);
				if (chassisList.isEmpty()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("PDS pull from location %s no chassis found ", positionName));
					}
					inResult.setResultValue(Boolean.FALSE);
					return;
				}
				if (chassisList.size() > 1) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format(
								"PDS pull on %s at %s contains multiple chassis: %s",
								cheName,
								positionName,
								chassisList));
					}
					inResult.setResultValue(Boolean.TRUE);
					return;
				}
				inResult.setResultValue(Boolean.FALSE);
			}
		};

		// If the action failed, the CHE is told the pulled unit could not be determined. The value
		// returned is whatever the action set before it failed, or false when it set no value.
		final ActionResult<Boolean> actionResult = readAction.execute();
		if (actionResult.hasException()) {
			XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_PULLED, null);
			XmlRdtHelper.setUserMessage(cheName, XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_PULLED,
																		null), context);
		}
		// Comparing against Boolean.TRUE maps a null result to false.
		return Boolean.TRUE.equals(actionResult.getResultValue());
	}
}
