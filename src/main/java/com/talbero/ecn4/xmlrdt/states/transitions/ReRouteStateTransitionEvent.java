/*
 * Validates a reroute request against the CHE it names. perform reads the message wrapper and the
 * IEcn4Context from the state context's request attributes and rejects either one when it is
 * missing. It then looks the CHE up inside a read action and raises UNKNOWN_CHE when there is
 * none. The action result goes through the inherited handleInputException with
 * CANNOT_REROUTE_CONTAINER. After that step the code only checks the CHE and logs.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ReRouteStateTransitionEvent extends AbstractStateTransitionEvent {

  @Override
  public void perform(
          @NotNull final StateId inFrom,
          @NotNull final StateId inTo,
          @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing reroute transition action from [%s] to [%s]", inFrom, inTo));
    }

    // Validate the incoming request.
    final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (message == null) {
      throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
    }

    if (context == null) {
      throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
    }
    // The CHE name is taken from the message outside the action so the anonymous action can
    // capture it as a final local.
    final CheNaturalKey cheName = message.getCheName();
    final AbstractAction<Che> validateRerouteAction = new AbstractReadAction<Che>(context) {
      @Override
      protected void run(final ActionResult<Che> inResult) throws XmlRdtStateTransitionException {
        // Make sure the CHE is known.
        final CheHandler cheHandler = new CheHandler(context);
        final Che che = cheHandler.getCheByNaturalKey(cheName);
        if (che == null) {
          final XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName);
          throw new XmlRdtStateTransitionException(error, true);
        }
        // The replicate is returned so the CHE can be used after the read action has finished.
        inResult.setResultValue((Che) che.replicate(0));
      }
    };
    final ActionResult<Che> actionResult = validateRerouteAction.execute();
    handleInputException(actionResult, "Error processing reroute request", XmlRdtErrorCode.CANNOT_REROUTE_CONTAINER, LOGGER);
    final Che che = actionResult.getResultValue();
    // This check only runs when assertions are enabled.
    assert che != null;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...performed reroute transition action from [%s] to [%s]", inFrom, inTo));
    }
  }

  /**
   * Declared last, but static fields are set when the class loads, so the logger exists before
   * perform is called.
   */
  private static final Logger LOGGER = Logger.getLogger(ReRouteStateTransitionEvent.class);

}
