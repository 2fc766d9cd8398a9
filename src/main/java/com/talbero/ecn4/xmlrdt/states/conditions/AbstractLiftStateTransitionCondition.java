/*
 * Base for state transition conditions that judge a container lift. accept gathers the request's
 * context, message and payload summary. It hands the lifted keys, reported and planned payloads
 * and their difference to the subclass's doAccept. The payload summary is built once per state
 * context and stored back as a request attribute, so later conditions on the same context reuse
 * it. Swap and lift-versus-plan checks run SwapOperations inside read actions and carry any
 * Ecn4Exception out through the action result. The class also keeps shared static condition
 * instances for the package.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Sets;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkAssignmentSwapState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractLiftStateTransitionCondition extends AbstractStateTransitionCondition {

	@Override
	public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
		IEcn4Context context = (IEcn4Context) inStateContext
				.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		// These asserts only check when the JVM runs with assertions enabled; otherwise a missing
		// attribute carries on as null into the calls below.
		assert (context != null) : "State context does not have a valid CONTEXT attribute";

		XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext
				.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		assert (contextMessage != null) : "State context does not have a valid MESSAGE attribute";

		PayloadSummary payloadSummary = (PayloadSummary) inStateContext
				.getRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY);
		// The first condition to run on a state context creates the summary and stores it under
		// PAYLOAD_SUMMARY; every later accept on that context reads the stored one back.
		if (payloadSummary == null) {
			payloadSummary = PayloadSummary.createPayloadSummary(contextMessage, inStateContext, context);
			inStateContext.setRequestAttribute(StateRequestAttributeKey.PAYLOAD_SUMMARY, payloadSummary);
		}

		// Subclasses see the payload only through these four views, plus the context objects and
		// the from and to states.
		return doAccept(payloadSummary.getLiftedKeys(), payloadSummary.getReported(), payloadSummary.getPlanned(),
				payloadSummary.getLiftedVsPlannedDiff(), inStateContext, context, inFrom, inTo);
	}

	/**
	 * Implemented by each concrete condition. inLiftedVsPlannedDiff is a Guava MapDifference keyed
	 * by position, so entries found only on the lifted side, only on the planned side, or with
	 * differing values can be told apart.
	 */
	public abstract boolean doAccept(
			@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedKeys,
			@NotNull XmlRdtPayloadView inReported,
			@NotNull WorkAssignmentPayloadView inPlanned,
			@NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
			@NotNull IStateContext inStateContext,
			@NotNull IEcn4Context inContext,
			StateId inFrom,
			StateId inTo);
	
	/**
	 * Supplies the subclass's logger, used here for the swap state debug output.
	 */
	public abstract Logger getLogger();

	/**
	 * True only when the given positions exactly equal one of the configurations in
	 * XmlRdtPayloadView.JPOS_CONFIGS. For example, if a configuration is {P1, P2}, then {P1} alone
	 * or {P1, P2, P3} does not match it. Sets.filter yields a live view that is only tested for
	 * emptiness.
	 */
	static boolean validPayload(Set<XmlRdtJposType> inPositions) {
		return !Sets.filter(XmlRdtPayloadView.JPOS_CONFIGS, new Predicate<EnumSet<XmlRdtJposType>>() {
			@Override
			public boolean apply(@NotNull EnumSet<XmlRdtJposType> inPayloadConfig) {
				return inPositions.equals(inPayloadConfig);
			}
		}).isEmpty();

	}

	/**
	 * Returns true when checkForSwapOnLift yields a state that isSwappable accepts. An
	 * Ecn4Exception from the check is stored with setException and surfaces through
	 * throwExceptionIfExists after execute. A null state counts as not swappable.
	 */
	protected boolean checkSwappable(@NotNull WorkAssignment inWorkAssignment, @NotNull Collection<WorkInstruction> inNewWorkInstructions, @NotNull IEcn4Context inContext) {
		// process the checks inside a read action
		AbstractAction<WorkAssignmentSwapState> readAction = new AbstractReadAction<WorkAssignmentSwapState>(inContext) {
			@Override
			protected void run(ActionResult<WorkAssignmentSwapState> inResult) {
				SwapOperations swpOperations = new SwapOperations(inContext);
				try {
					WorkAssignmentSwapState waState = swpOperations.checkForSwapOnLift(inWorkAssignment, inNewWorkInstructions);
					if (getLogger().isDebugEnabled()) {
						getLogger().debug(String.format("WorkAssignment %s Swap State %s", inWorkAssignment.toLogString(), waState));
					}
					inResult.setResultValue(waState);
				}
				catch (Ecn4Exception e) {
					inResult.setException(e);
				}
			}
		};
		ActionResult<WorkAssignmentSwapState> result = readAction.execute();
		result.throwExceptionIfExists();
		WorkAssignmentSwapState waSwapState = result.getResultValue();
		return waSwapState != null && WorkAssignmentSwapState.isSwappable(waSwapState);
	}
	
	/**
	 * Uses the same read-action pattern as checkSwappable, but returns checkForLiftVsPlan's
	 * verdict directly.
	 */
	protected boolean checkLiftedVsPlanned(@NotNull WorkAssignment inWorkAssignment, @NotNull Collection<WorkInstruction> inNewWorkInstructions, @NotNull IEcn4Context inContext) {
		// process the checks inside a read action
		AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
			@Override
			protected void run(ActionResult<Boolean> inResult) {
				SwapOperations swpOperations = new SwapOperations(inContext);
				try {
					inResult.setResultValue(swpOperations.checkForLiftVsPlan(inWorkAssignment, inNewWorkInstructions));
				}
				catch (Ecn4Exception e) {
					inResult.setException(e);
				}
			}
		};
		ActionResult<Boolean> result = readAction.execute();
		result.throwExceptionIfExists();
		return result.getResultValue();
	}

	/**
	 * Single shared instances of the condition classes, created when this class is initialised and
	 * visible across the package, so code there can use them without creating its own.
	 */
	static final IsTBDUnitPlannedPayloadCondition IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION = new IsTBDUnitPlannedPayloadCondition();
	static final IsTBDUnitLiftedPayloadCondition IS_TBDUNIT_LIFTED_PAYLOAD_CONDITION = new IsTBDUnitLiftedPayloadCondition();
	static final IsPlannedPayloadCondition IS_PLANNED_PAYLOAD_CONDITION = new IsPlannedPayloadCondition();
	static final IsSimilarPayloadCondition IS_SIMILAR_PAYLOAD_CONDITION = new IsSimilarPayloadCondition();
	static final IsPartialPayloadCondition IS_PARTIAL_PAYLOAD_CONDITION = new IsPartialPayloadCondition();
	static final IsSwappablePayloadCondition IS_SWAPPABLE_PAYLOAD_CONDITION = new IsSwappablePayloadCondition();
	static final IsReducedPayloadCondition IS_REDUCED_PAYLOAD_CONDITION = new IsReducedPayloadCondition();
	static final IsMixedPayloadCondition IS_MIXED_PAYLOAD_CONDITION = new IsMixedPayloadCondition();
	static final IsUnplannedPayloadCondition IS_UNPLANNED_PAYLOAD_CONDITION = new IsUnplannedPayloadCondition();
	static final IsNoPayloadCondition IS_NO_PAYLOAD_CONDITION = new IsNoPayloadCondition();
	static final IsAtDestinationCondition IS_AT_DESTINATION_CONDITION = new IsAtDestinationCondition();
	static final IsManualRehandleRequiredCondition IS_MANUAL_REHANDLE_REQUIRED = new IsManualRehandleRequiredCondition();
	static final IsLiftFeasibleCondition IS_LIFT_FEASIBLE = new IsLiftFeasibleCondition();
	static final IsLiftedCountMatchPlannedButNotValidatedCondition IS_LIFTED_COUNT_MATCH_BUT_NOT_VALIDATED = new IsLiftedCountMatchPlannedButNotValidatedCondition();
  static final IsLiftGoodForTbdUnitCondition IS_LIFT_GOOD_FOR_TBD_UNIT = new IsLiftGoodForTbdUnitCondition();
  static final IsContainerCarryUnderwayByNonTTCondition IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT = new IsContainerCarryUnderwayByNonTTCondition();
  static final IsContainerOnVesselMoveNotAllowedCondition IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION = new IsContainerOnVesselMoveNotAllowedCondition();
}
