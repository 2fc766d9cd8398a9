/*
 * Handles an un-dispatch request from an ITV. perform looks up the che's current work assignment
 * in a read action, then calls undoWorkAssignment on it through the EcOperations instance returned
 * by getECOperationsWhichDoesNotUpdateChePositions. The CONTEXT and MESSAGE request attributes are
 * required and throw IllegalArgumentException when absent. A missing che name, an unknown che or a
 * missing work assignment is only logged and returns. An Ecn4Exception from the undo is logged,
 * not rethrown.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcOperationsFactory;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UndispatchWorkAssignmentTransitionEvent extends AbstractStateTransitionEvent {


    /**
     * perform returns normally after a successful undo and throws no
     * PartialStateTransitionException, unlike the drop transition.
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {

        // CONTEXT attribute
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        // MESSAGE attribute
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        // A missing che name is logged and returns rather than throwing.
        if (cheName == null) {
            LOGGER.error(" message did not contain CHE element");
            return;
        }

        WorkAssignment cheWorkAssignment = getCheWorkAssignment(cheName, context);

        if (cheWorkAssignment == null) {
            LOGGER.error(String.format("Could not get workAssignment for %s", cheName));
            return;
        }
        EcOperations ecOperations = EcOperationsFactory.getECOperationsWhichDoesNotUpdateChePositions(context);
        try {
            // The whole current work assignment is undone in one call rather than instruction by
            // instruction.
            ecOperations.undoWorkAssignment(cheWorkAssignment, false);
        } catch (Ecn4Exception e) {
            // The failure is logged with the assignment and che name and swallowed, so the caller
            // receives a normal return.
            LOGGER.error(String.format("Unable to un-dispatch %s from %s error %s", cheWorkAssignment.toErrorString(), cheName,  e.getMessage()));
        }
    }

    /**
     * Returns the che's current work assignment, read inside a read action and passed through
     * DomainObjectHandler.replicate. Returns null when the che is unknown or has no current work
     * assignment; both null cases log an error inside the action.
     */
    @Nullable
    private WorkAssignment getCheWorkAssignment(
            final CheNaturalKey inCheName,
            @NotNull final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        WorkAssignment returnval = new
                AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkAssignment> inResult) {
                        Che che = cheHandler.getCheByNaturalKey(inCheName);
                        if (che == null) {
                            LOGGER.error(String.format("Could not find che from %s", inCheName));
                            inResult.setResultValue(null);
                            return;
                        }
                        WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
                        if (cheWorkAssignment == null) {
                            LOGGER.error(String.format("%s does not have an active workAssignment", inCheName));
                            inResult.setResultValue(null);
                            return;
                        }

                        // As in the other transitions, the assignment is passed through
                        // DomainObjectHandler.replicate before it leaves the read action.
                        inResult.setResultValue(DomainObjectHandler.replicate(cheWorkAssignment, 0));
                    }

                }.execute().getResultValue();
        return (returnval != null) ? returnval : null;
    }

    private static final Logger LOGGER = Logger.getLogger(UndispatchWorkAssignmentTransitionEvent.class);
}
