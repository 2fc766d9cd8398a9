/*
 * Rejects the work assignment dispatched to a CHE. A read action resolves the CHE, its current
 * work assignment and that assignment's work instructions, and returns the replicate(0) results of
 * each as a triple. The write phase runs in order: it clears the pick flag on a TBD unit if the
 * first instruction was dispatched to one, cancels the assignment with CheResetStyle.CANCEL_JOB,
 * and then updates the equipment queue with the instruction list read earlier. Validation failures
 * go through handleInputException. Any exception in the write phase is mapped by
 * handleExecutionException to CANNOT_CANCEL_JOB.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition event for a reject-dispatch message; the shared error-handling helpers come from
 * AbstractStateTransitionEvent.
 */
public class RejectDispatchWorkAssignmentStateTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Reject dispatch state transition. {@inheritDoc}
     * @param inStateContext    Holds the {@link StateRequestAttributeKey#MESSAGE} and {@link StateRequestAttributeKey#CONTEXT} attributes
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming reject dispatch transition action from [%s] to [%s]...", inFrom, inTo));
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        // The CHE name is not null-checked here, unlike MESSAGE and CONTEXT; it is passed straight
        // to the lookup.
        CheNaturalKey cheName = message.getCheName();

        TripleValue<Che, WorkAssignment, List<WorkInstruction>> result = validateDispatchAction(context, cheName);
        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<WorkInstruction> workInstructions = result.getThird();
        // The read action throws before building the triple if either the CHE or the assignment is
        // missing, so these asserts restate that rule.
        assert (che != null);
        assert (workAssignment != null);
        assert (workInstructions != null);

        try {
            // The isEmpty check guards get(0), and only the first instruction decides whether a
            // TBD unit is involved; for example, with three instructions where only the first is
            // TBD-dispatched, the flag is still cleared. If clearing fails, control jumps to the
            // catch block and the assignment is not cancelled.
            if (!workInstructions.isEmpty()
                && workInstructions.get(0).isDispatchedToTbdUnit()) {
                // For a TBD unit dispatched to this Che, clear its isConsideredByChe flag so it becomes
                // available to other equipment.
                clearPickTBDUnit(che, context);
            }
            EcOperations ecOperations = new EcOperations(context);
            ecOperations.cancelWorkAssignment(workAssignment, CheResetStyle.CANCEL_JOB);

            // The instructions passed here are the ones read before the cancellation, not a fresh
            // read.
            updateEquipmentQueue(che, workInstructions, context);
        } catch (Exception e) {
            // One handler covers all three steps, so a failure in any of them is reported with the
            // same CANNOT_CANCEL_JOB code.
            handleExecutionException(e, "Error handling reject dispatch message", XmlRdtErrorCode.CANNOT_CANCEL_JOB,
                    LOGGER);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed reject dispatch transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Validate if the dispatch action is valid
     * @param inContext the ECN4 context
     * @param inCheName the CHE name
     * @return a triple containing the che, its current work assignment and the list of its work instructions
     */
    TripleValue<Che, WorkAssignment, List<WorkInstruction>> validateDispatchAction(final IEcn4Context inContext, final CheNaturalKey inCheName) throws XmlRdtStateTransitionException {
        // Runs the lookups inside a read action. An unknown CHE throws UNKNOWN_CHE and a CHE with
        // no current assignment throws CANNOT_FIND_WA_FOR_CHE, both as
        // XmlRdtStateTransitionException.
        AbstractAction<TripleValue<Che, WorkAssignment, List<WorkInstruction>>> validateDispatchAction =
                new AbstractReadAction<TripleValue<Che, WorkAssignment, List<WorkInstruction>>>(inContext) {
                    @Override
                    protected void run(ActionResult<TripleValue<Che, WorkAssignment, List<WorkInstruction>>> inResult) throws XmlRdtStateTransitionException {
                        CheHandler cheHandler = new CheHandler(inContext);
                        Che che = cheHandler.getCheByNaturalKey(inCheName);
                        if (che == null) {
                            // Only this error is built with the extra true argument; the
                            // missing-assignment error below omits it.
                            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName), true);
                        }
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        if (workAssignment == null) {
                            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheName));
                        }

                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);

                        TripleValue<Che, WorkAssignment, List<WorkInstruction>> result;
                        // The triple holds the replicate(0) results rather than the
                        // handler-returned objects; the same depth 0 is used for all three.
                        result = new TripleValue<Che, WorkAssignment, List<WorkInstruction>>(
                                (Che) che.replicate(0),
                                (WorkAssignment) workAssignment.replicate(0),
                                DomainObjectHandler.replicate(workInstructions, 0)
                        );
                        inResult.setResultValue(result);
                    }
                };
        ActionResult<TripleValue<Che, WorkAssignment, List<WorkInstruction>>> actionResult = validateDispatchAction.execute();
        // Failures recorded by the read action are passed to handleInputException with
        // CANNOT_CANCEL_JOB before any result value is used.
        handleInputException(actionResult, "Error processing cancel dispatch request", XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER);

        return actionResult.getResultValue();
    }

    /**
     * Write action that clears the TBD unit's considered-by-CHE flag for this CHE. The CHE passed
     * in is the value produced by the earlier read action, so it is re-resolved with
     * getCurrentVersion inside the write action before its key is used.
     */
    void clearPickTBDUnit(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> validateCancelAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che currentChe = cheHandler.getCurrentVersion(inChe);
                if (currentChe == null) {
                    // A CHE that no longer resolves is reported as UNKNOWN_CHE, with the same true
                    // flag as in validation.
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inChe.getNaturalKey()), true);
                }
                TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);
                tbdUnitHandler.clearIsConsideredByChe(currentChe.getNaturalKey());
            }

        };
        ActionResult<Void> actionResult = validateCancelAction.execute();
        // The outcome of the write action is handed to throwExceptionIfExists, and whatever
        // propagates from here reaches the catch block in perform.
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(RejectDispatchWorkAssignmentStateTransitionEvent.class);

}
