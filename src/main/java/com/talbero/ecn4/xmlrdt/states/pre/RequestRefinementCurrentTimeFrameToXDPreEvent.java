/*
 * Requests position refinement with the current time frame from the expert decking helper, for the
 * work named in an ACCEPT message, as a step before a state transition. The context and message
 * come from the request attributes and the CHE key from the state attributes. The step stops early
 * when TBD units were scanned. Otherwise it resolves dispatch data through the inherited lookups,
 * by container ids or, when there are none, by work-instruction key holders. There is no fallback
 * to the CHE's current work assignment: any other action, or a lookup that finds nothing, ends
 * with an error log and no request.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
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

public class RequestRefinementCurrentTimeFrameToXDPreEvent extends AbstractPreEvent {


    @Override
    public void preProcess(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                           @NotNull final IStateContext inStateContext) {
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
        // Checked before the CHE key, so a message with TBD ids and no CHE_ID attribute returns
        // without throwing.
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

        TripleValue<List<Container>, Che, List<WorkInstruction>> returnValue = null;
        if (XmlRdtActionType.ACCEPT.equals(message.getActionEnum())) {
            List<ContainerNaturalKey> containers = message.getContainerIds();
            if (!containers.isEmpty()) {
                // Container ids win when present; the work-instruction key holders are consulted
                // only for an empty container list.
                returnValue = getDispatchData(context, cheNaturalKey, containers);
            } else {
                List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = message.getWorkInstructionKeyHolders();
                if (workInstructionKeyHolders.isEmpty()) {
                    // An ACCEPT with neither container nor work-instruction keys is logged and
                    // nothing is requested.
                    LOGGER.error("Job Accept action with no Container or WorkInstruction Keys");
                    return;
                }
                returnValue = getDispatchDataFromWI(context, cheNaturalKey, workInstructionKeyHolders);
            }
        }

        // Covers both a non-ACCEPT action, where returnValue was never assigned, and a lookup that
        // returned null; both are logged as errors.
        if (returnValue == null) {
            LOGGER.error(String.format("No dispatch data found for che %s", cheNaturalKey));
            return; // nothing to refine
        }


        // The triple holds containers, CHE and work instructions in that order; only the last two
        // are needed for this request.
        List<WorkInstruction> workInstructions = returnValue.getThird();
        Che che = returnValue.getSecond();

        // The boolean argument is always true here, and the reason text passed is an empty string.
        ExpertDeckingHelper.requestPositionRefinementWithCurrentTimeFrame(workInstructions, che, "", true, context, LOGGER);
    }

    private static final Logger LOGGER = Logger.getLogger(RequestRefinementCurrentTimeFrameToXDPreEvent.class);

}
