/*
 * Runs a drop-container transition and then a become-unavailable transition, passing each the same
 * from-state, to-state and context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.jetbrains.annotations.NotNull;

/**
 * Class to handle a Drop Container and then Become Unavailable
 */
public final class DropContainerAndBecomeUnavailableTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom,
                        @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext)
            throws RejectedStateTransitionException,
                   XmlRdtStateTransitionException {
        // Order matters. If the drop throws, either exception type propagates and the CHE is never
        // made unavailable.
        _dropContainerTransitionEvent.perform(inFrom, inTo, inStateContext);
        _becomeUnAvailableStateTransitionEvent.perform(inFrom, inTo, inStateContext);
    }

    /**
     * Each instance holds its own pair of delegate transitions, created when this event is
     * constructed.
     */
    private final DropContainerTransitionEvent _dropContainerTransitionEvent = new DropContainerTransitionEvent();
    private final BecomeUnAvailableStateTransitionEvent _becomeUnAvailableStateTransitionEvent = new BecomeUnAvailableStateTransitionEvent();
}
