/*
 * Clears the TBD unit consideration flag for the CHE named in the request message. perform reads
 * the CONTEXT and MESSAGE attributes. It then runs one write action that looks up the CHE by
 * natural key, calls clearIsConsideredByChe on a TbdUnitHandler, and stores a replicated copy of
 * the CHE as the result. Errors from the action go to the inherited handleInputException with
 * CANNOT_CANCEL_PICK_TBDUNIT. After that, the result is read back and asserted to be non-null.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This state transition event is responsible for cancelling a CHE's pick of a TBD unit
 */
public final class CancelPickTbdUnitStateTransitionEvent extends AbstractStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming cancel tbdUnit pick transition action from [%s] to [%s]...", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // A name that matches no CHE makes the action below raise UNKNOWN_CHE with the extra true
        // flag. That error reaches handleInputException.
        final CheNaturalKey cheName = message.getCheName();

        // The lookup and the flag clear run in the same write action, so the flag is cleared only
        // for a CHE found in that action.
        AbstractAction<Che> validateCancelAction = new AbstractWriteAction<Che>(context) {
            @Override
            protected void run(ActionResult<Che> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
                }

                // set isConsideredByChe flag as false
                TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(context);
                tbdUnitHandler.clearIsConsideredByChe(che.getNaturalKey());

                // The action stores a replicate(0) copy of the CHE rather than the object it
                // loaded.
                inResult.setResultValue((Che) che.replicate(0));
            }
        };

        ActionResult<Che> actionResult = validateCancelAction.execute();
        // Errors from the action are handled with the CANNOT_CANCEL_PICK_TBDUNIT code before the
        // result value is read.
        handleInputException(actionResult, "Error processing cancel tbdUnit pick request", XmlRdtErrorCode.CANNOT_CANCEL_PICK_TBDUNIT, LOGGER);

        Che che = actionResult.getResultValue();
        assert (che != null);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel tbdUnit pick transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CancelPickTbdUnitStateTransitionEvent.class);
}
