/*
 * Accepts a transition only when no instruction remains before CARRY_COMPLETE, as returned by the
 * inherited getAllWorkInstructionsBeforeMoveStage. Unlike the underway condition, it has no
 * isCheDispatched check, so it is evaluated for an undispatched Che too.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class AllITVContainersAreCarryCompleteCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        final List<WorkInstruction> workInstructions =
                getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_COMPLETE, inStateContext);
        return workInstructions.isEmpty();
    }
}
