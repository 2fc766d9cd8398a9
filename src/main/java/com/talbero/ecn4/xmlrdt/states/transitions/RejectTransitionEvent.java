/*
 * Rejects an incoming message unconditionally. After validateMessageAndContext checks the state
 * context, it converts the wrapped message to a StateTransitionId. It throws
 * IllegalArgumentException if no event maps to the message; otherwise it throws
 * StateMachineException naming the event. The shown code has no path through perform that returns
 * normally.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageConverter;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.StateTransitionId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * State transition that rejects the message by throwing a {@link StateMachineException} naming the message's event.
 */
public class RejectTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * The from and to states are used only in the debug log; the exception text depends on the
     * message alone.
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming reject transition action from [%s] to [%s]...", inFrom, inTo));
        }
        validateMessageAndContext(inStateContext);

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        XmlRdtMessageConverter converter = new XmlRdtMessageConverter();
        // The conversion uses the raw message from the wrapper; a message type with no mapping
        // yields null, which is handled below.
        StateTransitionId event = converter.convert(message.getMessage());
        if (event == null) {
            throw new IllegalArgumentException(String.format("Event is not defined for message %s", message.getMessage()));
        }

        // The event is looked up again by name, and the exception text formats that looked-up id.
        StateTransitionId eventId = StateTransitionId.find(event.getName());
        throw new StateMachineException(String.format("Cannot find transition that accepts event %s", eventId));
    }

    private static final Logger LOGGER = Logger.getLogger(RejectTransitionEvent.class);

}
