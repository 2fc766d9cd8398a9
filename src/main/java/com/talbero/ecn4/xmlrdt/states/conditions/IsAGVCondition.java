/*
 * Delegates to the inherited four-argument accept with CheKind.AGV, passing the states and context
 * through unchanged, so the result is that kind check's answer.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Verifies that the CHE is an AGV
 * 
 */

public class IsAGVCondition extends AbstractCheTypeTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        return accept(inFrom, inTo, inStateContext, CheKind.AGV);

    }
}
