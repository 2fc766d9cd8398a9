/*
 * Accepts a transition when the base class helper, given the from-position, reports that the ITV
 * has to stay at its current RMG.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsITVNeedMoreContainersAndIsAtOriginCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        return hasITVToStayAtCurrentRMG(XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
    }
}
