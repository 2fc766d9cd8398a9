/*
 * Completes a rehandle lift. A read action first checks that the message names a slot, a known CHE
 * and a known container. The container is then inventoried on the CHE at the upper-cased slot, and
 * a write action clears the CHE's inventoried-by mark on it. Finally the container is removed from
 * the payload container keys held in the state context, and the work instruction keys are filtered
 * to the job positions still left. The payload container keys are read at the start, before any
 * change is made. The doPerform override logs the work assignment and delegates to the inherited
 * handleLift.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LiftPostRehandleStateTransitionEvent extends BaseLiftContainerTransitionEvent
{
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("Peforming complete rehandle transition action from [%s] " +
                    "to [%s]...", inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context)
                inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null)
        {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT " +
                    "attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)
                inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null)
        {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE " +
                    "attribute");
        }

        // Read before any change, so the pruning at the end works from the keys stored by an
        // earlier event, such as the reported unit keys stored by the auto rehandle event.
        Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> payloadContainerKeys =
                PayloadSummary.getPayloadContainerKeys(inStateContext);
        final CheNaturalKey cheName = message.getCheName();
        final ContainerNaturalKey containerID = message.getFirstContainerId();
        final String slotName = message.getFirstContainerPositionName();

        // Validation only: a read action that looks up the CHE and container and returns replicas,
        // making no changes.
        AbstractAction<TripleValue<Che, Container, WorkAssignment>> validateInventoryAction =
                new AbstractReadAction<TripleValue<Che, Container, WorkAssignment>>(context)
        {
            @Override
            protected void run(ActionResult<TripleValue<Che, Container, WorkAssignment>> inResult)
                    throws XmlRdtStateTransitionException
            {
                // The slot is checked before any lookup, so a blank or missing slot is rejected
                // with NO_POSITION_SPECIFIED even when the CHE or container is unknown.
                if (StringUtils.isBlank(slotName))
                {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null), true);
                }

                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null)
                {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null,
                            cheName), true);
                }
                ContainerHandler cntrHandler = new ContainerHandler(context);
                Container container = cntrHandler.getContainerByNaturalKey(containerID);
                if (container == null)
                {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerID), true);
                }
                // The work assignment may be null; it is replicated only when present.
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                TripleValue<Che, Container, WorkAssignment> result =
                        new TripleValue<Che, Container, WorkAssignment>((Che)che.replicate(0),
                                (Container)container.replicate(0), workAssignment != null ?
                                (WorkAssignment)workAssignment.replicate(0) : null);
                inResult.setResultValue(result);
            }
        };

        ActionResult<TripleValue<Che, Container, WorkAssignment>>
                actionResult = validateInventoryAction.execute();
        // Validation failures are passed to the inherited handler with CANNOT_UPDATE_INVENTORY as
        // the error code.
        handleInputException(actionResult, "Error processing complete rehandle request",
                XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);

        TripleValue<Che, Container, WorkAssignment> result = actionResult.getResultValue();
        final Che che = result.getFirst();
        final Container container = result.getSecond();
        assert che != null;
        assert container != null;
        assert slotName != null;
        // The slot is passed upper-cased, so for example "a12" becomes "A12" before
        // inventoryContainer sees it.
        String slotNameCaseInsensitive = slotName.toUpperCase();

        LocOrientation locOrientation = message.getFirstLocOrientation();

        try
        {
            EcOperations ecOperations = new EcOperations(context);
            // Inventories the single validated container on the CHE at that slot with the
            // message's orientation, which may be null; any exception goes to
            // handleExecutionException with CANNOT_UPDATE_INVENTORY.
            ecOperations.inventoryContainer(che, Arrays.asList(container),
                    slotNameCaseInsensitive, locOrientation, null,
                    null, false);
        }
        catch(Exception e)
        {
            handleExecutionException(e, "Error handling complete rehandle message",
                    XmlRdtErrorCode.CANNOT_UPDATE_INVENTORY, LOGGER);
        }

        final ContainerHandler containerHandler = new ContainerHandler(context);
        final CheHandler cheHandler = new CheHandler(context);

        // Runs only after inventoryContainer succeeds. It clears the CHE's inventoried-by mark on
        // the container, using the current versions of both replicas so the change applies to
        // up-to-date objects.
        AbstractAction<Void> postInventoryAction = new AbstractWriteAction<Void>(context)
        {
            @Override
            protected void run(ActionResult<Void> inResult)
            {
                Container currentContainer = containerHandler.getRequiredCurrentVersion(container);
                Che currentChe = cheHandler.getRequiredCurrentVersion(che);

                containerHandler.clearIsInventoriedByCheKnowingTheContainer(currentChe, currentContainer);
            }
        };

        ActionResult<Void> postInventoryActionResult = postInventoryAction.execute();
        // Rethrows any exception captured inside the write action.
        postInventoryActionResult.throwExceptionIfExists();

        ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>>
                updatedPayloadContainerKeys;

        // With no stored container keys there is nothing to prune, so both key maps in the state
        // context are left as they are.
        if (!payloadContainerKeys.isEmpty())
        {
            // Drops every position whose natural key equals the lifted container; for example
            // {P1→C1, P2→C2} with container C1 becomes {P2→C2}. ImmutableBiMap.copyOf requires the
            // remaining values to be unique.
            updatedPayloadContainerKeys =
                    ImmutableBiMap.copyOf(Maps.filterValues(
                            payloadContainerKeys,
                            new Predicate<AbstractNaturalKey<? extends IDomainObject>>()
                            {
                                @Override
                                public boolean apply(
                                        @NotNull AbstractNaturalKey<? extends IDomainObject>
                                        inContainerNaturalKey)
                                {
                                    return !container.getNaturalKey().equals(inContainerNaturalKey);
                                }
                            }));

            Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> payloadKeys =
                    PayloadSummary.getPayloadWorkInstructionKeys(inStateContext);
            // Keeps work instruction keys only for positions still in the pruned container map;
            // continuing the example, {P1→W1, P2→W2} becomes {P2→W2}.
            final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>>
                    updatedPayloadKeys = ImmutableBiMap.copyOf(Maps.filterKeys(payloadKeys,
                    new Predicate<XmlRdtJposType>()
                    {
                        @Override
                        public boolean apply(@NotNull XmlRdtJposType inJposType)
                        {
                            return updatedPayloadContainerKeys.containsKey(inJposType);
                        }
                    }));
            // Both maps are written back together so container keys and work instruction keys stay
            // aligned by job position.
            PayloadSummary.setPayloadContainerKeys(updatedPayloadContainerKeys, inStateContext);
            PayloadSummary.setPayloadWorkInstructionKeys(updatedPayloadKeys, inStateContext);
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("...performed complete rehandle transition action from " +
                    "[%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Takes the CHE key from the reported view and passes the reported and planned views to the
     * inherited handleLift with this class's logger.
     */
    @Override
    void doPerform(@NotNull StateId inTo,
                   @NotNull StateId inFrom,
                   @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>>
                                                                    inLiftedWIKeys,
                   @NotNull XmlRdtPayloadView inReported,
                   @NotNull WorkAssignmentPayloadView inPlanned,
                   @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>>
                                                                    inLiftedVsPlannedDiff,
                   @NotNull IStateContext inStateContext,
                   @NotNull IEcn4Context inContext)
            throws RejectedStateTransitionException, XmlRdtStateTransitionException
    {
        CheNaturalKey cheName = inReported.getCheName();
        if (LOGGER.isInfoEnabled())
        {
            LOGGER.info(String.format("Lifting %s for CHE %s", inPlanned.getWorkAssignment(),
                    cheName));
        }
        handleLift(cheName, inReported, inPlanned, inContext, LOGGER);
    }

    @Override
    protected Logger getLogger()
    {
        return null;
    }

    /**
     * Used directly by perform and doPerform.
     */
    private static final Logger LOGGER =
            Logger.getLogger(LiftPostRehandleStateTransitionEvent.class);
}
