package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.pre.ValidateTruckIsLoggedInPreEvent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks that the truck is logged in, then runs the normal drop container transition with the same
 * states and context.
 */
public class ValidateTruckIsLoggedInDropContainerTransitionEvent extends AbstractStateTransitionEvent {

  /**
   * Executes all required transition actions.
   *
   * @param inFrom         The 'from' state.
   * @param inTo           The 'to' state.
   * @param inStateContext The state context.
   * @throws com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException Thrown if an exception occured during transition actions..
   */
  @Override
  public void perform(@NotNull StateId inFrom,
                      @NotNull StateId inTo,
                      @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing dropContainer transition action from [%s] to [%s]", inFrom, inTo));
    }

    // The check must come before the drop: an exception here stops the drop, so a container is
    // never dropped for a truck that is not logged in.
    _preEvent.preProcess(inFrom, inTo, inStateContext);
    _dropTransition.perform(inFrom, inTo, inStateContext);
  }


  private static final Logger LOGGER = Logger.getLogger(ValidateTruckIsLoggedInDropContainerTransitionEvent.class);
  private final ValidateTruckIsLoggedInPreEvent _preEvent = new ValidateTruckIsLoggedInPreEvent();
  /**
   * Each instance holds its own check and drop objects and reuses them on every call.
   */
  private final DropContainerTransitionEvent _dropTransition = new DropContainerTransitionEvent();

}
