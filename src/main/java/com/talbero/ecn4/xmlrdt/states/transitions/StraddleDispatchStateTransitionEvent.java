/*
 * When USE_VMT_MESSAGING is on, resolves the CHE named in the message and has a new
 * DynamicVMTMessageHandler update that CHE's dynamic VMT messages. Unlike the at-quay event, the
 * debug line is logged and both the context and the message are validated before the setting is
 * read.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StraddleDispatchStateTransitionEvent extends AbstractStateTransitionEvent  {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing straddle dispatch transition action from [%s] to [%s]...",
                    inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid CONTEXT attribute");
        }

        // The MESSAGE attribute is required even when VMT messaging is off, so a missing message
        // throws regardless of the setting.
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid MESSAGE attribute");
        }

        // A missing setting counts as off through booleanValue(false); with the setting off, the
        // event does nothing beyond validating its inputs.
        if (context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {
            CheNaturalKey cheName = message.getCheName();
            // Reported as UNKNOWN_CHE with a fixed text because there is no name to include in the
            // error.
            if ( cheName == null ) {
                throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "Null chename"), true);
            }
            Che che = getChe(context, cheName);
            // A new handler is created for each call and is given the resolved CHE rather than its
            // name.
            DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
            msgHandler.updateDynamicVMTMessages(che);
        }
    }

    private static final Logger    LOGGER = Logger.getLogger(StraddleDispatchStateTransitionEvent.class);

}
