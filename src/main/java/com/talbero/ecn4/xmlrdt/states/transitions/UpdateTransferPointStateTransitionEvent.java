/*
 * The transition's work runs only when the GEN_CHS EC parameter is false. In that case the message
 * and its che element are validated and updateTransferPoint runs a read action. The action loads
 * the che, its current work assignment and the first work instruction, then marks the destination
 * and/or origin transfer point slot unoccupied, depending on where the che stands. Runtime
 * failures from that step go to the shared handler. Every path that reaches the end of perform
 * finishes with PartialStateTransitionException, so this transition never completes a state change
 * by itself.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;

/**
 * Transition that marks the transfer point at the che's origin or destination as unoccupied, unless the operation is de-coupled.
 */
public final class UpdateTransferPointStateTransitionEvent extends AbstractStateTransitionEvent {
    private static final Logger LOGGER = Logger.getLogger(UpdateTransferPointStateTransitionEvent.class);

    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException, PartialStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing UpdateTransferPointStateTransitionEvent transition action from [%s] to [%s]", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        // The parameter value true selects the de-coupled branch, which skips both the message
        // checks and the transfer point update and goes straight to the partial transition.
        boolean decoupledOperation = new SharedParameterHandler(context).getEcParameterAsBoolean(EcParameter.GEN_CHS);
        if (!decoupledOperation) {
            final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
            if (message == null) {
                throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
            }

            // The che element must be present in the message, but the update below reads the che
            // name from the message again rather than using this object.
            final XmlRdtChe xmlRdtChe = message.getChe();
            if (xmlRdtChe == null) {
                throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
            }

            // Update TPS Status for Origin/Destination

            try {
                // Only RuntimeExceptions are caught here, and they are reported with
                // STATE_TRANSITION_FAILURE and an empty message.
                updateTransferPoint(message, context);
            } catch (final RuntimeException inException) {
                handleExecutionException(inException, "", XmlRdtErrorCode.STATE_TRANSITION_FAILURE, LOGGER);
            }

        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[TPS] Skip TPS update as current operation is configured as 'DE-COUPLED',please check 'GENCHS' ecParameter settings");
            }
        }
        // Always end with a partial transition
        throw new PartialStateTransitionException("UpdateTransferPointSTATUS");
    }

    /**
     * All lookups and updates run inside a read action. Its result is checked right after execute,
     * so a failure captured by the action surfaces in perform's catch.
     */
    private void updateTransferPoint(@NotNull final XmlRdtMessageWrapper inMessage, final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws MuleException {
                final CheHandler cheHandler = new CheHandler(inContext);

                // A missing name and an unknown che both throw IllegalArgumentException inside the
                // action, and no transfer point is touched.
                final CheNaturalKey cheName = inMessage.getCheName();
                if (cheName == null) {
                    throw new IllegalArgumentException("Invalid CheName detected");
                }
                final Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Invalid Che %s", cheName));
                }

                CheECState cheECState = che.getCheECState();
                // Skip the update when the che is attached to a specific trailer.
                if (cheECState.isAttachedToSpecificTrailer()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("[TPS] Skip TPS update as >%s< is attached to a specific trailer", che.getFullName()));
                    }
                    return;
                }

                // A che without a current work assignment only logs a warning and leaves transfer
                // points unchanged.
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    LOGGER.warn(String.format("Invalid or No work assignment for che %s ", cheName));
                    return;
                }

                final List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                // An empty instruction list is not an error. It logs at debug level and ends the
                // action without an update.
                if (workInstructions.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Invalid or No work instructions in %s ", workAssignment.toLogString()));
                    }
                } else {
                    // Only the first work instruction is considered. With two instructions, for
                    // example, only the slots of index 0 are updated.
                    WorkInstruction workInstruction = workInstructions.get(0);
                    final Container container = workInstruction.getContainer();

                    // check destination first, and origin based on the che position
                    final CheHandler cheHandler1 = CheHandler.getCheHandler(che, inContext);
                    // Both position checks are made before any update, and a che at both places
                    // updates the destination slot first. A null destination slot returns early
                    // and also skips the origin update.
                    boolean cheAtDestination = cheHandler1.isCheAtDestination(che, workInstruction);
                    boolean cheAtOrigin = cheHandler1.isCheAtOrigin(che, workInstruction);
                    if (cheAtDestination) {
                        final String locSlot = workInstruction.getLocSlot();
                        if (locSlot == null) {
                            LOGGER.error("Invalid location slot");
                            return;
                        }
                        AscUtil.updateTransferPoint(workInstruction, container, locSlot, AscTransferPointStatusEnum.UnOccupied, inContext);
                    }
                    if (cheAtOrigin) {
                        // The origin uses the instruction's from-slot, while the destination above
                        // uses its location slot, and both are set to UnOccupied for the same
                        // container.
                        final String locSlot = workInstruction.getFromLocSlot();
                        if (locSlot == null) {
                            LOGGER.error("Invalid location slot");
                            return;
                        }
                        AscUtil.updateTransferPoint(workInstruction, container, locSlot, AscTransferPointStatusEnum.UnOccupied, inContext);
                    }
                }
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }
}
