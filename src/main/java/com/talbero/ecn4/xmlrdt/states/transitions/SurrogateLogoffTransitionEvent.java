/*
 * Clears the surrogate assignment held in the EC state of the CHE named in the message, as a state
 * transition event. perform reads the context and message from the state context's request
 * attributes and hands both to surrogateLogoff. That method wraps the lookup and update in a write
 * action, then runs it and rethrows any failure it recorded.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition event that clears the surrogate CHE assigned to the CHE of the message.
 */
public final class SurrogateLogoffTransitionEvent extends AbstractStateTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming surrogate logoff transition action from [%s] to [%s]...", inFrom, inTo));
        }
        
        // Both request attributes must be set before the transition runs; a missing one raises
        // IllegalArgumentException before any write action is created.
        final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        
        surrogateLogoff(context, message);

    }

    private void surrogateLogoff(@NotNull final IEcn4Context inContext, @NotNull final  XmlRdtMessageWrapper inMessage) {
        // The lookup and update happen inside run, so they take place only when execute is called.
        final AbstractAction<Void> logSurrogateOffAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final CheHandler cheHandler = new CheHandler(inContext);
                final CheNaturalKey cheName = inMessage.getCheName();
                // These asserts are checked only when assertions are enabled; otherwise a missing
                // CHE name or CHE surfaces as a NullPointerException inside the action.
                assert cheName != null;
                final Che che = cheHandler.getCheByShortName(cheName.value());
                assert che != null;
                final CheECState ecState = che.getECState();
                // Writes 0L as the assigned CHE id, in contrast to the select event, which stores
                // the surrogate's real CHE id.
                ecState.setAssignedChe(0L);

            }
        };
        final ActionResult<Void> actionResult = logSurrogateOffAction.execute();
        // Without this call, an exception raised in run would be held in the result and the
        // transition would go on as if the logoff had succeeded.
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(SurrogateLogoffTransitionEvent.class);
}
