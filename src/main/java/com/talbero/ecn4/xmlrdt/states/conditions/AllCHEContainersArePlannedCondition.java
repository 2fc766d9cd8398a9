package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A condition that checks whether a message adheres to the following condition:
 * Every not completed container assigned to the message has a Move Stage before
 * {@link com.talbero.ecn4.model.impl.WorkExecutionMoveStage}.CARRY_UNDERWAY.
 */
public class AllCHEContainersArePlannedCondition extends AbstractITVContainersCondition {
    /**
     * An undispatched Che never counts as planned. Otherwise, each not-completed instruction must
     * still be before CARRY_UNDERWAY, shown by the two filtered lists being the same size. An
     * empty assignment gives 0 == 0 and passes.
     */
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        if(!isCheDispatched(inStateContext)) {
            return false;
        }
        // Counts are compared rather than contents, so this relies on the CARRY_UNDERWAY subset
        // being contained in the COMPLETE subset.
        final List<WorkInstruction> workInstructionsBeforeCarryUnderway = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        final List<WorkInstruction> workInstructionsTotal = getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.COMPLETE, inStateContext);
        return workInstructionsBeforeCarryUnderway.size() == workInstructionsTotal.size();
    }

}
