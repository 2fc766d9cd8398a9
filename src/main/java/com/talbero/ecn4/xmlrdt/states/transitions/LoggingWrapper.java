/*
 * Wraps an IStateTransitionEvent so that each perform call is logged on entry and on return
 * through the inherited logCall and logReturn, while the real work is delegated to the wrapped
 * event.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * A logging wrapper for state transition events.
 * </p>
 *
 */
public final class LoggingWrapper extends AbstractLoggingWrapper<IStateTransitionEvent> implements
        IStateTransitionEvent {

    /**
     * <p>
     * Wraps the specified instance.
     * </p>
     *
     * @param inTransitionEvent An instance.
     */
    public LoggingWrapper(@NotNull final IStateTransitionEvent inTransitionEvent) {

        // Calls are logged with this class's logger, not the wrapped event's.
        super(inTransitionEvent, LOGGER);

    }


    // ////////////////////////
    // IStateTransitionEvent //
    // ////////////////////////

    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext)
            throws StateMachineException {

        this.logCall();

        try {

            this.getExtension().perform(inFrom, inTo, inStateContext);

        } finally {

            // Because this is in a finally block, the return is logged even when the wrapped event
            // throws StateMachineException, and that exception still propagates.
            this.logReturn();

        }

    }


    // //////////////
    // Constants //
    // //////////////

    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
