/*
 * Accepts a transition when the from-position in the message lies in an ASC or CARMG block, as
 * decided by the base class helper.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsITVFromBinProtectedCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        return isPositionASCorCARMGBlock(XmlRdtPositionFormatType.FROM_POSITION, inStateContext);
    }
}
