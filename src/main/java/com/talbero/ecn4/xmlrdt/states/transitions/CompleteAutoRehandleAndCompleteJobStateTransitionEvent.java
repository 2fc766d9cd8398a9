/*
 * Runs two transitions in sequence for the CHE named in the request message: the automatic
 * rehandle check, then job completion. If the rehandle step rejects, the CHE's current work
 * assignment is read again. The rejection is dropped only when that assignment's first work
 * instruction has reached the COMPLETE move stage. Otherwise it propagates and the job is left
 * uncompleted. Both inner events share the same state context, so request attributes and per-CHE
 * state attributes set by one are visible to the other.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Updates Rehandle/Completes job states
 *
 */
public class CompleteAutoRehandleAndCompleteJobStateTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * {@inheritDoc}
     */

    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) throws StateMachineException {

        // Both request attributes must be present, and so must the message's CHE name; any missing
        // one fails with IllegalArgumentException before either inner event runs.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // The CHE name is needed here only so the rejection handler can look the CHE up again if
        // the rehandle step rejects.
        final CheNaturalKey cheName = message.getCheName();

        if (cheName == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }
        // A rejection from the auto-rehandle step is not final: the handler may swallow it so the
        // job still completes.
        try {
            _completeAutoRehandleStateTransitionEvent.perform(inFrom, inTo, inStateContext);
        } catch (RejectedStateTransitionException e) {
            handleRejectedStateTransitionException(cheName, context, e);
        }

        // Reached only when the rehandle step passed or its rejection was swallowed; a rethrown
        // rejection skips job completion entirely.
        _completeJobTransitionEvent.perform(inFrom, inTo, inStateContext);
    }

    
    /**
     * Decides whether a rehandle rejection can be ignored. It reads the CHE, its current work
     * assignment and that assignment's first work instruction in one read action, failing if any
     * is missing. It returns normally only when that instruction's work execution is at move stage
     * COMPLETE; in every other case the given rejection is rethrown unchanged.
     */
    private void handleRejectedStateTransitionException(
            @NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext,
            @NotNull final RejectedStateTransitionException inRejectedStateTransition)
            throws RejectedStateTransitionException {

        // The auto-rehandle event stores the pending rehandle keys under this attribute just
        // before it rejects; here they are used only to name the skipped containers in the log
        // line.
        @SuppressWarnings("unchecked")
        Collection<ContainerNaturalKey> containerNaturalKeys = (Collection<ContainerNaturalKey>)
                XmlRdtHelper.getStateAttribute(inCheNaturalKey, StateAttributeKey.REHANDLED_CONTAINER_IDS, inContext);

        AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) throws Throwable {

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);

                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null,
                            inCheNaturalKey), true);
                }

                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE,
                            null, inCheNaturalKey));
                }

                WorkInstruction workInstruction = workAssignment.getFirstWorkInstruction(inContext);
                if (workInstruction == null) {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION, null));
                }
                // The replicate of the instruction is the action's result, and it is what the move
                // stage check below inspects.
                inResult.setResultValue((WorkInstruction) workInstruction.replicate(0));
            }
        };

        ActionResult<WorkInstruction> actionResult = readAction.execute();
        // Any exception raised inside run, such as the unknown CHE or missing work assignment
        // errors, surfaces here instead of the original rejection, before the move stage is
        // checked.
        actionResult.throwExceptionIfExists();
        WorkInstruction workInstruction = actionResult.getResultValue();

        // For example, if the first instruction's work execution is at COMPLETE, the pending
        // rehandles are logged and abandoned and perform goes on to complete the job; any other
        // stage falls through to the rethrow.
        if (WorkExecutionMoveStage.COMPLETE.equals(workInstruction.getWorkExecution().getMoveStageEnum())) {
            LOGGER.info(String.format("Avoiding remaining rehandles for %s intentionally, since %s already completed.",
                    containerNaturalKeys, workInstruction));
            return;
        }

        throw inRejectedStateTransition;
    }

    /**
     * Each combined event holds one instance of each inner event and reuses them on every perform
     * call.
     */
    private final CompleteAutoRehandleStateTransitionEvent _completeAutoRehandleStateTransitionEvent = new
            CompleteAutoRehandleStateTransitionEvent();
    private final CompleteJobTransitionEvent _completeJobTransitionEvent = new CompleteJobTransitionEvent();
    private static final Logger LOGGER = Logger.getLogger(CompleteAutoRehandleAndCompleteJobStateTransitionEvent.class);
}
