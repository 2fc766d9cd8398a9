/*
 * Toggles a CHE's accept-container list mode between TWIN and UNKNOWN and rebuilds the container
 * list for that mode. perform checks the context and message attributes, then reads the current
 * mode from the state attribute ACCEPT_CONTAINER_WI_LIST_MODE. It stores the new mode and the
 * request's option list. It then asks AcceptContainerOperations for the containers in the quay
 * under the CHE's POW or pool name with the new mode, and stores that list. Finally it sets a user
 * message for the CHE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionList;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionListType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition to toggle the accept container list mode and repopulate the
 * container list.
 */
public final class ChangeListModeTransitionEvent extends AbstractStateTransitionEvent {

    private static final Logger LOGGER = Logger.getLogger(ChangeListModeTransitionEvent.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull StateId inFrom,
                        @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing ChangeListMode transition action from [%s] to [%s]", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = messageWrapper.getCheName();
        assert (cheName != null);
        
        AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(context);

        // Current list mode
        XmlRdtSposType currSposType = (XmlRdtSposType) inStateContext.getAttribute(StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE);

        if (currSposType == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Accept container list mode not found in state context");
            }

            return;
        }
        // Only TWIN maps to UNKNOWN; every other value maps to TWIN. For example, UNKNOWN becomes
        // TWIN, and TWIN becomes UNKNOWN.
        XmlRdtSposType toggledSposType = XmlRdtSposType.TWIN.equals(currSposType) ? XmlRdtSposType.UNKNOWN : XmlRdtSposType.TWIN;
        // Save
        AcceptContainerOperations.setAcceptContainerListMode(cheName, toggledSposType, context);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("TOGGLE Accept container list mode from %s to %s", currSposType, toggledSposType));
        }

        // Get option list that initiates this request
        XmlRdtOptionList xmlRdtOptionList = messageWrapper.getOptionList();
        // A missing option list is replaced by an empty Container-type list, so OPTION_LIST is
        // always set to a non-null value.
        if (xmlRdtOptionList == null) {
            xmlRdtOptionList = XmlRdtOptionList.createEmpty(XmlRdtOptionListType.Container);
        }
        XmlRdtHelper.setStateRequestAttribute(cheName, StateRequestAttributeKey.OPTION_LIST,
            xmlRdtOptionList, context);

        // Qualifier
        String powOrPoolName = acceptContainerOperations.getChePowName(cheName);

        // Populate with container list
        List<List<WorkInstruction>> listOflist = acceptContainerOperations.getContainersInQuay(powOrPoolName,
            toggledSposType);
        // The new list is built with toggledSposType, so it matches the mode saved above rather
        // than the old one.
        AcceptContainerOperations.setAcceptContainerList(cheName, listOflist, context);

        // The user message is created with the CANNOT_DETERMINE_LIFTED code and a null second
        // argument, and is set on every successful toggle.
        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED, null);
        XmlRdtHelper.setUserMessage(cheName, xmlRdtUserMessage, context);
    }
}
