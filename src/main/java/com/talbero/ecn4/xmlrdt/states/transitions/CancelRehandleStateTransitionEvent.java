/*
 * Cancels a manual rehandle for the CHE named in the request message. After reading the CONTEXT
 * and MESSAGE attributes, it calls the inherited getCheClearedInventoriedByChe with the CHE name.
 * It then clears the REHANDLED_CONTAINER_IDS state attribute for the returned CHE through
 * XmlRdtHelper.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class CancelRehandleStateTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming cancel manual rehandle transition action from [%s] to [%s]...", inFrom, inTo));
        }
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message  = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        assert (cheName != null); // otherwise we wouldn't be here;

        // The returned CHE is dereferenced on the next line, so this call has to return a CHE or
        // throw.
        Che che = getCheClearedInventoriedByChe(context, cheName);

        // The attribute is cleared by the natural key of the CHE returned above, not by the name
        // taken from the message. This runs only after the inherited call has completed.
        XmlRdtHelper.clearStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, context);
        assert (che != null);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel manual rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CancelRehandleStateTransitionEvent.class);
}
