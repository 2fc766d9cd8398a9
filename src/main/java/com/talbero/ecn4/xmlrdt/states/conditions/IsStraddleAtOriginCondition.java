/*
 * Accepts a transition when the straddle is at its from position, by negating the base class's
 * not-at-origin check for FROM_POSITION.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Condition that returns true if the straddle's position matches the from position
 */
public class IsStraddleAtOriginCondition extends AbstractStraddleCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        // Tied to the base check for the same position type, so any change to that check inverts
        // here.
        return !isStraddleNotAtOrigin(XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
    }
}
