/*
 * Accepts when the inherited lookup returns at least one work instruction at the CARRY_UNDERWAY
 * move stage. It keeps no state of its own, and
 * IsCHEGotExistingLadenJobAndIsAtDestinationCondition shares one static instance of it.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class IsCHEGotExistingLadenJobCondition extends AbstractStateTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        List<WorkInstruction> workInstructions = getAllWorkInstructionsByMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);

        return !workInstructions.isEmpty();
    }
}
