/*
 * Reads the context and message from the state context and resolves the CHE from the message's CHE
 * element. It then fetches that CHE's work instructions through EcOperations and accepts as soon
 * as one instruction's container reports isChassisLike. A missing CONTEXT or MESSAGE attribute
 * throws. A missing CHE element or name, an empty instruction list, or no chassis-like container
 * rejects.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This condition will evaluate if a truck is going to pick up a bare chassis.
 */
public class IsTruckPrePositioningBareChassisCondition extends AbstractStateTransitionCondition {
	@Override
	public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
		}

		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
		}

		final XmlRdtChe xmlChe = message.getChe();
		final CheNaturalKey cheName = message.getCheName();
		// Both the CHE element and the CHE name must be present, although only the element is used
		// for the lookup below.
		if (xmlChe == null || cheName == null) {
			// Cannot really continue without a CHE element
			LOGGER.error("Park and wait message did not contain CHE element");
			return false;
		}

		final CheHandler cheHandler = new CheHandler(context);
		final Che itv = cheHandler.getChe(xmlChe);
		EcOperations ecOperations = new EcOperations(context);
		List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(itv);
		// An empty instruction list is logged at error level and rejected before the loop.
		if (cheWorkInstructions.isEmpty()) {
			LOGGER.error("Che doesn't have work instructions");
			return false;
		}
		// The first chassis-like container returns true, so order affects only which slot is
		// logged. Example: for instructions holding a container and then a chassis, the loop
		// passes the container and accepts at the chassis.
		for (WorkInstruction workInstruction : cheWorkInstructions) {
			Container container = workInstruction.getContainer();
			if (container.isChassisLike()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Found Bare Chassis at %s", container.getLocSlot()));
				}
				return true;
			}
		}
		return false;
	}

	private static final Logger LOGGER = Logger.getLogger(IsTruckPrePositioningBareChassisCondition.class);
}
