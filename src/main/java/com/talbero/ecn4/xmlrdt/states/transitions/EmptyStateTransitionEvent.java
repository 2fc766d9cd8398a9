/*
 * Transition action with no side effects: it only logs the from and to states at debug level, for
 * transitions that need no work.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class EmptyStateTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) {
        // The guard skips building the formatted string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing empty transition action from [%s] to [%s]", inFrom, inTo));
        }
    }



    /**
     * One static logger serves all instances.
     */
    private static final Logger LOGGER = Logger.getLogger(EmptyStateTransitionEvent.class);
}
