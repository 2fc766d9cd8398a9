/*
 * Takes the message and context from the request attributes, checks them and the message's che
 * name, then records job list mode for that che. Missing request attributes raise
 * IllegalArgumentException. A message without a che instead raises an
 * XmlRdtStateTransitionException carrying NO_CHE_SPECIFIED.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p> Sets the {@link StateAttributeKey#JOB_LIST_MODE} state attribute for the che named in the message.</p>
 */
public class JobListPostEvent extends AbstractPostEvent {

    private static final Logger LOGGER = Logger.getLogger(JobListPostEvent.class);

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming joblist transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // The message is validated before the context, so when both are missing the MESSAGE error
        // is the one thrown.
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            // The error has no extra argument; only its code identifies the cause.
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null), true);
        }

        // The flag is stored through XmlRdtHelper under the che name rather than on
        // inStateContext, so it belongs to the che and not only to this request.
        XmlRdtHelper.setStateAttribute(cheName, StateAttributeKey.JOB_LIST_MODE, true, context);
        if (LOGGER.isDebugEnabled()) {
            // inFrom and inTo are used only in these debug messages and do not affect what is
            // stored.
            LOGGER.debug(String.format("...performed JobListFilterPostEvent transition action from [%s] to [%s]", inFrom, inTo));
        }
    }
}
