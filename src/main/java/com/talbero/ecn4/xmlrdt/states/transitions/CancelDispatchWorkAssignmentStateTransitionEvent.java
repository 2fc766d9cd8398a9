/*
 * Cancels the current work assignment of the CHE named in the request message. perform calls
 * validateDispatchAction, which loads the CHE, its current assignment and that assignment's work
 * instructions inside a read action and returns replicated copies. With those copies, perform
 * clears a TBD unit pick when the first instruction was dispatched to one. It bypasses every
 * instruction when the CHE status is WANT_TO_QUIT, then cancels the assignment with ABANDON_JOB.
 * Last, it updates the equipment queue and the dynamic VMT messages. Each helper that reads or
 * writes data runs inside an action object and passes that action's exception on.
 * validateDispatchAction and clearPickTBDUnit are package-private and are reused by a subclass.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.restapi.impl.RestMessengerUtil;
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
import org.jetbrains.annotations.Nullable;

/**
 * Cancels the current work assignment of the CHE named in the message when its dispatch should not go ahead.
 */
public class CancelDispatchWorkAssignmentStateTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing cancel dispatch transition action from [%s] to [%s]...", inFrom, inTo));
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        } else if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        //Throw exception if CHE name is null
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CHE name");
        }

        // A null result is turned into an IllegalArgumentException here, before any write has been
        // made.
        TripleValue<Che, WorkAssignment, List<WorkInstruction>> result = validateDispatchAction(context, cheName);
        if (result == null) {
            throw new IllegalArgumentException("dispatch workInstruction validation FAILED");
        }

        Che che = result.getFirst();
        WorkAssignment workAssignment = result.getSecond();
        List<WorkInstruction> workInstructions = result.getThird();

        assert (che != null);
        assert (workAssignment != null);
        assert (workInstructions != null);

        try {
            // Only the first work instruction decides this. If it was dispatched to a TBD unit,
            // the CHE's TBD unit flag is cleared before the cancel. An empty list skips the check.
            if (!workInstructions.isEmpty() && workInstructions.get(0).isDispatchedToTbdUnit()) {
                clearPickTBDUnit(che, context);
            }

            // The WANT_TO_QUIT status is read from the copy taken during validation.
            // bypassWorkInstructions reloads the CHE and its assignment itself rather than using
            // these copies.
            if (CheStatus.WANT_TO_QUIT.equals(che.getCheECState().getCheStatusEnum())) {
                bypassWorkInstructions(cheName, context);
            }
            EcOperations ecOperations = new EcOperations(context);
            // The cancel uses the copied work assignment and the ABANDON_JOB reset style.
            ecOperations.cancelWorkAssignment(workAssignment, CheResetStyle.ABANDON_JOB);

            updateEquipmentQueue(che, workInstructions, context);
        } catch (Exception e) {
            // Any exception from the TBD clear, the bypass, the cancel or the queue update goes to
            // the inherited handler with CANNOT_CANCEL_JOB. The lines after this block run only if
            // the handler returns normally.
            handleExecutionException(e, "Error handling cancel dispatch message", XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER);
        }

        // This call is outside the try block, so it is reached whenever the handler above returns,
        // whether or not the block succeeded.
        updateEquipmentQueue(che, workInstructions, context);

        // Update DynamicVMT messages
        DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(context);
        // The VMT messages are updated from the CHE copy replicated at validation time.
        msgHandler.updateDynamicVMTMessages(che);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed cancel dispatch transition action from [%s] to [%s]", inFrom, inTo));
        }
    }


    /**
     * Inside a write action, reloads the CHE by natural key and its current work assignment, then
     * marks every work instruction of that assignment as bypassed through RestMessengerUtil. An
     * unknown CHE raises UNKNOWN_CHE with the extra true flag. A CHE without a current assignment
     * raises CANNOT_FIND_WA_FOR_CHE. throwExceptionIfExists passes either one to the caller.
     */
    void bypassWorkInstructions(final CheNaturalKey inCheName, final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheName);

                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName), true);
                }

                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheName));
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);

                for (WorkInstruction workInstruction : workInstructions) {
                    RestMessengerUtil.setByPassWorkInstruction(workInstruction, inContext);
                }
            }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        actionResult.getResultValue();
    }

    @Nullable
    TripleValue<Che, WorkAssignment, List<WorkInstruction>> validateDispatchAction(IEcn4Context inContext, final CheNaturalKey inCheName) throws XmlRdtStateTransitionException {
        AbstractAction<TripleValue<Che, WorkAssignment, List<WorkInstruction>>> validateDispatchAction = new AbstractReadAction<TripleValue<Che, WorkAssignment, List<WorkInstruction>>>(inContext) {
            @Override
            protected void run(ActionResult<TripleValue<Che, WorkAssignment, List<WorkInstruction>>> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheName);

                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName), true);
                }

                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheName));
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);

                // The instruction list is copied through DomainObjectHandler.replicate, and the
                // CHE and assignment through their own replicate methods.
                TripleValue<Che, WorkAssignment, List<WorkInstruction>> result = new TripleValue<Che, WorkAssignment, List<WorkInstruction>>((Che) che.replicate(0), (WorkAssignment) workAssignment.replicate(0), DomainObjectHandler.replicate(workInstructions, 0));
                inResult.setResultValue(result);
            }
        };

        ActionResult<TripleValue<Che, WorkAssignment, List<WorkInstruction>>> actionResult = validateDispatchAction.execute();
        handleInputException(actionResult, "Error processing cancel dispatch request", XmlRdtErrorCode.CANNOT_CANCEL_JOB, LOGGER);
        return actionResult.getResultValue();
    }

    /**
     * Inside a write action, loads the current version of the given CHE rather than using the
     * passed object, then clears the TBD unit consideration flag for its natural key. If no
     * current version exists, it raises UNKNOWN_CHE, and throwExceptionIfExists passes that on.
     */
    void clearPickTBDUnit(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> validateCancelAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che currentChe = cheHandler.getCurrentVersion(inChe);
                if (currentChe == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inChe.getNaturalKey()), true);
                }

                TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);
                tbdUnitHandler.clearIsConsideredByChe(currentChe.getNaturalKey());
            }
        };

        ActionResult<Void> actionResult = validateCancelAction.execute();
        actionResult.throwExceptionIfExists();
    }

    private static final Logger LOGGER = Logger.getLogger(CancelDispatchWorkAssignmentStateTransitionEvent.class);
}
