/*
 * Chains two transition actions over the same from and to states and context. The logged-in-truck
 * pre-event check runs first, and the standard complete transition runs after it. If the check
 * throws, the exception propagates and completion never runs.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.pre.ValidateTruckIsLoggedInPreEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ValidateTruckIsLoggedInCompleteContainerTransitionEvent extends AbstractStateTransitionEvent {

  @Override
  public void perform(@NotNull StateId inFrom,
                      @NotNull StateId inTo,
                      @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing dropContainer transition action from [%s] to [%s]", inFrom, inTo));
    }

    // The order matters because the check must pass before the completion step runs.
    _preEvent.preProcess(inFrom, inTo, inStateContext);
    _completeTransition.perform(inFrom, inTo, inStateContext);
  }

  private static final Logger LOGGER = Logger.getLogger(ValidateTruckIsLoggedInCompleteContainerTransitionEvent.class);
  /**
   * Each instance of this class creates and keeps its own pre-event and completion objects when it
   * is constructed.
   */
  private final ValidateTruckIsLoggedInPreEvent _preEvent = new ValidateTruckIsLoggedInPreEvent();
  private final CompleteStateTransitionEvent _completeTransition = new CompleteStateTransitionEvent();

}
