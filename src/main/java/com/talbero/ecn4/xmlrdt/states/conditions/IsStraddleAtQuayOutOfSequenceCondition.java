/*
 * Accepts a transition only when VMT messaging is enabled, the reporting straddle carries a LOAD
 * move from a LOAD work queue that is not at the head of that queue's uncompleted moves, and the
 * shared override parameter is off. accept validates the context and message, then a read action
 * runs the checks in order and returns the Che only if all of them pass; any early return leaves
 * the result null. The override parameter is read outside the action, once a Che has been
 * returned.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueType;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Condition that returns true if VMT messaging is enabled, the straddle is out of sequence at the quay
 * and overriding the move is not allowed.
 */
public class IsStraddleAtQuayOutOfSequenceCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        // The setting is read before the message is checked, so with VMT messaging off a missing
        // message is never reported; an unset value defaults to false.
        final boolean useVMTMessaging = context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false);
        if(!useVMTMessaging) {
            return false;
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Message is missing a che reference");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("VMT (SC At-Quay): Evaluate if %s is out-of-seq at quay", cheName));
        }

        // The action's result is the Che itself, used as a flag: non-null means out of sequence,
        // null means one of the checks did not pass.
        final AbstractReadAction<Che> action = new AbstractReadAction<Che>(context) {

            @Override
            protected void run(final ActionResult<Che> inResult) {
                final CheHandler cheHandler = new CheHandler(context);

                final Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    // An unknown Che throws, unlike the checks below, which just leave the result
                    // unset.
                    throw new IllegalArgumentException("No che found with natural key >" + cheName + "<");
                }
                if (!CheKind.STRAD.equals(che.getCheKindEnum())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("VMT (SC At-Quay): %s not out-of-seq at quay - not a straddle", cheName));
                    }
                    return;
                }

                // Verify the straddle is laden at the quay
                if (!DynamicVMTMessageHandler.isStradLadenAtQuay(che)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("VMT (SC At-Quay): %s not laden-at-quay", cheName));
                    }
                    return;
                }

                // Verify the straddle has moves
                final List<WorkInstruction> cheWIList = cheHandler.getCheWorkInstructions(che);
                if (cheWIList.isEmpty()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("VMT (SC At-Quay): %s has no moves", cheName));
                    }
                    return;
                }

                // Only the Che's first work instruction is considered; later instructions do not
                // affect the result.
                final WorkInstruction cheLoadWI = cheWIList.get(0);
                if (!WorkInstructionMoveKind.LOAD.equals(cheLoadWI.getMoveKindEnum())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("VMT (SC At-Quay): %s is not handling a LOAD move", cheName));
                    }
                    return;
                }

                final WorkQueue loadQueue = cheLoadWI.getQueue();
                if (loadQueue == null) {
                    // A LOAD instruction without a queue is treated as an error and throws instead
                    // of rejecting.
                    throw new IllegalArgumentException(String.format("Invalid work queue reference for work instruction >%s<", cheLoadWI.toLogString()));
                }
                if (!WorkQueueType.LOAD_WORK_QUEUE.equals(loadQueue.getWorkQueueTypeEnum())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("VMT (SC At-Quay): %s is handling >%s< is not from a LOAD queue", cheName, cheLoadWI.toLogString()));
                    }
                    return;
                }

                // Out of sequence unless the straddle's move is the first uncompleted move of the LOAD queue
                final WorkInstructionHandler wiHandler = new WorkInstructionHandler(context);
                final List<WorkInstruction> wiList = wiHandler.getUncompletedWorkInstructionsForQueue(loadQueue, context);
                // Index 0 means the straddle holds the next move due and is in sequence; any other
                // index, including -1 when its instruction is not among the uncompleted ones,
                // marks it out of sequence. Example: uncompleted moves [W1, W2, W3] with the
                // straddle on W2 give index 1, and the Che is returned.
                if (wiList.indexOf(cheLoadWI) == 0) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("VMT (SC At-Quay): LOAD queue %s has no uncompleted moves", loadQueue.getName()));
                    }
                    return;
                }

                inResult.setResultValue(che);
            }
        };

        // Starts true and is cleared either when no out-of-sequence Che was found or when an
        // override is allowed.
        boolean retVal = true;

        final ActionResult<Che> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        final Che outOfSeqChe = actionResult.getResultValue();
        if(outOfSeqChe == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("VMT (SC At-Quay): %s is not out-of-seq at quay.", cheName));
            }
            retVal = false;
        }
        else {
            final SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);
            // An enabled DYN_OVR parameter turns an out-of-sequence straddle into a rejection.
            if (sharedParameterHandler.getEcParameterAsBoolean(EcParameter.DYN_OVR)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("VMT (SC At-Quay): %s is out-of-seq at quay, but OVERRIDE allowed.", cheName));
                }
                retVal = false;
            }
        }

        if (retVal && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("VMT (SC At-Quay): %s is out-of-seq at quay", cheName));
        }

        return retVal;
    }

    private static final Logger LOGGER = Logger.getLogger(IsStraddleAtQuayOutOfSequenceCondition.class);
}
