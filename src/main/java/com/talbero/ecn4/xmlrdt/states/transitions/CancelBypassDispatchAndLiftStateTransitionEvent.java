/*
 * Runs three transition events in a fixed order for one state change: cancel and bypass the work
 * assignment, then dispatch, then lift. Each event receives the same from-state, to-state and
 * state context. After they finish, it reads the CONTEXT and MESSAGE request attributes and builds
 * a work assignment payload view for the CHE named in the message. It passes that view to the lift
 * event to set the lifted user message. The three events are per-instance fields, so the lift
 * event that sets the message is the same one that just performed the lift.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CancelBypassDispatchAndLiftStateTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
        // An exception from any of the three steps stops the rest, including the payload update
        // below.
        _cancelAndBypassWorkAssignmentStateTransitionEvent.perform(inFrom, inTo, inStateContext);
        _dispatchStateTransition.perform(inFrom, inTo, inStateContext);
        _liftStateTransition.perform(inFrom, inTo, inStateContext);

        // The CONTEXT and MESSAGE attributes are checked only after all three steps have run.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (contextMessage == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey cheName = contextMessage.getCheName();
        assert (cheName != null); // otherwise we wouldn't be here

        WorkAssignmentPayloadView lifted = new WorkAssignmentPayloadView(cheName, context);

        _liftStateTransition.setLiftedUserMessage(cheName, inStateContext, context, lifted);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed dispatch and auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Each instance creates and owns its own sub-event objects, and perform reuses them on every
     * call.
     */
    private final DispatchStateTransitionEvent _dispatchStateTransition = new DispatchStateTransitionEvent();
    private final LiftTransitionEvent _liftStateTransition = new LiftTransitionEvent();
    private final CancelAndBypassWorkAssignmentStateTransitionEvent _cancelAndBypassWorkAssignmentStateTransitionEvent = new CancelAndBypassWorkAssignmentStateTransitionEvent();

    private static final Logger LOGGER = Logger.getLogger(DispatchAndLiftStateTransitionEvent.class);
}
