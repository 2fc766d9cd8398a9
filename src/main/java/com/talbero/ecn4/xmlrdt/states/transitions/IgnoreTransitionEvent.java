/*
 * Transition action that validates the message and context, then always throws
 * RejectedStateTransitionException, whose message says another transition matching the event
 * should be looked for.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IgnoreTransitionEvent extends AbstractStateTransitionEvent {

    /** {@inheritDoc} */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws RejectedStateTransitionException {
        if (LOGGER.isDebugEnabled()) { LOGGER.debug(String.format("Peforming ignore transition action from [%s] to [%s]...", inFrom, inTo)); }
        // Validation runs before the rejection, so any failure it reports comes first.
        validateMessageAndContext(inStateContext);

        throw new RejectedStateTransitionException("Ignored the state transition and looking for another matching transition for the event");
    }

    private static final Logger LOGGER = Logger.getLogger(IgnoreTransitionEvent.class);

}
