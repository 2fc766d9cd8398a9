/*
 * Classifies a lift as a mixed payload, meaning the lifted work instructions overlap the planned
 * ones but also include some that are not planned. A series of guards each return false with a
 * debug line. They reject a lift whose map equals the plan, whose key set equals the plan's, that
 * shares nothing with the plan, that adds nothing to it, or whose job positions fail validPayload.
 * Only if every guard passes is the payload mixed.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Sets;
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

public class IsMixedPayloadCondition extends AbstractLiftStateTransitionCondition {
	@Override
	public boolean doAccept(
			@NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
			@NotNull final XmlRdtPayloadView inReported,
			@NotNull final WorkAssignmentPayloadView inPlanned,
			@NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
			@NotNull final IStateContext inStateContext,
			@NotNull final IEcn4Context inContext,
			@NotNull final StateId inFrom,
			@NotNull final StateId inTo
			){

		// areEqual compares job positions as well as values, so this catches the exact-match case
		// before the set-based checks, which ignore position.
		if(inLiftedVsPlannedDiff.areEqual()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Is not a mixed payload, because lifted vs planned are equal %s ", inLiftedWIKeys.toString()));
			}

			return false;
		}

		// The same work instructions lifted into different job positions end here.
		if(Sets.newHashSet(inPlanned.asWIKeys().values()).equals(Sets.newHashSet(inLiftedWIKeys.values()))) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Is not a mixed payload, because hash sets are equal %s ", inLiftedWIKeys.toString()));
			}

			return false;
		}

		// For example, with lifted {W1, W3} and planned {W1, W2}, the intersection {W1} is
		// non-empty and the difference {W3} is non-empty, so the payload goes on to validPayload.
		if(Sets.intersection(Sets.newHashSet(inLiftedWIKeys.values()),
				Sets.newHashSet(inPlanned.asWIKeys().values())).isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Is not a mixed payload because the intersection set is empty %s ", inLiftedWIKeys.toString()));
			}

			return false;
		}

		// A lifted set that is wholly contained in the planned set, such as fewer lifts than
		// planned, is not mixed.
		if(Sets.difference(Sets.newHashSet(inLiftedWIKeys.values()),
				Sets.newHashSet(inPlanned.asWIKeys().values())).isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Is not a mixed payload because the difference set is empty %s ", inLiftedWIKeys.toString()));
			}

			return false;
		}

		// validPayload judges only the job positions that the lifted work instructions occupy, not
		// the work instructions themselves.
		if(!validPayload(inLiftedWIKeys.keySet())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Is not a mixed payload because its an invalid payload %s ", inLiftedWIKeys.toString()));
			}

			return false;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("By default, it must be a mixed payload %s", inLiftedWIKeys.toString()));
		}
		return true;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger( IsMixedPayloadCondition.class );

}
