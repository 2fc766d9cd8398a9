package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.Ecn4Exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when the CHE state machine cannot perform, or refuses, a state transition.
 */
public class StateMachineException extends Ecn4Exception {
    /**
     * This constructor and the next leave the user-error flag to the matching Ecn4Exception
     * constructor.
     */
    public StateMachineException(@NotNull String inMessage) {
        super(inMessage);
    }

    public StateMachineException(@NotNull String inMessage, @Nullable Throwable inCause) {
        super(inMessage, inCause);
    }

    /**
     * @param inUserError <tt>true</tt> if the transition failed because of what the driver did, not
     * because of a system error
     */
    public StateMachineException(@NotNull String inMessage, @Nullable Throwable inCause, boolean inUserError) {
        super(inMessage, inCause, inUserError);
    }
}
