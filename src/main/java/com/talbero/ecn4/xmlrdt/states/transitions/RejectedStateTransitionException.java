/*
 * A StateMachineException subtype that signals a rejected transition; its constructors pass the
 * message and an optional cause to the superclass.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a state transition is rejected.
 */
public class RejectedStateTransitionException extends StateMachineException {
    public RejectedStateTransitionException(@NotNull String inMessage) {
        super(inMessage);
    }

    /**
     * The cause may be null, as its annotation allows.
     */
    public RejectedStateTransitionException(@NotNull String inMessage, @Nullable Throwable inCause) {
        super(inMessage, inCause);
    }
}
