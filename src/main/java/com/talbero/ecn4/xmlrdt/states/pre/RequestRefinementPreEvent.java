/*
 * Asks the expert decking helper to refine container positions as a step before a state
 * transition. It checks the request and CHE attributes and skips messages with scanned TBD units.
 * It then passes the message's container ids through the inherited uniqueness check. On an ACCEPT
 * it resolves dispatch data by container ids or work-instruction key holders and sends the natural
 * keys of the containers found. Any other action refines the CHE's current work assignment
 * instead.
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
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RequestRefinementPreEvent extends AbstractPreEvent {

    @Override
    public void preProcess(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                           @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The CHE key is checked before the TBD test here, so a message with TBD ids but no CHE_ID
        // attribute still throws.
        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        //No need to get decking if tbd has been scanned.
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
        if (!tbdNaturalKeys.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " no need to refine");
            }
            return;
        }

        List<ContainerNaturalKey> containerIDs = message.getContainerIds();
        // Runs for every action type, not only ACCEPT, on the raw ids from the message before any
        // lookup.
        validateUniqueContainerFromID(containerIDs, context);

        if (XmlRdtActionType.ACCEPT.equals(message.getActionEnum())) {
            // Reads the same container list as containerIDs above.
            final List<ContainerNaturalKey> containers = message.getContainerIds();
            final TripleValue<List<Container>, Che, List<WorkInstruction>> returnValue;
            if (!containers.isEmpty()) {
                returnValue = getDispatchData(context, cheNaturalKey, containers);
            } else {
                List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = message.getWorkInstructionKeyHolders();
                if (workInstructionKeyHolders.isEmpty()) {
                    LOGGER.error("Job Accept action with no Container or WorkInstruction Keys");
                    return;
                }
                returnValue = getDispatchDataFromWI(context, cheNaturalKey, workInstructionKeyHolders);
            }
            // A null lookup result sends nothing and logs nothing.
            if (returnValue != null) {
                List<Container> foundContainers = returnValue.getFirst();
                if (foundContainers != null) {
                    // The keys are rebuilt from the containers the lookup returned, so with
                    // work-instruction keys this loop is the only source of container keys for the
                    // request.
                    List<ContainerNaturalKey> containerNaturalKeys = new ArrayList<ContainerNaturalKey>(foundContainers.size());
                    for (Container container : foundContainers) {
                        containerNaturalKeys.add(container.getNaturalKey());
                    }

                    // The boolean argument is true here but false in the work-assignment branch
                    // below.
                    ExpertDeckingHelper.requestPositionRefinementFromXD(cheNaturalKey, containerNaturalKeys, "", true, context,
                            LOGGER);
                } else {
                    // A non-null triple with no container list is logged and no refinement is
                    // requested.
                    LOGGER.error("No Container(s) found for given Container or WorkInstructions Keys");
                }
            }
        } else {
            // refine the che's current work assignment
            WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheNaturalKey, context);
            ExpertDeckingHelper.requestPositionRefinementFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, "", false, context,
                    LOGGER);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RequestRefinementPreEvent.class);

}
