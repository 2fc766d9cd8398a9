/*
 * Runs the stay-in-TZ helper against the message's from position and returns true when the ITV
 * need not exit the TZ; a new helper is made on each call.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsITVStayInTZOutboundCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {
        IsITVStayInTZHelper isITVStayInTZHelper = new IsITVStayInTZHelper();
        return isITVStayInTZHelper.accept(inFrom, inTo, XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
    }
}
