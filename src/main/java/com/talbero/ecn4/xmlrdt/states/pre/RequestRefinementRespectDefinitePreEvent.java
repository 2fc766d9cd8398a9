/*
 * Requests position refinement for a CHE's current work assignment from the expert decking helper,
 * whatever the message's action type. Only messages with at most one CHE position are handled;
 * twin moves are logged at info level and skipped. The context and message come from the request
 * attributes and the CHE key from the state attributes, and a missing one raises
 * IllegalArgumentException.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RequestRefinementRespectDefinitePreEvent extends AbstractPreEvent {

    @Override
    public void preProcess(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                           @NotNull final IStateContext inStateContext) throws StateMachineException {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        // Only a single CHE position is supported
        if (xmlRdtPositions.size() > 1) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("twins are not supported, message contains more then one position");
            }
            return;
        }

        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);

        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // No ACCEPT check or container lookup is made here, and the boolean argument is always
        // true.
        WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheNaturalKey, context);
        ExpertDeckingHelper.requestPositionRefinementFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, "", true, context,
                LOGGER);

    }

    private static final Logger LOGGER = Logger.getLogger(RequestRefinementRespectDefinitePreEvent.class);

}
