package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateTransition;
import com.talbero.ecn4.xmlrdt.states.StateTransitionId;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The specified "to" state must equal the "from" state of some earlier transition in the history.
 */
public final class IsToStateEqualToPreviousFromStateCondition extends AbstractStateTransitionCondition {

  @Override
  public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
    final List<StateTransition> transitionHistory = inStateContext.getStateTransitionHistory();
    return isPreviousFromStateFound(transitionHistory, inTo);
  }

  /*
   * Looks back through the history for a "from" matching the target "to" state,
   * ignoring transitions triggered by an ANY event.
   */

  private boolean isPreviousFromStateFound(@NotNull final List<StateTransition> inHistory, @NotNull final StateId inTo) {
    // Scans from the newest entry down to index 0. Unlike the previous-state conditions,
    // self-transitions are not skipped, so a self-transition whose "from" equals inTo still
    // matches. An empty history yields false.
    for (int startIndex = inHistory.size(); startIndex > 0; startIndex--) {
      StateTransition stateTransition = inHistory.get(startIndex - 1);
      if (!StateTransitionId.ANY.equals(stateTransition.getEventId())) {
        if (inTo.equals(stateTransition.getFrom())) {
          return true;
        }
      }
    }
    return false;
  }
}
