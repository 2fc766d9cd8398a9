/*
 * Clears the park-and-wait attribute on the EC state of the CHE named in the incoming message, but
 * only when XmlRdtHelper reports an action type for that CHE. A missing message fails with
 * IllegalArgumentException, while the context and CHE key are checked only by assertions.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ResetParkAndWaitAttributePostEvent extends AbstractPostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        assert (context != null);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // The CHE key comes from the message itself, not from the state attributes.
        CheNaturalKey cheNaturalKey = message.getCheName();
        assert (cheNaturalKey != null);

        XmlRdtActionType actionType = XmlRdtHelper.getActionType(cheNaturalKey, context);
        // With no action type the transition ends here and the attribute is left as it was, with
        // only a debug log.
        if (actionType == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Couldn't inventory chassis to CITC at the moment. Che %s doesn't have an action type",
                    cheNaturalKey.toString()));
            }
            return;
        }

        // Called only when an action type was found; the action type itself is not passed on to
        // the reset.
        ChassisOperations.resetParkAndWaitCheEcStateAttribute(cheNaturalKey, context);
    }

    private static final Logger LOGGER = Logger.getLogger(ResetParkAndWaitAttributePostEvent.class);
}
