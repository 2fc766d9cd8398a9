/*
 * Checks that StateMachineFactory builds state machines from transition lists built in code and
 * from XML state-model resources on the classpath. Each test first creates an Ecn4 context,
 * because every factory is built with that context. It then asks the factory for a machine keyed
 * by a CheNaturalKey and checks the machine's current state, its transitions or its transition
 * conditions. A static helper filters a machine's transitions by event id, so the counts for two
 * ids can be compared.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsForkCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsNOSLOTCondition;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class StateMachineFactorySaTestSuite extends Ecn4TestCase
{
	@Test()
	public void testCreateStateMachine()
	{
		// The context must exist before any factory is built, since each factory takes
		// getEcn4Bootstrap().getContext().
		createEcn4Context();

		// The failing case runs inside a LoggingSuppressor for StateMachineFactory, so the error
		// it expects is not logged during the test; initAndExecute runs execute.
		new LoggingSuppressor( StateMachineFactory.class )
		{
			@SuppressWarnings( { "EmptyCatchBlock" } )
			@Override
			protected void execute()
			{
				// This transition only leads from A to B, so no transition leaves StateId.INITIAL
				// and createStateMachine is expected to throw IllegalStateException.
				StateTransition transition = new StateTransition(
					StateId.get( "A" ), StateId.get( "B" ), Ecn4StateTransitionIds.INITIALIZE,
					new StandardJobstepEventGenerator(), "" );

				try
				{
					IStateMachineFactory factory = StateMachineFactory.create( Arrays.asList( transition ), getEcn4Bootstrap()
						.getContext() );
					factory.createStateMachine( CheNaturalKey.get( "test" ) );
					TestCase.fail( "should have failed since no transitions from StateId.INITIAL is defined" );
				}
				catch ( IllegalStateException expected )
				{
					//continue
				}
			}
		}.initAndExecute();

		// With INITIAL to A on INITIALIZE, the factory is expected to apply INITIALIZE while it
		// creates the machine, so the new machine starts in A.
		StateTransition transition = new StateTransition( StateId.INITIAL, StateId.get( "A" ),
				Ecn4StateTransitionIds.INITIALIZE, new StandardJobstepEventGenerator(), "" );

		IStateMachineFactory factory = StateMachineFactory.create( Arrays.asList( transition ), getEcn4Bootstrap()
				.getContext() );
		StateMachine stateMachine = factory.createStateMachine( CheNaturalKey.get( "test" ) );
		assertSame( "the INITIALIZE transition should be applied when the state machine is created",
					StateId.get( "A" ), stateMachine.getCurrentState() );

		// Every createStateMachine call must return a new instance, even when the key is the same.
		assertNotSame( factory.createStateMachine( CheNaturalKey.get( "test" ) ), stateMachine );

		StateTransition transitionA = new StateTransition( StateId.INITIAL, StateId.get( "A" ),
				Ecn4StateTransitionIds.INITIALIZE, new StandardJobstepEventGenerator(), "" );
		// A to B is on StateTransitionId.ANY, so once INITIALIZE reaches A the factory is expected
		// to try an ANY event, and the machine ends in B.
		StateTransition transitionB = new StateTransition( StateId.get( "A" ), StateId.get( "B" ),
				StateTransitionId.ANY, new StandardJobstepEventGenerator(), "" );

		IStateMachineFactory factory1 = StateMachineFactory.create( Arrays.asList( transitionA, transitionB ),
			getEcn4Bootstrap().getContext() );
		StateMachine stateMachine1 = factory1.createStateMachine( CheNaturalKey.get( "test" ) );
		assertSame( "after doing the INITIALIZE transition, an additional 'any' event must be tried to be applied",
					StateId.get( "B" ), stateMachine1.getCurrentState() );

		assertNotSame( factory1.createStateMachine( CheNaturalKey.get( "test" ) ), stateMachine1 );
	}

	@Test
	public void testCreateFromFiles()
	{
		Ecn4Context context = createEcn4Context();

		List<URL> stateModelResources = Arrays.asList( Ecn4Util
			.getResource( "classpath:/xmlrdt/stateModel.xml" ) );

		// createFromResources reads the listed XML models and is given a domain-model listener
		// bound to the same context.
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources( 
				stateModelResources,  new XmlRdtPushDomainModelListener( context ), context );

		StateMachine stateMachine = stateMachineFactory.createStateMachine( CheNaturalKey.get( "test" ) );
		assertFalse( stateMachine.getStateTransitions().isEmpty() );
	}

	@Test
	public void testUsingFullyQualifiedClassNamesInTransitionDefinitions()
	{
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList( Ecn4Util
			.getResource( "classpath:/stateModelTest.xml" ) );
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources( 
				stateModelResources,  new XmlRdtPushDomainModelListener( context ), context );
		StateMachine stateMachine = stateMachineFactory.createStateMachine( CheNaturalKey.get( "test" ) );
		assertFalse( stateMachine.getStateTransitions().isEmpty() );

		StateTransition formLogin = stateMachine.findTransition( StateTransitionId.find( "login" ) );
		assert formLogin != null;

		List<IStateTransitionCondition> formLoginConditions = formLogin.getStateTransitionCondition();
		// Lists.transform maps each condition to its name in list order, so the assertion checks
		// both the fully qualified class names and their order: IsForkCondition first, then
		// IsNOSLOTCondition.
		List<String> expectedConditionClasses = Lists.transform( formLoginConditions, new Function<IStateTransitionCondition, String>()
		{
			@Override
			public String apply( IStateTransitionCondition inCondition )
			{
				return inCondition.getName();
			}
		} );
		assertEquals(
			ImmutableList.of( IsForkCondition.class.getName(), IsNOSLOTCondition.class.getName() ),
			expectedConditionClasses );
	}

	@Test
	public void testStateMachinePostInitialization()
	{
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList( Ecn4Util
			.getResource( "classpath:/xmlrdt/stateModel.xml" ) );
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(
				stateModelResources, new XmlRdtPushDomainModelListener( context ), context );
		
		StateMachine stateMachine = stateMachineFactory.createStateMachine( CheNaturalKey.get( "test" ) );
		
		StateTransitionId promoteJobId = StateTransitionId.get("promoteJob");
		List<StateTransition> promoteJobTransitions = getStateTransitionsByTransitionId(stateMachine, promoteJobId );
		assertTrue("should have created 'promoteJob' transitions", !promoteJobTransitions.isEmpty());

		StateTransitionId clearMessageId = StateTransitionId.get("clearMessage");
		List<StateTransition> clearMessageTransitions = getStateTransitionsByTransitionId(stateMachine, clearMessageId );
		assertTrue("should have created 'clearMessage' transitions", !clearMessageTransitions.isEmpty());

		// The test passes only when the model yields as many clearMessage transitions as
		// promoteJob transitions. The failure message ties this to post transitions being created.
		assertTrue( "post transitions should have been create",
					promoteJobTransitions.size() == clearMessageTransitions.size() );
	}

	/**
	 * Scans every transition in list order and keeps those whose event id equals the given id.
	 * Calling equals on the argument means a transition with a null event id adds nothing and
	 * throws nothing. The result is empty, never null, when nothing matches.
	 */
	@NotNull
	private static List<StateTransition> getStateTransitionsByTransitionId( @NotNull StateMachine inStateMachine, @NotNull StateTransitionId inStateTransitionId)
	{
		List<StateTransition> transitionsByStateTransitionId = new LinkedList<StateTransition>();
		List<StateTransition> allStateTransitions = inStateMachine.getStateTransitions();

		for (StateTransition stateTransition : allStateTransitions)
		{
			StateTransitionId stateTransitionId = stateTransition.getEventId();

			if ( inStateTransitionId.equals( stateTransitionId ) )
				transitionsByStateTransitionId.add( stateTransition );
		}

		return transitionsByStateTransitionId;
	}
}
