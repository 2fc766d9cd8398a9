/*
 * A lift-transition condition: its doAccept receives the lifted work-instruction keys, the
 * reported and planned payload views and the difference between the lifted and planned maps. It
 * accepts only when the reported units are entirely outside the plan. getLogger exposes this
 * class's logger through the base class's accessor.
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

public class IsUnplannedPayloadCondition extends AbstractLiftStateTransitionCondition {

	@Override
	public boolean doAccept(@NotNull final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys, @NotNull final XmlRdtPayloadView inReported,
      @NotNull final WorkAssignmentPayloadView inPlanned, @NotNull final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff, @NotNull final IStateContext inStateContext,
      @NotNull final IEcn4Context inContext, @NotNull final StateId inFrom, @NotNull final StateId inTo) {
		// All four checks must hold: the lifted and planned maps differ; the reported and planned
		// unit-key sets share no element; at least one reported unit is not planned; and the
		// inherited validPayload accepts the reported position keys. Together, the second and
		// third checks mean the reported set is non-empty and disjoint from the plan. Example:
		// reported {u3} against planned {u1, u2} passes both, so the result then depends on the
		// map difference and on validPayload.
		return !inLiftedVsPlannedDiff.areEqual()
           && Sets.intersection(Sets.newHashSet(inReported.asUnitKeys().values()), Sets.newHashSet(inPlanned.asUnitKeys().values())).isEmpty() //no intersection between planned and reported
           && !Sets.difference(Sets.newHashSet(inReported.asUnitKeys().values()), Sets.newHashSet(inPlanned.asUnitKeys().values())).isEmpty() //reported contains units that are not planned
           && validPayload(inReported.asUnitKeys().keySet());
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(IsUnplannedPayloadCondition.class);
}
