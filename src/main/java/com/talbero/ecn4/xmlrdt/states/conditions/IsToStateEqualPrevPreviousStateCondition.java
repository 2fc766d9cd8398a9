/*
 * Accepts a transition only when its target equals the state the machine was in two real state
 * changes ago. It finds that state by walking the context's transition history from newest to
 * oldest, skipping self-loops and transitions whose event is ANY. With fewer than two such
 * changes, the lookup yields null and the condition rejects.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateTransition;
import com.talbero.ecn4.xmlrdt.states.StateTransitionId;

import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsToStateEqualPrevPreviousStateCondition extends AbstractStateTransitionCondition {

  @Override
  public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
    final List<StateTransition> transitionHistory = inStateContext.getStateTransitionHistory();
    final StateId prevPrevState = getXPreviousState(transitionHistory, 2);
    return inTo.equals(prevPrevState);
  }

  @Nullable
  private StateId getXPreviousState(@NotNull final List<StateTransition> inHistory, int inNumberBack) {
    int howFarBack = 0;
    // Starting the iterator at size() puts it after the last element, so previous() returns the
    // newest transition first, and an empty history returns null at once. Example: for history
    // [A→B, B→B, B→C], B→C counts 1, B→B is skipped as a self-loop, and A→B counts 2, so A is
    // returned.
    ListIterator<StateTransition> iterator = inHistory.listIterator(inHistory.size());
    while (iterator.hasPrevious()) {
      StateTransition stateTransition = iterator.previous();
      if (!stateTransition.getFrom().equals(stateTransition.getTo()) && !StateTransitionId.ANY.equals(stateTransition.getEventId())) {
        howFarBack++;
        if (howFarBack == inNumberBack) {
          return stateTransition.getFrom();
        }
      }
    }
    return null;
  }
}
