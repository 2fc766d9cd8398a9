/*
 * Accepts a dispatch transition only when the ITV is attached to a specific trailer and its single
 * dispatched job is a container on that same chassis. The context, the CHE name and the
 * work-instruction keys all come from the request attributes, and missing values fail fast. The
 * checks run inside a read action, which starts from false and sets true only when every step
 * passes. Exceptions collected by the action are rethrown after execute.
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

public final class IsITVJobLandedOnAttachedTrailerCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");

        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name is invalid during dispatch");
        }
        // Only the keys are read here; the work instructions themselves are loaded inside the read
        // action.
        final List<IKeyHolder<WorkInstruction>> workInstructionIDs = message.getWorkInstructionKeyHolders();
        if (workInstructionIDs.isEmpty()) {
            throw new IllegalArgumentException("No containers present on Truck Laden transition");
        }

        AbstractAction<Boolean> processMessageAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                // Starting with false means each early return below leaves a refusal as the
                // result.
                inResult.setResultValue(false);
                CheHandler cheHandler = new CheHandler(context);
                // The lookup uses the short-name string of the key, not the natural key object.
                Che che = cheHandler.getCheByShortName(cheName.value());
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Could not find Che of name %s during dispatch", cheName.value()));
                }
                CheECState cheECState = che.getCheECState();
                if (!cheECState.isAttachedToSpecificTrailer()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Che %s not attached to chassis", che.toLogString()));
                    }
                    return;
                }

                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
                List<WorkInstruction> workInstructions = workInstructionHandler.getActiveWorkInstructions(workInstructionIDs);
                // A count mismatch means some requested keys have no active work instruction,
                // which is treated as a failed dispatch and thrown, not as false. For example, two
                // keys with only one active work instruction would throw.
                if (workInstructions.size() != workInstructionIDs.size()) {
                    throw new IllegalArgumentException(String.format("Failed Dispatch for %s looking for %s found %s", cheName.value(), Joiner.on(", ").join(workInstructionIDs), Ecn4Util.concatenateLogStrings(workInstructions)));
                }

                // The size equals the number of keys and that number is at least one, so reaching
                // this point means two or more jobs. In that case a warning is logged and the
                // result stays false.
                if (workInstructions.size() != 1) {
                    LOGGER.warn(String.format("Dispatch for %s found more than one job", cheName.value()));
                    return;
                }

                WorkInstruction workInstruction = workInstructions.get(0);
                IUnit unit = workInstruction.getUnit();

                if (unit == null) {
                    throw new IllegalArgumentException(String.format("Dispatching %s to %s, WI does not point to a valid unit.", workInstruction.toErrorString(), che.toErrorString()));
                } else if (!unit.isAContainer()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("%s is dispatched to a tbd unit %s which cannot be parked", workInstruction.toLogString(), che.toLogString()));
                    }
                    return;
                }

                Container container = (Container) unit;
                // The result is true only when the attached chassis id equals the container's
                // chassis.
                if (cheECState.getAttachedChassisId().equals(container.getChassis())) {
                    inResult.setResultValue(true);
                }
            }
        };
        ActionResult<Boolean> actionResult = processMessageAction.execute();
        // This rethrows the IllegalArgumentExceptions raised inside run(), so dispatch errors
        // reach the caller instead of being turned into false.
        actionResult.throwExceptionIfExists();
        Boolean jobLandedOnAttacheChassis = actionResult.getResultValue();
        // A null result is mapped to false, so the method never returns null.
        return jobLandedOnAttacheChassis == null ? false : jobLandedOnAttacheChassis;
    }

    private static final Logger LOGGER = Logger.getLogger(IsITVJobLandedOnAttachedTrailerCondition.class);
}
