package com.talbero.ecn4.xmlrdt.states.handlers;

import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This wrapper will bracket all the calls to the wrapped IStateTransitionHandler with log statements indicating state machine usage.
 */
public final class LoggingWrapper
        extends AbstractLoggingWrapper<IStateTransitionHandler>
        implements IStateTransitionHandler {

  /**
   * Uses the LOGGER from this class and simply delegates the process to the IStateTransitionHandler passed in.
   * @param inTransitionHandler The handler to wrap that receives all callbacks.
   */
  public LoggingWrapper(
          @NotNull final IStateTransitionHandler inTransitionHandler) {
    // Only this constructor exists, so handler calls always log to this class's logger.
    super(inTransitionHandler, LOGGER);
  }

  @Override
  public void preProcess(@NotNull IStateTransitionPreEvent inTransitionPreEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
    // Each of the three methods follows the same pattern: log the call, delegate, then log the
    // return in finally even when the handler throws.
    try {
      logCall();
      getExtension().preProcess(inTransitionPreEvent, inFrom, inTo, inStateContext);
    } finally {
      logReturn();
    }
  }

  @Override
  public void perform(@NotNull IStateTransitionEvent inTransitionEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
    try {
      logCall();
      getExtension().perform(inTransitionEvent, inFrom, inTo, inStateContext);
    } finally {
      logReturn();
    }
  }

  @Override
  public void postProcess(@NotNull IStateTransitionPostEvent inTransitionPostEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
    try {
      logCall();
      getExtension().postProcess(inTransitionPostEvent, inFrom, inTo, inStateContext);
    } finally {
      logReturn();
    }
  }

  private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);

}
