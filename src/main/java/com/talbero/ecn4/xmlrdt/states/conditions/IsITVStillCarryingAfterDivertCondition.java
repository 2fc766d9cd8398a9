/*
 * Returns true only when the parent finds two or more of the ITV's work instructions at
 * CARRY_UNDERWAY. For example, one such instruction gives false and two give true, and the from
 * and to state ids are ignored.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class IsITVStillCarryingAfterDivertCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {
        final List<WorkInstruction> workInstructions = getAllWorkInstructionsByMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        return workInstructions.size() > 1;
    }
}
