/*
 * Accepts only when IsCHEGotExistingPlannedJobCondition accepts and
 * IsITVNeedMoreContainersAndIsAtOriginCondition also accepts. The && evaluates the second delegate
 * only after the first has passed, and both delegates are static instances reused across calls.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsCHEGotExistingPlannedJobAndIsAtOrginCondition extends AbstractStateTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        return IS_CHE_GOT_EXISTING_PLANNED_JOB_CONDITION.accept(inFrom, inTo, inStateContext)
                && IS_ITV_STILL_EMPTY_AND_AT_ORGIN_CONDITION.accept(inFrom, inTo, inStateContext);
    }


    private static final IsCHEGotExistingPlannedJobCondition IS_CHE_GOT_EXISTING_PLANNED_JOB_CONDITION = new IsCHEGotExistingPlannedJobCondition();

    /**
     * The instance held is an IsITVNeedMoreContainersAndIsAtOriginCondition, whatever the field
     * name suggests.
     */
    private static final IsITVNeedMoreContainersAndIsAtOriginCondition IS_ITV_STILL_EMPTY_AND_AT_ORGIN_CONDITION = new IsITVNeedMoreContainersAndIsAtOriginCondition();
}
