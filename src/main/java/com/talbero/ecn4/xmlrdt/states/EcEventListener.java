package com.talbero.ecn4.xmlrdt.states;

import org.jetbrains.annotations.NotNull;

public class EcEventListener implements IStateMachineListener {

    /**
     * This method is executed by the parent state machine when an event occurs.
     *
     * @param inEvent The state machine event that occurred.
     */
    @Override
    public void stateChanged(@NotNull StateMachineEvent inEvent) {

        // Let the state transition create its EC event from the state machine's context.
        inEvent.getStateTransition().createECEvent(inEvent.getSource().getStateContext());
    }
}
