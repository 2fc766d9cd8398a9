/*
 * Undispatches work instructions of the current work assignment of the CHE named in the message,
 * where the parent class cancels the whole assignment. It reuses the inherited
 * validateDispatchAction to get copies of the CHE, assignment and instructions. It reuses
 * clearPickTBDUnit when the first instruction was dispatched to a TBD unit. When the message lists
 * no instruction keys, every instruction is undispatched. Otherwise only instructions whose key
 * holder equals the first listed key are undispatched. No equipment queue or VMT message update
 * follows, as it does in the parent.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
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

public class CancelLadenWorkInstructionStateTransitionEvent extends CancelDispatchWorkAssignmentStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming cancel dispatch transition action from [%s] to [%s]...", inFrom, inTo));
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        } else if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        CheNaturalKey cheName = message.getCheName();
        // The key holders from the message choose which instructions to undispatch, as shown in
        // the branch below.
        List<IKeyHolder<WorkInstruction>> wiKeyHoldersToCancel = message.getWorkInstructionKeyHolders();

        TripleValue<Che, WorkAssignment, List<WorkInstruction>> result = validateDispatchAction(context, cheName);

        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<WorkInstruction> workInstructions = result.getThird();

        assert (che != null);
        assert (workAssignment != null);
        assert (workInstructions != null);

        try {
            if (!workInstructions.isEmpty() && workInstructions.get(0).isDispatchedToTbdUnit()) {
                clearPickTBDUnit(che, context);
            }
            EcOperations ecOperations = new EcOperations(context);
            // Example: the assignment holds instructions A, B and C. An empty key list
            // undispatches all three. The key list [B, C] undispatches only B, because keys after
            // the first are never read.
            if (wiKeyHoldersToCancel.isEmpty()) {
                for (WorkInstruction currentWorkInstruction : workInstructions) {
                    ecOperations.undispatchWorkInstruction(workAssignment, currentWorkInstruction);
                }
            } else {
                IKeyHolder<WorkInstruction> givenWorkInstructionKey = wiKeyHoldersToCancel.get(0);
                for (WorkInstruction currentWorkInstruction : workInstructions) {
                    // Matching uses equals on the key holders. A key that matches no instruction
                    // undispatches nothing and raises no error.
                    if (currentWorkInstruction.getKeyHolder().equals(givenWorkInstructionKey)) {
                        ecOperations.undispatchWorkInstruction(workAssignment, currentWorkInstruction);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in the TBD clear or in any undispatch goes to the inherited handler with
            // CANNOT_CANCEL_JOB. Instructions undispatched before the failure are not restored
            // here.
            handleExecutionException(e, "Error handling cancel dispatch message", XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel dispatch transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CancelLadenWorkInstructionStateTransitionEvent.class);
}
