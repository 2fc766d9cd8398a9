/*
 * A transition handler that passes each phase straight to the event it is given, adding no checks,
 * logging or exception handling. A StateMachineException thrown by an event therefore reaches the
 * caller unchanged. The pre, perform, post order is kept by the caller, not here. It has no
 * fields, so one instance can serve any number of transitions.
 */
package com.talbero.ecn4.xmlrdt.states.handlers;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.post.IStateTransitionPostEvent;
import com.talbero.ecn4.xmlrdt.states.pre.IStateTransitionPreEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * This is a simple method to delegate to the events themselves.
 */
public final class DefaultStateTransitionHandler
        implements IStateTransitionHandler {

  @Override
  public void preProcess(@NotNull IStateTransitionPreEvent inTransitionPreEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
    // The from, to and context arguments are forwarded as received, without checks.
    inTransitionPreEvent.preProcess(inFrom, inTo, inStateContext);
  }

  @Override
  public void perform(@NotNull IStateTransitionEvent inTransitionEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
    // Any StateMachineException from perform propagates to the caller.
    inTransitionEvent.perform(inFrom, inTo, inStateContext);
  }

  @Override
  public void postProcess(@NotNull IStateTransitionPostEvent inTransitionPostEvent, @NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
    // Nothing is done after the post event returns.
    inTransitionPostEvent.postProcess(inFrom, inTo, inStateContext);
  }

  /**
   * No setup is needed because the handler keeps no state.
   */
  @Override
  public void init() {

  }

  @NotNull
  @Override
  public String getName() {
    // Unlike the exit classes, which use the simple name, this returns the fully qualified name,
    // e.g. "com.talbero.ecn4.xmlrdt.states.handlers.DefaultStateTransitionHandler".
    return this.getClass().getCanonicalName();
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
