/*
 * Asks the expert decking helper for the current refine-or-drop position of a CHE's work as a step
 * before a state transition. The context and message come from the request attributes and the CHE
 * key from the state attributes. A message that carries TBD unit ids ends the step early. For an
 * ACCEPT action, the work instructions and CHE come from the inherited dispatch-data lookups. In
 * every other case, including a lookup that returns null, the CHE's current work assignment is
 * used instead.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RequestRefinementCurrentTimeFramePreEvent extends AbstractPreEvent {


    @Override
    public void preProcess(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                           @NotNull final IStateContext inStateContext) {
        // Both request attributes are mandatory, so a missing one throws instead of being logged.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // No need to get decking if tbd has been scanned.
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
        // This check runs before the CHE key is read, so a message with TBD ids and no CHE_ID
        // attribute returns quietly instead of throwing.
        if (!tbdNaturalKeys.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
            }
            return;
        }

        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // Stays null for any action other than ACCEPT, which sends control to the work-assignment
        // branch below.
        TripleValue<List<Container>, Che, List<WorkInstruction>> returnValue = null;
        if (XmlRdtActionType.ACCEPT.equals(message.getActionEnum())) {
            List<ContainerNaturalKey> containers = message.getContainerIds();
            // Container ids take precedence: the work-instruction key holders are read only when
            // the container list is empty.
            if (!containers.isEmpty()) {
                returnValue = getDispatchData(context, cheNaturalKey, containers);
            } else {
                List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = message.getWorkInstructionKeyHolders();
                // An ACCEPT with neither key list is logged and skipped entirely, so no decking
                // request is sent, not even one for the current work assignment.
                if (workInstructionKeyHolders.isEmpty()) {
                    LOGGER.error("Job Accept action with no Container or WorkInstruction Keys");
                    return;
                }
                returnValue = getDispatchDataFromWI(context, cheNaturalKey, workInstructionKeyHolders);
            }
        }


        if (returnValue != null) {
            // Uses the work instructions (third element) and the CHE (second element) from the
            // lookup; the container list in the first element is not needed here.
            ExpertDeckingHelper.requestCurrentRefineOrDropPositionFromXD(returnValue.getThird(),
                    returnValue.getSecond(), "", true, context, LOGGER);
        } else {
            // use the che's current work assignment
            WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheNaturalKey, context);
            ExpertDeckingHelper.requestCurrentRefineOrDropPositionFromXD(newPlannedPayload.getWorkAssignment(),
                    cheNaturalKey, "", true, context, LOGGER);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RequestRefinementCurrentTimeFramePreEvent.class);

}
