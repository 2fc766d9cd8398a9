/*
 * Accepts a transition only when the GEN_CHS shared parameter is off, treating a set parameter as
 * marking the move de-coupled. The answer ignores the states and the message and depends only on
 * that parameter, given a valid context.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsCoupledMoveCondition extends AbstractStateTransitionCondition {

	@Override
	public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("StateContext does not have a valid CONTEXT attribute");
		}

		// The parameter is read anew on each call, so toggling it changes the outcome for the next
		// transition.
		boolean isDeCoupledMove = new SharedParameterHandler(context).getEcParameterAsBoolean(EcParameter.GEN_CHS);
		if(isDeCoupledMove){
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("move identified as de-coupled  %s ", isDeCoupledMove));
			}
			return false;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("move identified as coupled %s ", isDeCoupledMove));
		}
		return true;
	}

	private static final Logger LOGGER = Logger.getLogger(IsCoupledMoveCondition.class);
}
