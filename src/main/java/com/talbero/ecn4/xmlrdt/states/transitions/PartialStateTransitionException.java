package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an exceptional condition that occurs during a partial state transition.
 */
public class PartialStateTransitionException extends StateMachineException {
    /**
     * The message is required and is passed on unchanged to StateMachineException.
     */
    public PartialStateTransitionException(@NotNull final String inMessage) {
        super(inMessage);
    }
}
