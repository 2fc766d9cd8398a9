package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * No-operation transition event. This class is good for scenarios where an XML message arrives and belongs to
 * a state machine but does not necessarily need to cause a transition operation.
 */
public class SwallowTransitionEvent extends AbstractStateTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
    {
        // Deliberately does nothing but log, so a message that belongs to the machine is consumed
        // without changing any model state.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Swallowing transition action from [%s] to [%s]...", inFrom, inTo));
        }
    }
    
    /**
     * Debug logging is the only effect of this transition.
     */
    private static final Logger LOGGER = Logger.getLogger(SwallowTransitionEvent.class);
}
