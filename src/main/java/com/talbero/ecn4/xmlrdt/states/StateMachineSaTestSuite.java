/*
 * Tests StateMachine directly against a hand-built graph of nine transitions over INITIAL, ALPHA,
 * BETA, GAMMA, DELTA and EPSILON. setUp rebuilds the graph and the machine before each test, so
 * every test starts in INITIAL with a fresh history. Tests drive the machine with handleEvent and
 * init, then check the current state, the returned StateMachineEvent and the state history. To
 * check callbacks, EasyMock strict mocks are put into a transition's _events field by reflection,
 * and a strict mock fails on calls out of the expected order. A nested argument matcher compares
 * expected and actual StateMachineEvents field by field when equals alone does not match.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.filters.DefaultMessageFilter;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsToStateEqualPreviousStateCondition;
import com.talbero.ecn4.xmlrdt.states.handlers.DefaultStateTransitionHandler;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.RejectedStateTransitionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.easymock.EasyMock;
import org.easymock.IArgumentMatcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class StateMachineSaTestSuite extends Ecn4TestCase
{
	private StateMachine _stateMachine;
	private StateId _alphaState, _betaState, _gammaState, _deltaState, _epsilonState;
	private StateTransitionId _transitionId1, _transitionId2, _transitionId3;
	private StateTransition _initialToAlphaTransition;
	// Both transitions from ALPHA use transitionId1, which the tests use to check multiple matches
	// and to check the fallback when one transition is rejected.
	private StateTransition _alphaToBetaTransition, _alphaToDeltaTransition;
	private StateTransition _gammaToGammaTransition, _gammaToBetaTransition;
	private StateTransition _betaToGammaTransition;

	@Override
	@BeforeMethod
	protected void setUp() throws Exception
	{
		// super.setUp runs first so the base test case is set up before the states and transitions
		// are built.
		super.setUp();

		_alphaState = StateId.get( "ALPHA" );
		_betaState = StateId.get( "BETA" );
		_gammaState = StateId.get( "GAMMA" );
		_deltaState = StateId.get( "DELTA" );
		_epsilonState = StateId.get( "EPSILON" );
		_transitionId1 = StateTransitionId.get( "transition1" );
		_transitionId2 = StateTransitionId.get( "transition2" );
		_transitionId3 = StateTransitionId.get( "transition3" );

		_initialToAlphaTransition = new StateTransition( StateId.INITIAL, _alphaState,
				Ecn4StateTransitionIds.INITIALIZE, new StandardJobstepEventGenerator(), "" );
		_alphaToBetaTransition = new StateTransition( _alphaState, _betaState, _transitionId1,
				new StandardJobstepEventGenerator(), "" );
		_alphaToDeltaTransition = new StateTransition( _alphaState, _deltaState, _transitionId1,
				new StandardJobstepEventGenerator(), "" );
		// BETA to GAMMA is on ANY, so any event received in BETA moves to GAMMA, even one that no
		// transition names.
		_betaToGammaTransition = new StateTransition( _betaState, _gammaState, StateTransitionId.ANY,
				new StandardJobstepEventGenerator(), "" );
		_gammaToBetaTransition = new StateTransition( _gammaState, _betaState, _transitionId2,
				new StandardJobstepEventGenerator(), "" );
		// This is a self-loop, so testHandleEvent can check that a transition back to the same
		// state still fires events, notifies listeners and is recorded in the history.
		_gammaToGammaTransition = new StateTransition( _gammaState, _gammaState, _transitionId3,
				new StandardJobstepEventGenerator(), "" );
		StateTransition alphaToEpsilonTransition = new StateTransition( _alphaState, _epsilonState, _transitionId2,
				new StandardJobstepEventGenerator(), "" );
		// Both EPSILON transitions use transitionId1 and are guarded by
		// IsToStateEqualPreviousStateCondition. After ALPHA to EPSILON,
		// testIsToStateEqualsPreviousState expects transitionId1 to lead back to ALPHA, not BETA.
		StateTransition epsilonToAlphaTransition = new StateTransition( _epsilonState, _alphaState,
				_transitionId1, Collections.<IStateTransitionCondition>singletonList(
					new IsToStateEqualPreviousStateCondition() ),
				new DefaultStateTransitionHandler(), new StandardJobstepEventGenerator(), "" );
		StateTransition epsilonToBetaTransition = new StateTransition( _epsilonState, _betaState,
				_transitionId1, Collections.<IStateTransitionCondition>singletonList(
					new IsToStateEqualPreviousStateCondition() ),
				new DefaultStateTransitionHandler(), new StandardJobstepEventGenerator(), "" );

		// List order matters. findTransition is expected to return the first match, and ALPHA to
		// BETA comes before ALPHA to DELTA, so it is tried first. EPSILON to BETA comes before
		// EPSILON to ALPHA, so it is the guard, not the order, that picks ALPHA.
		List<StateTransition> stateTransitions = Arrays.asList( _initialToAlphaTransition, _alphaToBetaTransition,
				_alphaToDeltaTransition, _betaToGammaTransition, _gammaToBetaTransition, _gammaToGammaTransition,
				alphaToEpsilonTransition, epsilonToBetaTransition, epsilonToAlphaTransition );

		// init() runs this initializer, which moves the machine out of INITIAL by sending the
		// INITIALIZE event.
		IStateMachineInitializer initializer = new IStateMachineInitializer()
		{
			public void init( @NotNull StateMachine inStateMachine ) throws StateMachineException
			{
				//initializer that applies the INITIALIZE transition
				inStateMachine.handleEvent( Ecn4StateTransitionIds.INITIALIZE );
			}
		};

		// The machine gets one DefaultMessageFilter, an empty list and INITIAL as its start state.
		// The constructor does not run the initializer: testFindTransition still sees INITIAL.
		_stateMachine = new StateMachine( CheNaturalKey.get( "test" ), stateTransitions,
				Collections.singletonList( new DefaultMessageFilter() ),
				Collections.emptyList(), StateId.INITIAL, initializer );
	}

	@Test
	public void testFindTransition()
	{
		//Test what happens when no transitions have been done initially

		assertEquals( "initially, the current state should be the state passed in the constructor",
					  StateId.INITIAL, _stateMachine.getCurrentState() );

		StateTransition transition = _stateMachine.findTransition( Ecn4StateTransitionIds.INITIALIZE );
		assertSame( "the first transition that matches the event should be returned",
					_initialToAlphaTransition, transition );

		// The machine is still in INITIAL, and no transition on transitionId1 leaves INITIAL, so
		// the lookup returns null even though the id is known.
		StateTransition transition1 = _stateMachine.findTransition( _transitionId1 );
		assertNull( "no transition must be found even for a known event if the state machine's current state " +
					"does not match", transition1 );
	}

	@Test
	public void testFindTransitions() throws StateMachineException
	{
		_stateMachine.handleEvent( Ecn4StateTransitionIds.INITIALIZE );
		assertSame( "state machine should have transitioned to ALPHA state", _alphaState,
					_stateMachine.getCurrentState() );

		//Test what happens with two available transitions

		List<StateTransition> transitions = _stateMachine.findTransitions( _transitionId1 );
		assertEquals( "two transitions with same transition id should match event", 2, transitions.size() );

		assertEqualCollectionElements( Arrays.asList( _alphaToBetaTransition, _alphaToDeltaTransition ),
									   transitions );
	}

	@Test
	public void testHandleEvent() throws StateMachineException
	{
		try
		{
			// In INITIAL, transitionId1 has no matching transition, so handleEvent throws
			// StateMachineException, and the assertion below checks the state did not change.
			_stateMachine.handleEvent( _transitionId1 );
			fail( "should not accept event that is not supported by current state" );
		}
		catch ( StateMachineException e )
		{
			//Pass
		}
		assertSame( StateId.INITIAL, _stateMachine.getCurrentState() );

		StateMachineEvent stateMachineEvent = _stateMachine.handleEvent( Ecn4StateTransitionIds.INITIALIZE );
		assertSame( "state machine should have transitioned to next state", _alphaState,
					_stateMachine.getCurrentState() );
		assertSame( "sm event should start in the previous state", _initialToAlphaTransition,
					stateMachineEvent.getStateTransition() );
		assertSame( "sm event should end in new current state", _alphaState, stateMachineEvent.getCurrent() );
		assertSame( _alphaState, _stateMachine.getCurrentState() );

		stateMachineEvent = _stateMachine.handleEvent( _transitionId1 );
		assertSame( "state machine should have transitioned to next state", _betaState,
					_stateMachine.getCurrentState() );
		assertSame( "sm event should start in the previous state", _alphaToBetaTransition,
					stateMachineEvent.getStateTransition() );
		assertSame( "sm event should end in new current state", _betaState, stateMachineEvent.getCurrent() );
		assertSame( _betaState, _stateMachine.getCurrentState() );

		// The id "dummy" is defined by no transition, so only the ANY transition out of BETA can
		// match it.
		stateMachineEvent = _stateMachine.handleEvent( StateTransitionId.get( "dummy" ) );
		assertSame( "state machine should have transitioned to next state for any event",
					_gammaState, _stateMachine.getCurrentState() );
		assertSame( "sm event should start in the previous state", _betaToGammaTransition,
					stateMachineEvent.getStateTransition() );
		assertSame( "sm event should end in new current state", _gammaState, stateMachineEvent.getCurrent() );
		assertSame( _gammaState, _stateMachine.getCurrentState() );

		// Both mocks are strict. The listener expects one stateChanged call matching a GAMMA to
		// GAMMA event. The event mock expects perform(GAMMA, GAMMA, context).
		IStateMachineListener listener = EasyMock.createStrictMock( IStateMachineListener.class );
		StateMachineEvent expectedEvent = new StateMachineEvent( _stateMachine, _gammaToGammaTransition,
				_gammaState );
		listener.stateChanged( StateMachineEventArgumentMatcher.eqStateMachineEvent( expectedEvent ) );

		IStateTransitionEvent event = EasyMock.createStrictMock( IStateTransitionEvent.class );
		event.perform( _gammaState, _gammaState, _stateMachine.getStateContext() );

		EasyMock.replay( listener, event );

		_stateMachine.addStateMachineListener( listener );
		// Ecn4Util.setValue replaces the transition's _events list, so the mock is the event
		// performed when this transition fires.
		Ecn4Util.setValue( _gammaToGammaTransition, "_events", Arrays.asList( event ));

		stateMachineEvent = _stateMachine.handleEvent( _transitionId3 );
		// The listener is removed before verification so later transitions in this test do not
		// reach it.
		_stateMachine.removeStateMachineListener( listener );
		EasyMock.verify( listener, event );

		assertSame( "state machine should have transitioned to same state", _gammaState,
					_stateMachine.getCurrentState() );
		assertSame( "sm event should start in the previous state", _gammaToGammaTransition,
					stateMachineEvent.getStateTransition() );
		assertSame( "sm event should end in new current state", _gammaState, stateMachineEvent.getCurrent() );
		assertSame( _gammaState, _stateMachine.getCurrentState() );

		event = EasyMock.createStrictMock( IStateTransitionEvent.class );
		event.perform( _gammaState, _betaState, _stateMachine.getStateContext() );

		EasyMock.replay( event );

		Ecn4Util.setValue( _gammaToBetaTransition, "_events", Arrays.asList( event ));

		stateMachineEvent = _stateMachine.handleEvent( _transitionId2 );
		EasyMock.verify( event );

		assertSame( "state machine should have transitioned to next state", _betaState,
					_stateMachine.getCurrentState() );
		assertSame( "sm event should start in the previous state", _gammaToBetaTransition,
					stateMachineEvent.getStateTransition() );
		assertSame( "sm event should end in new current state", _betaState, stateMachineEvent.getCurrent() );

		// The history holds INITIAL and then each state entered: ALPHA, BETA, GAMMA, GAMMA again
		// for the self-loop, and BETA, which makes six entries.
		assertEquals( Arrays.asList( StateId.INITIAL, _alphaState, _betaState, _gammaState, _gammaState, _betaState ),
					  _stateMachine.getStateContext().getStateHistory() );
	}

	@Test
	public void testRejectTransition() throws StateMachineException
	{
		_stateMachine.handleEvent( Ecn4StateTransitionIds.INITIALIZE );
		assertSame( "state machine should have transitioned to ALPHA state", _alphaState,
					_stateMachine.getCurrentState() );

		// One strict mock serves both ALPHA transitions. The first perform, toward BETA, throws
		// RejectedStateTransitionException. The second, toward DELTA, must follow, so the machine
		// is expected to fall back to the next matching transition.
		IStateTransitionEvent event = EasyMock.createStrictMock( IStateTransitionEvent.class );
		event.perform( _alphaState, _betaState, _stateMachine.getStateContext() );
		EasyMock.expectLastCall().andThrow( new RejectedStateTransitionException( "Rejected!" ) );
		event.perform( _alphaState, _deltaState, _stateMachine.getStateContext() );

		EasyMock.replay( event );

		Ecn4Util.setValue( _alphaToBetaTransition, "_events", Arrays.asList( event ));
		Ecn4Util.setValue( _alphaToDeltaTransition, "_events", Arrays.asList( event ));

		_stateMachine.handleEvent( _transitionId1 );
		EasyMock.verify( event );

		assertSame( "state machine should have succeeded in second matching state transition since " +
					"first matching state transition was rejected by the event", _deltaState,
					_stateMachine.getCurrentState() );

		// BETA is absent because the rejected transition leaves no history entry; only INITIAL,
		// ALPHA and DELTA appear.
		assertEquals( Arrays.asList( StateId.INITIAL, _alphaState, _deltaState ),
					  _stateMachine.getStateContext().getStateHistory() );
	}

	// enabled = false makes TestNG skip this method.
	@Test(enabled = false)
	public void xtestTryHandleEvent() throws StateMachineException
	{
		assertEquals( StateId.INITIAL, _stateMachine.getCurrentState() );

		assertNull( _stateMachine.tryHandleEvent( _transitionId2 ) );
		assertEquals( StateId.INITIAL, _stateMachine.getCurrentState() );

		StateMachineEvent stateMachineEvent = _stateMachine.tryHandleEvent( Ecn4StateTransitionIds.INITIALIZE );
		assertNotNull( stateMachineEvent );
		assertEquals( _alphaState, _stateMachine.getCurrentState() );
		assertSame( "sm event should start in the previous state", StateId.INITIAL,
					stateMachineEvent.getStateTransition() );
		assertSame( "sm event should end in new current state", _alphaState, stateMachineEvent.getCurrent() );

		assertEquals( Arrays.asList( StateId.INITIAL, _alphaState ),
					  _stateMachine.getStateContext().getStateHistory() );
	}

	@Test
	public void testIsToStateEqualsPreviousState() throws StateMachineException
	{
		_stateMachine.handleEvent( Ecn4StateTransitionIds.INITIALIZE );
		assertEquals( _alphaState, _stateMachine.getCurrentState() );

		// From ALPHA, transitionId2 only matches ALPHA to EPSILON, so the previous state becomes
		// ALPHA.
		_stateMachine.handleEvent( _transitionId2 );
		assertEquals( _epsilonState, _stateMachine.getCurrentState() );

		// In EPSILON both transitionId1 transitions match by id. The guard lets through only the
		// one whose target equals the previous state, ALPHA.
		_stateMachine.handleEvent( _transitionId1 );
		assertEquals( _alphaState, _stateMachine.getCurrentState() );
	}

	@Test
	public void testInit() throws StateMachineException
	{
		// On a fresh machine the expected history starts INITIAL, INITIAL, ALPHA. init adds an
		// INITIAL entry and then runs the initializer, which moves to ALPHA.
		_stateMachine.init();
		assertSame( "state machine should have applied initializer logic, i.e. transitioned to ALPHA state",
					_alphaState, _stateMachine.getCurrentState() );
		_stateMachine.handleEvent( _transitionId1 );

		assertSame( "state machine should have transitioned to BETA state", _betaState,
					_stateMachine.getCurrentState() );
		// Calling init again from BETA adds INITIAL and then ALPHA, so init can be repeated to
		// start the machine over from any state.
		_stateMachine.init();
		assertSame( "state machine should have applied initializer logic and transitioned back to ALPHA state",
					_alphaState, _stateMachine.getCurrentState() );

		assertEquals( Arrays.asList( StateId.INITIAL, StateId.INITIAL, _alphaState, _betaState, StateId.INITIAL,
									 _alphaState ),
					  _stateMachine.getStateContext().getStateHistory() );
	}

	// An EasyMock argument matcher that accepts a StateMachineEvent equal to the expected one, or
	// one whose current state, transition and source are equal.
	private static class StateMachineEventArgumentMatcher implements IArgumentMatcher
	{
		private final StateMachineEvent _expectedEvent;

		/**
		 * reportMatcher registers the matcher for the call being recorded. The null returned only
		 * fills the argument slot, and EasyMock matches with the registered matcher instead.
		 */
		public static StateMachineEvent eqStateMachineEvent( @NotNull StateMachineEvent inExpectedEvent )
		{
			EasyMock.reportMatcher( new StateMachineEventArgumentMatcher( inExpectedEvent ) );
			return null;
		}

		private StateMachineEventArgumentMatcher( @NotNull StateMachineEvent inExpectedEvent )
		{
			_expectedEvent = inExpectedEvent;
		}

		public boolean matches( @Nullable Object inArgument )
		{
			// equals is tried first. When it fails, a non-StateMachineEvent argument, null
			// included, is rejected, and anything else is compared field by field.
			if ( _expectedEvent.equals( inArgument ) )
				return true;

			if ( !( inArgument instanceof StateMachineEvent ) )
				return false;

			StateMachineEvent resultEvent = ( StateMachineEvent ) inArgument;

			return _expectedEvent.getCurrent().equals( resultEvent.getCurrent() ) &&
					_expectedEvent.getStateTransition().equals( resultEvent.getStateTransition() ) &&
					_expectedEvent.getSource().equals( resultEvent.getSource() );
		}

		/**
		 * EasyMock uses this text to describe the expected argument in its failure messages.
		 */
		public void appendTo( StringBuffer inBuffer )
		{
			inBuffer.append( "eqStateMachineEvent(" ).append( _expectedEvent ).append( ")" );
		}
	}
}
