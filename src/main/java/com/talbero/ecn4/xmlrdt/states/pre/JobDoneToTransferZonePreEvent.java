/*
 * Before a job-done transition, this decides whether a container carried by an RMG or fork che
 * should go to a transfer zone instead of its planned slot, and if so adds a new PPOS position to
 * the incoming message. preProcess first clears the shared TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY
 * attribute, then looks up the che, its container and the work instruction, and runs a chain of
 * checks in which any failing check returns early. The two private validators compare the yard
 * blocks of the current and planned slots inside read actions. createAndPassNewMessage replaces
 * the MESSAGE request attribute so that later handlers see the modified XML.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class JobDoneToTransferZonePreEvent extends AbstractCompleteToTransferZonePreEvent {

	@Override
	public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
		// Cleared before any check, so a key from an earlier transition cannot survive. It is set
		// again only in two cases: when the blocks are not shown to differ, and after the position
		// has been rewritten.
		inStateContext.clearAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY);
		IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		// Any Throwable from here on is logged and swallowed, so the transition continues with
		// whatever attributes were set before the failure; only the CONTEXT and MESSAGE checks
		// above throw to the caller.
		try {
			CheNaturalKey cheNaturalKey = (CheNaturalKey) inStateContext.getAttribute(StateAttributeKey.CHE_ID);
			// This assert runs only when assertions are enabled; otherwise a null key goes on to
			// lookupChe, and any exception it causes is caught below.
			assert(cheNaturalKey != null) : "che id does not exist in message";

			Che che = Ecn4Util.lookupChe(cheNaturalKey, context);
			//Look for Container that is on che
			Container container = lookupContainerForChe(che, context);
			//Look for WI in che's payload.
			WorkInstruction workInstruction = lookupWorkInstruction(che, container, context);
			ContainerPosition containerPosition = container.getPosition();
			// A delivery (DLVR) ends here with the key cleared and the message unchanged.
			if(workInstruction.getMoveKindEnum() == WorkInstructionMoveKind.DLVR){
				if(LOGGER.isInfoEnabled()){
					LOGGER.info(String.format("move %s is a delivery, no need to drop in TZ", workInstruction.toLogString()));
				}
				return;
			}
			if (!validateBlockType(context, containerPosition.getLocSlot())) {
				return;
			}

			boolean moveToTransferZone = moveToTransferZone(container, workInstruction, context);
			if (!moveToTransferZone) {
				return;
			}

			CheKind cheKind = che.getCheKindEnum();

			if (!validateCheTypes(cheNaturalKey, cheKind)) {
				return;
			}

			String plannedPos = workInstruction.getLocSlot();
			String currentPos = containerPosition.getLocSlot();

			// A false result here means a YARD or SHFT move whose slot blocks could not be
			// resolved or share a name. The work instruction key is still recorded, but no new
			// position is written.
			if (!validateDifferentYardBlocks(workInstruction, currentPos, plannedPos, context)) {
				inStateContext.setAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY, workInstruction.getKey());
				return;
			}

			// Example: a YARD move from one slot to another where both blocks have type 1 gives
			// false, so nothing is rewritten. If either block has a different type, the position
			// is moved to the transfer zone.
			if (validateOutsideForkBlock(workInstruction, currentPos, plannedPos, context)) {
				String newPpos = updatePositionToTransferZone(currentPos,context);

				createAndPassNewMessage(inStateContext, message, newPpos);
				inStateContext.setAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY, workInstruction.getKey());
			}
		}
		catch (Throwable anyException) {
			LOGGER.error("Unexpected error processing DropToTransferZonePreEvent:", anyException);
		}
	}

	/**
	 * Only YARD and SHFT moves are checked; other kinds, and a null current or planned slot, pass.
	 * It returns false when either slot's bin cannot be found, or when both blocks have type 1.
	 * The yard lookup runs in a read action, and any exception raised inside it is rethrown at
	 * throwExceptionIfExists.
	 */
	private boolean validateOutsideForkBlock(@NotNull final WorkInstruction inWorkInstruction, final String inCurrentPos, final String inPlannedPos, @NotNull final IEcn4Context inContext) {
		//If either position is null, validation passes
		if (inCurrentPos == null || inPlannedPos == null) {
			return true;
		}
		if ((inWorkInstruction.getMoveKindEnum() == WorkInstructionMoveKind.YARD
			|| inWorkInstruction.getMoveKindEnum() == WorkInstructionMoveKind.SHFT)) {

			AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
				@Override
				protected void run(ActionResult<Boolean> inResult) {
					// Each slot is mapped to its bin name, and the block is reached through that
					// bin.
					String binName1 = StorageIndex.getBinNameForSlot(inCurrentPos);
					IXpsYardBin yardBin1 = Ecn4Util.getBin(binName1, inContext);
					if (yardBin1 == null) {
						inResult.setResultValue(false);
					} else {
						IXpsYardBlock yardBlock1 = yardBin1.getBlock();
						String binName2 = StorageIndex.getBinNameForSlot(inPlannedPos);
						IXpsYardBin yardBin2 = Ecn4Util.getBin(binName2, inContext);
						if (yardBin2 == null) {
							inResult.setResultValue(false);
							return;
						}
						IXpsYardBlock yardBlock2 = yardBin2.getBlock();

						// Equal types that are not 1 (for example 2 and 2) still give true. Only a
						// type-1 pair is rejected.
						if (yardBlock1.getBlockType() == yardBlock2.getBlockType()
							&& yardBlock1.getBlockType() == 1) {
							//same block fork and dropping inside block is ok.
							inResult.setResultValue(false);
						} else inResult.setResultValue(true);

					}
				}
			};
			final ActionResult<Boolean> actionResult = readAction.execute();
			actionResult.throwExceptionIfExists();
			Boolean inResult = actionResult.getResultValue();
			// A null result is treated the same as false and logs the failure.
			if (inResult != null && inResult) {
				return true;
			}

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("validation failed for move outside Fork block '%s' to '%s'",
					inCurrentPos, inPlannedPos));
			}

			return false;
		}

		return true;
	}

	/**
	 * For YARD and SHFT moves, returns true only when both slots resolve to block names that
	 * differ ignoring case. Other move kinds and null slots pass. The names are read in a read
	 * action and compared after it returns.
	 */
	private boolean validateDifferentYardBlocks(@NotNull final WorkInstruction inWorkInstruction, final String inCurrentPos, final String inPlannedPos, @NotNull final IEcn4Context inContext) {
		//If either position is null, validation passes
		if (inCurrentPos == null || inPlannedPos == null) {
			return true;
		}
		if ((inWorkInstruction.getMoveKindEnum() == WorkInstructionMoveKind.YARD
			|| inWorkInstruction.getMoveKindEnum() == WorkInstructionMoveKind.SHFT)) {

			AbstractAction<DoubleValue<String,String>> readAction = new AbstractReadAction<DoubleValue<String,String>>(inContext) {
				@Override
				protected void run(ActionResult<DoubleValue<String,String>> inResult) {
					String binName1 = StorageIndex.getBinNameForSlot(inCurrentPos);
					IXpsYardBin yardBin1 = Ecn4Util.getBin(binName1, inContext);
					String yardBlock1Name;
					if (yardBin1 == null) {
						yardBlock1Name = null;
					} else {
						IXpsYardBlock yardBlock1 = yardBin1.getBlock();
						yardBlock1Name =  yardBlock1.getBlockName();
					}

					String binName2 = StorageIndex.getBinNameForSlot(inPlannedPos);
					IXpsYardBin yardBin2 = Ecn4Util.getBin(binName2, inContext);
					String yardBlock2Name;
					if (yardBin2 == null ){
						yardBlock2Name = null;
					} else {
						IXpsYardBlock yardBlock2 = yardBin2.getBlock();
						yardBlock2Name = yardBlock2.getBlockName();
					}
					// A bin that cannot be found yields a null name, which makes the comparison
					// below fail.
					DoubleValue<String, String> resultValue = new DoubleValue<String, String>(yardBlock1Name, yardBlock2Name);
					inResult.setResultValue(resultValue);
				}
			};
			final ActionResult<DoubleValue<String,String>> actionResult = readAction.execute();
			actionResult.throwExceptionIfExists();
			DoubleValue<String, String> inResult = actionResult.getResultValue();
			if (inResult != null) {
				String originBlock = inResult.getFirst();
				String destinationBlock = inResult.getSecond();
				// Example: blocks "A1" and "a1" count as the same block and return false; "A1" and
				// "B2" return true.
				if ( originBlock != null && destinationBlock != null
					&& !originBlock.equalsIgnoreCase(destinationBlock)) {
					return true;
				}
			}

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("validation failed for different RMG blocks from '%s' to '%s'",
					inCurrentPos, inPlannedPos));
			}

			return false;
		}

		return true;
	}

	/**
	 * Builds a position element carrying PPOS and appends it under the message's che/container
	 * element, then wraps the rebuilt message and stores it as the MESSAGE request attribute. The
	 * DOM must contain a che child with a container child: JDOM's getChild returns null otherwise,
	 * and the following call throws. Reassigning inMessage changes only the local parameter;
	 * callers see the new message through the request attribute alone.
	 */
	@Override
	protected void createAndPassNewMessage(IStateContext inStateContext, XmlRdtMessageWrapper inMessage, String inNewPpos) {
		Element xmlPosition = new Element("position");
		xmlPosition.setAttribute("PPOS", inNewPpos);

		Element messageDom = inMessage.getMessage().toDomElement();

		Element cheElem = messageDom.getChild("che");

		Element containerElem = cheElem.getChild("container");

		containerElem.addContent(xmlPosition);
		XmlRdtMessage modifiedMessage = XmlRdtMessage.create(messageDom);

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("created new xml message '%s'..."
				, modifiedMessage.toString()));
		}

		inMessage = new XmlRdtMessageWrapper(modifiedMessage);

		inStateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, inMessage);

	}

	/**
	 * Only RMG and FORK ches are accepted. Any other kind, including null, is logged at info and
	 * rejected.
	 */
	@Override
	public boolean validateCheTypes(CheNaturalKey inCheNaturalKey, CheKind inCheKind) {
		if (CheKind.RMG == inCheKind) {
			return true;
		} else if (CheKind.FORK == inCheKind) {
			return true;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Che'%s' does not have right chetype for preEvent", inCheNaturalKey.toString()));
		}
		return false;

	}




	private static final Logger LOGGER = Logger.getLogger(JobDoneToTransferZonePreEvent.class);
}
