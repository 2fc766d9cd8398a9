/*
 * Accepts a transition only when the CHE status check accepts for WANT_TO_QUIT and the
 * all-ITV-containers-not-carry-underway condition also accepts. Both inner conditions are static
 * instances shared by every use of this class.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public final class IsITVNotCarryingCntrsAndWantToQuitCondition extends AbstractStateTransitionCondition {

  @Override
  public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
    // The && short-circuits, so the container check runs only once the quit status is confirmed.
    return IS_CHE_STATUS_WANT_TO_QUIT_CONDITION.accept(inFrom, inTo, inStateContext, CheStatus.WANT_TO_QUIT) &&
            ALL_ITV_CONTAINERS_ARE_NOT_CARRY_UNDERWAY_CONDITION
                    .accept(inFrom, inTo, inStateContext);
  }

  private static final IsCheStatusWantToQuitCondition IS_CHE_STATUS_WANT_TO_QUIT_CONDITION
          = new IsCheStatusWantToQuitCondition();

  private static final AllITVContainersAreNotCarryUnderWayCondition ALL_ITV_CONTAINERS_ARE_NOT_CARRY_UNDERWAY_CONDITION
          = new AllITVContainersAreNotCarryUnderWayCondition();
  }
