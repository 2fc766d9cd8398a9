/*
 * Stores the option list carried by the incoming message as the OPTION_LIST state request
 * attribute for the CHE named in that message; no other state is touched.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionList;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This transition event will be triggered upon Select Option state transition event. It stores the option list
 * of the message as a state request attribute of the CHE.
 */
public final class SelectOptionsTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming joblist transition action from [%s] to [%s]...",
                    inFrom, inTo));
        }

        // Unlike the sibling events, this one checks the message before the context; both are
        // required, and a missing one raises IllegalArgumentException.
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        IEcn4Context context = (IEcn4Context) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid CONTEXT attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        // These asserts only run when the JVM has assertions enabled; otherwise a null CHE name or
        // a null option list is passed on to setStateRequestAttribute unchecked.
        assert (cheName != null);

        // store the option list for the CHE
        XmlRdtOptionList xmlRdtOptionList = message.getOptionList();
        assert (xmlRdtOptionList != null);

        // The list is stored against the CHE name taken from the message, through the request's
        // context.
        XmlRdtHelper.setStateRequestAttribute(cheName, StateRequestAttributeKey.OPTION_LIST, xmlRdtOptionList, context);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed joblist transition action from [%s] to [%s]",
                    inFrom, inTo));
        }
    }

    private static final Logger    LOGGER = Logger.getLogger(SelectOptionsTransitionEvent.class);
}
