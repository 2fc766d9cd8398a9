/*
 * TestNG tests in the core group check that LoggingWrapper forwards getName, toLogString and
 * perform to the wrapped event and returns its results. Each test records expectations on a strict
 * EasyMock event created fresh in setUp, replays it, calls the wrapper and verifies.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.easymock.EasyMock;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {

    private IStateTransitionEvent _strictMock;
    private LoggingWrapper _loggingWrapper;

    @Override
    @BeforeMethod
    protected void setUp()
            throws Exception {

        super.setUp();

        // A strict mock fails on any call that was not recorded and also checks call order, so the
        // wrapper must make no extra calls on the event.
        _strictMock = EasyMock.createStrictMock(IStateTransitionEvent.class);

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

    public void testPerform()
            throws StateMachineException {

        // A nice mock answers any unrecorded call with a default, so this test does not depend on
        // which context methods are touched.
        final IStateContext context = EasyMock.createNiceMock(IStateContext.class);

        _strictMock.perform(StateId.INITIAL, StateId.INITIAL, context);

        EasyMock.replay(_strictMock, context);

        _loggingWrapper.perform(StateId.INITIAL, StateId.INITIAL, context);

        EasyMock.verify(_strictMock, context);

    }

}
