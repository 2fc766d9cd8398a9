/*
 * Passes PowDispatchMode.AUTO to the inherited four-argument accept and returns that result
 * unchanged.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * Guard condition for verifying the Auto Dispatch.
 */
public final class IsAutoDispatchCondition extends AbstractDispatchModeTransitionCondition {
  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    return accept(inFrom, inTo, inStateContext, PowDispatchMode.AUTO);
  }
}
