/*
 * Handles a positionUpdate state transition by first running the inherited positionUpdate handling
 * and then checking whether the reporting machine has arrived at an equipment queue. The CONTEXT
 * and MESSAGE request attributes of the state context must both be present, or the method fails
 * before any work is done. The che named in the message is then read through getChe. If that che
 * is a STRAD and an EcOperations lookup finds an equipment queue for it,
 * cheArrivesAtDestinationQueue is called. In every other case the method returns after the update.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition event for xMLRDTrequest message processing, an extension
 * of the generic handling for positionUpdate.
 */
public class PositionUpdateTransitionEvent extends AbstractPositionUpdateTransitionEvent {
    /** {@inheritDoc} */
    @Override
    public void perform(
            @NotNull final StateId  inFrom,
            @NotNull final StateId  inTo,
            @NotNull IStateContext  inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing positionUpdate transition action from [%s] to [%s]", inFrom, inTo));
        }

        // A missing attribute raises IllegalArgumentException instead of a transition exception,
        // so it is not reported as a rejected transition.
        final IEcn4Context context = inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // This runs before the che lookup, so the inherited handling happens even when the message
        // names no known che.
        positionUpdate(inStateContext, context, inFrom, inTo, message);

        final CheNaturalKey cheName = message.getCheName();
        // A null key or an unknown name gives null here, which ends processing quietly.
        final Che che = getChe(cheName, context);

        if (che == null) {
            // without a valid che there is nothing more to do
            return;
        }

        // Only the STRAD kind takes part in equipment queue arrival. Any other kind finishes after
        // the update.
        if (CheKind.isStrad(che.getCheKind())) {
            final EcOperations ecOperations = new EcOperations(context);
            // if the STRAD belongs to an equipment queue, handle its arrival at that queue
            IEquipmentQueue equipmentQueue = ecOperations.getEquipmentQueueFromChe(che.getNaturalKey());
            // A STRAD that has no equipment queue is not an error. The arrival step is simply
            // skipped.
            if (equipmentQueue == null) {
                return;
            }
            cheArrivesAtDestinationQueue(che, equipmentQueue, context);
        }
    }

    /**
     * Looks up the che by natural key inside a read action and returns the result of replicate(0),
     * not the handler's own instance. The result stays unset, and so null, when no che matches.
     * Exceptions recorded in the ActionResult are rethrown before the value is read.
     */
    @Nullable
    protected Che getChe(@Nullable final CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        final AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    return;
                }
                inResult.setResultValue((Che) che.replicate(0));
            }
        };

        ActionResult<Che> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(PositionUpdateTransitionEvent.class);
}
