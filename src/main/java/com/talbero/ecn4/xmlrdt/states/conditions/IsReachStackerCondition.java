/*
 * Transition condition that passes the transition and state context to the inherited four-argument
 * accept with CheKind.REACHSTACKER, so the shared CHE-type check runs against the reach-stacker
 * kind.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsReachStackerCondition extends AbstractCheTypeTransitionCondition {

  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    return accept(inFrom,inTo,inStateContext, CheKind.REACHSTACKER);
  }
}
