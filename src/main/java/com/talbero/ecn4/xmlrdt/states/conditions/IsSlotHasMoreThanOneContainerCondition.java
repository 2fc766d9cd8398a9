/*
 * Accepts a transition when any container relevant to the reporting Che sits in a slot that holds
 * more than one container. accept reads the Che, the payload containers and the work instructions
 * from the message through XmlRdtHelper.getPayload, then appends each instruction's container to
 * the payload container list. checkSlotforMoreContainer reloads the Che in a read action and uses
 * the containers the Che carries, falling back to the payload list only when it carries none.
 * checkForUnits does the slot lookup for each container.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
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
 * <p>A acceptance condition that succeeds if the slot of one of the Che's containers (or, if the Che carries none,
 * of the payload containers) holds more than one container.</p>
 *
 */
public class IsSlotHasMoreThanOneContainerCondition extends AbstractStateTransitionCondition {
    @Override
    public boolean accept(@NotNull final StateId inFrom,
                          @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        final IEcn4Context context = (IEcn4Context) inStateContext
            .getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // Java assert statements check only when assertions are enabled; otherwise a null context
        // or message is passed on.
        assert context != null : "State context does not have a valid CONTEXT attribute";

        final XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext
            .getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        assert contextMessage != null : "State context does not have a valid MESSAGE attribute";

        QuadrupleValue<Che, TbdUnit, List<Container>, List<WorkInstruction>> payload = XmlRdtHelper.getPayload(
            contextMessage, context);
        Che che = payload.getFirst();
        List<Container> payloadContainers = payload.getThird();
        List<WorkInstruction> workInstructions = payload.getForth();
        // Instruction containers go into the same list that getPayload returned, so a container
        // both in the payload and on an instruction appears twice and its slot is simply checked
        // again.
        for (WorkInstruction workInstruction : workInstructions) {
            Container container = workInstruction.getContainer();
            if (container != null) {
                payloadContainers.add(container);
            }
        }
        return (checkSlotforMoreContainer(che, context, payloadContainers));
    }


    private boolean checkSlotforMoreContainer(@NotNull final Che inChe, final IEcn4Context inContext, List<Container> inContainers) {

        final CheHandler cheHandler = new CheHandler(inContext);
        final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                // Obtain Data
                Che che = cheHandler.getRequiredCurrentVersion(inChe);
                List<Container> cheContainers = cheHandler.getCheContainers(che);
                // The fallback applies only when the Che list is empty and the payload list is
                // not; if both are empty the loop does nothing and the result stays false.
                if (cheContainers.isEmpty() && !inContainers.isEmpty()) {
                    cheContainers = inContainers;
                }
                // The default is set before the loop so that no shared slot yields false rather
                // than an unset value.
                inResult.setResultValue(false);
                for (Container container : cheContainers) {
                    // The loop stops at the first container whose slot is shared.
                    if (checkForUnits(inContext, inChe, container)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("More than one container in the location slot");
                        }
                        inResult.setResultValue(true);
                        break;
                    }
                }
            }
        };
        final ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        // run always sets a value before looping, so the unboxed result is present once no
        // exception was raised.
        return actionResult.getResultValue();
    }

    /**
     * Example: a slot holding the target and one other container gives a list of size 2 and true;
     * a container without a slot gives false without a lookup.
     */
    protected boolean checkForUnits(@NotNull final IEcn4Context inContext, @NotNull final Che inChe, @NotNull final Container inTargetContainter) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        String locSlot = inTargetContainter.getLocSlot();
        if (locSlot == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Container slot is empty"));
            }
            return false;
        }
        List<Container> containerList = containerHandler.getContainerListFromLocSlot(locSlot, inContext);
        return (containerList.size() > 1);
    }

    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsSlotHasMoreThanOneContainerCondition.class);
}
