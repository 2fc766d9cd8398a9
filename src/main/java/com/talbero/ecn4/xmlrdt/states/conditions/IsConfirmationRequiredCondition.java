/*
 * Decides whether void-slot confirmation is required by testing a fixed sequence of payload
 * conditions against the lifted work instruction keys, the reported and planned payload views and
 * their difference. The first condition that matches decides the result: the no-payload condition
 * gives true, every other condition gives false, and true is returned when none matches. Every
 * sub-condition gets exactly the same arguments, so their order alone settles overlaps. For
 * instance, a payload matching both the TBD-unit and the no-payload condition gets false, because
 * TBD-unit is tested first.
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
 * Returns true if void slot confirmation  is required
 * This condition evaluates the difference between the lifted planned work instructions and the reported
 * payload in the message.
 * <blockquote><pre>
 * 1. if the TBD unit planned payload condition does match return FALSE
 * 2. if IsNoPayloadCondition does match  return TRUE
 * 3. if IsPlannedPayloadCondition does match return FALSE
 * 4. if IsSimilarPayloadCondition does match return FALSE
 * 5. if IsPartialPayloadCondition does match return FALSE
 * 6. if IsSwappablePayloadCondition does match return FALSE
 * 7. if IsReducedPayloadCondition does match return FALSE
 * 8. if IsMixedPayloadCondition does match return FALSE
 * 9. if IsUnplannedPayloadCondition does match return FALSE
 * 10. otherwise return TRUE
 * </pre></blockquote>
 */
public class IsConfirmationRequiredCondition extends AbstractLiftStateTransitionCondition {


    /**
     * The inLiftedWIKeys map is only passed on and logged here; all the actual comparison happens
     * inside the delegated conditions.
     */
    @Override
    public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys, @NotNull XmlRdtPayloadView inReported, @NotNull WorkAssignmentPayloadView inPlanned, @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff, @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext, @NotNull StateId inFrom, @NotNull StateId inTo) {


        // This must stay first: a TBD unit planned payload suppresses confirmation even when
        // nothing else was reported.
        if (IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        // This is the only matching condition that yields true; moving it below a false-returning
        // condition would turn an empty payload that also matches that condition into no
        // confirmation.
        if (IS_NO_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is required because %s %s", IS_NO_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return true;
        }

        // From here on, every matching condition returns false, so their relative order changes
        // only which reason is logged, not the result.
        if (IS_PLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_PLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        if (IS_SIMILAR_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_SIMILAR_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        if (IS_PARTIAL_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_PARTIAL_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        if (IS_SWAPPABLE_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_SWAPPABLE_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        if (IS_REDUCED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_REDUCED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        if (IS_MIXED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_MIXED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        // If a new payload shape should skip confirmation, it needs its own condition before the
        // default below, otherwise it falls through to true.
        if (IS_UNPLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Confirmation is not required because %s %s", IS_UNPLANNED_PAYLOAD_CONDITION.toLogString(), inLiftedWIKeys.toString()));
            }
            return false;
        }

        // Reaching this line means no listed condition recognised the lifted payload, so the safer
        // choice of asking for confirmation is taken.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Confirmation is required by default");
        }
        return true;
    }

    /**
     * Returns this class's own logger, so log output from this condition is attributed to
     * IsConfirmationRequiredCondition.
     */
    @Override
    public Logger getLogger() {
        return LOGGER;
    }


    /**
     * Although declared after the methods, this static final field is set during class
     * initialisation, before any instance method can run.
     */
    private static final Logger LOGGER = Logger.getLogger(IsConfirmationRequiredCondition.class);
}
