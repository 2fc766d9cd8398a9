/*
 * Accepts a transition when the current CHE is of kind RMG or RTG, handing each kind check to the
 * inherited four-argument accept.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsRMGOrRTGCondition extends AbstractCheTypeTransitionCondition
{

	public IsRMGOrRTGCondition()
	{
		//Empty
	}

	@Override
	public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
	{
		// The RTG check runs only when the RMG check fails.
		return (accept(inFrom, inTo, inStateContext, CheKind.RMG) || (accept(inFrom, inTo, inStateContext, CheKind.RTG)));
	}
}
