package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;

/**
 * Extension point that the state machine runs after a transition between two states. An
 * implementation may throw StateMachineException to report a failure.
 */
public interface IStateTransitionPostEvent extends IExtension
{
    /**
     * Post processes the transition associated with the two states.
     *
     * @param inFrom The state that the state machine transitioned from, guaranteed not null.
     * @param inTo   The state that the state machine transitioned to, guaranteed not null.
     * @param inStateContext The {@link IStateContext} for this transition, guaranteed not null.
     */
    void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws StateMachineException;
}
