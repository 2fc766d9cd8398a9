/*
 * Accepts when the CHE has work at the CARRY_UNDERWAY move stage and
 * IsITVStillLadenAndNotAtDestCondition rejects. Both delegates are static instances shared by
 * every call of this condition.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public final class IsCHEGotExistingLadenJobAndIsAtDestinationCondition extends AbstractStateTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        // Short-circuits, so the destination check runs only when a CARRY_UNDERWAY instruction
        // exists.
        if (!IS_CHE_GOT_EXISTING_LADEN_JOB_CONDITION.accept(inFrom, inTo, inStateContext)) {
            return false;
        }

        return !IS_ITV_STILL_LADEN_AND_NOT_AT_DEST_CONDITION.accept(inFrom, inTo, inStateContext);
    }


    private static final IsCHEGotExistingLadenJobCondition IS_CHE_GOT_EXISTING_LADEN_JOB_CONDITION = new IsCHEGotExistingLadenJobCondition();

    private static final IsITVStillLadenAndNotAtDestCondition IS_ITV_STILL_LADEN_AND_NOT_AT_DEST_CONDITION = new IsITVStillLadenAndNotAtDestCondition();
}
