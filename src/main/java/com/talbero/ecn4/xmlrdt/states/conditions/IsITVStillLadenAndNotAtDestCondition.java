/*
 * Delegates to the parent's hasITVToMoveToDifferentRMG using the to position of the message; the
 * from and to state ids play no part in the result.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsITVStillLadenAndNotAtDestCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {
        return hasITVToMoveToDifferentRMG(XmlRdtPositionFormatType.TO_POSITION, inStateContext);
    }
}
