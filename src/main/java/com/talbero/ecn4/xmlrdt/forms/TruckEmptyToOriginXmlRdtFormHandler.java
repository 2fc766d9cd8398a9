package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Filters work instructions for an empty truck that is going to the origin of the work instruction.
 */

public final class TruckEmptyToOriginXmlRdtFormHandler extends AbstractTruckXmlRdtFormHandler {

	@Override
	protected List<WorkInstruction> filterJobWorkInstructions(@NotNull Che inChe,
			@NotNull List<WorkInstruction> inWorkInstructionList,
			@NotNull IEcn4Context inContext) {

		// Carry-complete instructions are dropped first, so the carmg block filter only sees the
		// remaining ones.
		filterOutCarryCompleteWorkInstructions(inChe, inWorkInstructionList);
		return filterMovesToCarmgBlock(inWorkInstructionList,inContext);
	}
}
