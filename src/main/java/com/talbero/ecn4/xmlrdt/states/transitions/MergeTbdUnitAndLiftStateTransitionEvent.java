/*
 * Handles one transition by running the TBD-unit merge and then the lift, and passes the same from
 * state, to state and state context to both. An exception from the merge stops the lift from
 * running.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.jetbrains.annotations.NotNull;

/**
 * Takes care of dispatching the TBD unit and then does the lift.
 */
public final class MergeTbdUnitAndLiftStateTransitionEvent extends AbstractStateTransitionEvent {

    /*
     * @see IStateTransitionEvent
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
            throws RejectedStateTransitionException, XmlRdtStateTransitionException {

        _mergeTbdUnitStateTransitionEvent.perform(inFrom, inTo, inStateContext);
        // Reached only after the merge has returned without throwing.
        _liftTransitionEvent.perform(inFrom, inTo, inStateContext);
    }

    private final MergeTbdUnitStateTransitionEvent _mergeTbdUnitStateTransitionEvent = new MergeTbdUnitStateTransitionEvent();

    private final LiftTransitionEvent _liftTransitionEvent = new LiftTransitionEvent();
}
