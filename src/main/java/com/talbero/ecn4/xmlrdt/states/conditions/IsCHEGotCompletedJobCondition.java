/*
 * Decides a state transition by checking whether the inherited lookup finds any work instructions
 * at the COMPLETE move stage, and accepts only if that list is non-empty. Both the CONTEXT and
 * MESSAGE request attributes must be present, or accept throws IllegalArgumentException. Of the
 * two, only the message's CHE name is used, and only for a debug log line.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Valid when CHE has an assignment to a Job in Completed state.
 */
public final class IsCHEGotCompletedJobCondition extends AbstractITVContainersCondition
{
    private static final Logger LOGGER = Logger.getLogger(IsCHEGotCompletedJobCondition.class);


    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext)
    {
        // The context is fetched only to be checked for null, so a missing attribute fails the
        // call instead of returning false.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // Verify that if the che has a current work assignment, thats its completed
        List<WorkInstruction> workInstructions = getAllWorkInstructionsByMoveStage(WorkExecutionMoveStage.COMPLETE, inStateContext);

        // Computed only to guard the debug log; the return below repeats the same emptiness test,
        // so the two always agree.
        boolean gotCompletedWIs = !workInstructions.isEmpty();
        CheNaturalKey cheName = message.getCheName();
        // The debug check keeps String.format and the list's rendering from running when debug
        // output is off.
        if (gotCompletedWIs && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Che %s got completed WIs %s", cheName, workInstructions));
        }

        return !workInstructions.isEmpty();
    }
}
