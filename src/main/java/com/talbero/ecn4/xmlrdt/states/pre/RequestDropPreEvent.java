/*
 * preProcess checks that CONTEXT and MESSAGE are present, then skips messages with TBD units and
 * requests with no CHE_ID. It then branches on the action. For ACCEPT, it resolves dispatch data
 * from the message's container ids, or from its work instruction key holders, using the inherited
 * helpers, and passes the data to handleDispatchXDRequest. For any other action, it asks for a
 * floating drop position for the che's current work assignment.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Requests drop positions from expert decking: for an accepted job from the dispatched
 *  containers or work instructions, otherwise a floating drop position for the che's work assignment.
 */
public class RequestDropPreEvent extends AbstractPreEvent {


    @Override
    public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
        // TBD units are checked before the che key, so a TBD message returns even when no che is
        // known.
        if (!tbdNaturalKeys.isEmpty()) {
            //TBD units
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
            }
            return;
        }

        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        // Unlike CONTEXT and MESSAGE, a missing che key is not an error: it is logged at trace and
        // the method returns.
        if (cheNaturalKey == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Job Accept action with no CheNaturalKey");
            }
            //cannot do anything without che natural key
            return;
        }
        if (XmlRdtActionType.ACCEPT.equals(message.getActionEnum())) {
            List<ContainerNaturalKey> containers = message.getContainerIds();
            TripleValue<List<Container>,Che,List<WorkInstruction>> returnValue;
            // Container ids win. Work instruction key holders are used only when the message has
            // no container ids.
            if (!containers.isEmpty()) {
                returnValue  = getDispatchData(context,cheNaturalKey,containers);
            } else {
                List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = message.getWorkInstructionKeyHolders();
                if (workInstructionKeyHolders.isEmpty()) {
                    // This is logged as an error, but no exception is thrown, so the transition
                    // continues without a drop request.
                    LOGGER.error("Job Accept action with no Container or WorkInstruction Keys");
                    return;
                } else {
                    //we're doing a dispatch with WIs instead
                    returnValue = getDispatchDataFromWI(context,cheNaturalKey,workInstructionKeyHolders);
                }

            }
            // A null result from either lookup skips the request.
            if (returnValue != null) {
                handleDispatchXDRequest(returnValue.getFirst(),returnValue.getSecond(), returnValue.getThird(),context);
            }
        } else {
            // Every action other than ACCEPT takes this path and builds the payload view from the
            // che key alone.
            WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheNaturalKey, context);
            ExpertDeckingHelper.requestDropFloatingPositionFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, context ,LOGGER);
        }
    }

    /**
     * Does nothing unless the che is known and the work instruction list is non-empty. Whether a
     * drop is needed is decided before the write action starts. Inside the action, the first work
     * instruction is registered with the dispatcher together with its related twin instructions,
     * and then a drop position is requested.
     */
    public void handleDispatchXDRequest(@Nullable final List<Container> inContainers, @Nullable final Che inChe, @Nullable final List<WorkInstruction> inWorkInstructions,  @NotNull final IEcn4Context inContext) {
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        if (inChe != null && inWorkInstructions != null && !inWorkInstructions.isEmpty()) {
            final boolean isDropNeeded =ExpertDeckingHelper.isDropNeededForFloatingContainer(inWorkInstructions, inContext,LOGGER);
            AbstractWriteAction<Void> xdAction = new AbstractWriteAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    // When no drop is needed, the write action still executes but does nothing.
                    if(isDropNeeded){
                        List<WorkInstruction> twininWorkInstructions = new ArrayList<WorkInstruction>();
                        // Only the first instruction is used as the seed for the twin lookup, both
                        // in the list and as the reference instruction.
                        twininWorkInstructions.add(inWorkInstructions.get(0)); //add just one of the WIs in this list
                        workInstructionHandler.addRelatedTwinWorkInstructionstoDispatcher(twininWorkInstructions,inWorkInstructions.get(0),inChe);
                        // Example: with exactly two instructions, both go to the drop request.
                        // With one or three, only the first is sent.
                        if (inWorkInstructions.size() == 2) { //twin
                            ExpertDeckingHelper.requestDropPosition(inWorkInstructions,inChe,inContext,RequestDropPreEvent.LOGGER);
                        } else {
                            ExpertDeckingHelper.requestDropPosition(twininWorkInstructions,inChe,inContext,RequestDropPreEvent.LOGGER);
                        }
                    }
                }
            };
            // execute the action and get result
            ActionResult<Void> xdActionResult = xdAction.execute();
            // An exception raised inside the write action is rethrown here to the caller of
            // handleDispatchXDRequest.
            xdActionResult.throwExceptionIfExists();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RequestDropPreEvent.class);

}
