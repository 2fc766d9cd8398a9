/*
 * Runs the job-step status update for the che named in the request message when its state machine
 * makes a transition. perform reads the message and the ECN4 context from the state context's
 * request attributes and fails fast when either is missing. It then asks a fresh EcOperations
 * bound to that context to update the che's job step status. Debug entries before and after the
 * update show whether the transition got past the EcOperations call.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class UpdateJobstepTransitionEvent extends AbstractStateTransitionEvent {
    private static final Logger LOGGER = Logger.getLogger(UpdateJobstepTransitionEvent.class);

    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming jobstep transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // Both attributes are fetched before either is checked, and a missing one raises
        // IllegalArgumentException before any EcOperations work starts.
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        // The assert only fires with assertions enabled. Otherwise the check is skipped at runtime
        // and the key is passed on as read from the message.
        assert cheName != null;
        final EcOperations ecOperations = new EcOperations(context);
        ecOperations.updateCheJobStepStatus(cheName);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed jobstep transition action from [%s] to [%s]", inFrom, inTo));
        }
    }
}
