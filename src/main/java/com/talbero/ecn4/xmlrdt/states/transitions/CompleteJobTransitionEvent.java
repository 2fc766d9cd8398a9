/*
 * Completes the current work assignment of the CHE named in the request message. A read action
 * loads the CHE, its assignment and the assignment's work instructions. Completion then happens
 * only when the message names no work instructions, the assignment has exactly one, or all are
 * complete. In that case the payload's work instruction keys are cleared from the state context.
 * The equipment queue and dynamic VMT messages for the CHE are refreshed afterwards, whether or
 * not completion took place.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * XMLRDT Complete Job Transition Event
 *
 */
public class CompleteJobTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming cancel dispatch transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // MESSAGE and CONTEXT are both mandatory, as is the message's CHE name; a missing one
        // fails with IllegalArgumentException before any lookup.
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(
                StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();

        if (cheName == null) {
            throw new IllegalArgumentException("Message does not have a valid Che element");
        }

        // The message's instruction keys only decide, through whether the list is empty, if
        // completion may go ahead; the keys themselves are not matched against the assignment.
        List<IKeyHolder<WorkInstruction>> workInstructionToCancel = message.getWorkInstructionKeyHolders();

        // get the Che, its current WorkAssignment and that assignment's work instructions
        AbstractAction<TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>>> validateDispatchAction =
                new AbstractReadAction<TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>>>(context) {
                    @Override
                    protected void run(
                            ActionResult<TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>>> inResult)
                            throws XmlRdtStateTransitionException {
                        // An unknown CHE or a CHE without a current assignment fails the read
                        // action; these errors are passed on to handleInputException with
                        // CANNOT_CANCEL_JOB.
                        CheHandler cheHandler = new CheHandler(context);
                        Che che = cheHandler.getCheByNaturalKey(cheName);
                        if (che == null) {
                            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE,
                                    null, cheName), true);
                        }
                        
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                        if(workAssignment == null) {
                            throw new XmlRdtStateTransitionException(XmlRdtError.create(
                                XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, cheName));
                        }
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(context);
                        
                        // Replicates of the CHE and assignment are packed with the instruction
                        // list, and the rest of the method works with these values outside the
                        // read action.
                        TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>> result =
                            new TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>>(
                                (Che)che.replicate(0), (WorkAssignment)workAssignment.replicate(0), 
                                    workInstructions);
                        inResult.setResultValue(result);
                    }
                };

        ActionResult<TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>>> actionResult =
                validateDispatchAction.execute();
        handleInputException(actionResult, "Error processing cancel dispatch request",
                XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER);

        TripleNotNullableValue<Che, WorkAssignment, List<WorkInstruction>> result = actionResult.getResultValue();
        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<WorkInstruction> workInstructions = result.getThird();
        
        try {
            EcOperations ecOperations = new EcOperations(context);

            // complete the work assignment when the message names no work instruction, the assignment
            // has a single work instruction, or all of its work instructions are already complete
            if(workInstructionToCancel.isEmpty() || workInstructions.size() == 1 || areAllMovesCompleted(workInstructions)) {
                // Payload keys are cleared only after completion returns normally; if it throws
                // Ecn4Exception, the catch bypasses the clearing.
                ecOperations.completeWorkAssignmentResetRequest(workAssignment);
                // clear the workInstruction to cancel
                PayloadSummary.clearPayloadWorkInstructionKeys(inStateContext);
                
            } else {
                // Reached when the message names instructions, the assignment holds two or more,
                // and at least one is incomplete, such as three instructions with one still open;
                // nothing is completed and the payload keys remain.
                LOGGER.warn(String.format("Unable process cancel dispatch transition because %s has %d work instructions",
                    che.toErrorString(), workInstructions.size()));
            }
        } catch (Ecn4Exception e) {
            // Completion failures are passed to handleExecutionException with CANNOT_COMPLETE_JOB.
            handleExecutionException(e, "Error handling completeJob message",
                    XmlRdtErrorCode.CANNOT_COMPLETE_JOB, LOGGER);
        }

        // Runs after either branch, so the CHE's queue and VMT messages are refreshed even when
        // completion was skipped with a warning.
        updateEquipmentQueue(che, workInstructions, context);
        DynamicVMTMessageHandler msgHandler=new DynamicVMTMessageHandler(context);
        msgHandler.updateDynamicVMTMessages(che);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed completeJob transition action from [%s] to [%s]",
                    inFrom, inTo));
        }
    }
    /**
     * Stops at the first incomplete instruction and returns false, logging that instruction at
     * trace level. For an empty list it returns true, so an assignment with no instructions counts
     * as fully complete.
     */
    private boolean areAllMovesCompleted(List<WorkInstruction> inWorkInstructions) {
        for(WorkInstruction workInstruction : inWorkInstructions) {
            if(!(workInstruction.isComplete())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("returning false, %s not yet completed", workInstruction.toLogString()));
                }
                return false;
            }
        }
            return true;
        }

    private static final Logger LOGGER = Logger.getLogger(CompleteJobTransitionEvent.class);

}
