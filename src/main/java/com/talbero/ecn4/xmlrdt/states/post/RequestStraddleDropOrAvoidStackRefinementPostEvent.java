package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Requests from expert decking either a position refinement that avoids a stack in asc/straddle collision,
 * or a floating drop position for the straddle.
 */
public class RequestStraddleDropOrAvoidStackRefinementPostEvent extends AbstractStraddleRefinePostEvent {

    /**
     * Pairs with the collision logic inherited from AbstractStraddleRefinePostEvent.
     */
    private static final Logger LOGGER = Logger.getLogger(RequestStraddleDropOrAvoidStackRefinementPostEvent.class);

    /**
     * Requests a position refinement avoiding the stack found in asc/straddle collision, or a floating drop
     * position if no such stack is found. Nothing is requested if the message carries TBD units.
     *
     * @param inFrom         the from state
     * @param inTo           the to state
     * @param inStateContext the inState context.
     */
    @Override
    public void postProcess(@NotNull StateId inFrom,
                            @NotNull StateId inTo,
                            @NotNull IStateContext inStateContext) {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // Messages carrying TBD units need no decking request, so the event ends before the CHE is
        // looked up or expert decking is contacted.
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
        if (!tbdNaturalKeys.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
            }
            return;
        }
        //CHE
        CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // The same payload's work assignment is used both to look up the avoid stack and for the
        // decking request, so the request matches the assignment that was checked.
        WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheNaturalKey, context);
        // query for a stack to avoid
        AbstractReadAction<String> preRequestAction = super.getAvoidStackAction(newPlannedPayload.getWorkAssignment(), cheNaturalKey, context);
        ActionResult<String> preRequestActionResult = preRequestAction.execute();
        // A failed stack query is rethrown; it is never treated as "no stack", so a drop request
        // is not sent on error.
        preRequestActionResult.throwExceptionIfExists();
        String avoidStack = preRequestActionResult.getResultValue();
        // if we detect a straddle/asc in collision
        if (avoidStack != null && !avoidStack.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("a stack to avoid for asc/straddle collision was found %s", avoidStack));
            }
            ExpertDeckingHelper.requestPositionRefinementFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, avoidStack, true, context, LOGGER);
        } else {
            ExpertDeckingHelper.requestDropFloatingPositionForStradFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, context, LOGGER);
        }
    }
}
