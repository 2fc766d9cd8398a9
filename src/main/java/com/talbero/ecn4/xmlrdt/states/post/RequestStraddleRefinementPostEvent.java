/*
 * After a state transition, asks ExpertDeckingHelper for a position refinement of the CHE's
 * current work assignment, unless the incoming message carries TBD unit ids. postProcess reads the
 * context and message from the request attributes and the CHE key from the state attributes, then
 * rebuilds the work-assignment payload. It then runs the superclass's avoid-stack read action. A
 * non-empty result is passed on as the stack to avoid, otherwise an empty string is passed, and
 * both calls set the boolean argument to true.
 */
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
 * Basic action to request straddle refinement
 */
public class RequestStraddleRefinementPostEvent extends AbstractStraddleRefinePostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        // A missing CONTEXT or MESSAGE request attribute fails with IllegalArgumentException
        // before any work is done.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();

        // if we are detected TBD's then there is no need to decking bin
        if (!tbdNaturalKeys.isEmpty()){
            if (LOGGER.isTraceEnabled()){
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
            }
            return;
        }

        // Unlike the context and message, the CHE key is read with getAttribute from the state
        // attributes, not from the request attributes.
        CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }
        // we create a new payload so we can refresh the object
        WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheNaturalKey, context);

        AbstractReadAction<String> preRequestAction = super.getAvoidStackAction(newPlannedPayload.getWorkAssignment(),
            cheNaturalKey, context);
        ActionResult<String> preRequestActionResult = preRequestAction.execute();
        // Any failure in the avoid-stack lookup is rethrown here, so no refinement is requested
        // after a failed read.
        preRequestActionResult.throwExceptionIfExists();
        String avoidStack = preRequestActionResult.getResultValue();

        if (avoidStack != null && !avoidStack.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("a stack to avoid for asc/straddle collision was found %s", avoidStack));
            }
            ExpertDeckingHelper.requestPositionRefinementFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, avoidStack, true, context, LOGGER);
            return;
        }
        // Reached when the lookup gives null or an empty string; both cases send the same request
        // with an empty avoid-stack argument.
        ExpertDeckingHelper.requestPositionRefinementFromXD(newPlannedPayload.getWorkAssignment(), cheNaturalKey, "", true, context, LOGGER);

    }

    private static final Logger LOGGER = Logger.getLogger(RequestStraddleRefinementPostEvent.class);

}
