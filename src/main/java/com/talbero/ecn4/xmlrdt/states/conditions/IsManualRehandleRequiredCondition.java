/*
 * Accepts a lift when the no-payload condition holds but the reported view still lists units, a
 * combination that is treated here as needing a manual rehandle.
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

public class IsManualRehandleRequiredCondition extends AbstractLiftStateTransitionCondition {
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
			) {

		// Because of &&, the units test runs only when the no-payload check passes. For example,
		// no-payload true with two reported units gives true, while no-payload true with zero
		// units gives false.
		boolean isNoPayloadCondition = IS_NO_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned,
				inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo) && !inReported.asUnits().isEmpty();

		return isNoPayloadCondition;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger( IsManualRehandleRequiredCondition.class );
}
