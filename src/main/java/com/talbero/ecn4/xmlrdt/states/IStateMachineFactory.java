package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.model.impl.CheNaturalKey;

import org.jetbrains.annotations.NotNull;

/**
 * An interface definition for factories that create {@link StateMachine} objects.
 *
 */
public interface IStateMachineFactory {

	/**
	 * Facilitate the creation of new {@link StateMachine} objects based on the provided CHE name.
	 *
	 * @param inCheName manager for the {@link StateMachine}
	 * @return {@link StateMachine} instance
	 */
	@NotNull
	public StateMachine createStateMachine(@NotNull CheNaturalKey inCheName);



	
}
