/*
 * Passes WANT_TO_QUIT to the four-argument accept inherited from
 * AbstractCheStatusTransitionCondition and returns its answer unchanged; how the status is read
 * and compared is decided there.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Checks if the Che status is WANT_TO_QUIT.
 */
public final class IsCheStatusWantToQuitCondition extends AbstractCheStatusTransitionCondition
{
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        return accept(inFrom, inTo, inStateContext, CheStatus.WANT_TO_QUIT);
    }

}
