/*
 * Accepts a transition only when the message carries a PARK_CHASSIS or PARK_CHASSIS_AND_WAIT
 * action and the CHE named in it has no trailer attached. The action type is checked first from
 * the message alone. Only after that is the CHE looked up by short name inside a read action,
 * which reports whether a trailer is attached, and the caller inverts that answer. A missing
 * CONTEXT or MESSAGE attribute or a missing CHE name throws IllegalArgumentException.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class verifies if an ITV receiving a park or park-and-wait action has no trailer attached.
 */

public class IsITVParkingWithoutTrailerCondition extends AbstractStateTransitionCondition {

  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }

    XmlRdtMessageWrapper message =
            (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    // Final because the anonymous read action below captures it.
    final CheNaturalKey cheName = message.getCheName();
    if (cheName == null) {
      throw new IllegalArgumentException("Che Name is invalid during park");
    }

    // Any other action rejects before any CHE lookup or read action is run.
    if (!XmlRdtActionType.PARK_CHASSIS.equals(message.getActionEnum())
            && !XmlRdtActionType.PARK_CHASSIS_AND_WAIT.equals(message.getActionEnum())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Che %s is not receiving park or park and wait action message", cheName.toString()));
      }
      return false;
    }

    final CheHandler cheHandler = new CheHandler(context);
    AbstractAction<Boolean> processMessageAction = new AbstractReadAction<Boolean>(context) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        Che che = cheHandler.getCheByShortName(cheName.value());
        if (che == null) {
          // An unknown short name is treated as an error, not as a rejection.
          throw new IllegalArgumentException(String
                  .format("Could not find Che of name %s during park", cheName.value()));
        }
        if (!CheKind.isTT(che.getCheKind())) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Che %s is not itv equipment", che.toLogString()));
          }
          inResult.setResultValue(Boolean.FALSE);
        }

        CheECState cheECState = che.getCheECState();
        // The read action reports whether a trailer is attached, and the caller inverts it, so
        // true here leads to rejection.
        inResult.setResultValue(cheECState.isTrailerAttached());
      }
    };
    ActionResult<Boolean> actionResult = processMessageAction.execute();
    // Rethrows any exception recorded by the read action before its result is read.
    actionResult.throwExceptionIfExists();
    Boolean isParkingWithTrailer = actionResult.getResultValue();
    // A null result rejects; otherwise the condition accepts exactly when no trailer is attached.
    return isParkingWithTrailer != null && !isParkingWithTrailer;
  }

  private static final Logger LOGGER = Logger.getLogger(IsITVParkingWithoutTrailerCondition.class);
}
