/*
 * Handles a partial lift. The base class hands doPerform the lifted work-instruction keys, the
 * reported and planned payloads and their difference, and none of these are used here. doPerform
 * only writes two info logs and stores the context under the CONTEXT request attribute. getLogger
 * gives the base class this class's logger.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Process partial lift events.
 */
public final class PartialLiftTransitionEvent extends BaseLiftContainerTransitionEvent {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doPerform(@NotNull final StateId inTo,
                             @NotNull final StateId inFrom,
                             @NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                             @NotNull final XmlRdtPayloadView inReported,
                             @NotNull final WorkAssignmentPayloadView inPlanned,
                             @NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                             @NotNull final IStateContext inStateContext,
                             @NotNull final IEcn4Context inContext) {
        LOGGER.info("Perform Partial Lift");

        LOGGER.info("Handle Partial Lift");
        // Storing the context as a request attribute lets later transitions in the same request
        // read it through getRequestAttribute; the notify transitions above throw
        // IllegalArgumentException when it is missing.
        inStateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(PartialLiftTransitionEvent.class);
}
