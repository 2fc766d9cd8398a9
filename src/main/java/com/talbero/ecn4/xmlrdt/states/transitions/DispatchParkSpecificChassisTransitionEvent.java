/*
 * Handles a dispatch transition to a specific chassis by marking the first dispatched work
 * instruction as carried by the reporting CHE. perform reads the CONTEXT and MESSAGE request
 * attributes and requires a CHE name and a non-empty list of work-instruction keys. It then runs
 * the CHE lookup, the instruction resolution and the carried mark inside one write action. Unlike
 * the attached-chassis variant, it needs no current work assignment and does no job step update
 * afterwards.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class DispatchParkSpecificChassisTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Both CONTEXT and MESSAGE must be present as request attributes; a missing one fails with
     * IllegalArgumentException before the write action is built.
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, 
                        @NotNull IStateContext inStateContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming dispatch specific chassis transition action from [%s] to [%s]...", inFrom, inTo));
        }
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = 
            (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name is invalid during dispatch");
        }
        final List<IKeyHolder<WorkInstruction>> workInstructionIDs = message.getWorkInstructionKeyHolders();
        // An empty key list is rejected here, before any write action is created.
        if (workInstructionIDs.isEmpty()) {
            throw new IllegalArgumentException("No containers present on Truck Laden transition");
        }
        final EcOperations ecOperations = new EcOperations(context);
        // The CHE lookup, the instruction resolution and markAsCarried share this single write
        // action.
        AbstractAction<Void> processMessageAction = new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                // The CHE is found by the short-name value of the message's natural key; an
                // unknown name aborts the action.
                Che che = cheHandler.getCheByShortName(cheName.value());
                if (che == null) {
                    throw new IllegalArgumentException(
                        String.format("Could not find Che of name %s during dispatch", cheName.value()));
                }
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
                List<WorkInstruction> workInstructions =  workInstructionHandler.getActiveWorkInstructions(workInstructionIDs);
                // The count of active instructions must match the count of requested keys. For
                // example, two keys with only one active instruction fails instead of carrying a
                // partial dispatch.
                if (workInstructions.size() != workInstructionIDs.size()) {
                    throw new IllegalArgumentException(
                        String.format("Could not find dispatched work instructions at dispatch for %s", cheName.value()));
                }
                if (workInstructions.isEmpty()) {
                    LOGGER.warn(String.format(
                        "Performing a dispatch to a truck %s could not work out trailer status - assuming it is not to carry out the job",
                        cheName.value()));
                    return;
                }
                // Only index 0 is marked as carried, even when several keys were supplied and all
                // resolved.
                WorkInstruction workInstruction = workInstructions.get(0);
				ecOperations.markAsCarried(workInstruction, che);
            }
        };
        ActionResult<Void> actionResult = processMessageAction.execute();
        // Rethrows any exception recorded by the write action, so the completion debug log below
        // is reached only when none was recorded.
        actionResult.throwExceptionIfExists();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed dispatch specific chassis transition action from [%s] to [%s]", inFrom, inTo));
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(DispatchParkSpecificChassisTransitionEvent.class);

}
