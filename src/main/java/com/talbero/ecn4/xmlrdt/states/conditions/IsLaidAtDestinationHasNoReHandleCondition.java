/*
 * Accepts a lift transition only when every container the CHE reports carrying was also in the
 * planned payload. It first records the reported container keys in the shared state context
 * through the payload summary, then compares the reported unit keys against the planned unit keys
 * held by that same summary. The summary must already be stored under PAYLOAD_SUMMARY before this
 * runs.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An acceptor for lifts
 */
public class IsLaidAtDestinationHasNoReHandleCondition extends AbstractLiftStateTransitionCondition {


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

        //Get payload summary object for us to use
        PayloadSummary payloadSummary = (PayloadSummary) inStateContext.getRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY);

        // This check runs only when JVM assertions are enabled, so a missing summary is not caught
        // here otherwise.
        assert payloadSummary != null : "payload does not exists";

        // Stores the reported keys in the state context before the comparison, so the keys are
        // recorded whatever the outcome.
        ImmutableBiMap<XmlRdtJposType,AbstractNaturalKey<? extends IDomainObject>> containerPayloadKeys = inReported.asUnitKeys();
        // updating the payload summary with the payloadkeys.
        PayloadSummary.setPayloadContainerKeys(containerPayloadKeys, inStateContext);

        //Check if unplanned container exists in the carried payload
        Sets.SetView<AbstractNaturalKey<? extends IDomainObject>> unplannedContainerNaturalKeys = Sets.difference(
                Sets.newHashSet(inReported.asUnitKeys().values()),
                Sets.newHashSet(payloadSummary.getPlanned().asUnitKeys().values())
        );

        // The planned side comes from the payload summary, not from the inPlanned argument. Both
        // sides become hash sets, so duplicate keys count once. For example, reported {A, B}
        // against planned {A} leaves {B}, and the lift is rejected.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("unplannedContainer are empty? " + unplannedContainerNaturalKeys.isEmpty());
        }
        // Only reported keys missing from the plan matter. Planned keys that were not reported, as
        // in reported {A} and planned {A, B}, still give true.
        return unplannedContainerNaturalKeys.isEmpty();
    }

    /**
     * Gives the base class this class's own logger.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsLaidAtDestinationHasNoReHandleCondition.class);
}
