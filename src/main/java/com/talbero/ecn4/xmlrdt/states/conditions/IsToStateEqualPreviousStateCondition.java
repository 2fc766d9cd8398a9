/*
 * Compares the target state with a single state looked up from the context's transition history,
 * and accepts only on a match. The lookup walks that history from newest to oldest and stops at
 * the first transition that qualifies. With no qualifying transition it returns null, and
 * inTo.equals(null) is false under the Object.equals contract, so the condition rejects.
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

/**
 * The specified "to" state must equal the "from" state of the latest transition in the history
 * that changed state and was not triggered by an <code>ANY</code> event.
 */
public final class IsToStateEqualPreviousStateCondition extends AbstractStateTransitionCondition {

  @Override
  public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
    final List<StateTransition> transitionHistory = inStateContext.getStateTransitionHistory();
    final StateId previousState = getPreviousState(transitionHistory);
    return inTo.equals(previousState);
  }

  @Nullable
  private StateId getPreviousState(@NotNull final List<StateTransition> inHistory) {
    // The iterator starts at size() so that previous() yields the newest entry first. Example: for
    // history [A→B, B→C, C→C], C→C is skipped as a self-loop and B→C returns B, so only a target
    // of B is accepted.
    ListIterator<StateTransition> iterator = inHistory.listIterator(inHistory.size());
    while (iterator.hasPrevious()) {
      StateTransition stateTransition = iterator.previous();
      if (!stateTransition.getFrom().equals(stateTransition.getTo()) && !StateTransitionId.ANY.equals(stateTransition.getEventId())) {
        return stateTransition.getFrom();
      }
    }
    return null;
  }
}
