package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A acceptance condition that succeeds if: <ul> <li>What was lifted is exactly the planned payload: the
 * same work instructions at the same job positions</li> </ul>
 */
public class IsPlannedPayloadCondition extends AbstractLiftStateTransitionCondition {

    /**
     * Accepts only a non-empty lift whose positions and work instructions equal the plan.
     */
    @Override
    public boolean doAccept(@NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
        @NotNull final XmlRdtPayloadView inReported,
        @NotNull final WorkAssignmentPayloadView inPlanned,
        @NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
        @NotNull final IStateContext inStateContext,
        @NotNull final IEcn4Context inContext,
        @NotNull final StateId inFrom,
        @NotNull final StateId inTo) {

        // areEqual is true for two empty maps, so the isEmpty check stops an empty lift from
        // matching an empty plan. Plan {FWD: wi1, AFT: wi2} passes only with exactly that lift;
        // lifting only FWD fails.
        return !inLiftedWIKeys.isEmpty() && inLiftedVsPlannedDiff.areEqual();
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsPlannedPayloadCondition.class);
}
