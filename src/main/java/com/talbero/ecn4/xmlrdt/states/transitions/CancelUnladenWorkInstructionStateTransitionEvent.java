/*
 * Undispatches work instructions from a CHE's current work assignment when the operator cancels an
 * unladen job. perform checks the message and context attributes, then gets the CHE, its work
 * assignment and the assignment's work instructions from the inherited validateDispatchAction. It
 * clears the pick-TBD unit if the first instruction was dispatched to a TBD unit. It then
 * undispatches either every eligible instruction or only the first selected one, and refreshes the
 * CHE's job step status. Any exception raised in that block is handed to handleExecutionException
 * with CANNOT_CANCEL_JOB.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Inherits validateDispatchAction, clearPickTBDUnit and handleExecutionException from the
 * cancel-dispatch transition. Only perform is overridden, to add the per-instruction selection.
 */
public final class CancelUnladenWorkInstructionStateTransitionEvent extends CancelDispatchWorkAssignmentStateTransitionEvent {

    private static final Logger LOGGER = Logger.getLogger(CancelUnladenWorkInstructionStateTransitionEvent.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming cancel dispatch transition action from [%s] to [%s]...",
                inFrom, inTo));
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        // The key holders the operator selected in the message. An empty list means cancel the
        // whole job, not cancel nothing.
        final List<IKeyHolder<WorkInstruction>> workInstructionToCancel = message.getWorkInstructionKeyHolders();

        // The triple holds, in order, the CHE, its work assignment and the work instructions of
        // that assignment.
        TripleValue<Che, WorkAssignment, List<WorkInstruction>> result = validateDispatchAction(context, cheName);
        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<WorkInstruction> workInstructions = result.getThird();

        assert (che != null);
        assert (workAssignment != null);
        assert (workInstructions != null);

        try {
            // Only the first instruction is tested for TBD dispatch, so the list is taken to share
            // one TBD state. The isEmpty check keeps get(0) from throwing on a job with no
            // instructions.
            if ((!workInstructions.isEmpty()) && workInstructions.get(0).isDispatchedToTbdUnit()) {
                clearPickTBDUnit(che, context);
            }
            
            EcOperations ecOperations = new EcOperations(context);
            
            if (workInstructionToCancel.isEmpty()) {
                // * If no WIs where selected, cancel all WIs of the job
                for (WorkInstruction currentWorkInstruction : workInstructions) {
                    // A null move stage can't be compared, so that instruction is left dispatched.
                    WorkExecutionMoveStage moveStage = currentWorkInstruction.getWorkExecution().getMoveStageEnum();
                    // An instruction is undispatched only when CARRY_UNDERWAY.isAfter(moveStage)
                    // holds, that is, when its stage comes before carry underway. Instructions at
                    // or past that stage are skipped without an error.
                    if (moveStage != null && WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(moveStage)) {
                        ecOperations.undispatchWorkInstruction(workAssignment, currentWorkInstruction);
                    }
                }
            } else {
                // * If WIs were selected, only the first one is cancelled
                IKeyHolder<WorkInstruction> givenWorkInstructionKey = workInstructionToCancel.get(0);
                for (WorkInstruction currentWorkInstruction : workInstructions) {
                    WorkExecutionMoveStage moveStage = currentWorkInstruction.getWorkExecution().getMoveStageEnum();
                    // Key holders are matched with equals. If none matches, or the matching
                    // instruction is already underway, nothing is undispatched, but the status
                    // update below still runs.
                    if (moveStage != null && currentWorkInstruction.getKeyHolder().equals(givenWorkInstructionKey) &&
                            WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(moveStage)) {
                        ecOperations.undispatchWorkInstruction(workAssignment, currentWorkInstruction);
                    }
                }
            }
            
            // This runs after every undispatch in the block, so the CHE's job step status reflects
            // the instructions removed above.
            ecOperations.updateCheJobStepStatus(che.getNaturalKey());
            
        } catch (Exception e) {
            // The catch covers the TBD clearing, the undispatches and the status update. A failure
            // partway through leaves earlier undispatches in place.
            handleExecutionException(e, "Error handling cancel dispatch message", XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER);
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel dispatch transition action from [%s] to [%s]",
                inFrom, inTo));
        }

    }
}
