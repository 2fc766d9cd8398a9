/*
 * Accepts a transition when at least one container lifted in the reported payload already has a
 * next work instruction. doAccept first has the inherited getDataFromPayload fill local lists of
 * TBD units and containers from the payload and rejects if it reports a bad payload. It then
 * reloads the containers to their current versions inside a read action and asks the container
 * handler for their first next work instructions.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * If a container is picked up, this checks if any of the picked containers already has a next work instruction.
 */
public class IsSelectedContainerAlreadyPlannedCondition extends AbstractPickTbdUnitStateTransitionCondition {

    @Override
    boolean doAccept(@NotNull final XmlRdtPayloadView inReported,
                     @NotNull final List<XmlRdtPosition> inChePositions,
                     @NotNull final IStateContext inStateContext,
                     @NotNull final IEcn4Context inContext,
                     final StateId inFrom,
                     final StateId inTo
    ) {

        final List<Container> containers = new ArrayList<>();
        final List<TbdUnit> tbdUnits = new ArrayList<>();
        // getDataFromPayload fills both empty lists as output parameters and returns whether the
        // payload could be read.
        final boolean goodPayload = getDataFromPayload(inReported, tbdUnits, containers, inStateContext, inContext);

        if (goodPayload == false) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Bad payload for lifted containers");
            }
            return false;
        }

        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                // The payload containers are replaced by their current versions before their work
                // instructions are looked up.
                List<Container> currentContainers = containerHandler.getRequiredCurrentVersions(containers);
                List<WorkInstruction> workInstructions = containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);
                // Any non-empty list means at least one container is already planned; for example,
                // two lifted containers of which only one has a next instruction give true.
                if (!workInstructions.isEmpty()) {
                    inResult.setResultValue(true);
                } else {
                    inResult.setResultValue(false);
                }
            }
        };
        final ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean retVal = actionResult.getResultValue();

        // Boolean.TRUE.equals turns a null result into false.
        return Boolean.TRUE.equals(retVal);
    }

    private static final Logger LOGGER = Logger.getLogger(IsSelectedContainerAlreadyPlannedCondition.class);
}
