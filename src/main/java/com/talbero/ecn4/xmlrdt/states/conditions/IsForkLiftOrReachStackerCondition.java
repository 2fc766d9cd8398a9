/*
 * Accepts a transition when the CHE is either a fork or a reach stacker, reusing the two
 * single-kind conditions.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

public class IsForkLiftOrReachStackerCondition extends AbstractCheTypeTransitionCondition {
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        // The check short-circuits: the reach-stacker check runs only when the fork check has
        // returned false.
        return IS_FORK_CONDITION.accept(inFrom, inTo, inStateContext) || IS_REACH_STACKER_CONDITION.accept(inFrom, inTo, inStateContext);
    }

    private static final IsForkCondition IS_FORK_CONDITION = new IsForkCondition();
    private static final IsReachStackerCondition IS_REACH_STACKER_CONDITION = new IsReachStackerCondition();
}
