package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * True when the target state matches either the previous state or the one before it; the
 * previous-state check runs first and short-circuits.
 */
public final class IsToStateEqualPrevOrPrevPrevStateCondition extends AbstractStateTransitionCondition
{
	/**
	 * Determines if the "to" state ID is equal to either the previous state ID or the prev-prev state ID
	 *
	 * @param inFrom         Incoming state ID
	 * @param inTo           Outgoing state ID
	 * @param inStateContext Request State context
	 * @return <code>true</code> if the "to" state ID is equal to either prev or prev-prev ID; else <code>false</code>
	 */
	@Override
	public boolean accept( @NotNull StateId inFrom,
						   @NotNull StateId inTo,
						   @NotNull IStateContext inStateContext )
	{
		return IS_TO_STATE_EQUAL_PREVIOUS_STATE.accept( inFrom, inTo, inStateContext )
			   || IS_TO_STATE_EQUAL_PREV_PREV_STATE.accept( inFrom, inTo, inStateContext );
	}

	/**
	 * The two conditions are shared static instances, so the same objects serve every call.
	 */
	private static final IsToStateEqualPreviousStateCondition IS_TO_STATE_EQUAL_PREVIOUS_STATE = new IsToStateEqualPreviousStateCondition();
	private static final IsToStateEqualPrevPreviousStateCondition IS_TO_STATE_EQUAL_PREV_PREV_STATE = new IsToStateEqualPrevPreviousStateCondition();
}
