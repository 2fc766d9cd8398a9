/*
 * Accepts a transition only when the Che is dispatched and no instruction remains before
 * CARRY_UNDERWAY, as returned by the inherited getAllWorkInstructionsBeforeMoveStage.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class AllITVContainersAreCarryUnderwayCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        // An undispatched Che rejects the transition before any instructions are read.
        if(!isCheDispatched(inStateContext)) {
            return false;
        }

        final List<WorkInstruction> workInstructions =
                getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        return workInstructions.isEmpty();
    }
}
