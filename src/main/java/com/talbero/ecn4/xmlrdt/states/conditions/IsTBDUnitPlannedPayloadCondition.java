/*
 * Accepts a lift transition only when the planned payload holds at least one work instruction and
 * every one of them is dispatched to a TBD unit. The reported view, lifted keys, difference and
 * state arguments are ignored.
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

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsTBDUnitPlannedPayloadCondition extends AbstractLiftStateTransitionCondition {

  private static final Logger LOGGER = Logger.getLogger(IsTBDUnitPlannedPayloadCondition.class);

  @Override
  public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                          @NotNull XmlRdtPayloadView inReported,
                          @NotNull WorkAssignmentPayloadView inPlanned,
                          @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                          @NotNull IStateContext inStateContext,
                          @NotNull IEcn4Context inContext,
                          @NotNull StateId inFrom,
                          @NotNull StateId inTo) {

    Map<XmlRdtJposType, WorkInstruction> plannedPayload = inPlanned.asWIs();
    Collection<WorkInstruction> workInstructions = plannedPayload.values();
    // Without this check an empty plan would pass the loop and return true; here it returns false
    // instead.
    if (workInstructions.isEmpty()) {
      return false;
    }

    // One planned instruction not dispatched to a TBD unit rejects the plan. With three planned
    // instructions of which two are dispatched, the result is false.
    for (WorkInstruction workInstruction : plannedPayload.values()) {
      if (!workInstruction.isDispatchedToTbdUnit()) {
        return false;
      }
    }

    return true;
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }



}
