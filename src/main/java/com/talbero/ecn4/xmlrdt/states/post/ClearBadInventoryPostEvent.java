/*
 * Resets a che's bad inventory state after a transition. postProcess requires the CONTEXT and
 * MESSAGE request attributes and a che name in the message. It clears the che's CONTAINER_KEYS
 * state attribute and empties its list of bad inventory container ids. Then, inside a read action,
 * it restores the job list filter when the truck search filter is active but lists no jobs for the
 * che.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ClearBadInventoryPostEvent extends AbstractPostEvent {

    private static final Logger LOGGER = Logger.getLogger(ClearBadInventoryPostEvent.class);

    public ClearBadInventoryPostEvent() {
    }

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {

        // Both attributes are read before the info log, but they are only validated afterwards, so
        // the log line appears even when a check then fails.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Calling ClearBadInventoryPostEvent ");
        }

        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheNaturalKey = message.getCheName();
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // State attributes here are keyed by che name through XmlRdtHelper, not read from
        // inStateContext directly.
        XmlRdtHelper.clearStateAttribute(cheNaturalKey, StateAttributeKey.CONTAINER_KEYS, context);
        // The stored list is emptied in place, so the attribute keeps an empty list; when no list
        // was stored, there is nothing to clear.
        List<ContainerNaturalKey> cancelContainerNaturalKeys = (List<ContainerNaturalKey>) XmlRdtHelper.getStateAttribute(cheNaturalKey, StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, context);
        if (cancelContainerNaturalKeys != null) {
            cancelContainerNaturalKeys.clear();
        }

        // The List result type is never set; the action exists to run the che and job list reads.
        AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                final CheHandler cheHandler = new CheHandler(context);
                Che currentChe = cheHandler.getCheByNaturalKey(cheNaturalKey);
                if (currentChe == null) {
                    throw new IllegalArgumentException("State context does not have a valid CHE attribute");
                }
                // The job list is built with the che's own filter and sorter; only an empty result
                // under the truck search filter restores the job list filter, and a non-empty list
                // leaves it as it is.
                if (XmlRdtHelper.isTruckSearchFilter(cheNaturalKey, context)) {
                    List<WorkInstruction> workInstructionList = cheHandler.getJobList(currentChe, cheHandler.getJoblistFilterAndSorter(currentChe));
                    if (workInstructionList.isEmpty()) {
                        XmlRdtHelper.restoreJobListFilter(cheNaturalKey, context);
                    }
                }
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        // An exception recorded by the action, such as an unknown che, is rethrown here to the
        // caller.
        actionResult.throwExceptionIfExists();

    }

}
