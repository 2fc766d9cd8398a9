/*
 * Accepts a lift transition when the lifted work instructions sit in different positions from the
 * plan but make up the same set of instructions. doAccept gets the lifted keys by position, the
 * planned payload and their precomputed difference from the lift base class. It also requires
 * validPayload to accept the lifted positions.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Sets;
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
 * A acceptance condition that succeeds if: <ul> <li>We still have a payload that is similar to what the user
 * originally wanted</li> </ul>
 */
public class IsSimilarPayloadCondition extends AbstractLiftStateTransitionCondition {

    @Override
    public boolean doAccept(@NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
        @NotNull final XmlRdtPayloadView inReported,
        @NotNull final WorkAssignmentPayloadView inPlanned,
        @NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
        @NotNull final IStateContext inStateContext,
        @NotNull final IEcn4Context inContext,
        @NotNull final StateId inFrom,
        @NotNull final StateId inTo) {

        // Example: planned position 1 = A, position 2 = B and lifted position 1 = B, position 2 =
        // A give an unequal difference but equal sets {A, B}, so the first two checks pass;
        // lifting only A fails the set comparison. Sets.newHashSet drops order and duplicates.
        return !inLiftedVsPlannedDiff.areEqual() &&
               Sets.newHashSet(inPlanned.asWIKeys().values()).equals(Sets.newHashSet(inLiftedWIKeys.values())) &&
               validPayload(inLiftedWIKeys.keySet());
    }

    /**
     * Supplies this class's logger to the base class.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsSimilarPayloadCondition.class);
}
