/*
 * Clears the swap work-instruction attribute for one CHE when the swap delivery selection dialog
 * is cancelled. perform reads the incoming message and the ECN4 context from the request
 * attributes of the state context and rejects the call if either is missing. It then takes the CHE
 * name from the message and clears SWAP_WI_KEY_HOLDER for that CHE. It touches nothing else in the
 * state.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition to clean up state attributes (associated with swap) when the swap delivery selection dialog is cancelled. 
 */
public final class CancelSwapDeliverySelectionStateTransitionEvent extends AbstractStateTransitionEvent {

    private static final Logger LOGGER = Logger.getLogger(CancelSwapDeliverySelectionStateTransitionEvent.class);
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        // The level check keeps String.format from running when debug logging is off. The same
        // guard is used again at the end of the method.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming cancel swap delivery selection transition action from [%s] to [%s]...",
                inFrom, inTo));
        }

        // Both attributes are read before either is checked, so a missing MESSAGE is reported
        // first even when CONTEXT is also missing.
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        // The assert runs only when the JVM has assertions enabled. Otherwise a null name goes
        // straight on to clearStateAttribute.
        assert (cheName != null);
        
        // Clear swap WI
        XmlRdtHelper.clearStateAttribute(cheName, StateAttributeKey.SWAP_WI_KEY_HOLDER, context);
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel swap delivery selection transition action from [%s] to [%s]",
                inFrom, inTo));
        }
    }
}
