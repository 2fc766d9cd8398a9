package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A condition that checks whether a message adheres to all following conditions:
 * - Every Work Instruction that has not been previously canceled is planned
 * - At least one WI has not been previously cancelled.
 */
public class AllContainersArePlannedAndNotCanceledCondition extends AbstractITVContainersCondition {

    /**
     * Requires a dispatched Che. The message's key holders are taken as the instructions to
     * cancel.
     */
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        if(!isCheDispatched(inStateContext)) {
            return false;
        }
        
        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if(context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final List<IKeyHolder<WorkInstruction>> workInstructionToCancel = message.getWorkInstructionKeyHolders();

        final List<WorkInstruction> workInstructionsBeforeCarryUnderway = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        final List<WorkInstruction> workInstructionsTotal = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.COMPLETE, inStateContext);

        // Example: 3 pending instructions, all before CARRY_UNDERWAY, and 1 to cancel gives true.
        // Canceling 0 or all 3 gives false.
        return workInstructionsBeforeCarryUnderway.size() == workInstructionsTotal.size() // all are planned
                && !workInstructionToCancel.isEmpty() // at least one WI is to be canceled
                && workInstructionToCancel.size() != workInstructionsTotal.size(); // at least one WI is not cancelled
    }
}
