/*
 * Handles a chassis park or pull that the CHE's state did not expect: it works out which chassis
 * or container is involved, updates the CHE's trailer status and the transfer point, and sends the
 * driver an UNEXPECTED_LIFT_OR_DROP user message. perform takes the equipment id from the first
 * reported container, or failing that from the first position's chassis id, and loads it as a
 * replicated Container inside a read action. The action type then selects handleUnexpectedPark or
 * handleUnexpectedPull, and each returns the label used in the message and the warning log.
 * setTrailerStatus is inherited from BasePullParkTransitionEvent, and getChe supplies the CHE for
 * the park's inventory step.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 * Notify driver of CHE action that was not expected.
 */
public class NotifyDriverOfUnexpectedPullOrParkTransitionEvent extends BasePullParkTransitionEvent {
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing NotifyUnexpectedPullOrPark transition action from [%s] to [%s]", inFrom, inTo));
        }
		final IEcn4Context context  = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if(context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

		final XmlRdtMessageWrapper message  = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if(message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

		// cheName from the message is used only by the park handler. The notification itself goes
		// to the key in the CHE_ID state attribute, which is read separately further down.
		final CheNaturalKey cheName = message.getCheName();
        final List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        final List<XmlRdtContainer> xmlRdtContainers = message.getContainers();

        // A message with no positions gives a null position here.
        final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.isEmpty() ? null : xmlRdtPositions.get(0);
		// posName is set only when the message reports no containers. For example, container X
		// plus position P gives chassisID X and posName null, so both handlers skip the
		// transfer-point and inventory work. Position P with chassis C and no containers gives
		// posName P and chassisID C.
		String posName = null;
		String chassisID = null;
        Container container = null;
        if (!xmlRdtContainers.isEmpty()) {
			XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
			if (xmlRdtContainer != null) {
				chassisID = xmlRdtContainer.getEquipmentId();
			}
		} else if (xmlRdtPosition != null) {
			posName = xmlRdtPosition.getPositionName();
			chassisID = xmlRdtPosition.getChassisID();
		}
		// The lookup runs only for a non-blank id, and the assert records that isNotBlank already
		// excludes null. DomainObjectHandler.replicate hands back a copy, so the container can be
		// used after the read action ends. The result value is read without calling
		// throwExceptionIfExists.
		if (StringUtils.isNotBlank(chassisID)) {
			assert chassisID != null;
			final String chassisEqID = chassisID;
			final ContainerHandler containerHandler = new ContainerHandler(context);
			AbstractAction<Container> action  = new AbstractReadAction<Container>(context) {
				@Override
				protected void run(ActionResult<Container> inResult) {
					final Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisEqID));
					inResult.setResultValue(DomainObjectHandler.replicate(chassis, 0));
				}
			};
			ActionResult<Container> actionResult = action.execute();
			container = actionResult.getResultValue();

		}

        final String actionName;
        // PARK_CHASSIS and PARK_CHASSIS_AND_WAIT both go to the park handler, and PULL_CHASSIS
        // goes to the pull handler. Any other action only gets the label "NOT PARK OR PULL" and
        // changes neither the trailer status nor the transfer point.
        if (XmlRdtActionType.PARK_CHASSIS.equals(message.getActionEnum()) || XmlRdtActionType.PARK_CHASSIS_AND_WAIT.equals(message.getActionEnum())) {
			actionName = handleUnexpectedPark(inStateContext, context, cheName, posName, container);
		} else if (XmlRdtActionType.PULL_CHASSIS.equals(message.getActionEnum())) {
			actionName = handleUnexpectedPull(inStateContext, context, posName, chassisID, container);
        } else {
			actionName = "NOT PARK OR PULL";
		}

        // This uses the same error code as the lift/drop notification; only the action label tells
        // a park apart from a pull.
        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.UNEXPECTED_LIFT_OR_DROP, null, actionName, posName);

        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        assert cheNaturalKey != null;

        XmlRdtHelper.setUserMessage(cheNaturalKey, xmlRdtUserMessage, context);

        LOGGER.warn(String.format("CHE %s > %s < Received action %s for position %s", cheNaturalKey.toString(), XmlRdtErrorCode.UNEXPECTED_LIFT_OR_DROP, actionName, posName));
    }

	/**
	 * Sets the trailer status according to what was pulled. A chassis-like container gives a
	 * specific trailer with chassisID. A container on a chassis gives a specific trailer with that
	 * chassis id, and a container with no chassis gives HAS_A_TRAILER. No container but a
	 * non-blank id gives a specific trailer with the id. With nothing found, the label stays "PULL
	 * unknown" and the trailer status is left unchanged.
	 */
	private String handleUnexpectedPull(@NotNull final IStateContext inStateContext, @NotNull final IEcn4Context inContext, @Nullable final String inPosName, @Nullable final String inChassisID, @Nullable final Container inContainer) {
		String actionName = "PULL unknown";
		if (inContainer != null) {
			if (inContainer.isChassisLike()) {
				actionName = "PULL bare chassis " + inChassisID;
				setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, inStateContext, inChassisID);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("...Setting specific trailer " + inChassisID);
				}
			} else {
				actionName = "PULL container " + inContainer.getEquipmentId();
				if (StringUtils.isNotBlank(inContainer.getChassis())) {
					setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, inStateContext, inContainer.getChassis());
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("...Setting specific trailer " + inContainer.getChassis());
					}
				} else {
					setTrailerStatus(HasTrailer.HAS_A_TRAILER, inStateContext, null);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("...Container did not have chassis, Setting has trailer");
					}
				}
			}
		} else if (StringUtils.isNotBlank(inChassisID)) {
			actionName = "PULL possible laden or unknown chassis " + inChassisID;
			setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, inStateContext, inChassisID);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("...Chassis does not exist, may be laden, Setting has specific trailer " + inChassisID);
			}
		}

		// The transfer point is marked UnOccupied only when a position name is known, and the
		// container passed may be null. Any exception is logged and swallowed, so the driver is
		// still notified.
		if (inPosName != null) {
			try {
				AscUtil.updateTransferPoint(null, inContainer, inPosName, AscTransferPointStatusEnum.UnOccupied, inContext);
			} catch (Exception e) {
				LOGGER.warn(String.format("Error updating TP usage for %s %s", inContainer != null ? inContainer.toLogString() : "null container", inPosName));
			}
		}
		return actionName;
	}

	/**
	 * Always sets DOES_NOT_HAVE_TRAILER first, and the label is always "PARK". With a known
	 * position, the transfer point is marked occupied by a container on a chassis when a
	 * non-chassis container was found, and otherwise by a bare chassis, including when no
	 * container was found. Only MuleException is caught there. Then a found container is
	 * inventoried at that position for the CHE named in the message.
	 */
	private String handleUnexpectedPark(@NotNull final IStateContext inStateContext, @NotNull final IEcn4Context inContext , @Nullable final CheNaturalKey inCheName, @Nullable final String inPosName, @Nullable final Container inContainer) {
		String actionName = "PARK";
		setTrailerStatus(HasTrailer.DOES_NOT_HAVE_TRAILER, inStateContext, null);

		if (inPosName != null) {
			try {
				if (inContainer != null && !inContainer.isChassisLike()) {
					AscUtil.updateTransferPoint(null, inContainer, inPosName, AscTransferPointStatusEnum.OccupiedByContainerOnChassisOrCassette, inContext);
				} else {
					AscUtil.updateTransferPoint(null, inContainer, inPosName, AscTransferPointStatusEnum.OccupiedByBareChassisOrCassette, inContext);
				}
			} catch (MuleException e) {
				LOGGER.warn(String.format("Error updating TP usage for %s %s error %s", inContainer != null ? inContainer.toLogString() : "null container error", inPosName, e.getMessage()));
			}
			if (inContainer != null && inCheName != null) {
				final EcOperations ecOperations = new EcOperations(inContext);
				// getChe is called outside the try block, so a failure to load the CHE is not
				// caught by the Ecn4Exception handler and leaves perform.
				Che che = getChe(inCheName, inContext);
				try {
					ecOperations.inventoryContainer(che, Arrays.asList(inContainer), inPosName, null, null, null, false);
				} catch (Ecn4Exception e) {
					LOGGER.warn(String.format("Error inventorying container %s to %s %s", inContainer.toLogString(), inPosName, e.getMessage()));
				}
			}
		}
		return actionName;
	}

	@NotNull
	private Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
		AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {

			@Override
			protected void run(ActionResult<Che> inResult) {

				CheHandler cheHandler = new CheHandler(inContext);
				Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
				if (che == null) {
					throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
				}
				inResult.setResultValue((Che) che.replicate(0));
			}
		};
		final ActionResult<Che> actionResult = action.execute();
        assert actionResult != null;

        actionResult.throwExceptionIfExists();
		return actionResult.getResultValue();
    }

	private static final Logger LOGGER = Logger.getLogger(NotifyDriverOfUnexpectedPullOrParkTransitionEvent.class);
}
