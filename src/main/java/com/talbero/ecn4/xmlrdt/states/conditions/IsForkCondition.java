/*
 * Accepts a transition only when the CHE is of kind FORK, by passing CheKind.FORK to the shared
 * CHE-kind check of the base class.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * If a CHE is a fork through "accept" method.
 *
 *@see StateId
 *
 */
public final class IsForkCondition extends AbstractCheTypeTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        return accept(inFrom, inTo, inStateContext, CheKind.FORK);
    }
}
