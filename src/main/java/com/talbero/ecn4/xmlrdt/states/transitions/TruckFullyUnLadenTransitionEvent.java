/*
 * Adapts the generic state-machine callback to the unladen-transition logic of its parent class.
 * It pulls the ECN4 context and the XML RDT message out of the state context's request attributes
 * and rejects the call if either is missing. It then passes both, with the from and to states, to
 * the four-argument perform it inherits.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An XML RDT state transition event handler that reads the context and message from the state context and
 * performs the fully unladen transition.
 */
public final class TruckFullyUnLadenTransitionEvent extends AbstractTruckFullyUnLadenTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws StateMachineException {
        // The isDebugEnabled guard keeps String.format from running when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck laden transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // A missing attribute raises IllegalArgumentException, which is unchecked and so sits
        // outside the declared StateMachineException.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // This is reached only after both attributes are found, so the inherited overload never
        // sees a null context or message.
        perform(inFrom,inTo,context,message);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]", inFrom, inTo));
        }
    }
    private static final Logger LOGGER = Logger.getLogger(TruckFullyUnLadenTransitionEvent.class);
}
