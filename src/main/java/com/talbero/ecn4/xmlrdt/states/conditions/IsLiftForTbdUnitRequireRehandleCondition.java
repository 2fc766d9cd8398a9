/*
 * Decides whether a lift against TBD units should be rehandled. It runs four checks in a fixed
 * order and stops at the first failure, logging the reason at debug level. The planned payload
 * must be for TBD units and must not be empty. The reported unit count must equal the planned
 * count. The lifted payload must not consist only of TBD units.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Condition for enabling transition from getWi to pickTbdUnit state:
 *  Lifted payload is for TBD unit for reported payload AND
 *  Number of Lifted payload is equal to Planned WI
 *  AND Lifted payload is not TBD units
 *
 */
public class IsLiftForTbdUnitRequireRehandleCondition extends AbstractLiftStateTransitionCondition {

    /**
     * Returns true only when every check passes. Later shared conditions are never invoked once an
     * earlier one rejects. Example: 2 planned TBD units, 2 reported unit keys and a lifted payload
     * that is not all TBD units gives true; 1 reported key against the same plan gives false at
     * the count check.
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

        // If isTbdUnitPlannedPayload is false, the transition is rejected
        final boolean isLiftForTbdUnit = IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys,
                inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        if (!isLiftForTbdUnit) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is not for tbd units because %s %s", IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        // If the lift has no planned work instructions, then no rehandle is required
        final ImmutableMap<XmlRdtJposType,IUnit> plannedContainerMap = inPlanned.asUnits();
        // The count comparison below cannot catch an empty plan on its own: with 0 planned and 0
        // reported the sizes would match, so this check is what rejects that case.
        if (plannedContainerMap.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift does not require merge because there is no planned WIs %s", inLiftedWIKeys.toString()));
            }
            return false;
        }

        // If the number lifted differs from the number planned, then no rehandle is required
        final ImmutableMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> reportedContainerMap = inReported.asUnitKeys();
        // Both sizes count entries keyed by XmlRdtJposType, so this compares occupied positions. A
        // single lifted container against planned twins (1 vs 2) fails here, and so does 2 lifted
        // against 1 planned.
        if (reportedContainerMap.size() != plannedContainerMap.size()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift does not require merge There is a mismatch of planned vs reported %s.", inLiftedWIKeys.toString()));
            }
            return false;
        }

        // This shared condition has the opposite sense to the first one: a true result here
        // rejects the transition.
        final boolean isLiftPayloadOnlyForTbdUnits = IS_TBDUNIT_LIFTED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys,
                inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        if (isLiftPayloadOnlyForTbdUnits) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("WIs lifted are TBD units - don't rehandle %s %s", IS_TBDUNIT_LIFTED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        // Reaching this line means the plan is for TBD units, is non-empty, matches the reported
        // count position for position, and the lift is not TBD-only.
        return true;
    }

    /**
     * Overrides getLogger to return this class's static LOGGER.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLiftForTbdUnitRequireRehandleCondition.class);
}
