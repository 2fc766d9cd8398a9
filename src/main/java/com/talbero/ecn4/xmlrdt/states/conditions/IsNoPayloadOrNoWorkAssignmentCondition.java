/*
 * Lift transition condition that accepts in either of two cases: the reported payload has units
 * but no work instructions, or the planned payload has no work assignment. It reuses a shared
 * IsNoPayloadCondition for the work-instruction test and adds the units check itself.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsNoPayloadOrNoWorkAssignmentCondition extends AbstractLiftStateTransitionCondition {

    /**
     * One static instance serves every call; its doAccept reads only the reported payload.
     */
    private static final IsNoPayloadCondition IS_NO_PAYLOAD_CONDITION = new IsNoPayloadCondition();

    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    @Override
    public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                            @NotNull XmlRdtPayloadView inReported,
                            @NotNull WorkAssignmentPayloadView inPlanned,
                            @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                            @NotNull IStateContext inStateContext,
                            @NotNull IEcn4Context inContext,
                            @NotNull StateId inFrom,
                            @NotNull StateId inTo) {

        // Example: no reported work instructions with two reported units gives true, while no work
        // instructions and no units gives false for this part.
        boolean isNoPayloadCondition = IS_NO_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext,
                inContext, inFrom, inTo) && !inReported.asUnits().isEmpty();

        WorkAssignment workAssignment = inPlanned.getWorkAssignment();
        // A missing work assignment is enough to accept, whatever the payload.
        return isNoPayloadCondition || workAssignment == null;
    }

    private static final Logger LOGGER = Logger.getLogger(IsNoPayloadOrNoWorkAssignmentCondition.class);
}
