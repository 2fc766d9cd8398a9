/*
 * Classifies a lift as a rehandle when the crane reports units that belong to none of the planned
 * units. It first rejects infeasible lifts using two shared condition constants. It then compares
 * the reported and planned unit-key sets and checks payload structure on the reported positions.
 * Finally it excludes TBD-unit payloads by delegating to the TBD condition. Each rejection is
 * logged at debug level with the lifted WI keys and returns false at once; only a lift that passes
 * every check returns true.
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

/**
 * Check to determine if the lifted payload is a rehandle payload.  This is formed using the following
 * steps:
 * <p>
 * 1.  The lift is not infeasible (vessel move not allowed, or carry underway by a non-TT).
 * 2.  Lifted vs Planned payload is not equal.
 * 3.  Reported units share no unit with the planned units, and add units not planned.
 * 4.  Validate the payload structure is according to 20',40'/ 20',20' etc.
 * 5.  If it is TBD payload, then not rehandle payload.
 */
public class IsRehandlePayloadCondition extends AbstractLiftStateTransitionCondition {


  @Override
  public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                          @NotNull XmlRdtPayloadView inReported,
                          @NotNull WorkAssignmentPayloadView inPlanned,
                          @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                          @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext,
                          @NotNull StateId inFrom, @NotNull StateId inTo) {

    // Feasibility is tested before any payload comparison, so an infeasible lift is never classed
    // as a rehandle.
    if (IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION.accept(inFrom, inTo, inStateContext)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Lift is infeasible because %s %s",
            IS_CONTAINER_ON_VESSEL_MOVE_NOT_ALLOWED_CONDITION.toLogString(), inLiftedWIKeys.toString()));
      }
      return false;
    }

    // Uses the three-argument accept, so this check reads only the transition and the state
    // context, not the payload views.
    if (IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT.accept(inFrom, inTo, inStateContext)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Lift is infeasible because %s %s",
            IS_CONTAINER_CARRY_UNDERWAY_BY_NON_TT.toLogString(), inLiftedWIKeys.toString()));
      }
      return false;
    }

    // A lift that matches the plan position for position is a normal lift, not a rehandle.
    if (inLiftedVsPlannedDiff.areEqual()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Is not a rehandle, because lifted vs planned are equal %s ",
            inLiftedWIKeys.toString()));
      }
      return false;
    }
    // This compares unit keys, not WI keys; a single reported unit that was also planned rules out
    // a rehandle.
    if (!Sets.intersection(Sets.newHashSet(inReported.asUnitKeys().values()),
        Sets.newHashSet(inPlanned.asUnitKeys().values())).isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Is not a mixed payload, because hash sets are equal %s ",
            inLiftedWIKeys.toString()));
      }
      return false;
    }
    // After the empty-intersection check above, this difference is empty only when nothing was
    // reported, so an empty reported payload is rejected here.
    if (Sets.difference(Sets.newHashSet(inReported.asUnitKeys().values()),
        Sets.newHashSet(inPlanned.asUnitKeys().values())).isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Is not a rehandle payload because of difference between planned and reported %s ",
            inLiftedWIKeys.toString()));
      }
      return false;
    }

    if (inReported.asUnitKeys().values().equals(inPlanned.asWIKeys().values())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Is not a rehandle payload because reported keys match %s ",
            inLiftedWIKeys.toString()));
      }
      return false;
    }
    // Structure is judged on the reported positions, unlike the reduced-payload condition, which
    // uses the lifted positions.
    if (!validPayload(inReported.asUnitKeys().keySet())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Is not a rehandle payload because its an invalid payload %s ",
            inLiftedWIKeys.toString()));
      }
      return false;
    }
    // Calls the TBD condition's doAccept with the same arguments, so it works on the same lifted
    // keys and precomputed diff.
    if (IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned,
        inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Is not a rehandle payload because it is for TBD units %s %s",
            IS_TBDUNIT_PLANNED_PAYLOAD_CONDITION.toLogString()
            , inLiftedWIKeys.toString()));
      }
      return false;
    }
    // Reached only when every earlier check has passed.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("By default, it must be a rehandle payload %s", inLiftedWIKeys.toString()));
    }
    return true;
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(IsRehandlePayloadCondition.class);
}
