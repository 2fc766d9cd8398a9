/*
 * Handles a truck signalling that a container was lifted by running the lifted transition and then
 * the become-unavailable transition with the same arguments.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jetbrains.annotations.NotNull;

/**
 * This transition event is performed when the truck is signaling that a container has been lifted; the truck then
 * becomes unavailable.
 *
 */
public class TruckSignalsContainerLiftedAndBecomeUnavailableTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Single static instances are shared by every instance of this class and by all calls.
     */
    private static final BecomeUnAvailableStateTransitionEvent BECOME_UN_AVAILABLE_STATE_TRANSITION_EVENT = new BecomeUnAvailableStateTransitionEvent();
    private static final TruckSignalsContainerLiftedTransitionEvent TRUCK_SIGNALS_CONTAINER_LIFTED_TRANSITION_EVENT = new TruckSignalsContainerLiftedTransitionEvent();

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        // The lifted event runs first; if it throws, the exception propagates and the truck is not
        // made unavailable.
        TRUCK_SIGNALS_CONTAINER_LIFTED_TRANSITION_EVENT.perform(inFrom, inTo, inStateContext);
        BECOME_UN_AVAILABLE_STATE_TRANSITION_EVENT.perform(inFrom, inTo, inStateContext);
    }

}
