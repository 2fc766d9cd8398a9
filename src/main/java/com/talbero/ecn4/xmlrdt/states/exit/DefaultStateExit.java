/*
 * A state exit that does no work and returns true on every call, so exit processing always
 * continues, self transitions included.
 */
package com.talbero.ecn4.xmlrdt.states.exit;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Simply returns true so that the exit operation done on the machine is always completed.
 */
public class DefaultStateExit
        implements IStateExit {

  @Override
  public boolean process(@NotNull StateId inFrom, @NotNull StateId inTo,
                         @NotNull IStateContext inStateContext) throws StateMachineException {
    // The from, to and context arguments are ignored and nothing is read or changed.
    return true;
  }

  @Override
  public void init() {

  }

  @NotNull
  @Override
  public String getName() {
    // The simple name has no package, e.g. "DefaultStateExit".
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


}
