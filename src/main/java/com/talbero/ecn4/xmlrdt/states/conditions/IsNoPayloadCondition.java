/*
 * Lift transition condition that accepts when the reported payload contains no work instructions.
 * The planned payload, the lifted keys, their difference and the state data all go unused.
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

public class IsNoPayloadCondition extends AbstractLiftStateTransitionCondition {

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
        // Only the reported work instructions are checked, so reported units without work
        // instructions still count as no payload here.
        return inReported.asWIs().isEmpty();
    }

    private static final Logger LOGGER = Logger.getLogger(IsNoPayloadCondition.class);
}
