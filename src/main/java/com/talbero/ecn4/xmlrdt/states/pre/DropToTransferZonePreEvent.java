/*
 * Redirects a straddle drop onto a transfer zone position. preProcess needs exactly one position
 * in the message, and that position must pass validateBlockType. It then looks up the CHE, the
 * container it carries and the matching work instruction. If moveToTransferZone agrees and the CHE
 * kind is allowed, it converts the instruction's slot with updatePositionToTransferZone (for
 * example, R1179A.1 becomes R1W179). It passes on a new message carrying that position and stores
 * the instruction key in the state context.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class DropToTransferZonePreEvent extends AbstractCompleteToTransferZonePreEvent {

	@Override
	public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

		// The stored key is cleared first, so every early return leaves no key behind from an
		// earlier transition. The key is set again only on the full success path.
		inStateContext.clearAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY);

		IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
		// Only a single position is handled. An empty list or a twin (two or more positions) is
		// logged and the pre-event returns without changes.
		if (xmlRdtPositions.isEmpty() || xmlRdtPositions.size() > 1) {
			LOGGER.info("twins are not supported, message contains more then one position");
			return;
		}

		String position = xmlRdtPositions.get(0).getPositionName();
		//validate for TZ Block
		if(!validateBlockType(context, position)) {
			return;
		}

		// Anything thrown from here on is logged and swallowed, so a lookup or conversion error
		// never blocks the transition. The attribute then simply stays cleared.
		try {

			CheNaturalKey cheNaturalKey = (CheNaturalKey)inStateContext.getAttribute(StateAttributeKey.CHE_ID);
			assert cheNaturalKey != null : "che id does not exist in message";
			Che che = Ecn4Util.lookupChe(cheNaturalKey, context);
			Container container = lookupContainerForChe(che, context);

			WorkInstruction workInstruction = lookupWorkInstruction(che, container, context);

			boolean moveToTransferZone = moveToTransferZone(container, workInstruction, context);
			if(!moveToTransferZone) {
				return;
			}

			CheKind cheKind = che.getCheKindEnum();
			// For this class only STRAD passes, so other kinds fall through without a new message
			// or a stored key.
			if(validateCheTypes(cheNaturalKey, cheKind)) {
				String ppos = workInstruction.getLocSlot();

				String newPpos = updatePositionToTransferZone(ppos, context);
				createAndPassNewMessage(inStateContext, message, newPpos);

				inStateContext.setAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY, workInstruction.getKey());
			}
		} catch (Throwable anyException) {
			LOGGER.error("Unexpected error processing DropToTransferZonePreEvent:", anyException);
		}
	}

	@Override
	public  boolean validateCheTypes(CheNaturalKey inCheNaturalKey, CheKind inCheKind) {
		if (inCheKind == CheKind.STRAD) {
			return true;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Che'%s' does not have right cheType for preEvent", inCheNaturalKey.toString()));
		}
		return false;
	}

	//-------------------------------
	// private static final members
	//-------------------------------

	private static final Logger LOGGER = Logger.getLogger(DropToTransferZonePreEvent.class);
}
