package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Takes two directly related transition actions and performs them
 */
public final class DispatchAndAutoRehandleStateTransitionEvent extends AbstractStateTransitionEvent {

  /* (non-Javadoc)
   * @see com.talbero.ecn4.xmlrdt.states.transitions.AbstractStateTransitionEvent#perform(
   * com.talbero.ecn4.xmlrdt.states.StateId,
   * com.talbero.ecn4.xmlrdt.states.StateId,
   * com.talbero.ecn4.xmlrdt.states.IStateContext)
   */
  @Override
  public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
  throws XmlRdtStateTransitionException {
      // Performs a dispatch and then an auto rehandle for the same from and to states; if the
      // dispatch throws, the rehandle never runs.
      if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Performing auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
      }
      _dispatchStateTransition.perform(inFrom, inTo, inStateContext);
      // Runs after the dispatch because the rehandle works on the state the dispatch has just
      // produced.
      _autoRehandleStateTransition.perform(inFrom, inTo, inStateContext);
      if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("...performed dispatch and auto rehandle transition action from [%s] to [%s]", inFrom, inTo));
      }
    }

  /**
   * The event we use to do a simple dispatch 
   */
  private final DispatchStateTransitionEvent _dispatchStateTransition = new DispatchStateTransitionEvent();
  
  /**
   * The event we use to do an auto rehandle  
   */
  private final AutoRehandleStateTransitionEvent _autoRehandleStateTransition = new AutoRehandleStateTransitionEvent();
  
  /**
   * The common logger
   */
  private static final Logger LOGGER = Logger.getLogger(DispatchAndAutoRehandleStateTransitionEvent.class);
  
}
