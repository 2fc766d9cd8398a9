/*
 * Auto-rehandle variant of the drop-rehandle transition. It decides, after a drop, whether a
 * rehandle is needed and which container to rehandle. With a work assignment, it first lets
 * SwapOperations substitute an updated assignment and then checks that assignment. Without one, it
 * checks the first container key stored under CONTAINER_KEYS for the CHE. When a rehandle remains
 * after bad-inventory rehandles are skipped, its key is stored as the single
 * REHANDLED_CONTAINER_IDS entry and the transition is rejected.
 * DispatchRehandleStateTransitionEvent later reads that entry. Its rehandle events are registered
 * with the code "ATRH".
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DropAutoRehandleStateTransitionEvent extends DropRehandleStateTransitionEvent {

    /**
     * Package-private. It sets the inherited _rehandleType so the parent drop-rehandle logic knows
     * this is the automatic variant.
     */
    DropAutoRehandleStateTransitionEvent() {
        _rehandleType = RehandleType.AUTO_REHANDLE;
    }

    @Override
    protected void checkForRehandle(@NotNull final Che inChe,
                                    @Nullable final WorkAssignment inWorkAssignment,
                                    @NotNull final IEcn4Context inContext)
            throws XmlRdtStateTransitionException,
                   RejectedStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for rehandle...");
        }
        RehandleOperations rehandleOperations = new RehandleOperations(inContext);
        SwapOperations swpOperations = new SwapOperations(inContext);

        // targetContainer stays null unless a work instruction or a selected container is found. A
        // null target later means the detected rehandle is used directly, without the
        // bad-inventory skip.
        Container rehandle = null;
        Container targetContainer = null;
        if (inWorkAssignment != null) {
            try {
                // All later lookups use the assignment returned here, which may differ from
                // inWorkAssignment when a swap is applied.
                final WorkAssignment updatedWorkAssignment = swpOperations.checkForWorkAssignmentSwap(inWorkAssignment);

                // Reads the first work instruction inside a read action and returns a replica made
                // with replicate(..., 0). Its container becomes the target for the bad-inventory
                // check.
                AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext){
                    @Override
                    protected void run(ActionResult<WorkInstruction> inResult) {
                        final WorkInstruction firstWorkInstruction = updatedWorkAssignment.getFirstWorkInstruction(inContext);
                        inResult.setResultValue(DomainObjectHandler.replicate(firstWorkInstruction, 0));
                    }
                };
                ActionResult<WorkInstruction> result = action.execute();

                WorkInstruction workInstruction = result.getResultValue();
                if (workInstruction != null) {
                    targetContainer = workInstruction.getContainer();
                }
                // This check runs against the updated assignment even when no work instruction was
                // found.
                rehandle = rehandleOperations.checkRehandleByWorkAssignment(updatedWorkAssignment);
            }
            catch (Exception e) {
                // Any exception from the swap check, the read action or the rehandle check is
                // routed to the inherited handleExecutionException with CANNOT_UPDATE_INVENTORY.
                handleExecutionException(e,
                                         "Error checking for rehandle in complete rehandle message",
                                         XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,
                                         LOGGER);
            }
        }
        else {//This is Empty Swap case...we need to check if a rehandle is detected for the container
            // This is the empty-swap path with no work assignment. Only the first stored key is
            // considered, and a null or empty array skips the check entirely, leaving rehandle
            // null.
            @SuppressWarnings("unchecked") final ContainerNaturalKey[] requestContainerKeysAttribute =
                    (ContainerNaturalKey[]) XmlRdtHelper.getStateAttribute(inChe.getNaturalKey(),
                                                                           StateAttributeKey.CONTAINER_KEYS,
                                                                           inContext);
            if ((requestContainerKeysAttribute != null) && (requestContainerKeysAttribute.length >= 1)){
                final ContainerNaturalKey selectedContainerKey = requestContainerKeysAttribute[0];

                AbstractAction<Container> action = new AbstractReadAction<Container>(inContext){

                    @Override
                    protected void run(ActionResult<Container> inResult) {
                        ContainerHandler containerHandler = new ContainerHandler(inContext);
                        List<Container> containers = containerHandler.getContainersByPartialNaturalKey(selectedContainerKey);
                        // With no partial-key match, the result value is never set. In that case
                        // the rehandle check below is skipped.
                        if (!containers.isEmpty()) {
                            inResult.setResultValue(DomainObjectHandler.replicate(containers.get(0), 0));
                        }
                    }
                };
                ActionResult<Container> result = action.execute();

                Container selectedContainer = result.getResultValue();
                try {
                    if (selectedContainer != null) {
                        rehandle = rehandleOperations.checkContainerForRehandle(inChe,
                                                                                Arrays.asList(selectedContainer));
                        targetContainer = selectedContainer;
                    }
                }
                catch (Ecn4Exception e) {
                    // Only Ecn4Exception is caught here. Other exceptions from the rehandle check
                    // propagate unchanged.
                    handleExecutionException(e,
                                             "Error checking for rehandle in EmptySwap case",
                                             XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,
                                             LOGGER);
                }
            }
        }
        // Returning normally lets the drop transition proceed, because only the exception at the
        // end rejects it.
        if (rehandle == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...checked for rehandle. No rehandle required.");
            }
            return;
        }

        // The detected rehandle is the default. It is replaced only when a target container is
        // known.
        ContainerNaturalKey nextRehandle = rehandle.getNaturalKey();
        //skip rehandles that are already bad inventory when determining the next rehandle
        if (targetContainer != null){
            try {
                nextRehandle = rehandleOperations.skipBadInventoryAndGetNextRehandle(inChe,
                                                                                     Arrays.asList(targetContainer),
                                                                                     rehandle.getNaturalKey(),
                                                                                     inContext);
            }
            catch (Ecn4Exception e) {
                handleExecutionException(e,
                                         "Error checking bad inventory for nextrehandle",
                                         XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY,
                                         LOGGER);
            }
            // A null next rehandle is treated as meaning the detected rehandle is already bad
            // inventory, so the transition proceeds.
            if (nextRehandle == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...the next detected rehandle '%s' is already a Bad Inventory. No rehandle required.",
                                               rehandle.toLogString()));
                }
                return;//no need to go to rehandle required state
            }
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("...Target container %s, the next rehandle is '%s'.",targetContainer.getNaturalKey(),nextRehandle));    
            }
        }

        // A singleton list means the dispatch transition always finds exactly one key from this
        // path and never logs the more-than-one case.
        Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(nextRehandle);
        XmlRdtHelper.setStateAttribute(inChe.getNaturalKey(),
                                       StateAttributeKey.REHANDLED_CONTAINER_IDS,
                                       containerNaturalKeys,
                                       inContext);

        // Rejection keeps the CHE out of the target state, so it goes to the rehandle-required
        // path. The stored REHANDLED_CONTAINER_IDS drives the later dispatch.
        throw new RejectedStateTransitionException("Rehandle(s) required");
    }

    @Override
    protected void registerEcEvent(@NotNull Che inChe, @NotNull Container inCurrentRehandle,
                                   @Nullable WorkAssignment inWorkAssignment, @NotNull IStateContext inStateContext) {
        RehandleEventGenerator eventGenerator = new RehandleEventGenerator();
        // The event code is fixed as "ATRH" for auto rehandles, and inWorkAssignment is not used
        // when building the event.
        eventGenerator.createRehandleEcEvent("ATRH", inChe, inCurrentRehandle, inStateContext);
    }

    private static final Logger LOGGER = Logger.getLogger(DropAutoRehandleStateTransitionEvent.class);

}
