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
 * A acceptance condition that succeeds if: <ul> <li>Part of the planned payload was lifted at its planned
 * job positions and the rest is still to be lifted, e.g. the FWD container of a planned FWD/AFT
 * twin</li> </ul>
 */
public class IsPartialPayloadCondition extends AbstractLiftStateTransitionCondition {

    /**
     * Accepts a non-empty lift whose every position holds the planned work instruction while some
     * planned positions were not lifted. Such a part of a twin is never a valid payload layout by itself,
     * which is what sets it apart from a reduced payload.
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

        // With the lifted map on the left of the diff, this requires three things. No position is
        // lifted outside the plan, no lifted position holds another work instruction, and at least
        // one planned position is not lifted. For example, plan {FWD: wi1, AFT: wi2} with lift
        // {FWD: wi1} passes; a lift of {FWD: wi2}, or an empty lift, fails.
        return !inLiftedWIKeys.isEmpty() &&
               inLiftedVsPlannedDiff.entriesOnlyOnLeft().isEmpty() &&
               inLiftedVsPlannedDiff.entriesDiffering().isEmpty() &&
               !inLiftedVsPlannedDiff.entriesOnlyOnRight().isEmpty();
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsPartialPayloadCondition.class);
}
