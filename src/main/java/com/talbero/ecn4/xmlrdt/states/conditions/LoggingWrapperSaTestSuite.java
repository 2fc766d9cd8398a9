/*
 * Tests that LoggingWrapper forwards getName, toLogString, applyCondition and accept to the
 * wrapped condition and returns its result unchanged. Each test records one expectation on a
 * strict mock, replays it, calls the wrapper, and then verifies the mock. Any extra or missing
 * delegated call therefore fails the test.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.easymock.EasyMock;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Test cases for {@link LoggingWrapper} implementation of {@code IStateTransitionCondition} that log-wraps an instance of
 * {@code IStateTransitionCondition}.
 */
@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {

  private IStateTransitionCondition _strictMock;
  private LoggingWrapper            _loggingWrapper;

  @BeforeMethod
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The setup runs before each test, so every test gets a fresh strict mock and wrapper. A
    // strict mock also checks the order of calls.
    _strictMock = EasyMock.createStrictMock(IStateTransitionCondition.class);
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

  public void testApplyCondition() throws StateMachineException {
    // The context is a nice mock with no expectations, so any call on it returns a default value.
    // It is passed only so the same instance can be matched in the expected delegated call.
    IStateContext context = EasyMock.createNiceMock(IStateContext.class);
    EasyMock.expect(_strictMock.applyCondition(StateId.INITIAL, StateId.INITIAL, context)).andReturn(true);
    EasyMock.replay(_strictMock, context);
    assertTrue(_loggingWrapper.applyCondition(StateId.INITIAL, StateId.INITIAL, context));
    EasyMock.verify(_strictMock, context);
  }

  @SuppressWarnings ("ConstantConditions")
  public void testAccept() throws StateMachineException {
    IStateContext context = EasyMock.createNiceMock(IStateContext.class);
    EasyMock.expect(_strictMock.accept(StateId.INITIAL, StateId.INITIAL, context)).andReturn(true);
    EasyMock.replay(_strictMock, context);
    assertTrue(_loggingWrapper.accept(StateId.INITIAL, StateId.INITIAL, context));
    EasyMock.verify(_strictMock, context);
  }
}
