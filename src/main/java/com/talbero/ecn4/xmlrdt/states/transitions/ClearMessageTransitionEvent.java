/*
 * Removes the pending user message of a CHE. perform checks the message and context attributes and
 * resolves the CHE named in the message. The lookup runs inside an AbstractReadAction, which
 * stores a replica of the CHE or throws UNKNOWN_CHE. It then clears the CHE_MESSAGE state
 * attribute under the resolved CHE's natural key.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.jetbrains.annotations.NotNull;

public class ClearMessageTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {

        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper)
                        inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context =
                (IEcn4Context)
                        inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();

        // The lookup runs as a read action, and its result is carried out through ActionResult
        // rather than returned.
        AbstractAction<Che> validateDispatchAction = new AbstractReadAction<Che>(context) {
            @Override
            protected void run(ActionResult<Che> inResult) throws XmlRdtStateTransitionException {

                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                // An unknown CHE is reported with UNKNOWN_CHE and the requested name, so no
                // attribute is cleared for a name that doesn't resolve.
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }

                // The result holds replicate(0) of the CHE rather than the object the handler
                // returned.
                inResult.setResultValue((Che) che.replicate(0));
            }
        };

        ActionResult<Che> actionResult = validateDispatchAction.execute();
        // Any exception recorded in the result, such as the UNKNOWN_CHE error, is thrown here,
        // before getResultValue is read.
        actionResult.throwExceptionIfExists();
        Che che = actionResult.getResultValue();
        // The clear below uses the resolved CHE's own natural key, not the name from the message.
        assert (che != null);

        // Clear out any message
        XmlRdtHelper.clearStateAttribute(che.getNaturalKey(), StateAttributeKey.CHE_MESSAGE, context);
    }
}
