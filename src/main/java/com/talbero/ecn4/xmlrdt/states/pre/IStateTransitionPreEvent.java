package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;

/**
 * Interface allowing a state transition to perform a pre-event action.
 */
public interface IStateTransitionPreEvent extends IExtension {

    /**
     * Process this event (usually trigger an action).
     * @param inFrom IN - current state
     * @param inTo IN - new state
     * @param inStateContext IN - context object carrying transition state information
     * @throws StateMachineException thrown if transition generates an error
     */
    public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException;

}
