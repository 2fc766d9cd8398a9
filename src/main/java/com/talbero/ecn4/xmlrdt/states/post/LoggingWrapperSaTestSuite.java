/*
 * TestNG tests checking that LoggingWrapper forwards getName, toLogString and postProcess to the
 * wrapped handler and returns its results unchanged. setUp builds a new strict mock and a new
 * wrapper before each test method, so expectations never carry over between tests.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.easymock.EasyMock;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups  = {"core"})
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {

    private IStateTransitionPostEvent _strictMock;
    private LoggingWrapper _loggingWrapper;

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();
        // A strict mock fails on any call that was not recorded or that comes out of order, so
        // verify proves the wrapper made exactly the expected delegate calls.
        _strictMock = EasyMock.createStrictMock(IStateTransitionPostEvent.class);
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
        // A nice mock returns default values for unrecorded calls, so the wrapper can pass the
        // context along without needing any expectations on it.
        IStateContext context = EasyMock.createNiceMock(IStateContext.class);
        // postProcess returns void, so calling it before replay records the expected call with
        // these exact arguments, and no expect() is needed.
        _strictMock.postProcess(StateId.INITIAL, StateId.INITIAL, context);
        EasyMock.replay(_strictMock, context);
        _loggingWrapper.postProcess(StateId.INITIAL, StateId.INITIAL, context);
        EasyMock.verify(_strictMock, context);
    }
}
