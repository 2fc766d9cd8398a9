package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Simple extension condition to check if the current CHE is of kind RTG.
 */
public class IsRTGCondition extends AbstractCheTypeTransitionCondition
{

	public IsRTGCondition()
	{
		// empty
	}

	/**
	 * Delegates the CHE kind check to the base class with RTG as the only accepted kind.
	 */
	@Override
	public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
	{
		return accept(inFrom, inTo, inStateContext, CheKind.RTG);
	}
}
