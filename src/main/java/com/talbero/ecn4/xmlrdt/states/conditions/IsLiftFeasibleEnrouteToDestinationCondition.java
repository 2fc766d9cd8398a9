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
 * This class helps determine situations where lifted WIs should be considered for laying.
 *  Accepted when: Lifted satisfies criteria for checking if lift is good && not yet at destination
 *  - Location (Not AtDestination): not yet arrived at destination
 *  - Modification criteria (Feasible)
 */
public class IsLiftFeasibleEnrouteToDestinationCondition extends AbstractLiftStateTransitionCondition {

    /**
     * Accepts only when the lift passes the feasibility check and the equipment has not yet
     * reached its destination; both checks see the same inputs.
     */
    @Override
    public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
            @NotNull XmlRdtPayloadView inReported,
            @NotNull WorkAssignmentPayloadView inPlanned,
            @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
            @NotNull IStateContext inStateContext,
            @NotNull IEcn4Context inContext,
            @NotNull StateId inFrom,
            @NotNull StateId inTo) {

        // If unit modification is not feasible, the transition is rejected
        boolean isLiftFeasible = IS_LIFT_FEASIBLE.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        // Feasibility is checked first so an infeasible lift is rejected without running the
        // destination check.
        if (!isLiftFeasible) {
            return false;
        }

        boolean isAtDestination = IS_AT_DESTINATION_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        // Negated because this condition covers lifts still on the way; a lift already at its
        // destination is handled by another condition.
        return !isAtDestination;
    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLiftFeasibleEnrouteToDestinationCondition.class);
}
