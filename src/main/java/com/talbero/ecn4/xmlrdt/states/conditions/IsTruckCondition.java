/*
 * Accepts a transition when the inherited four-argument accept of
 * AbstractCheTypeTransitionCondition passes for CheKind.TRUCK.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public final class IsTruckCondition extends AbstractCheTypeTransitionCondition {

     @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        return accept(inFrom, inTo, inStateContext, CheKind.TRUCK);
     }
}
