/*
 * Checks a twin dispatch request before the state transition. It first runs the shared
 * deck-on-dispatch pre-event. When the message carries exactly two container IDs, it checks that
 * the slots of their work instructions are adjacent in a way that suits twin handling. The check
 * asks the position handler inside a read action, and a negative answer aborts the transition with
 * NO_TWIN_DECKING_POSITION naming both containers. Requests with no containers, one container or
 * more than two get only the shared pre-event.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.RefIDPositionHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ValidateTwinsDeckOnDispatchPreEvent extends AbstractStraddleRefinePreEvent {

	@Override
	public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {

		// Context, message and CHE key are all required; a missing one is treated as a caller
		// error and fails with IllegalArgumentException rather than an XmlRdt error code.
		IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
		if (cheNaturalKey == null) {
			throw new IllegalArgumentException("State context does not have a valid CHE attribute");
		}

		List<ContainerNaturalKey> containerNaturalKeys = message.getContainerIds();

		// The delegate runs before the empty check, so its processing happens even when the
		// message names no containers.
		DECK_ON_DISPATCH_PRE_EVENT.preProcess(inFrom, inTo, inStateContext);

		if (containerNaturalKeys.isEmpty()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Job Accept action with no containers");
			}
			return;
		}

		// Only a pair of keys is checked as twins. If two keys resolve to fewer than two
		// containers or work instructions, the adjacency check is skipped and the request passes.
		if (containerNaturalKeys.size() == 2) {
			// The dispatch data holds the containers first, the CHE second (unused here) and the
			// work instructions third.
			TripleValue<List<Container>, Che, List<WorkInstruction>> tripleValue = DECK_ON_DISPATCH_PRE_EVENT.getDispatchData(context, cheNaturalKey, containerNaturalKeys);
			List<Container> containers = tripleValue.getFirst();
			List<WorkInstruction> workInstructions = tripleValue.getThird();
			if (containers.size() == 2 && workInstructions.size() == 2 && !isPositionsAreAdjacentForTwinCompatible(workInstructions, containers, context)) {
				XmlRdtStateTransitionException noTwinDecking = new XmlRdtStateTransitionException(
						XmlRdtError.create(XmlRdtErrorCode.NO_TWIN_DECKING_POSITION, null, containerNaturalKeys.get(0), containerNaturalKeys.get(1)));
				throw noTwinDecking;
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Valid decking positions have been found");
		}
	}

	/**
	 * The first work instruction's slot is treated as forward and the second's as aft, and
	 * containers and instructions are passed in the same index order, so both lists must stay
	 * aligned by index. Any exception stored by the read action is rethrown by
	 * throwExceptionIfExists before the Boolean is returned.
	 */
	private boolean isPositionsAreAdjacentForTwinCompatible(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final List<Container> inContainers,
	                                                        @NotNull final IEcn4Context inContext) {

		final String inFwdContainerLocSlot = inWorkInstructions.get(0).getLocSlot();
		final String inAftContainerLocSlot = inWorkInstructions.get(1).getLocSlot();
		final RefIDPositionHandler refIDPositionHandler = new RefIDPositionHandler(inContext);

		ActionResult<Boolean> actionResult = new AbstractReadAction<Boolean>(inContext) {
			@Override
			protected void run(ActionResult<Boolean> inResult) throws Throwable {
				Boolean isPositionsAreAdjacentForTwinCompatible = refIDPositionHandler.isRefIdsAjacent(inFwdContainerLocSlot, inAftContainerLocSlot,
						inContainers.get(0), inContainers.get(1),
						(IPositionable) inWorkInstructions.get(0), (IPositionable) inWorkInstructions.get(1));
				inResult.setResultValue(isPositionsAreAdjacentForTwinCompatible);
			}
		}.execute();

		actionResult.throwExceptionIfExists();
		return actionResult.getResultValue();
	}

	/**
	 * One shared instance serves every call and supplies both the base pre-processing and the
	 * dispatch data lookup.
	 */
	private static final RequestDeckOnDispatchPreEvent DECK_ON_DISPATCH_PRE_EVENT = new RequestDeckOnDispatchPreEvent();
	private static final Logger LOGGER = Logger.getLogger(ValidateTwinsDeckOnDispatchPreEvent.class);
}
