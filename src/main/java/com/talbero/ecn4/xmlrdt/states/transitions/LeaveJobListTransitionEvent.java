/*
 * Handles leaving job list mode. perform takes the request message and context from the state
 * context, rejects the call when either is missing or the message names no CHE, and then sets the
 * CHE's JOB_LIST_MODE state attribute to false. Other job list attributes, such as the stored job
 * list, filter and sort, are left as they are.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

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
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LeaveJobListTransitionEvent extends AbstractStateTransitionEvent {
    //~ Methods ----------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
                 throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming joblist transition action from [%s] to [%s]...", inFrom, inTo));
        }

        final XmlRdtMessageWrapper message =
            (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        // Missing attributes raise IllegalArgumentException, matching the checks
        // JobListTransitionEvent makes before touching state.
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();

        // A request without a CHE name cannot be tied to any state, so the transition fails with
        // NO_CHE_SPECIFIED before anything is written.
        if (cheName == null) {
                        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null), true);
        }

        // Set in state attributes
        XmlRdtHelper.setStateAttribute(cheName, StateAttributeKey.JOB_LIST_MODE, false, context);

        // Unlike the entry event, this one does not look up the CHE, so an unknown CHE name still
        // reaches the state attribute write above.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed leavejoblist transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Holds the logger instance for LeaveJobListTransitionEvent.java.
     */
    private static final Logger LOGGER = Logger.getLogger(LeaveJobListTransitionEvent.class);
}
