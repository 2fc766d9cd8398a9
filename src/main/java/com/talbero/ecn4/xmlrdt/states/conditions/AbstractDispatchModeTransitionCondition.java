package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Joiner;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a transition applies by checking the dispatch mode of the point of work for a
 * CHE's current job. The CHE comes from the CHE_ID state attribute, not from the message. Work
 * instructions come from the keys in the message, or from the CHE's own assignments when the
 * message has none. Only the first work instruction's current point of work is compared with the
 * requested PowDispatchMode. The check runs inside a read action. Its Boolean result starts as
 * false, so every early exit rejects the transition. A missing CONTEXT, MESSAGE or CHE_ID
 * attribute throws before the action runs.
 */
public abstract class AbstractDispatchModeTransitionCondition extends AbstractStateTransitionCondition {
    protected boolean accept(@NotNull StateId inFrom,
                             @NotNull StateId inTo,
                             @NotNull IStateContext inStateContext,
                             @NotNull final PowDispatchMode inPowDispatchMode) {
        final IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The CHE key is read from the state attributes, unlike the message-based lookup in the
        // other CHE conditions.
        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // Read outside the action and captured, so the key list is fixed before run starts.
        final List<IKeyHolder<WorkInstruction>> workInstructionIDs = message.getWorkInstructionKeyHolders();

        final AbstractAction<Boolean> processMessageAction =
                new AbstractReadAction<Boolean>(context) {
                    @Override
                    protected void run(ActionResult<Boolean> inResult) {
                        // Set first, so each return below leaves the result false.
                        inResult.setResultValue(Boolean.FALSE);
                        final CheHandler cheHandler = new CheHandler(context);
                        final Che che = cheHandler.getCheByShortName(cheNaturalKey.value());
                        if (che == null) {
                            // Thrown inside run; it is surfaced after execute by
                            // throwExceptionIfExists rather than becoming false.
                            throw new IllegalArgumentException(String.format(
                                    "Could not find Che of name %s during dispatch", cheNaturalKey.value()));
                        }
                        List<WorkInstruction> workInstructions;
                        // Taken only when the message carries no work-instruction keys.
                        if (workInstructionIDs.isEmpty() && workInstructionIDs.size() != 1) {
                            // no work instructions in the message: use the ones assigned to the CHE
                            workInstructions = cheHandler.getCheWorkInstructions(che);
                            if (workInstructions.isEmpty()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("...No containers present on the " +
                                            "straddle  or Dispatch found more than one job >%s<", cheNaturalKey));
                                }
                                // Returns false without the error log below when the CHE has no
                                // assigned work instructions.
                                return;
                            }
                        } else {
                            final WorkInstructionHandler workInstructionHandler =
                                    new WorkInstructionHandler(context);
                            workInstructions = workInstructionHandler.getActiveWorkInstructions(workInstructionIDs);
                        }

                        // Reached with an empty list only from the message-key branch, since the
                        // other branch has already returned. For example, three keys of which none
                        // is active produce this error log and false.
                        if (workInstructions.isEmpty()) {
                            LOGGER.error(String.format("Failed Dispatch for %s looking for %s found %s",
                                    cheNaturalKey.value(),
                                    Joiner.on(", ").join(workInstructionIDs),
                                    Ecn4Util.concatenateLogStrings(workInstructions)));
                            return;
                        }
                        // Only the first instruction decides. With three instructions, the point
                        // of work of the first alone is compared.
                        final WorkInstruction workInstruction = workInstructions.get(0);
                        final IUnit unit = workInstruction.getUnit();
                        // A missing unit is logged, but the dispatch-mode check still goes ahead.
                        if (unit == null) {
                            LOGGER.error(String.format("Dispatching %s to %s, WI does not point to a valid unit.",
                                    workInstruction.toErrorString(), che.toErrorString()));
                        }

                        // check for pow dispatch mode
                        final PointOfWork pointOfWork = workInstruction.getCurrentPow(context);
                        // With no current point of work the result stays false, and a warning is
                        // logged.
                        if (pointOfWork == null) {
                            LOGGER.warn(String.format("...Point of Work is null for the for workInstruction >%s<",
                                    workInstruction));
                        } else {
                            // Compares by reference, so the result is true only when the point of
                            // work's mode is the very constant requested.
                            inResult.setResultValue(inPowDispatchMode == pointOfWork.getDispatchModeEnum());
                        }
                    }
                };

        final ActionResult<Boolean> actionResult = processMessageAction.execute();
        // Rethrows any failure held in the action result, such as the missing-CHE error, so it
        // reaches the caller instead of counting as a rejection.
        actionResult.throwExceptionIfExists();

        final Boolean isPowDispatchModeMatch = actionResult.getResultValue();
        // A null result counts as no match, so false is returned without unboxing null.
        return isPowDispatchModeMatch != null && isPowDispatchModeMatch;
    }

    private static final Logger LOGGER = Logger.getLogger(
            AbstractDispatchModeTransitionCondition.class);
}
