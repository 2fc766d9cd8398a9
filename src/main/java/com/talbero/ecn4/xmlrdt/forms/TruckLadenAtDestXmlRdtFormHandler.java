/*
 * Narrows the job work instructions for a laden truck standing at a work instruction's
 * destination. Carry-complete instructions are filtered out first, and then the base class
 * position check with "DEST" gives the result, using a che handler obtained for the list.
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
 * Filters work instructions for a laden truck that is at the destination of the work instruction.
 */
public final class TruckLadenAtDestXmlRdtFormHandler extends AbstractTruckXmlRdtFormHandler{

	@Override
	public List<WorkInstruction> filterJobWorkInstructions(
			@NotNull Che inChe,
			@NotNull List<WorkInstruction> inWorkInstructionList,
			@NotNull IEcn4Context inContext) {

		filterOutCarryCompleteWorkInstructions(inChe,inWorkInstructionList);
		CheHandler cheHandler = CheHandler.getCheHandler(inWorkInstructionList,inContext);
		
		// "DEST" selects the destination side of the shared check, whereas the empty-at-origin
		// handler passes "ORIGIN".
		return isCheAtOriginOrDestination(inChe, cheHandler,inWorkInstructionList, "DEST");
	}

}
