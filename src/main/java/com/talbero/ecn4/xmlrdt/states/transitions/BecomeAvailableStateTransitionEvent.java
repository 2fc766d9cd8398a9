/*
 * Handles the plain transition that makes a CHE available. It reads the message from the state
 * context and passes the message's trailer status to the inherited perform(HasTrailer,
 * IStateContext). Unlike the variant that sets the trailer status, it does no chassis lookup.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class BecomeAvailableStateTransitionEvent extends AbstractBecomeAvailableStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
        throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming become available transition action from [%s] to [%s]...", inFrom, inTo));
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        // Only the MESSAGE attribute is checked here. Any use of the context happens inside the
        // inherited perform step.
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        // Passed on as read. Whatever the message reports, including a null value, is handled by
        // the inherited step.
        HasTrailer hasTrailer = message.getHasTrailer();

        perform(hasTrailer, inStateContext);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed become available transition action from [%s] to [%s]", inFrom, inTo));
        }
    }
    private static final Logger LOGGER = Logger.getLogger(BecomeAvailableStateTransitionEvent.class);
}
