/*
 * Before a dispatch transition, this asks the expert decking helper to deck the containers named
 * in the message. CONTEXT, MESSAGE and CHE_ID must all be present, or an IllegalArgumentException
 * is thrown. Messages with TBD units, or with no containers, are skipped quietly. The inherited
 * getDispatchData resolves the containers and the che; if either cannot be resolved, an error is
 * logged and an exception is thrown.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RequestDeckOnDispatchPreEvent extends AbstractPreEvent {

	@Override
	public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
		IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		final CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
		if (cheNaturalKey == null) {
			throw new IllegalArgumentException("State context does not have a valid CHE attribute");
		}

		//check if TBD unit Ids are present
		List<TbdUnitNaturalKey> tbdNaturalKeys =  message.getTbdUnitIds();
		// TBD units are checked before containers, so a message that carries both is never decked.
		if (!tbdNaturalKeys.isEmpty()){
			//TBD units
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() +" not a need to deck bin");
			}
			return;
		}

		List<ContainerNaturalKey> containerNaturalKeys =  message.getContainerIds();
		if (containerNaturalKeys.isEmpty()) {
			//no containers in message
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Job Accept action with no containers");
			}
			return;
		}
		TripleValue<List<Container>,Che,List<WorkInstruction>> returnValue = getDispatchData(context,cheNaturalKey,containerNaturalKeys);
		// A null result from getDispatchData skips decking without any error.
		if (returnValue != null) {
			List<Container> containers = returnValue.getFirst();
			Che che = returnValue.getSecond();

			if (che == null) {
				LOGGER.error("unknown che from message");
				throw new IllegalArgumentException("unknown container from PDS message");


			} else if (containers == null) {
				LOGGER.error("unknown container from dispatch");
				throw new IllegalArgumentException("unknown container from PDS message");

			} else {

				// Exactly two containers are decked as given. Any other count goes through
				// addTwinContainerToListBeforeDecking, and a null result from it falls back to the
				// original list. Example: a single container may come back as a list that also
				// holds its twin.
				List<Container> containersToDeck = (containers.size() == 2)
					? null
					: addTwinContainerToListBeforeDecking(containers, che, context);

				if (containersToDeck == null) {
					doDeckOnDispatch(che, containers, context);
				} else {
					doDeckOnDispatch(che, containersToDeck, context);
				}

			}
		}
	}

	/**
	 * A protected hook that subclasses may override. An XmlRdtStateTransitionException from the
	 * helper is logged and not rethrown, so the transition goes on; other runtime exceptions still
	 * propagate.
	 */
	protected void doDeckOnDispatch(@NotNull Che inChe, @NotNull List<Container> inContainers, @NotNull IEcn4Context inContext) {
		try {
			ExpertDeckingHelper.requestDeckOnDispatch(inChe, inContainers, inContext, LOGGER);

		} catch (XmlRdtStateTransitionException e) {
			LOGGER.error("XDRequestDeckOnDispatch request has not been set: " + e.getMessage(), e);
		}
	}

	private static final Logger LOGGER = Logger.getLogger(RequestDeckOnDispatchPreEvent.class);
}
