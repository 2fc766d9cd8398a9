package com.talbero.ecn4.xmlrdt.states;

import org.jetbrains.annotations.NotNull;

/**
 * An interface definition for classes that initialize StateMachine objects.
 *
 */
public interface IStateMachineInitializer {
	
	/**
	 * An initialization step for StateMachine objects. Implementations of this interface
	 * should apply their {@link StateId} combinations to the supplied "in" object (to customize a
	 * StateMachine for a specific use case).
	 * 
	 * @param inStateMachine to be initialized
	 * @throws StateMachineException if anything causes the initialization to fail
	 */
	public void init(@NotNull final StateMachine inStateMachine) throws StateMachineException;

}
