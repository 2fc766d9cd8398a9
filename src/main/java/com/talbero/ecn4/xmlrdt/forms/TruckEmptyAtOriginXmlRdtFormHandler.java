/*
 * Narrows the job work instructions for an empty truck standing at a work instruction's origin.
 * Carry-complete instructions are filtered out first, and then the base class position check with
 * "ORIGIN" gives the result, using a che handler obtained for the list.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Filters work instructions for an empty truck that is at the origin of the work instruction.
 */

public final class TruckEmptyAtOriginXmlRdtFormHandler extends AbstractTruckXmlRdtFormHandler{

	@Override
	@NotNull
	protected List<WorkInstruction> filterJobWorkInstructions(
			@NotNull Che inChe,
			@NotNull List<WorkInstruction> inWorkInstructionList,
			@NotNull IEcn4Context inContext) {

		filterOutCarryCompleteWorkInstructions(inChe,inWorkInstructionList);
		CheHandler cheHandler = CheHandler.getCheHandler(inWorkInstructionList,inContext);
		
		// "ORIGIN" selects the origin side of the shared check, whereas the laden-at-destination
		// handler passes "DEST".
		return isCheAtOriginOrDestination(inChe, cheHandler,inWorkInstructionList, "ORIGIN");
	}
	
}
