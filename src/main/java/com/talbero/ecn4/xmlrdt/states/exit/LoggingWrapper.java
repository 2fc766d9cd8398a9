package com.talbero.ecn4.xmlrdt.states.exit;

import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Brackets each process call on the wrapped exit with call and return log entries using the chosen
 * logger.
 */
public final class LoggingWrapper
        extends AbstractLoggingWrapper<IStateExit>
        implements IStateExit {

  /**
   * Uses the given logger instead of the LOGGER from this class and simply delegates the process to the
   * IStateExit passed in.
   * @param inExtension The extension to wrap that receives all process calls.
   * @param inLogger The logger to use to output the method calls on this state exit.
   */
  public LoggingWrapper(
          @NotNull final IStateExit inExtension,
          @NotNull final Logger inLogger) {
    super(inExtension, inLogger);
  }

  /**
   * Uses the LOGGER from this class and simply delegates the process to the IStateExit passed in.
   * @param inExtension The extension to wrap that receives all process calls.
   */
  public LoggingWrapper(final IStateExit inExtension) {
    super(inExtension, LOGGER);
  }

  @Override
  public boolean process(@NotNull StateId inFrom, @NotNull StateId inTo,
                         @NotNull IStateContext inStateContext) throws StateMachineException {
    // The return is logged in finally so it appears even when the wrapped exit throws a
    // StateMachineException.
    try {
      logCall();
      // The wrapped exit's result is passed through unchanged, so a false still halts the machine.
      return getExtension().process(inFrom, inTo, inStateContext);
    } finally {
      logReturn();
    }
  }

  private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);

}
