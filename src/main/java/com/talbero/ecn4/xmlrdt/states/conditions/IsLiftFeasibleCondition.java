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
 * A condition that checks if a lift is feasible by evaluating a sequence of payload conditions;
 * the first one that matches decides the outcome, otherwise the lift is not feasible.
 */
public class IsLiftFeasibleCondition extends AbstractLiftStateTransitionCondition {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                               @NotNull XmlRdtPayloadView inReported,
                               @NotNull WorkAssignmentPayloadView inPlanned,
                               @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                               @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext, @NotNull StateId inFrom,
                               @NotNull StateId inTo) {

        //If we have CONTAINER ON VESSEL and this is not possible then lift is not feasible
        if (IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION.accept(inFrom, inTo, inStateContext)) {
            // Order matters: these two rejections run before any acceptance, so a swappable or
            // planned payload cannot override them.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is infeasible because %s %s", IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        //If we have a container carry underway by a non TT then lift is not feasible
        if (IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT.accept(inFrom, inTo, inStateContext)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is infeasible because %s %s", IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        //If we have a swappable payload then lift is feasible
        if (IS_SWAPPABLE_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            // A swappable payload is accepted before the mixed check, so a swap that also mixes
            // planned and unplanned units is still feasible.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is feasible because %s %s", IS_SWAPPABLE_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }

        //If we have mix of planned and unplanned payload we assumed lift is not feasible for the current payload
        if (IS_MIXED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            // Mixed payloads are rejected before the TBD-unit, planned, similar, partial and
            // reduced checks can accept them.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is not feasible because %s Planned %s Lifted %s", IS_MIXED_PAYLOAD_CONDITION.toLogString(), inPlanned.asWIKeys(), inLiftedWIKeys.toString()));
            }
            return false;

        }

        //If payload is such that it has an unknown we assumed lift  is feasible at that point
        if (IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            // A TBD-unit payload is accepted before the no-payload check is reached.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is feasible because %s %s", IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }

        //If we have no container at all there is no point in doing a lift
        if (IS_NO_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            // An empty payload is rejected here, so only non-empty payloads reach the planned and
            // later checks.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is not feasible because %s %s", IS_NO_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }


        //If everything lifted was planned that is ok
        if (IS_PLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is feasible because %s %s", IS_PLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }


        //If we have similar container planned vs lifted
        if (IS_SIMILAR_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is feasible because %s %s", IS_SIMILAR_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }

        //If we have partial payload then we assume that we have complied with all conditions up to this point
        if (IS_PARTIAL_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is feasible because %s %s", IS_PARTIAL_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }

        //If we have a reduced payload then lift is feasible
        if (IS_REDUCED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is feasible because %s %s", IS_REDUCED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }

        // When nothing matches, the lift is not feasible.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("By default we assume the lift is not feasible %s", inLiftedWIKeys.toString()));
        }
        //All other conditions we return that lift is not feasible
        return false;

    }

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLiftFeasibleCondition.class);
}
