/*
 * Passes CheKind.CLERK to the four-argument accept inherited from
 * AbstractCheTypeTransitionCondition and returns its result unchanged.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Checks if the CHE is a clerk.
 */
public final class IsClerkCondition extends AbstractCheTypeTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        return accept(inFrom, inTo, inStateContext, CheKind.CLERK);
    }
}
