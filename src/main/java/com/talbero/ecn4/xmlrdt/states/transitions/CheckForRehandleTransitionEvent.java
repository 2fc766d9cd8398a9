/*
 * Handles a CHE position update by checking the reported position for rehandle and swap work.
 * perform first checks the context and message attributes. It treats a message with a blank form
 * ID as a PDS message, and returns early when a PDS message leaves the state unchanged. Otherwise
 * it gets the CHE and its work assignment from the inherited validatePositionUpdateData. It then
 * passes them to a shared UpdatePositionAndCheckForRehandleTransitionEvent for the rehandle and
 * swap check. When the VMT messaging setting is on, it also refreshes the CHE's dynamic VMT
 * messages.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition to handle position updates.
 */
public class CheckForRehandleTransitionEvent extends AbstractPositionUpdateTransitionEvent {

    /**
     * Each instance of this event holds one helper. Only the helper's checkForRehandleAndSwap is
     * used here, so its rehandle logic is reused without running that transition's own perform.
     */
    private final UpdatePositionAndCheckForRehandleTransitionEvent _updatePositionAndCheckForRehandleTransitionEvent
            = new UpdatePositionAndCheckForRehandleTransitionEvent();

    private static final Logger LOGGER = Logger.getLogger(CheckForRehandleTransitionEvent.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
        throws XmlRdtStateTransitionException, RejectedStateTransitionException, PartialStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing positionUpdate transition action from [%s] to [%s]", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        String formId = messageWrapper.getFormId();
        // A blank form ID (null, empty or whitespace) marks a position report from PDS rather than
        // from a screen form.
        boolean isPdsMessage = StringUtils.isBlank(formId);
        String positionName = messageWrapper.getFirstChePositionName();
        // * If this is the PDS message and the CHE has not moved, just simply return
        if (isPdsMessage && ObjectUtils.equals(inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che is not at destination >%s<", positionName));
            }
            return;
        }

        final CheNaturalKey cheName = messageWrapper.getCheName();
        // The CHE name from the message is passed as is, so a null name reaches
        // validatePositionUpdateData first.
        DoubleValue<Che, WorkAssignment> result = validatePositionUpdateData(context, cheName, LOGGER);
        assert (result != null);

        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        assert (che != null);
        assert (workAssignment != null);

        // Check the new position for rehandle and swap
        _updatePositionAndCheckForRehandleTransitionEvent.checkForRehandleAndSwap(context, inFrom, inTo, positionName, workAssignment, che);

        // Update the dynamic VMT messages when VMT messaging is enabled
        if (context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {

            // The null-name check applies only inside the VMT branch, which the setting defaults
            // to false. It is reached only after validation and the rehandle check have already
            // run.
            if (cheName == null) {
                XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "Null chename");
                throw new XmlRdtStateTransitionException(error, false);
            }

            // A new handler is built on each update, and it is given the validated CHE rather than
            // the name.
            DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
            msgHandler.updateDynamicVMTMessages(che);
        }
    }

}
