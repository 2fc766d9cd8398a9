/*
 * A state exit that removes the await listener when the machine leaves a state for a different
 * one, and leaves it in place on a self transition. The IEcn4Context it needs is read from the
 * state context attributes and handed to ResetOperations, which does the removal.
 */
package com.talbero.ecn4.xmlrdt.states.exit;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This will clear out the scope listener.
 */
public final class ClearAwaitStateExit
        implements IStateExit {

  /**
   * Returns false for a self transition and true after the listener has been removed.
   */
  @Override
  public boolean process(@NotNull StateId inFrom, @NotNull StateId inTo,
                         @NotNull IStateContext inStateContext) {

    //if staying in the same state then do not remove the listener
    if (inFrom.getName().equals(inTo.getName())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Do not remove the scope listener when transitioning from %s to %s", inFrom.getName(), inTo.getName()));
      }
      // By the IStateExit contract, false halts all further execution for this transition.
      return false;
    }

    // The cast assumes the ECN4_CONTEXT attribute holds an IEcn4Context; any other type throws
    // ClassCastException.
    IEcn4Context context = (IEcn4Context) inStateContext.getAttribute(StateAttributeKey.ECN4_CONTEXT);
    ResetOperations resetOperations = new ResetOperations(context);
    resetOperations.removeAwaitListener(inStateContext);

    return true;
  }

  @Override
  public void init() {

  }

  @NotNull
  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @NotNull
  @Override
  public String toLogString() {
    return getName();
  }

  @Override
  public void setLocale(@NotNull final Locale inLocale) {
    //NOOP
  }

  private static final Logger LOGGER = Logger.getLogger(ClearAwaitStateExit.class);

}
