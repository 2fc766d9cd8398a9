package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract interface definition for {@link EcEvent} generators. Generators of this type are used to create
 * the {@link EcEvent} objects required by {@link StateTransition} objects in a {@link StateMachine}.
 *
 */
public interface IEcEventGenerator {


	/**
	 * Create an EcEvent and push it onto the basket to be persisted later.
	 *
	 * @param inEcEventGeneratorParameter  String parameter that is defined on the state transition
	 * @param inContext The {@link IStateContext} of the {@link StateMachine} that is managing the transition
	 */
	public void createEcEvent(@NotNull final String inEcEventGeneratorParameter, final IStateContext inContext);

	/**
	 * Create a batch/list of EcEvents and push them onto the basket to be persisted later.
	 * </p>
	 * One provided use case of this method is where a state transition in a StateMachine represents
	 * an event is applied to multiple domain objects that are managed by the current state (indirectly).
	 * For example, a container rehandle event may manifest itself as multiple state transitions in the
	 * CHE state machine, each representing an action of a single container (the CHE is moving multiple
	 * containers, yet the domain object for the containers can only be referenced indirectly). In this
	 * case the analogous EcEvent objects that are tied to the container domain objects will need to 
	 * created - and distinguished, in some way from the state transitions in the CHE state machine.
	 * 
	 * @param inEcEventGeneratorParameter  String parameter that is defined on the state transition
	 * @param inChe The {@link Che} object for the {@link StateMachine} that is managing the transition
	 * @param inUnits The {@link IUnit} objects the events are created for
	 * @param inLoginName {@link String}
	 * @param inContext {@link IEcn4Context}
	 */
	public void createEcEvent(
		@NotNull final String inEcEventGeneratorParameter,
		@NotNull Che inChe,
		@NotNull List<IUnit> inUnits,
		@Nullable String inLoginName,
		final IEcn4Context inContext);

	/**
	 * Evaluate if a state transition is configured to generate EcEvents.
	 *
	 * @param inEcEventGeneratorParameter  String parameter that is defined on the state transition
	 * @param inContext The {@link IStateContext} of the {@link StateMachine} that is managing the transition
	 * @return {@link Boolean}
	 */
	public boolean isEcEventRequired(@NotNull final String inEcEventGeneratorParameter,
	                                 @NotNull final IStateContext inContext);



	/**
	 * Set event-specific data on the {@link EcEvent}
	 * 
	 * @param inEcEventGeneratorArg {@link String}
	 * @param inEcEvent {@link EcEvent} to be updated
	 * @param inMoveKind  {@link WorkInstructionMoveKind} SHFT, for example
	 * @param inChe {@link Che} 
	 * @param inIsTwinMove {@link Boolean} isTwinMove
	 */
	public void setUniqueEcEventData(
		@NotNull final String inEcEventGeneratorArg,
		@NotNull final EcEvent inEcEvent,
		@NotNull WorkInstructionMoveKind inMoveKind,
		Che inChe,
		boolean inIsTwinMove);

	/**
	 * Set the position data for the {@link EcEvent} if required by the eventGeneratorArg.
	 *
	 * @param inEcEventGeneratorArg {@link String} the type of event about to occur
	 * @param inEcEvent {@link EcEvent}
	 * @param inWorkInstruction {@link WorkInstruction}
	 * @param inChe {@link Che}
	 */
	public void setUniquePositionData(
		@NotNull final String inEcEventGeneratorArg,
		@NotNull final EcEvent inEcEvent,
		@Nullable WorkInstruction inWorkInstruction,
		Che inChe);

	
}
