package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link IStateTransitionCondition} that checks for Lane is already known by the payload
 */
public class IsLaneInfoKnownCondition extends AbstractStateTransitionCondition {

    /**
     * A single shared instance is reused for every call, so it must keep no per-call state.
     */
    private static final IsLaneInfoUnknownCondition IS_LANE_INFO_UNKNOWN_CONDITION = new IsLaneInfoUnknownCondition();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {

        //If not unknown then it is known ;)
        return !IS_LANE_INFO_UNKNOWN_CONDITION.accept(inFrom, inTo, inStateContext);
    }
}
