/*
 * Handles a che position update and then decides whether the transition can complete or has to
 * stop at a partial state because of a rehandle. perform checks the context and message, then
 * delegates to positionUpdate. positionUpdate ignores or rejects updates that do not change state,
 * validates the che and its work assignment, moves the che, checks swap and rehandle, and finally
 * marks transfer points at the position unoccupied for the target containers.
 * checkForRehandleAndSwap either throws PartialStateTransitionException or marks the job step
 * transition. When the VMT messaging setting is on, dynamic VMT messages for the che are refreshed
 * once positionUpdate returns normally.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.RehandleOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

public class UpdatePositionAndCheckForRehandleTransitionEvent extends AbstractPositionUpdateTransitionEvent {
    private static final Logger LOGGER = Logger.getLogger(UpdatePositionAndCheckForRehandleTransitionEvent.class);


    /**
     * Updates the position of the che using the position name. If the update was a success, a rehandle will be searched
     * for; if there is a rehandle to execute, a PartialStateTransitionException will be raised
     *
     * @param inFrom
     * @param inTo
     * @param inStateContext
     * @throws XmlRdtStateTransitionException
     * @throws RejectedStateTransitionException
     * @throws PartialStateTransitionException
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException, PartialStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing positionUpdate transition action from [%s] to [%s]", inFrom,
                    inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        positionUpdate(context, inFrom, inTo, messageWrapper);
        // The setting defaults to false when absent. The VMT refresh runs only when positionUpdate
        // returns normally, so partial or rejected transitions skip it, while the PDS no-move
        // early return still reaches it.
        if (context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {
            CheNaturalKey chename = messageWrapper.getCheName();
            if (chename == null) {
                throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "Null chename"), false);
            }
            // The che is loaded again by name through the inherited getChe so the VMT handler
            // works on the che as it is after the position update.
            Che che = getChe(context, chename);
            DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
            msgHandler.updateDynamicVMTMessages(che);
        }
    }

    /**
     * Updates the position of the che using the position name. An update will happen iff the che is associated with a WorkAssignment
     *
     * @param inContext
     * @param inFrom
     * @param inTo
     * @param inMessage
     */
    private void positionUpdate(@NotNull final IEcn4Context inContext, @NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final XmlRdtMessageWrapper inMessage) throws PartialStateTransitionException, RejectedStateTransitionException, XmlRdtStateTransitionException {
        final String formId = inMessage.getFormId();
        // A blank form id (null, empty or whitespace) marks the message as PDS. For example, a
        // form id of " " gives isPdsMessage true.
        boolean isPdsMessage = StringUtils.isBlank(formId);
        String positionName = inMessage.getFirstChePositionName();
        final EcOperations ecOperations = new EcOperations(inContext);

        // An unchanged state means the che has not reached the position for this transition. PDS
        // messages end quietly here, and every other message is rejected.
        if (isPdsMessage && ObjectUtils.equals(inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che is not at destination >%s<", positionName));
            }
            return;
        } else if (ObjectUtils.equals(inFrom, inTo)) {
            throw new RejectedStateTransitionException(String.format("Che is not at destination >%s<", positionName));
        }

        final CheNaturalKey cheName = inMessage.getCheName();
        // The inherited validation supplies the che and its current work assignment as a pair, and
        // the asserts below rely on both being filled.
        final DoubleValue<Che, WorkAssignment> result = validatePositionUpdateData(inContext, cheName, LOGGER);
        assert result != null;
        final Che che = result.getFirst();
        final WorkAssignment workAssignment = result.getSecond();
        assert che != null;
        assert workAssignment != null;
        // positionName is asserted only here, after it has already been used in the log and
        // rejection messages above.
        assert positionName != null;
        try {
            // The PDS flag is passed as the last flag argument, and the Boolean result is not used
            // here. The location is only moved if this validation does not throw an Ecn4Exception.
            validateJobStepStateAdvancementAction(inContext, che, positionName, workAssignment, inTo, isPdsMessage, LOGGER);
            ecOperations.updateCheLocation(workAssignment, positionName);

        } catch (final Ecn4Exception e) {

            // Ecn4Exceptions from validation or the location update go through the shared handler
            // with CANNOT_UPDATE_POSITION.
            handleExecutionException(e, "Error handling positionUpdate message", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        }

        // This runs after the location is already updated, so a PDS rejection here leaves the new
        // location in place. Non-PDS messages skip this check entirely.
        if (isPdsMessage && !canCheTransitionAfterPositionUpdate(che.getNaturalKey(), positionName, inContext)) {
            String errorMessage = String.format("Che can't transition on position update to %s, as it has still a way to go to the origin/destination", positionName);
            LOGGER.error(errorMessage);
            throw new RejectedStateTransitionException(errorMessage);
        }
        // The swap and rehandle check comes before the transfer point updates. When it throws
        // PartialStateTransitionException, the target containers below are not marked unoccupied.
        checkForRehandleAndSwap(inContext, inFrom, inTo, positionName, workAssignment, che);

        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        try {
            // The containers are fetched outside the read action. positionName is never
            // reassigned, which lets the anonymous class below capture it.
            final List<Container> targetContainersAtPos = workAssignmentHandler.getTargetContainersAtPos(positionName, workAssignment);
            AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) throws MuleException {
                    for (Container container : targetContainersAtPos) {
                        // Each container's next work instruction is looked up inside the action
                        // and passed along with the container and position to set the transfer
                        // point to UnOccupied.
                        final WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
                        AscUtil.updateTransferPoint(workInstruction, container, positionName, AscTransferPointStatusEnum.UnOccupied, inContext);
                    }
                }
            };
            final ActionResult<Void> actionResult = action.execute();
            // A failure captured by the action is rethrown here, so it lands in the broad catch
            // below together with failures from fetching the containers.
            actionResult.throwExceptionIfExists();
        } catch (final Exception e) {

            handleExecutionException(e, "Error handling positionUpdate message ", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        }
    }


    /**
     * Looks for a rehandle associated with the WorkAssignment, if there is one, a PartialStateTransition is thrown.
     *
     * @param inContext
     * @param inFrom
     * @param inTo
     * @param inPositionName
     * @param inWorkAssignment
     * @throws XmlRdtStateTransitionException
     * @throws PartialStateTransitionException
     */
    public void checkForRehandleAndSwap(@NotNull final IEcn4Context inContext, @NotNull final StateId inFrom, @NotNull final StateId inTo, @Nullable final String inPositionName, final WorkAssignment inWorkAssignment, @NotNull Che inChe) throws XmlRdtStateTransitionException, PartialStateTransitionException {
        // rehandle stays null when the handled exception path is taken, which leads on to marking
        // the job step below.
        Container rehandle = null;
        try {
            SwapOperations swpOperations = new SwapOperations(inContext);
            // The swap check may return a different work assignment, and the rehandle lookup uses
            // that returned assignment rather than the one passed in.
            WorkAssignment workAssignment = swpOperations.checkForWorkAssignmentSwap(inWorkAssignment);
            RehandleOperations rehandleOperations = new RehandleOperations(inContext);
            rehandle = rehandleOperations.checkRehandleByWorkAssignment(workAssignment);

        } catch (final Ecn4Exception e) {

            handleExecutionException(e, "Error handling positionUpdate message", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        }


        // This entry is logged whether or not the lookup above failed.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed checkForRehandleAndSwap transition action from [%s] to [%s]", inFrom, inTo));
        }


        if (rehandle != null) {
            // The single rehandle container key is stored as a one-element list under
            // REHANDLED_CONTAINER_IDS on the che's state attributes before the partial transition
            // is raised.
            Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(rehandle.getNaturalKey());
            XmlRdtHelper.setStateAttribute(inChe.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, inContext);
            // A rehandle was found. We will not mark this jobstep as complete since there is still work to be done.
            throw new PartialStateTransitionException("Rehandle(s) required");
        }
        // Reached only when no rehandle was found. The mark uses the che passed in, even if the
        // swap check produced a different work assignment.
        markJobStepStateTransition(inChe.getNaturalKey(), inContext);
    }

}
