/*
 * When the USE_VMT_MESSAGING application setting is on, looks up the CHE named in the message,
 * finds its equipment queue and refreshes that queue's user messages in the context. With the
 * setting off, the event only checks that a context is present and returns.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StraddleAtQuayOutOfSequenceEvent extends AbstractStateTransitionEvent {
    @Override
    public void perform( @NotNull  StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {


        // The context is validated first because the feature setting is read from it.
        IEcn4Context context = (IEcn4Context) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid CONTEXT attribute");
        }
        // booleanValue(false) makes a missing setting count as off; the early return also skips
        // the debug log and the MESSAGE check.
        if (!context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing straddle-at-quay out-of-sequence transition action from [%s] to [%s]...",
                    inFrom, inTo));
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid MESSAGE attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        // A missing CHE name is reported as UNKNOWN_CHE with a fixed text, since there is no name
        // to include in the error.
        if ( cheName == null ) {
            throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "Null chename"), true);
        }
        // Uses the inherited getChe, which takes the context first. The queue is then looked up by
        // the resolved CHE's own natural key rather than by the name from the message.
        Che che = getChe(context, cheName);
        EcOperations ecOperations = new EcOperations(context);

        IEquipmentQueue equipmentQueue = ecOperations.getEquipmentQueueFromChe(che.getNaturalKey());
        // A CHE without an equipment queue is not an error; in that case nothing is updated.
        if(equipmentQueue != null) {
            ecOperations.updateEquipmentQueueUserMessagesInContext(equipmentQueue);
        }
    }

    private static final Logger    LOGGER = Logger.getLogger(StraddleAtQuayOutOfSequenceEvent.class);

}
