package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * {@link ITransitionCondition} that is satisfied if the kind of the CHE in the
 * current {@link com.talbero.ecn4.xmlrdt.states.IStateContext} is {@link CheKind#STRAD}.
 */
public final class IsStraddleCondition extends AbstractCheTypeTransitionCondition
{
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(@NotNull final StateId inFrom,
                          @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext)
    {
        // The CHE-kind comparison is delegated to the shared base so every CHE-type condition
        // matches kinds the same way; only the expected kind differs here.
        return accept(inFrom, inTo, inStateContext, CheKind.STRAD);
    }
}
