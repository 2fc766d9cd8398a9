/*
 * Tells the driver that a lift or drop arrived when the CHE's state did not expect one, and logs a
 * warning. perform reads the context and message from the request attributes and takes the first
 * reported position. It then builds an action label from the message's action type; for a LIFT,
 * getContainerFromSlot looks up the container in that position's slot inside a read action. The
 * label and position name go into an UNEXPECTED_LIFT_OR_DROP error, which
 * XmlRdtHelper.setUserMessage sets for the CHE key held in the state attributes.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Notify driver of CHE action that was not expected.
 */
public final class NotifyDriverOfUnexpectedLiftOrDropTransitionEvent extends AbstractStateTransitionEvent {
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing NotifyUnexpectedLiftDrop transition action from [%s] to [%s]", inFrom, inTo));
        }
		// The CONTEXT and MESSAGE request attributes are both required, and either one missing
		// ends the transition with IllegalArgumentException before the driver is told anything.
		final IEcn4Context context  = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if(context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message  = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if(message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();

        // With no reported position there is nothing to name, so the method returns without
        // notifying the driver and only writes a debug log.
        if (xmlRdtPositions.isEmpty()) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift message for unit has no reported position %s", message.toString()));
            }
            return;
        }

        // Only the first reported position is used. A null entry still produces a message, with
        // "Null xmlrdtPosition" as the position name, and for a LIFT that text is also what the
        // slot lookup receives.
        final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
		final String posName;
        if (xmlRdtPosition == null) {
			posName = "Null xmlrdtPosition";
		} else {
			posName = xmlRdtPosition.getPositionName();
		}

		final String actionName;
        // Example labels: a LIFT at a slot holding one container gives "LIFT container " followed
        // by its equipment id. A LIFT at an empty slot gives "LIFT Unknown container ". Any action
        // other than LIFT or DROP gives "NOT LIFT OR DROP".
        if (XmlRdtActionType.DROP.equals(message.getActionEnum())) {
			actionName = "DROP";
		} else if (XmlRdtActionType.LIFT.equals(message.getActionEnum())) {
			Container liftedContainer = getContainerFromSlot(posName, context);
			if (liftedContainer != null) {
				actionName = "LIFT container " + liftedContainer.getEquipmentId();
			} else {
				actionName = "LIFT Unknown container ";
			}
        } else {
			actionName = "NOT LIFT OR DROP";
		}
		XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.UNEXPECTED_LIFT_OR_DROP, null, actionName, posName);

        // The target CHE comes from the CHE_ID state attribute, not from the message, and is
        // expected to be present; the assert only checks this when assertions are enabled.
        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        assert cheNaturalKey != null;

        XmlRdtHelper.setUserMessage(cheNaturalKey, xmlRdtUserMessage, context);

        LOGGER.warn(String.format("CHE %s > %s < Received action %s for position %s", cheNaturalKey.toString(), XmlRdtErrorCode.UNEXPECTED_LIFT_OR_DROP, actionName, posName));
    }

	/**
	 * Runs the slot query inside an AbstractReadAction and returns the first container found, or
	 * null for an empty slot. More than one container only logs a warning and still returns the
	 * first. throwExceptionIfExists rethrows any failure captured in the result before the value
	 * is read.
	 */
	@Nullable
	private Container getContainerFromSlot(@NotNull final String inPosition, @NotNull final IEcn4Context inContext) {
		final AbstractReadAction<Container> action = new AbstractReadAction<Container>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Container> inResult) {
				ContainerHandler containerHandler = new ContainerHandler(inContext);
				List<Container> containersInSlot = containerHandler.getContainerListFromLocSlot(inPosition, inContext);
				if (containersInSlot.isEmpty()) {
					inResult.setResultValue(null);
				} else {
					if (containersInSlot.size() > 1) {
						LOGGER.warn(String.format("More than one container found in %s", inPosition));
					}
					inResult.setResultValue(containersInSlot.get(0));
				}
			}
		};
		ActionResult<Container> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		return actionResult.getResultValue();
    }

	private static final Logger LOGGER = Logger.getLogger(NotifyDriverOfUnexpectedLiftOrDropTransitionEvent.class);
}
