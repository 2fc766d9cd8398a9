/*
 * Declares the callback a state machine runs on a transition, given the source state, the target
 * state and the state context that carries the request attributes.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;

/**
 * Extension interface for callbacks to handle actions on transitions.
 */
public interface IStateTransitionEvent extends IExtension {
    void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException;
}
