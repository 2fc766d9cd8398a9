/*
 * Adds a queue-arrival step to the inherited position-and-queue update. perform first runs the
 * inherited positionUpdate, then resolves the CHE named in the message and its equipment queue. If
 * both exist, it calls the inherited cheArrivesAtDestinationQueue. An unknown CHE or a CHE without
 * a queue ends the event quietly after the position update, so only the arrival step is skipped.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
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

public class StraddlePositionUpdateTransitionEvent extends UpdatePositionAndQueueTransitionEvent {


    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException,RejectedStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing straddle positionUpdateAndQueue transition from [%s] to [%s]",
                    inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if (message == null) {
            throw new IllegalArgumentException(
                    "State context does not have a valid MESSAGE attribute");
        }
        // positionUpdate runs before the CHE is looked up, so its effects stand even when the
        // arrival step is skipped below.
        positionUpdate(inStateContext, context, inFrom, inTo, message);

        CheNaturalKey cheName = message.getCheName();
        // Calls the private overload taking (key, context), not the inherited getChe(context,
        // key); this one can return null, which ends the event without an error.
        Che che = getChe(cheName, context);
        if (che == null) {
            return;
        }
        EcOperations ecOperations = new EcOperations(context);
        // The queue is looked up by the natural key of the replicated CHE.
        IEquipmentQueue equipmentQueue = ecOperations.getEquipmentQueueFromChe(che.getNaturalKey());

        if(equipmentQueue == null) {
            return;
        }

        // Reached only when both the CHE and its equipment queue were found.
        cheArrivesAtDestinationQueue(che, equipmentQueue , context);
    }


    /**
     * Runs the CHE lookup inside a read action, and the key may be null as it is passed straight
     * to getCheByNaturalKey. When no CHE matches, run returns without setting a result, and
     * perform checks the returned value for null. A found CHE is returned as its replicate(0)
     * result.
     */
    @Nullable
    private Che getChe(@Nullable final CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {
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
        // A failure recorded by the action is raised before the result value is read.
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private static final Logger    LOGGER = Logger.getLogger(StraddlePositionUpdateTransitionEvent.class);
}
