/*
 * Prepares a truck confirmation by recording in the state context what the truck's current work
 * assignment plans to carry. It requires the CONTEXT and MESSAGE request attributes, reads the che
 * name from the reported message, and builds the planned payload for that che. The earlier work
 * instruction keys are cleared, then one key holder per job position is stored, together with the
 * weight attributes reported in the message.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ConfirmationRequiredTruckTransitionEvent extends AbstractStateTransitionEvent {
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) {
        // The format call is guarded so the string is built only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Checking if truck needs to be confirmed before transition action from [%s] to [%s]", inFrom, inTo));
        }

        // Both attributes are required before any lookup; a missing one fails fast with
        // IllegalArgumentException rather than a later NullPointerException.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (contextMessage == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The reported view comes from the incoming message, and the che name it yields selects
        // the planned work assignment view.
        XmlRdtPayloadView reported = new XmlRdtPayloadView(contextMessage, context);
        CheNaturalKey cheName = reported.getCheName();
        WorkAssignmentPayloadView planned = new WorkAssignmentPayloadView(cheName, context);
        // Clearing first means a job position absent from this plan cannot keep a key stored by an
        // earlier request.
        PayloadSummary.clearPayloadWorkInstructionKeys(inStateContext);
        // Store key holders rather than the planned work instructions themselves
        Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> wiKeyMap =
                new EnumMap<XmlRdtJposType, IKeyHolder<WorkInstruction>>(XmlRdtJposType.class);
        for (Map.Entry<XmlRdtJposType, WorkInstruction> entry : planned.asWIs().entrySet()) {
            wiKeyMap.put(entry.getKey(), entry.getValue().getKeyHolder());
        }
        PayloadSummary.setPayloadWorkInstructionKeys(wiKeyMap, inStateContext);
        PayloadSummary.setPayloadContainerWeight(reported.getPayloadWeightAttributes(), inStateContext);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Proceed to confirm truck");
        }
    }

    /**
     * Gives access to this class's static logger.
     */
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(ConfirmationRequiredTruckTransitionEvent.class);
}
