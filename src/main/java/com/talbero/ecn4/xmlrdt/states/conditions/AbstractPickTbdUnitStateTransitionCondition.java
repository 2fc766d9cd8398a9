/*
 * Decides a state transition by first caching a summary of the incoming message, then handing it
 * to the subclass's doAccept. accept builds an XmlRdtPayloadView and copies the che positions once
 * per request, and stores them as the TBDUNIT_PAYLOAD_SUMMARY request attribute so that later
 * conditions in the same request reuse them. Subclasses can call getDataFromPayload to collect the
 * lifted containers and the TBD units whose keys are stored in the state context. Lifted
 * containers come from the view's units, or, when the view has none, from getContainerFromXmlRdt,
 * which resolves each message container inside a read action.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractPickTbdUnitStateTransitionCondition extends AbstractStateTransitionCondition
{

	/**
	 * Only the first condition evaluated in a request builds the payload view; later ones find it
	 * in the request attributes and skip parsing the message again.
	 */
	@Override
	public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
		IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		// These assertions run only when assertions are enabled, so without them a missing
		// attribute is not caught here.
		assert context != null : "State context does not have a valid CONTEXT attribute";

		XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		assert contextMessage != null : "State context does not have a valid MESSAGE attribute";

		TbdUnitPayload payload = (TbdUnitPayload) inStateContext.getRequestAttribute(StateRequestAttributeKey.TBDUNIT_PAYLOAD_SUMMARY);
		if (payload == null)
		{
			XmlRdtPayloadView reported = new XmlRdtPayloadView(contextMessage, context);
			// The che positions are captured once at caching time; each later getChePositions call
			// hands out a fresh immutable copy of that list.
			payload = new TbdUnitPayload(reported, contextMessage.getChePositions());
			inStateContext.setRequestAttribute(StateRequestAttributeKey.TBDUNIT_PAYLOAD_SUMMARY, payload);
		}

		return doAccept(payload.getReported(), payload.getChePositions(), inStateContext, context, inFrom, inTo);
	}

	/**
	 * Appends to the two caller-supplied lists and returns false on the first failed check, so on
	 * false the lists may already hold containers added before the failure, for example when the
	 * TBD unit keys are missing.
	 */
	final boolean getDataFromPayload(@NotNull XmlRdtPayloadView inReported,
										   @NotNull List<TbdUnit> inOutTbdUnits,
										   @NotNull List<Container> inOutContainers,
										   @NotNull IStateContext inStateContext,
										   @NotNull IEcn4Context inContext)
	{
		// The same limit of four applies to both branches: five resolved containers, or five
		// reported units, both give false.
		final int pdsCanLiftContainers = 4;
		//Extract containers from the reported data view
		if (inReported.asUnits().isEmpty())
		{
			//there was none for some reason
			List<Container> liftedContainers = getContainerFromXmlRdt(inReported, inContext);
			// An empty lookup result gives false, but an unknown container id never reaches here,
			// because getContainerFromXmlRdt throws an XmlRdtException for it.
			if (liftedContainers.isEmpty())
				return false;
			if (liftedContainers.size() > pdsCanLiftContainers)
			{
				LOGGER.error("Lifted more than two container for TbdUnit validation");
				return false;
			}
			inOutContainers.addAll(liftedContainers);
		}
		else
		{
			// At this point the ref for the supposed containers should have the ID of the containers in the message
			Map<XmlRdtJposType, IUnit> reportedContainerMap = inReported.asUnits();
			// We should not see more than 4 items in the map
			if (reportedContainerMap.size() > pdsCanLiftContainers)
			{
				LOGGER.error("Reported more containers than can lift (max is 4)");
				return false;
			}

			// Any unit that is not a container aborts with false, even if earlier containers from
			// the map were already added to inOutContainers.
			for (IUnit aUnit : reportedContainerMap.values())
			{
				if (!aUnit.isAContainer())
				{
					LOGGER.error(String.format("Reported lifted a TBD unit %s", aUnit));
					return false;
				}
				Container container = (Container)aUnit;
				inOutContainers.add(container);
			}
		}
		//Extract tbd units from state context
		List<TbdUnitNaturalKey> tbdUnitNaturalKeys = (List<TbdUnitNaturalKey>) inStateContext.getAttribute(
				StateAttributeKey.TBD_UNIT_KEYS);
		// A null or empty key list in the state context fails the check, because there are no TBD
		// units to validate against.
		if (tbdUnitNaturalKeys != null && !tbdUnitNaturalKeys.isEmpty())
		{
			AbstractAction<List<TbdUnit>> readAction = new AbstractReadAction<List<TbdUnit>>(inContext)
			{
				@Override
				protected void run(ActionResult<List<TbdUnit>> inResult)
				{
					TbdUnitHandler tbdHandler = new TbdUnitHandler(inContext);
					List<TbdUnit> tbdUnits = tbdHandler.getTbdUnitsByNaturalKeys(tbdUnitNaturalKeys);
					// The result handed out of the action is the replicated list from
					// DomainObjectHandler.replicate, not the handler's own objects.
					inResult.setResultValue(DomainObjectHandler.replicate(tbdUnits, 1));
				}
			};
			ActionResult<List<TbdUnit>> actionResult = readAction.execute();
			// Rethrows any exception the action captured while running, before the result is read.
			actionResult.throwExceptionIfExists();
			List<TbdUnit> tbdUnits = actionResult.getResultValue();
			// Only a null result counts as not found; any list that is returned is appended as it
			// is.
			if (tbdUnits == null)
			{
				LOGGER.error("TbdUnit validation: " + tbdUnitNaturalKeys + " not found");
				return false;
			}
			inOutTbdUnits.addAll(tbdUnits);
		}
		else
		{
			LOGGER.error("TbdUnit validation: tbdUnit key not found in context");
			return false;
		}

		return true;
	}

    /**
     * Extracts containers from Xml RDT message, XmlRdtContainer is used for business logic classes
     *
     * @param inReported the reported payload view holding the XmlRDT message.
     * @return List of Containers.
     */
    public static List<Container> getContainerFromXmlRdt(XmlRdtPayloadView inReported, final IEcn4Context inContext) {
        final XmlRdtMessageWrapper reportedMessage = inReported.getMessage();
        final List<XmlRdtContainer> reportedContainers = reportedMessage.getContainers();

        // The lookups run inside a read action so that each container is resolved through a
        // ContainerHandler bound to that action's context.
        AbstractAction<List<Container>> readAction = new AbstractReadAction<List<Container>>(inContext) {
            @Override
            protected void run(ActionResult<List<Container>> inResult) {
                ContainerHandler containerHandler = new ContainerHandler(inContext);
                List<Container> liftedContainers = new ArrayList<Container>();
                for (XmlRdtContainer xmlContainer : reportedContainers) {
                    ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(xmlContainer.getEquipmentId());
                    Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
                    // The first equipment id with no matching container stops the loop and records
                    // an UNKNOWN_CONTAINER error instead of a result. For example, if the second
                    // of three ids is unknown, no list is set, and the throwExceptionIfExists call
                    // below throws that error to the caller.
                    if (container == null) {
                        inResult.setException(
                                new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerNaturalKey)));
                        return;
                    }
                    // The container is replicated before it is added, so the returned list holds
                    // copies made through DomainObjectHandler.replicate.
                    liftedContainers.add(DomainObjectHandler.replicate(container, 0));
                }
                inResult.setResultValue(liftedContainers);
            }
        };

        ActionResult<List<Container>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

	/**
	 * Subclass hook. It receives the cached payload view and an immutable copy of the che
	 * positions, together with the transition's endpoints.
	 */
	abstract boolean doAccept(@NotNull XmlRdtPayloadView inReported, @NotNull List<XmlRdtPosition> inChePositions,
							  @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext,
							  StateId inFrom, StateId inTo);

	/**
	 * Pairs the payload view with the che positions so that both can be cached under a single
	 * request attribute.
	 */
	private static class TbdUnitPayload
	{
		private final XmlRdtPayloadView _reported;
		private final List<XmlRdtPosition> _chePositions;

		private TbdUnitPayload(@NotNull XmlRdtPayloadView inReported, @NotNull List<XmlRdtPosition> inChePositions) {
			_reported = inReported;
			_chePositions = inChePositions;
		}

		public XmlRdtPayloadView getReported()
		{
			return _reported;
		}

		public ImmutableList<XmlRdtPosition> getChePositions() {
			// Copies the list on every call, so callers cannot change the cached positions through
			// the returned list.
			return ImmutableList.copyOf(_chePositions);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractPickTbdUnitStateTransitionCondition.class);
}
