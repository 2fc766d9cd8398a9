package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Filters work instructions for a laden truck that is going to the destination of the work instruction.
 */
public final class TruckLadenToDestXmlRdtFormHandler extends AbstractTruckXmlRdtFormHandler {

	@Override
	public List<WorkInstruction> filterJobWorkInstructions(
			@NotNull Che inChe,
			@NotNull List<WorkInstruction> inWorkInstructionList,
			@NotNull IEcn4Context inContext) {

		filterOutCarryCompleteWorkInstructions(inChe,inWorkInstructionList);
		// The filtered list is the return value, but the user message is built from the whole
		// list, with only carry-complete instructions removed.
		final List<WorkInstruction> activeWorkInstruction = filterMovesToCarmgBlock(inWorkInstructionList, inContext);
		setUserMessageForLadenTruck(inChe, inWorkInstructionList, inContext);
		
		return activeWorkInstruction;
	}
}
