/*
 * Handles a che position update that can end with the che placed in an equipment queue. perform
 * checks the context and message, then positionUpdateAndQueue validates the che and work
 * assignment, checks whether the job step may advance, updates the che location and marks the job
 * step transition. If the che has an equipment queue, the inherited cheArrivesAtDestinationQueue
 * is called last. No path here throws PartialStateTransitionException, so a successful run
 * completes the transition.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UpdatePositionAndQueueTransitionEvent extends AbstractPositionUpdateTransitionEvent {
    private static final Logger LOGGER = Logger.getLogger(UpdatePositionAndQueueTransitionEvent.class);

    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing positionUpdateAndQueue transition action from [%s] to [%s]", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        positionUpdateAndQueue(context, message, inTo);
    }

    private void positionUpdateAndQueue(@NotNull final IEcn4Context inContext, @NotNull final XmlRdtMessageWrapper inMessage, @NotNull final StateId inTo) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
        final CheNaturalKey cheName = inMessage.getCheName();
        final String formId = inMessage.getFormId();
        final boolean isPdsMessage = StringUtils.isBlank(formId);
        // positionName is asserted before validation because the advancement check, the location
        // update and the log messages all use it.
        String positionName = inMessage.getFirstChePositionName();
        assert positionName != null;
        final DoubleValue<Che, WorkAssignment> result = validatePositionUpdateData(inContext, cheName, LOGGER);
        assert result != null;
        // This flag uses a null test, while isPdsMessage uses isBlank. An empty form id ""
        // therefore gives isPdsMessage true but ignoreCheF1Delay false.
        final boolean ignoreCheF1Delay = inMessage.getFormId() == null;
        final Che che = result.getFirst();
        assert che != null;
        final WorkAssignment cheWorkAssignment = result.getSecond();
        assert cheWorkAssignment != null;
        // The result is a Boolean that the condition below unboxes. It only affects PDS messages;
        // non-PDS messages go on to the location update whatever it returns.
        Boolean jobAdvancement = validateJobStepStateAdvancementAction(inContext, che, positionName, cheWorkAssignment, inTo, ignoreCheF1Delay, LOGGER);
        if (isPdsMessage && !jobAdvancement) {
            CheECState cheECState = che.getCheECState();
            JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("job step status %s of the che %s in position %s", jobStepStatus, che.toLogString(), positionName));
            }
            // A PDS update that did not advance the job step is still accepted when there is no
            // job step status or when isTTAt is true. Any other status rejects the transition
            // before the location changes.
            if (jobStepStatus == null || jobStepStatus.isTTAt()) {
                // continue.
            } else {
                throw new RejectedStateTransitionException(String.format("Che is not at destination >%s<", positionName));
            }
        }
        final EcOperations ecOperations = new EcOperations(inContext);
        try {
            // Any exception from the location update, not only Ecn4Exception, is routed to the
            // shared handler with CANNOT_UPDATE_POSITION.
            ecOperations.updateCheLocation(cheWorkAssignment, positionName);
        } catch (final Exception e) {

            handleExecutionException(e, "Error handling positionUpdate message", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        }

        // The job step transition is marked before the queue lookup, so it is recorded even when
        // the che has no queue.
        markJobStepStateTransition(che.getNaturalKey(), inContext);

        // Lookup the queue reference from the che object
        final IEquipmentQueue equipmentQueue = ecOperations.getEquipmentQueueFromChe(che.getNaturalKey());

        if (equipmentQueue == null) {
            // No queue to place the che in
            return;
        }
        // The che's natural key was used to find the queue, and the che object itself is handed
        // over on arrival.
        cheArrivesAtDestinationQueue(che, equipmentQueue, inContext);
    }

}
