/*
 * Looks for a rehandle still owed by a CHE, which is the automatic variant of the complete
 * rehandle transition. With a work assignment, it uses the assignment produced by the swap check
 * and takes its target containers from instructions not dispatched to a TBD unit. Without one, it
 * uses the containers the CHE carries, but only if the CHE's container-keys state attribute is
 * non-empty. When a rehandle survives the bad inventory skip, its key is stored as the CHE's
 * REHANDLED_CONTAINER_IDS state attribute and the transition is rejected. A caller can then read
 * that attribute. Each path that finds no rehandle returns normally.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.RehandleOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.RehandleEventGenerator;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Update appropriate Domain types for Default Rehandle feature push feature.
 *
 */

public final class CompleteAutoRehandleStateTransitionEvent extends CompleteRehandleStateTransitionEvent {


    /**
     * {@inheritDoc}
     */
    @Override
    protected void checkForRehandle(@NotNull final Che inChe, @Nullable final WorkAssignment inWorkAssignment,
                                    @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for rehandle...");
        }

        // Both operation helpers are built from the same context, so the swap check, rehandle
        // detection and bad inventory skip all run against it.
        RehandleOperations rehandleOperations = new RehandleOperations(inContext);
        SwapOperations swpOperations = new SwapOperations(inContext);
        // Stays null when detection fails and the error handler returns, so such a failure ends in
        // the no-rehandle return below.
        Container rehandle = null;
        List<Container> targetContainer = new ArrayList<Container>();
        // A non-null assignment takes the swap path; a null one falls back to the containers
        // physically on the CHE.
        if (inWorkAssignment != null) {
            try {
                // Everything below uses the assignment returned by the swap check rather than the
                // one passed in.
                final WorkAssignment updatedWorkAssignment = swpOperations.checkForWorkAssignmentSwap(inWorkAssignment);

                AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkInstruction>> inResult) {
                        List<WorkInstruction> firstWorkInstruction = updatedWorkAssignment.getWorkInstructions(inContext);
                        inResult.setResultValue(DomainObjectHandler.replicate(firstWorkInstruction, 0));
                    }
                };

                ActionResult<List<WorkInstruction>> result = action.execute();
                List<WorkInstruction> workInstructions = result.getResultValue();
                if (workInstructions != null && !workInstructions.isEmpty()) {
                    for (WorkInstruction workInstruction : workInstructions) {
                        // Null instructions and those dispatched to a TBD unit add no target
                        // container, so the list can end up shorter than the instruction list or
                        // empty.
                        if (workInstruction != null && !workInstruction.isDispatchedToTbdUnit()) {
                            targetContainer.add(workInstruction.getContainer());
                        }
                    }
                }

                // Detection is keyed on the post-swap assignment, independently of which
                // containers were kept as targets.
                rehandle = rehandleOperations.checkRehandleByWorkAssignment(updatedWorkAssignment);
            } catch (Exception e) {
                handleExecutionException(e, "Error checking for rehandle in complete rehandle message",
                        XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);
            }
        } else {
            // The stored container keys act only as a gate: a null or empty array ends the check,
            // and a non-empty one is not otherwise read.
            ContainerNaturalKey[] requestContainerKeysAttribute = (ContainerNaturalKey[]) XmlRdtHelper.
                    getStateAttribute(inChe.getNaturalKey(), StateAttributeKey.CONTAINER_KEYS, inContext);
            if (requestContainerKeysAttribute == null || requestContainerKeysAttribute.length < 1) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("...checked for rehandle. No rehandle required.");
                }
                return;
            }

            final CheHandler cheHandler = new CheHandler(inContext);

            AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(inContext) {
                @Override
                protected void run(ActionResult<List<Container>> inResult) {
                    List<Container> containers = cheHandler.getCheContainers(inChe);
                    // An empty container list leaves the result unset, so selectedContainer comes
                    // back null and rehandle stays null.
                    if (!containers.isEmpty()) {
                        inResult.setResultValue(DomainObjectHandler.replicate(containers, 0));
                    }
                }
            };

            ActionResult<List<Container>> result = action.execute();
            List<Container> selectedContainer = result.getResultValue();

            try {
                // On this path the CHE's own containers become the targets passed to the bad
                // inventory skip.
                if (selectedContainer != null) {
                    rehandle = rehandleOperations.checkContainerForRehandle(inChe, selectedContainer);
                    targetContainer = selectedContainer;
                }
            } catch (Ecn4Exception e) {
                handleExecutionException(e, "Error checking for rehandle in EmptySwap case",
                        XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);
            }
        }
        if (rehandle == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...checked for rehandle. No rehandle required.");
            }
            return;
        }

        // Seeded with the detected rehandle, so if the skip throws and handleExecutionException
        // returns, the first detected rehandle is still used.
        ContainerNaturalKey nextRehandle = rehandle.getNaturalKey();
        try {
            nextRehandle = rehandleOperations.skipBadInventoryAndGetNextRehandle(inChe, targetContainer,
                    rehandle.getNaturalKey(), inContext);
        } catch (Ecn4Exception e) {
            handleExecutionException(e, "Error checking bad inventory for nextrehandle",
                    XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);
        }

        // A null here means the skip call returned no rehandle; per the log message, the detected
        // one is already marked as bad inventory, so no rejection is raised.
        if (nextRehandle == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...the next detected rehandle '%s' is already a Bad Inventory. No rehandle required.",
                        rehandle.toLogString()));
            }
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Target container %s, the next rehandle is '%s'.",
                    targetContainer.get(0).getNaturalKey(), nextRehandle));
        }
        // Exactly one key is stored, replacing any earlier value under this attribute for the CHE,
        // before the rejection is thrown.
        final Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(nextRehandle);
        XmlRdtHelper.setStateAttribute(inChe.getNaturalKey(),
                StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, inContext);

        // Rehandle detected and so reject the transition
        throw new RejectedStateTransitionException("Rehandle(s) required");
    }


    /**
     * Package-private, so only classes in this package can create it; it fixes the rehandle type
     * of the inherited logic to AUTO_REHANDLE.
     */
    CompleteAutoRehandleStateTransitionEvent() {
        _rehandleType = AbstractRehandleStateTransitionEvent.RehandleType.AUTO_REHANDLE;
    }


    /**
     * {@inheritDoc}
     */

    @Override
    protected void registerEcEvent(@NotNull final Che inChe, @NotNull final Container inCurrentRehandle,
                                   @Nullable final WorkAssignment inWorkAssignment, @NotNull final IStateContext inStateContext) {

        RehandleEventGenerator eventGenerator = new RehandleEventGenerator();

        // The EC event is created with a fixed type code and the CHE and rehandled container; the
        // work assignment argument is not passed on.
        eventGenerator.createRehandleEcEvent("ATRH", inChe,
                inCurrentRehandle, inStateContext);
    }

    private static final Logger LOGGER = Logger.getLogger(CompleteAutoRehandleStateTransitionEvent.class);

}
