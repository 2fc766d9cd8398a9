package com.talbero.ecn4.xmlrdt.states;

import org.jetbrains.annotations.NotNull;

/**
 * A listener for important state change events that take place in a {@link StateMachine}.
 *
 */
public interface IStateMachineListener {
	
	/**
	 * Invoked by the {@link StateMachine} when it arrives on a new {@link StateId}.
	 * 
	 * @param inEvent {@link StateMachineEvent} 
	 */
	public void stateChanged(@NotNull StateMachineEvent inEvent);
	

}
