/*
 * Accepts a cancel-dispatch transition only when the CHE still has more work instructions than the
 * message asks to cancel. accept reads CONTEXT and MESSAGE from the state context and takes the
 * instructions to cancel from the fourth element of XmlRdtHelper.getPayload. It compares their
 * count with the size of the CHE's current work assignment, which getWorkInstructionsList loads.
 * That helper is package-visible and is also used by the laden subclass; it runs inside a read
 * action and surfaces any failure the action recorded.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsWorkInstructionCanceledCondition extends AbstractStateTransitionCondition {
    /**
     * A state transition condition for canceling dispatch.
     * We accept this condition only if there are pending WIs
     *
     * @param inFrom         - source state
     * @param inTo           - destination state
     * @param inStateContext - state machine context
     * @return true if the CHE has more WIs than the ones being canceled
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        IEcn4Context context = inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        assert context != null : "State context does not have a valid CONTEXT attribute";

        XmlRdtMessageWrapper contextMessage = inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        assert contextMessage != null : "State context does not have a valid MESSAGE attribute";

        QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload(contextMessage, context);
        List<WorkInstruction> wiToCancel = payload.getForth();

        // With nothing to cancel, the condition rejects before the CHE is looked up at all.
        if (wiToCancel.isEmpty()) {
            return false;
        }
        try {
            CheNaturalKey cheName = contextMessage.getCheName();
            List<WorkInstruction> workInstructions = getWorkInstructionsList(context, cheName);

            // An empty assignment list is logged as a warning and rejected.
            if (workInstructions.isEmpty()) {
                LOGGER.warn(String.format("No WIs found for CHE with Key:%s", cheName));
                return false;
            }
            // This is a pure count comparison, not a membership check. With 3 loaded and 1 to
            // cancel, 3 - 1 = 2 > 0 and the condition accepts. With 2 loaded and 2 to cancel, the
            // result is 0 and it rejects, whether or not those two are among the loaded ones.
            if (workInstructions.size() - wiToCancel.size() > 0) {
                LOGGER.debug(String.format("Che has pending WI to be completed"));
                return true;
            }
        }
        catch (Exception e) {
            // Lookup failures such as an unknown CHE or a missing work assignment end up here.
            // They are logged with their stack trace, and the method returns false rather than
            // propagating them.
            LOGGER.error("Error handling cancel dispatch message " + e.getMessage(), e);
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    List<WorkInstruction> getWorkInstructionsList(IEcn4Context inContext, final CheNaturalKey inCheName) throws XmlRdtStateTransitionException {
        // The lookup runs inside an AbstractReadAction whose run fills the ActionResult that
        // execute returns.
        AbstractAction<List<WorkInstruction>> getWorkInstructionsList = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) throws XmlRdtStateTransitionException {

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheName);
                // An unknown CHE raises UNKNOWN_CHE with the extra true flag. A CHE without a
                // current work assignment raises CANNOT_FIND_WA_FOR_CHE without that flag.
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName), true);
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheName));
                }
                // get all WIs which are assigned to Che
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };
        @SuppressWarnings ("unchecked")
        ActionResult<List<WorkInstruction>> actionResult = getWorkInstructionsList.execute();
        // Any failure recorded by the action is raised before the value is read, so callers get an
        // exception rather than a missing result.
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(IsWorkInstructionCanceledCondition.class);
}
