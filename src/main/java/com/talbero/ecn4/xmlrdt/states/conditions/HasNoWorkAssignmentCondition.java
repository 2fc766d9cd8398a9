/*
 * Accepts a transition only when the CHE carried in the message payload has no current work
 * assignment. The payload is built from the MESSAGE and CONTEXT attributes through
 * XmlRdtHelper.getPayload. The assignment lookup then runs in a read action, and a null result
 * value means accept.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HasNoWorkAssignmentCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // These asserts only run when JVM assertions are enabled; with them off, a missing
        // attribute is passed on to getPayload unchecked.
        assert (context != null) : "State context does not have a valid CONTEXT attribute";
        final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        assert (contextMessage != null) : "State context does not have a valid MESSAGE attribute";
        // The payload is built outside the action and captured by the anonymous class, so it must
        // stay final.
        final QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload(contextMessage, context);
        AbstractAction<WorkAssignment> ladenWA = new AbstractReadAction<WorkAssignment>(context) {

            @Override
            protected void run(final ActionResult<WorkAssignment> inResult) {
                // A null payload or a null CHE returns without setting a result value; accept then
                // returns true whenever the result value is null.
                if (payload == null) {
                    return;
                }
                Che che = payload.getFirst();
                if (che == null) {
                    return;
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                inResult.setResultValue(workAssignment);
            }
        };
        final ActionResult<WorkAssignment> waResult = ladenWA.execute();
        waResult.throwExceptionIfExists();
        WorkAssignment currentWA = waResult.getResultValue();
        return (currentWA == null);

    }

}
