/*
 * Runs the unit weight update as a state-machine transition. It reads the context and the incoming
 * message from the state context's request attributes, then passes them, with the CHE name taken
 * from the message, to the inherited processContainerWeightUpdate. Both attributes are required.
 * If either is null, the transition stops with IllegalArgumentException before any weight work
 * begins.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UpdateUnitWeightTransitionEvent extends AbstractStateTransitionEvent {

  /**
   * Executes all required transition actions.
   *
   * @param inFrom           The 'from' state.
   * @param inTo             The 'to' state.
   * @param inStateContext   The state context.
   * @throws StateMachineException Thrown if an exception occurred during transition actions..
   */
  @Override
  public void perform(@NotNull StateId inFrom,
                      @NotNull StateId inTo,
                      @NotNull IStateContext inStateContext) throws StateMachineException {

    // The guard skips building the formatted string when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing Update unit weight transition action from [%s] to [%s]", inFrom, inTo));
    }

    // The cast assumes the CONTEXT attribute holds an IEcn4Context. Any other type fails here with
    // ClassCastException, not at the null check.
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("state context does not have a valid CONTEXT attribute");
    }

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    CheNaturalKey cheName = message.getCheName();
    // processContainerWeightUpdate is called unqualified and defined outside this class. Passing
    // this class's logger puts its output under this class's category.
    processContainerWeightUpdate(cheName, message, context, LOGGER);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...Performed Update Unit weight transition action from [%s] to [%s]", inFrom, inTo));
    }
  }

  private static final Logger LOGGER = Logger.getLogger(UpdateUnitWeightTransitionEvent.class);
}
