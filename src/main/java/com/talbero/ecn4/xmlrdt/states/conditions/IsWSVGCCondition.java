/*
 * Accepts a transition by handing the inherited four-argument accept the kind CheKind.WSVGC, so
 * the CHE-kind test itself lives in AbstractCheTypeTransitionCondition.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsWSVGCCondition extends AbstractCheTypeTransitionCondition {
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {

        return accept(inFrom, inTo, inStateContext, CheKind.WSVGC);
    }
}
