/*
 * Undispatches the work instructions a truck leaves behind when it drops containers. The context
 * and message are read from the state context, and a read action finds the next work instructions
 * for the message's container IDs. The same action takes the ITV work assignment from the first
 * instruction's work execution and returns a replica of it with the list. Each instruction is then
 * undispatched against that assignment, except discharges that a fetch CHE holds at a stage no
 * later than put complete. An undispatch failure is logged and does not stop the remaining
 * instructions.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Supplies only perform; the state machine calls it for the drop transition between the two given
 * states.
 */
public final class TruckProcessContainerDropTransitionEvent extends AbstractTruckFullyUnLadenTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck container Drop transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // Retrieve attributes from the state context
        final IEcn4Context context = inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // Both the context and the message are required; a missing one fails before any lookup or
        // undispatch takes place.
        if(context == null) {
            throw new IllegalArgumentException("State context does not have a valid " + StateRequestAttributeKey.CONTEXT + " attribute");
        }
        final XmlRdtMessageWrapper message = inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if(message == null) {
            throw new IllegalArgumentException("State context does not have a valid " + StateRequestAttributeKey.MESSAGE + " attribute");
        }

        // Find dropped work instruction from driving POS
        DoubleValue<WorkAssignment, List<WorkInstruction>> retVal = getDroppedWorkInstructionAndWA(message, context);
        // One EcOperations instance serves every undispatch in the loop below.
        final EcOperations ecOperations = new EcOperations(context);
        // When the lookup found no instructions or no ITV assignment, the second value is an empty
        // list, so nothing is undispatched.
        for (WorkInstruction workInstruction : retVal.getSecond()) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            // A discharge that a fetch CHE has taken is left alone at every stage up to put
            // complete; undispatching it would undo a move that has already happened. The stage is
            // null-checked first because isAfterOrEqual is only called on a known stage.
            if(WorkInstructionMoveKind.DSCH.equals(workInstruction.getMoveKindEnum())
                    && !workExecution.getFetchCheName().isEmpty()
                    &&  (workExecutionMoveStage != null && WorkExecutionMoveStage.PUT_COMPLETE.isAfterOrEqual(workExecutionMoveStage))){
                // The stage cannot be null here, because the condition above has already checked
                // it.
                LOGGER.warn(String.format("...Skipping un-dispatching the discharge Work Instruction %s already discharged and Move State  %s , Fetch Che %s, Carry Che %s ",
                        workInstruction.toLogString(),workExecutionMoveStage.getStafString() , workExecution.getFetchCheName() , workExecution.getCarryCheName()));
                continue;
            }
            // Each undispatch has its own try block, so an Ecn4Exception on one instruction is
            // logged and the loop moves on to the next.
            try {
                // The first value is the replicated ITV work assignment. It is non-null whenever
                // the list is non-empty, because both failure paths pair a null assignment with an
                // empty list.
                ecOperations.undispatchWorkInstruction(retVal.getFirst(), workInstruction);
            } catch (Ecn4Exception inExp) {
                LOGGER.error(String.format("Unable to undispatch %s : %s", workInstruction.toErrorString(), inExp.getMessage()));
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Retrieve the work instructions that have been dropped.
     *
     * @param inMessage message that triggered this action
     * @param inContext valid context
     * @return the ITV work assignment and the dropped work instructions
     */
    @NotNull
    private DoubleValue<WorkAssignment, List<WorkInstruction>> getDroppedWorkInstructionAndWA(@NotNull final XmlRdtMessageWrapper inMessage, @NotNull final IEcn4Context inContext) {

        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        // The lookup runs inside a read action, and its result is handed back through ActionResult
        // rather than returned directly.
        AbstractAction<DoubleValue<WorkAssignment, List<WorkInstruction>>> action = new AbstractReadAction<DoubleValue<WorkAssignment, List<WorkInstruction>>>(inContext) {
            @Override
            protected void run(ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> inResult) {

                // The container IDs come straight from the message, and the first next instruction
                // for each one is requested.
                List<WorkInstruction> workInstructions = containerHandler.getFirstNextWorkInstructionsFromContainerIDs(inMessage.getContainerIds());
                if (workInstructions.isEmpty()) {
                    LOGGER.error(String.format("Work Instructions Could not be found for %s", inMessage));
                    inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(null, Collections.<WorkInstruction>emptyList()));
                    return;
                }
                // Only the first instruction's work execution supplies the ITV assignment, and
                // that one assignment is used to undispatch every instruction in the list.
                WorkInstruction firstWorkInstruction = workInstructions.get(0);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                // Without an ITV assignment nothing can be undispatched, so an empty result is
                // returned even though instructions were found.
                if (itvWorkAssignment == null) {
                    LOGGER.error(String.format("No ITV work assignment could be found for %s", inMessage));
                    inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(null, Collections.<WorkInstruction>emptyList()));
                    return;
                }
                //Using replicate so that we can clear the caches with out clearing the context.
                DoubleValue<WorkAssignment, List<WorkInstruction>> retVal = new DoubleValue<WorkAssignment, List<WorkInstruction>>(DomainObjectHandler.replicate(itvWorkAssignment, 0), workInstructions);
                // Each path through run sets a result value, which is what the assertion after
                // execution relies on.
                inResult.setResultValue(retVal);
            }
        };

        ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> actionResult = action.execute();
        // An exception raised inside run is captured by the action and rethrown here, so a failed
        // lookup ends perform before any undispatch.
        actionResult.throwExceptionIfExists();

        DoubleValue<WorkAssignment, List<WorkInstruction>> retVal = actionResult.getResultValue();
        assert retVal != null;
        return retVal;
    }

    /**
     * Class-wide log4j logger, shared by perform and the read action.
     */
    private static final Logger LOGGER = Logger.getLogger(TruckProcessContainerDropTransitionEvent.class);
}
