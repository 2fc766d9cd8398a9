/*
 * An immutable event that StateMachine hands to its listeners after a transition completes. It
 * carries the machine as its source, the transition that ran, and the state the machine moved
 * into.
 */
package com.talbero.ecn4.xmlrdt.states;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * The state machine event is fired each time a transition has been completed.
 */
public final class StateMachineEvent extends EventObject {


    @NotNull
    private final StateTransition _stateTransition;

    @NotNull
    private final StateId _current;

    /* ------------------------------------------------------------------------ */

    public StateMachineEvent(@NotNull final StateMachine inSource,
                                    @NotNull final StateTransition inStateTransition,
                                    @NotNull final StateId inCurrent) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(inSource);
        _stateTransition = inStateTransition;
        _current = inCurrent;
    }

    /* ------------------------------------------------------------------------ */

    @Override
    @NotNull
    public StateMachine getSource() {
        // The cast holds because the only constructor takes a StateMachine source.
        return (StateMachine)super.getSource();
    }

    @NotNull
    public StateTransition getStateTransition() {
        return _stateTransition;
    }

    @NotNull
    public StateId getCurrent() {
        // The state the machine stored as current, taken from getTo with the machine's context.
        return _current;
    }

    /* ------------------------------------------------------------------------ */

} // end class
