/*
 * TestNG tests checking that the handler LoggingWrapper forwards each call to the wrapped handler
 * with the same arguments and, for the name methods, returns the wrapped handler's result. Before
 * each test a new strict EasyMock handler is built and wrapped. Each test records one expected
 * call, replays, calls the wrapper once and verifies.
 */
package com.talbero.ecn4.xmlrdt.states.handlers;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.createStrictMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * The class-level annotation makes every public method a test in the core group.
 */
@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {

  @Override
  @BeforeMethod
  protected void setUp() throws Exception {
    super.setUp();
    // A strict mock fails on any unrecorded call and on calls out of recorded order, so any extra
    // call the wrapper makes on the handler fails the test.
    _strictMock = createStrictMock(IStateTransitionHandler.class);
    _loggingWrapper = new LoggingWrapper(_strictMock);
  }

  public void testGetName() {
    // The wrapper must return exactly the mocked value, "mock".
    expect(_strictMock.getName()).andReturn("mock");
    replay(_strictMock);

    assertEquals("mock", _loggingWrapper.getName());

    verify(_strictMock);
  }

  public void testToLogString() {
    expect(_strictMock.toLogString()).andReturn("mock");
    replay(_strictMock);

    assertEquals("mock", _loggingWrapper.toLogString());

    verify(_strictMock);
  }

  public void testPreProcess() throws StateMachineException {
    // Nice mocks return defaults for unexpected calls; here they serve only as argument values,
    // and verifying them passes with no expectations.
    IStateContext context = createNiceMock(IStateContext.class);
    IStateTransitionPreEvent transition = createNiceMock(IStateTransitionPreEvent.class);

    // Calling the mock before replay records this exact call, arguments included, as the one
    // expectation.
    _strictMock.preProcess(transition, StateId.INITIAL, StateId.INITIAL, context);
    replay(_strictMock, transition, context);

    _loggingWrapper.preProcess(transition, StateId.INITIAL, StateId.INITIAL, context);

    // Verify fails if the wrapper did not forward the recorded call.
    verify(_strictMock, transition, context);
  }

  public void testPerform() throws StateMachineException {
    IStateContext context = createNiceMock(IStateContext.class);
    IStateTransitionEvent transition = createNiceMock(IStateTransitionEvent.class);

    _strictMock.perform(transition, StateId.INITIAL, StateId.INITIAL, context);
    replay(_strictMock, transition, context);

    _loggingWrapper.perform(transition, StateId.INITIAL, StateId.INITIAL, context);

    verify(_strictMock, transition, context);
  }

  /**
   * Same pattern as the two tests above, for the post-processing phase.
   */
  public void testostProcess() throws StateMachineException {
    IStateContext context = createNiceMock(IStateContext.class);
    IStateTransitionPostEvent transition = createNiceMock(IStateTransitionPostEvent.class);

    _strictMock.postProcess(transition, StateId.INITIAL, StateId.INITIAL, context);
    replay(_strictMock, transition, context);

    _loggingWrapper.postProcess(transition, StateId.INITIAL, StateId.INITIAL, context);

    verify(_strictMock, transition, context);
  }

  /**
   * Replaced in setUp before each test, so no recorded expectations carry over between tests.
   */
  private IStateTransitionHandler _strictMock;
  private LoggingWrapper _loggingWrapper;
}
