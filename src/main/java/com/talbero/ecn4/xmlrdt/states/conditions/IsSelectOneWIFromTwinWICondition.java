/*
 * Decides whether a transition may proceed by checking that the next work instruction of the first
 * container the driver selected is one of the work instructions of the Che's current work
 * assignment. accept takes the message and context from the state context and hands the Che key
 * and selected container ids to isSelectedSingleWiFromTwin. That method does every lookup inside
 * one read action and turns the action's Boolean into the answer. getPKeysByWorkInstructions
 * reduces the assignment's instructions to primary keys, so membership is tested by key.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * State transition condition that returns true if:
 * <ul>
 * <li>The Che has a current work assignment with work instructions, and</li>
 * <li>The next work instruction of the driver's selected container is among the work instructions of that assignment</li>
 * </ul>
 */
public final class IsSelectOneWIFromTwinWICondition extends AbstractStateTransitionCondition {

    /**
     * A missing MESSAGE or CONTEXT attribute is a caller error and throws, while a message without
     * a Che name just rejects the transition.
     */
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        final List<ContainerNaturalKey> containerIDs = message.getContainerIds();

        if (cheName == null) {
            return false;
        }

        // The container id list is passed on unchecked; the read action rejects an empty list.
        return isSelectedSingleWiFromTwin(context, cheName, containerIDs);
    }

    /**
     * Collects the primary keys of the given work instructions.
     *
     * @param inWorkInstructions List<WorkInstruction>
     *
     * @return List<Long>
     */
    private List<Long> getPKeysByWorkInstructions(@NotNull final List<WorkInstruction> inWorkInstructions) {
        // Returns the shared immutable empty list for empty input, so a caller must not add to the
        // result.
        if (inWorkInstructions.isEmpty()) {
            return Collections.emptyList();
        }

        // Keys keep the input order and duplicates are kept, which does not change the contains
        // test in the caller.
        final List<Long> workInstructionPkeys = new ArrayList<>();
        for (WorkInstruction workInstruction : inWorkInstructions) {
            workInstructionPkeys.add(workInstruction.getPkey());
        }
        return workInstructionPkeys;
    }

    /**
     * Checks whether the driver's selected container belongs to the Che's current work assignment.
     * @param inContext Ecn4Context
     * @param inCheNaturalKey CheNaturalKey
     * @param inContainerIDs List<ContainerNaturalKey>
     * @return Boolean
     */
    public Boolean isSelectedSingleWiFromTwin(
        @NotNull final IEcn4Context inContext,
        @NotNull final CheNaturalKey inCheNaturalKey,
        final List<ContainerNaturalKey> inContainerIDs) {
        // Handlers and the containers list are created outside the action so the anonymous class
        // can capture them; the loop below appends matches to that shared list.
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containers = new ArrayList<Container>();
        // run reports its verdict through inResult rather than a return value, and each normal
        // exit path sets TRUE or FALSE before returning.
        final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
                final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...unable to find Che by CheName >%s<", inCheNaturalKey));
                    }
                    inResult.setResultValue(FALSE);
                    return;
                }
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work assignment found for the Che > %s", che.getFullName()));
                    }
                    inResult.setResultValue(FALSE);
                    return;
                }
                final List<WorkInstruction> workInstructions = DomainObjectHandler.replicate(workAssignment
                    .getWorkInstructions(inContext), 0);
                // Checked only after the Che and assignment lookups, so a missing Che or
                // assignment is logged in preference to an empty selection.
                if (inContainerIDs.isEmpty()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No container is Selected by driver for Che > %s", inCheNaturalKey));
                    }
                    inResult.setResultValue(FALSE);
                    return;
                }
                // Each id is a partial key that may match several containers;
                // doUniqueContainerValidation runs on each match list before it is collected, and
                // the matches of all ids accumulate in input order.
                for (final ContainerNaturalKey containerID : inContainerIDs) {
                    final List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey(containerID);
                    containerHandler.doUniqueContainerValidation(matchingContainers, containerID);
                    containers.addAll(matchingContainers);
                }
                // Only the first collected container is consulted, so when two ids are selected
                // the first id's match decides the outcome; a null next instruction leads to FALSE
                // below.
                WorkInstruction driverSelWorkInstruction = containers.get(0).getNextWorkInstruction(inContext);
                // Checked after the container lookups, so container validation still runs when the
                // assignment has no instructions.
                if (workInstructions.isEmpty()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work instructions found for the Che > %s", che.getFullName()));
                    }
                    inResult.setResultValue(FALSE);
                    return;
                }
                List<Long> workInstructionPkeys = getPKeysByWorkInstructions(workInstructions);
                // Example: assignment instructions with keys 11 and 12 and a selected container
                // whose next instruction has key 12 give TRUE; key 13 or no next instruction falls
                // through to FALSE.
                if (!workInstructionPkeys.isEmpty() && (driverSelWorkInstruction != null)) {
                    if (workInstructionPkeys.contains(driverSelWorkInstruction.getPkey())) {
                        inResult.setResultValue(TRUE);
                        return;
                    }
                }
                inResult.setResultValue(FALSE);
            }
        };
        final ActionResult<Boolean> actionResult = readAction.execute();
        // Called before reading the value, so a failure recorded by the action is raised here
        // instead of being read as a result.
        actionResult.throwExceptionIfExists();
        Boolean retValue = actionResult.getResultValue();
        // A null result, which would mean run ended without setting a value, becomes false.
        if (retValue == null) {
            return false;
        }
        return actionResult.getResultValue();
    }

    /**
     * Boxed constants handed to setResultValue, which takes a Boolean.
     */
    private static final Boolean FALSE = false;
    private static final Boolean TRUE = true;

    private static final Logger LOGGER = Logger.getLogger(IsSelectOneWIFromTwinWICondition.class);
}
