/*
 * Accepts a transition when the message's from-position is a transfer-zone bin. Both the CONTEXT
 * and MESSAGE request attributes are required, and a missing one throws IllegalArgumentException.
 * The decision itself is delegated to TruckOperations.isTransferZoneBin, which is given the
 * FROM_POSITION format type.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsITVFromBinTransferZoneCondition extends AbstractITVContainersCondition {
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        //
        // The state context should have a MESSAGE attribute of type XmlRdtMessageWrapper
        //
        XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        Boolean transferZoneBin = TruckOperations.isTransferZoneBin(XmlRdtPositionFormatType.FROM_POSITION, messageWrapper, context);
        // The Boolean is auto-unboxed on return, so a null from isTransferZoneBin would throw
        // NullPointerException rather than yield false.
        return transferZoneBin;
    }
}
