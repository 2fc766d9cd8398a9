/*
 * Accepts when the inherited helper getAllWorkInstructionsBeforeMoveStage, given CARRY_UNDERWAY,
 * returns at least one work instruction. It keeps no state, so
 * IsCHEGotExistingPlannedJobAndIsAtOrginCondition can share one static instance of it.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IsCHEGotExistingPlannedJobCondition extends AbstractITVContainersCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        List<WorkInstruction> workInstructions = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        return !workInstructions.isEmpty();
    }
}
