/*
 * Decides whether a cancel-dispatch transition leaves the CHE laden, using the parent's
 * getWorkInstructionsList to load the CHE's current work instructions. The first entry of the
 * payload's fourth element is taken as the instruction being canceled. If there is one, any other
 * loaded instruction at CARRY_UNDERWAY accepts; if there is none, only the first loaded
 * instruction is checked. Any exception during the lookup is logged and yields false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * this condition returns true given the following -
 * 1. a WI is being canceled: another WI of the CHE is at carry_underway
 * 2. no WI is being canceled: the first WI of the CHE is at carry_underway
 */
public class IsWorkInstructionCanceledAndLadenCondition extends IsWorkInstructionCanceledCondition {
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {
        IEcn4Context context = inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // These checks are plain asserts, so with assertions disabled a missing attribute is not
        // rejected at this point.
        assert context != null : "State context does not have a valid CONTEXT attribute";

        XmlRdtMessageWrapper contextMessage = inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        assert contextMessage != null : "State context does not have a valid MESSAGE attribute";

        QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload(contextMessage, context);
        List<WorkInstruction> wiToCancel = payload.getForth();


        try {
            CheNaturalKey cheName = contextMessage.getCheName();
            List<WorkInstruction> workInstructions = getWorkInstructionsList(context, cheName);

            // Only the first instruction to cancel is excluded. For example, when canceling A and
            // B while B is at CARRY_UNDERWAY, B still counts as another instruction and the method
            // returns true.
            WorkInstruction canceledWI = !wiToCancel.isEmpty() ? wiToCancel.get(0) : null;
            if (canceledWI != null) {
                for (WorkInstruction currentWorkInstruction : workInstructions) {
                    WorkExecutionMoveStage moveStage = currentWorkInstruction.getWorkExecution().getMoveStageEnum();
                    // The comparison uses equalsByKey rather than identity or equals.
                    if (!currentWorkInstruction.equalsByKey(canceledWI)) {
                        if (moveStage != null &&
                            WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)) {
                            return true;
                        }
                    }
                }
            }
            else {
                // Only check first WI is at carry underway
                WorkInstruction firstWorkInstruction = workInstructions.get(0);
                WorkExecutionMoveStage moveStage = firstWorkInstruction.getWorkExecution().getMoveStageEnum();
                // Calling equals on the constant tolerates a null move stage, which just fails the
                // check. An empty instruction list instead throws at get(0) above, lands in the
                // catch, and gives false.
                if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            // Only a fixed message is logged here, not the exception, and the method then falls
            // through to false.
            LOGGER.error("Error handling cancel dispatch message");
        }

        return false;
    }

    private static final Logger LOGGER = Logger.getLogger( IsWorkInstructionCanceledAndLadenCondition.class );
}
