/*
 * Returns the result of the parent's shared parkOrFetchTrailer check called with true; the from
 * and to state ids play no part.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public final class IsITVRequireParkTrailerCondition extends AbstractITVTrailerDropOrFetchCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {
        return parkOrFetchTrailer(inStateContext, true);
    }
}
