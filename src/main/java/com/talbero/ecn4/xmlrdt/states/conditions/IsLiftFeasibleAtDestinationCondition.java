/*
 * Accepts a lift only when two inherited conditions both accept it. The lift-feasibility condition
 * runs first. Only if it passes does the at-destination condition run with the same arguments and
 * decide the result.
 */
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
 * An acceptor that checks whether a lift is feasible and the payload is at destination
 */
public class IsLiftFeasibleAtDestinationCondition extends AbstractLiftStateTransitionCondition {

    /**
     *{@inheritDoc}
     */
    @Override
    public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                               @NotNull XmlRdtPayloadView inReported,
                               @NotNull WorkAssignmentPayloadView inPlanned,
                               @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                               @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext, @NotNull StateId inFrom,
                               @NotNull StateId inTo) {
        //Check for lift feasibility
        boolean isLiftFeasible = IS_LIFT_FEASIBLE.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        // An infeasible lift returns false without running the destination check.
        if (!isLiftFeasible) {
            //lift cannot proceed
            return false;
        }
        //Check if payload has been lifted to meet destination requirement
        boolean isAtDestination = IS_AT_DESTINATION_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        // By this point the lift is feasible, so the destination check alone decides the result.
        return isAtDestination;

    }

    /**
     * Gives the base class this class's own logger.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLiftFeasibleAtDestinationCondition.class);
}
