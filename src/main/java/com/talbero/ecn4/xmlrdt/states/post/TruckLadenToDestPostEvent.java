/*
 * Inventories the chassis attached to the message's CHE into a CITC-purpose block once the CHE has
 * an action type. postProcess checks the context and message, looks up the action type through
 * XmlRdtHelper, then builds an anonymous AbstractWriteAction. Its run method finds the CHE, its
 * current work assignment and first work instruction, and the attached chassis, before calling
 * ChassisOperations.inventoryLadenChassis. The action is executed at once and any exception it
 * recorded is rethrown to the caller.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TruckLadenToDestPostEvent extends AbstractPostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        assert(context != null);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // Declared final because the anonymous write action below captures it; actionType is
        // captured too and must stay effectively final.
        final CheNaturalKey cheNaturalKey = message.getCheName();
        assert(cheNaturalKey != null);

        XmlRdtActionType actionType = XmlRdtHelper.getActionType(cheNaturalKey, context);
        // Without an action type the write action is never built, so nothing is looked up or
        // changed.
        if (actionType == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Couldn't inventory chassis to CITC at the moment. Che %s doesn't have an action type",
                    cheNaturalKey.toString()));
            }
            return;
        }


        // All CHE lookups and the inventory call run inside the write action's run method, against
        // the same context.
        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheNaturalKey);
                // A CHE key that resolves to no CHE ends run silently, with no log and no
                // exception.
                if (che != null) {
                    CheECState cheECState = che.getCheECState();
                    WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                    if (workAssignment == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Couldn't inventory a chassis to CITC at the moment. Che %s doesn't have active work assignment",
                                che.toLogString()));
                        }
                        return;
                    }

                    WorkInstruction firstWorkInstruction = workAssignment.getFirstWorkInstruction(context);
                    // The first work instruction is only checked for presence and is not used
                    // afterwards; its absence is logged at error level, while a missing work
                    // assignment only gets a debug log.
                    if (firstWorkInstruction == null) {
                        LOGGER.error(String.format("Couldn't inventory chassis to CITC at the moment. Che %s " +
                            " with active work assignment doesn't have work instructions", che.toLogString()));
                        return;
                    }

                    // The chassis is looked up by the attached chassis id held on the CHE's EC
                    // state.
                    Container chassis = ChassisOperations.getAttachedChassis(che.getCheECState().getAttachedChassisId(), context);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Trying to inventory Che %s 's attached chassis %s to CITC", che.toLogString(),
                            cheECState.getAttachedChassisId()));
                    }

                   // The block purpose is passed as the name of the CITC enum constant, and the
                   // action type is passed by its name string.
                   ChassisOperations.inventoryLadenChassis(workAssignment, chassis, XpsLogicalBlockPurpose.CITC.name(), null, actionType.getName(), context);

                }
            }
        };

        ActionResult<Void> actionResult = action.execute();
        // Rethrows whatever failure the action recorded; the early returns inside run are ordinary
        // returns, not errors.
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(TruckLadenToDestPostEvent.class);

}
