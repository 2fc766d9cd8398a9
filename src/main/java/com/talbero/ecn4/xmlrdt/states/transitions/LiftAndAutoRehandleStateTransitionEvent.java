/*
 * Handles a lift that auto-rehandles a container. It takes the Ecn4 context and message from the
 * state context, builds or reuses the payload summary, then runs one write action that makes the
 * rehandled container the one inventoried by the CHE and records it on the CHE state. Afterwards
 * it applies the message's first location orientation to the returned container, publishes the
 * reported payload's unit keys into the state context and marks the lifted rehandle message on the
 * CHE. The write action returns replicated copies of the CHE and container, and every later step
 * works on those copies.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableBiMap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on the inherited getRehandledContainer and handleInputException helpers; adds only the
 * transition logic and the payload summary unwrapping.
 */
public final class LiftAndAutoRehandleStateTransitionEvent extends AbstractRehandleStateTransitionEvent
{
    /**
     * Throws IllegalArgumentException when the CONTEXT or MESSAGE request attribute is missing,
     * and XmlRdtStateTransitionException for domain failures raised while building the payload
     * summary or inside the write action.
     */
    @Override
    public void perform(@NotNull StateId inFrom,
                        @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("Performing lift and auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null)
        {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null)
        {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();

        final CheHandler cheHandler = new CheHandler(context);
        final ContainerHandler containerHandler = new ContainerHandler(context);

        // Cleared before the action sets it again, so if the action fails the CHE keeps no
        // rehandled container id from an earlier message.
        XmlRdtHelper.clearStateAttribute(cheName, StateAttributeKey.REHANDLED_CONTAINER_IDS, context);

        // The summary is built at most once per request: a summary already stored by an earlier
        // step is reused, otherwise it is created and cached under PAYLOAD_SUMMARY.
        PayloadSummary payloadSummary = (PayloadSummary) inStateContext.getRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY);
        if (payloadSummary == null)
        {
            try
            {
                payloadSummary = PayloadSummary.createPayloadSummary(message, inStateContext, context);
                inStateContext.setRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY, payloadSummary);
            }
            catch (RuntimeException e)
            {
                // This helper always throws, so past this block payloadSummary is non-null, which
                // the assert below relies on.
                handlePayloadSummaryException(e);
            }
        }

        assert payloadSummary != null : "payload does not exists";

        // The lookup, the inventory changes and the state attribute update all run inside this
        // single write action.
        AbstractAction<DoubleValue<Che, Container>> validateAutoRehandleAction = new AbstractWriteAction<DoubleValue<Che, Container>>(context)
        {
            @Override
            protected void run(ActionResult<DoubleValue<Che, Container>> inResult) throws XmlRdtStateTransitionException
            {
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null)
                {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
                Container container = getRehandledContainer(che.getNaturalKey(), message, context);

                // The checks and updates below use this version from the handler, not the
                // container object returned by the lookup.
                Container currentContainer = containerHandler.getRequiredCurrentVersion(container);

                Che inventoriedByChe = currentContainer.getInventoriedByChe();
                    // A container inventoried by another CHE cannot be rehandled.
                if (inventoriedByChe != null && !inventoriedByChe.getNaturalKey().equals(cheName))
                {
                    // The error carries both the container key and the key of the CHE that
                    // currently holds it.
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_ALREADY_INVENTORIED, null, currentContainer.getNaturalKey(), inventoriedByChe.getNaturalKey()), true);
                }

                // Only for a LIFT action are the CHE's other containers released, so the CHE ends
                // up holding just the rehandled one; for example, holding A and B while rehandling
                // B clears A and keeps B. For other action types the existing inventory stays.
                List<Container> containers = cheHandler.getInventoriedContainer(che);
                XmlRdtChe xmlChe = message.getChe();
                assert xmlChe != null;
                if (!containers.isEmpty())
                { // disinventory the other containers inventoried by this CHE
                   if (XmlRdtActionType.LIFT.equals(xmlChe.getActionEnum()))
                   {
                        for (Container invContainer : containers)
                        {
                            // Compared by natural key, since the listed containers and
                            // currentContainer can be different object versions of the same unit.
                            if (!invContainer.getNaturalKey().equals(currentContainer.getNaturalKey()))                        {
                                Container currentItvContainer = containerHandler.getRequiredCurrentVersion(invContainer);
                                if (LOGGER.isInfoEnabled())
                                {
                                    LOGGER.info(String.format("Clearing inventory che from %s", currentItvContainer.toLogString()));
                                }
                                containerHandler.clearIsInventoriedByCheKnowingTheContainer(che, currentItvContainer);
                            }
                        }
                    }
                }
                // Applied whether or not the container was already inventoried by this CHE.
                containerHandler.setIsInventoriedByChe(che, currentContainer);

                // remember the rehandled container on the CHE state
                Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(currentContainer.getNaturalKey());
                // Stores a one-element list, replacing the value cleared at the start of perform.
                XmlRdtHelper.setStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, context);

                // Replicas are returned so the code after execute() works on copies rather than on
                // the objects used inside the action.
                DoubleValue<Che, Container> result = new DoubleValue<Che, Container>(DomainObjectHandler.replicate(che,0), DomainObjectHandler.replicate(currentContainer, 0));
                inResult.setResultValue(result);
            }
        };

        ActionResult<DoubleValue<Che, Container>> actionResult = validateAutoRehandleAction.execute();
        // Any failure captured by the action is handed to the inherited handler with
        // CANNOT_DO_AUTO_REHANDLE as the error code.
        handleInputException(actionResult, "Error processing auto rehandle request", XmlRdtErrorCode.CANNOT_DO_AUTO_REHANDLE, LOGGER);

        DoubleValue<Che, Container> result = actionResult.getResultValue();
        final Container container = result.getSecond();
        if (container != null)
        {
            EcOperations ecOperations = new EcOperations(context);
            LocOrientation locOrientation = message.getFirstLocOrientation();
            // The orientation is updated only when the message carries one, and this runs outside
            // the write action above.
            if (locOrientation != null)
            {
                ecOperations.updateContainerLocOrientation(container, locOrientation, context);
            }
        }

        Che che = result.getFirst();
        assert che != null;

        // The reported unit keys, keyed by job position, are stored in the state context;
        // LiftPostRehandleStateTransitionEvent reads them back and prunes them.
        XmlRdtPayloadView reportedXmlRdtPayloadView = payloadSummary.getReported();
        ImmutableBiMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> containerPayloadKeys = reportedXmlRdtPayloadView.asUnitKeys();
        PayloadSummary.setPayloadContainerKeys(containerPayloadKeys, inStateContext);

        XmlRdtActionType rdtActionType = message.getActionEnum();
        assert rdtActionType != null;

        // Recorded against the CHE key taken from the replicated CHE returned by the action.
        XmlRdtHelper.setLiftedRehandleMessage(che.getNaturalKey(), inStateContext, context);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(String.format("...performed auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Unwraps an XmlRdtStateTransitionException carried as the cause so the caller sees the domain
     * error; any other runtime exception is rethrown unchanged. It never returns normally.
     */
    private void handlePayloadSummaryException(@NotNull RuntimeException inException) throws XmlRdtStateTransitionException
    {
        Throwable cause = inException.getCause();
        if (cause instanceof XmlRdtStateTransitionException)
        {
            throw (XmlRdtStateTransitionException) cause;
        }

        throw inException;
    }

    private static final Logger LOGGER = Logger.getLogger(LiftAndAutoRehandleStateTransitionEvent.class);
}
