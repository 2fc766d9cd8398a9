/*
 * Handles the transition that cancels all auto-rehandles for a CHE. It reads the context and
 * message, and gets the CHE through the inherited getCheClearedInventoriedByChe. It then clears
 * the REHANDLED_CONTAINER_IDS state attribute keyed by that CHE's natural key. Nothing else is
 * updated here.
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

public class CancelAllRehandleStateTransitionEvent extends AbstractStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
        throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing cancel all auto rehandle transition action from [%s] to [%s]...", inFrom, inTo));
        }
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The CHE name is expected to be present. The assert checks this only when assertions are
        // enabled.
        final CheNaturalKey cheName = message.getCheName();
        assert cheName != null;

        // The key used for clearing comes from the Che returned here, not directly from the
        // message's CHE name.
        Che che = getCheClearedInventoriedByChe(context,cheName);
        // remove rehandled container ID's for this CHE
        XmlRdtHelper.clearStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, context);

        assert che != null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel all auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CancelAllRehandleStateTransitionEvent.class);
}
