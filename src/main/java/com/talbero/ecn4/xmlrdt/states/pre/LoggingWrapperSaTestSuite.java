/*
 * TestNG tests that check LoggingWrapper forwards getName, toLogString and preProcess to a strict
 * EasyMock delegate and hands back its results unchanged.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.easymock.EasyMock;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {

	private IStateTransitionPreEvent _strictMock;
	private LoggingWrapper _loggingWrapper;

	@Override
	@BeforeMethod
	protected void setUp() throws Exception {
		super.setUp();
		// A strict mock also fails on calls made out of the recorded order. A new mock and a new
		// wrapper are built before each test method, so no expectations carry over.
		_strictMock = EasyMock.createStrictMock(IStateTransitionPreEvent.class);
		_loggingWrapper = new LoggingWrapper(_strictMock);
	}


	public void testGetName() {
		EasyMock.expect(_strictMock.getName()).andReturn("mock");
		EasyMock.replay(_strictMock);

		assertEquals("mock", _loggingWrapper.getName());
		EasyMock.verify(_strictMock);
	}

	public void testToLogString() {
		EasyMock.expect(_strictMock.toLogString()).andReturn("mock");
		EasyMock.replay(_strictMock);

		assertEquals("mock", _loggingWrapper.toLogString());
		EasyMock.verify(_strictMock);
	}


	public void testPerform() throws StateMachineException {
		// A nice mock accepts any unexpected calls and returns default values, so verifying it
		// only shows that the wrapper passed it through.
		IStateContext context = EasyMock.createNiceMock(IStateContext.class);
		// In record state, this call sets up the one expected preProcess invocation with exactly
		// these arguments.
		_strictMock.preProcess(StateId.INITIAL, StateId.INITIAL,context);
		EasyMock.replay(_strictMock, context);

		_loggingWrapper.preProcess(StateId.INITIAL, StateId.INITIAL, context);

		EasyMock.verify(_strictMock, context);
	}
}
