/*
 * Marks one work instruction of a truck's current work assignment as carry complete and, when that
 * leaves the truck with nothing still being carried, runs the fully-unladen transition action.
 * perform validates the CONTEXT and MESSAGE request attributes and the che name, then takes the
 * first work instruction key holder from the message. setCarryComplete updates that work
 * instruction's execution inside a write action and returns all the assignment's work
 * instructions. perform then checks their move stages and calls the inherited four-argument
 * perform only if every one is CARRY_COMPLETE or COMPLETE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CraneCarryCompletesContainerEvent extends AbstractTruckFullyUnLadenTransitionEvent {
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws StateMachineException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming truck laden transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // The context and message are required request attributes; a missing one, or a message
        // without a che name, stops the event with IllegalArgumentException before anything is
        // written.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Message does not have a valid che key");
        }

        // Only the first key holder in the message is marked complete; any further key holders are
        // ignored.
        IKeyHolder<WorkInstruction> apronWorkInstructionNaturalKey = message.getWorkInstructionKeyHolders().get(0);
        List<WorkInstruction> assignedWIs = setCarryComplete(context, apronWorkInstructionNaturalKey, cheName);
        // The flag starts true, so an assignment with no work instructions counts as unladen and
        // the transition action runs.
        boolean isTruckUnladen = true;
        // Example: a twin carry with two work instructions, one now CARRY_COMPLETE and the other
        // still CARRY_UNDERWAY, sets the flag to false, so no transition action runs until the
        // second is completed too.
        for (WorkInstruction workInstruction : assignedWIs) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            // Treat COMPLETE the same as CARRY_COMPLETE
            if (!WorkExecutionMoveStage.CARRY_COMPLETE.equals(workExecution.getMoveStageEnum())
                    && !WorkExecutionMoveStage.COMPLETE.equals(workExecution.getMoveStageEnum())) {
                isTruckUnladen = false;
            }
        }
        if (isTruckUnladen) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("che %s is now fully unladen", cheName));
            }
            // The inherited perform runs only when nothing is left on the truck; otherwise the
            // event just records the carry complete and logs.
            perform(inFrom, inTo, context, message);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed CraneCarryComplete transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Runs the update as an AbstractWriteAction and returns the current assignment's work
     * instructions, including the one just updated, so the caller can check every move stage.
     */
    private static List<WorkInstruction> setCarryComplete(@NotNull final IEcn4Context inContext, @NotNull final IKeyHolder<WorkInstruction> inApronWorkInstructionKeyHolder, @NotNull final CheNaturalKey inCheNaturalKey) {
        AbstractAction<List<WorkInstruction>> action = new AbstractWriteAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                // An unknown che or a che without a current work assignment is rejected inside the
                // action, so nothing is updated.
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", inCheNaturalKey));
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", che.getShortName()));
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                for (WorkInstruction workInstruction : workInstructions) {
                    // Key holders are compared with equals, so the matching work instruction is
                    // found by key rather than by object identity.
                    if (workInstruction.getKeyHolder().equals(inApronWorkInstructionKeyHolder)) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // The new stage is set on the execution and then saved through the work
                        // execution mapper; setting it alone would change only the in-memory
                        // object.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
                        workExecutionMapper.update(workExecution);
                    }
                }
                inResult.setResultValue(workInstructions);
            }

        };
        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        // Any exception the action recorded, such as the invalid che errors above, is raised here
        // before the result value is read.
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(CraneCarryCompletesContainerEvent.class);
}
