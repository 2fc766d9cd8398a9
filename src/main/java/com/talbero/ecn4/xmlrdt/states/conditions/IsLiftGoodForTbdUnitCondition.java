/*
 * Accepts a lift as good for TBD units when four checks pass in order. The planned payload must be
 * for TBD units. The shared no-payload condition must hold. The plan must not be empty. The
 * reported unit count must not exceed the planned count. Each failed check returns false at once
 * and logs its reason at debug level, so later checks are skipped.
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
 *  Condition for enabling transition to getWi state:
 *  Lifted payload is for TBD unit for reported payload AND
 *  planned container has no payload AND
 *  Number of Lifted payload is equal to or less than planned WI
 *
 */
public class IsLiftGoodForTbdUnitCondition extends AbstractLiftStateTransitionCondition {

    /**
     * Unlike the rehandle condition, the count rule here is "at most" rather than "equal".
     * Example: twins of 2 planned TBD units with 1 container reported passes (1 ≤ 2). 2 reported
     * against 1 planned fails.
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

        // The shared no-payload condition must accept; if it rejects, the transition is refused
        // before any counts are compared.
        final boolean isPlannedEmptyContainer = IS_NO_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);
        if (!isPlannedEmptyContainer) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift is not for tbd units because lifted container has plans %s %s", IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }
        //additional condition .. reported count <= planned count. You cannot lift more if the orig twin was 2 tbds
        final ImmutableMap<XmlRdtJposType,IUnit> plannedContainerMap = inPlanned.asUnits();
        // Without this check, an empty plan with nothing reported would pass the size test as 0 ≤
        // 0 and be accepted.
        if (plannedContainerMap.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Lift does not require merge because there is no planned WIs %s", inLiftedWIKeys.toString()));
            }
            return false;
        }

        final ImmutableMap<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> reportedContainerMap = inReported.asUnitKeys();
        // Sizes are taken from maps keyed by XmlRdtJposType, so this counts occupied positions on
        // each side.
        if (reportedContainerMap.size() > plannedContainerMap.size()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("More containers lifted than planned, cannot create twins %s.", inLiftedWIKeys.toString()));
            }
            return false;
        }

        return true;
    }

    /**
     * Overrides getLogger to return this class's static LOGGER.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLiftGoodForTbdUnitCondition.class);
}
