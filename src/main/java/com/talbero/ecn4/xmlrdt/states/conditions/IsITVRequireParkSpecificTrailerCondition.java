/*
 * Decides, for a truck dispatch message, whether the truck can park the trailer it is taking on
 * the job. It first reads the context, the message, the Che name and the work-instruction keys
 * from the state context. The lookups then run inside a read action that finds the Che by short
 * name and loads the active work instructions for those keys. The result is true only when there
 * is exactly one instruction, its unit is a chassis-like container, and the Che's state shows a
 * trailer attached. That trailer must either be unspecific or carry the container's equipment id.
 * Any exception recorded by the action is rethrown before the boolean is read.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Joiner;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class IsITVRequireParkSpecificTrailerCondition extends AbstractStateTransitionCondition {

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {

        // A missing CONTEXT or MESSAGE attribute is treated as a caller error and throws
        // IllegalArgumentException rather than yielding false.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name is invalid during dispatch");
        }
        // At least one work-instruction key is required, and an empty list throws before any
        // lookup is made.
        final List<IKeyHolder<WorkInstruction>> workInstructionIDs = message.getWorkInstructionKeyHolders();
        if (workInstructionIDs.isEmpty()) {
            throw new IllegalArgumentException("No containers present on Truck Laden transition");
        }

        // The Che and work-instruction lookups run inside the read action's run method, and the
        // outcome is written to the ActionResult that execute returns.
        final AbstractAction<Boolean> processMessageAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                final CheHandler cheHandler = new CheHandler(context);
                // An unknown short name throws instead of returning false.
                final Che che = cheHandler.getCheByShortName(cheName.value());
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Could not find Che of name %s during dispatch",
                            cheName.value()));
                }
                final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
                final List<WorkInstruction> workInstructions = workInstructionHandler.getActiveWorkInstructions(workInstructionIDs);
                // A size mismatch means some keys did not resolve to active instructions; for
                // example, two keys with one active instruction throws, and the message lists the
                // keys and what was found.
                if (workInstructions.size() != workInstructionIDs.size()) {
                    throw new IllegalArgumentException(String.format("Failed Dispatch for %s looking for %s found %s",
                            cheName.value(), Joiner.on(", ").join(workInstructionIDs), Ecn4Util.concatenateLogStrings(workInstructions)));
                }
                // Trailer matching is done against a single unit only, so two or more instructions
                // give false with a warning rather than an error.
                if (workInstructions.size() != 1) {
                    LOGGER.warn(String.format("Performing a dispatch to a truck %s could not work out trailer status - assuming it is not " +
                            "to carry out the job", cheName.value()));
                    inResult.setResultValue(false);
                    return;
                }
                final WorkInstruction workInstruction = workInstructions.get(0);
                final IUnit unit = workInstruction.getUnit();
                if (unit == null) {
                    throw new IllegalArgumentException(String.format("Dispatching %s to %s, WI does not point to a valid unit.",
                            workInstruction.toErrorString(), che.toErrorString()));
                }
                // A unit that is not a container cannot be matched to a chassis, so the answer is
                // false.
                if (!unit.isAContainer()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s is dispatched to a tbd unit %s which cannot be parked",
                                workInstruction.toLogString(), che.toLogString()));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                final Container container = (Container) unit;
                // Only chassis-like containers can be parked, and any other container gives false.
                if (!container.isChassisLike()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s is not dispatched to chassis %s so it cannot be parked.",
                                workInstruction.toLogString(), che.toLogString()));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                // Three outcomes follow. With no trailer attached the answer is false. With a
                // specific trailer, the answer is true only if its id equals the container's
                // equipment id. With an attached but unspecific trailer, the answer is true.
                final CheECState cheECState = che.getCheECState();
                if (!cheECState.isTrailerAttached()) { // we are dispatching to a chassis but not attached then we cannot park it
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s is not attached to a chassis so it cannot park %s",
                                che.toLogString(), workInstruction.toLogString()));
                    }
                    inResult.setResultValue(false);
                    return;
                } else if (cheECState.isAttachedToSpecificTrailer()) {
                    final String attachedChassisID = cheECState.getAttachedChassisId();
                    final String equipmentID = container.getEquipmentId();
                    // The comparison is exact String.equals, so equipment id "X" against attached
                    // chassis "Y" returns false.
                    if (!equipmentID.equals(attachedChassisID)) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("%s is not attached to chassis %s so it cannot park %s",
                                    che.toLogString(), attachedChassisID, workInstruction.toLogString()));
                        }
                        inResult.setResultValue(false);
                        return;
                    }
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s is specifically attached to chassis %s so it is able to park %s",
                                che.toLogString(), attachedChassisID, workInstruction.toLogString()));
                    }
                } else { // attached to an unknown chassis
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s is attached to a no specific chassis, assuming it is %s and is therefor able to " +
                                "park it", che.toLogString(), workInstruction.toLogString()));
                    }
                }
                // This line is reached only from the matching-specific-trailer branch and the
                // unspecific-trailer branch.
                inResult.setResultValue(true);
            }
        };
        final ActionResult<Boolean> actionResult = processMessageAction.execute();
        // Without this call, an exception raised inside run, such as the unknown-Che case, would
        // not reach the caller.
        actionResult.throwExceptionIfExists();
        final Boolean requirePark = actionResult.getResultValue();
        // A null result value is read as false.
        return requirePark != null && requirePark;
    }

    private static final Logger LOGGER = Logger.getLogger(IsITVRequireParkSpecificTrailerCondition.class);
}
