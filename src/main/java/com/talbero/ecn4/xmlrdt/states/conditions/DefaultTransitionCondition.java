/*
 * Accepts every from/to pair without looking at the context, so it can serve as the "otherwise"
 * branch when other conditions reject.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 *  A helper class for implementing an 'otherwise' transition
 * 
 */
public final class DefaultTransitionCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

        return true;
    }

}
