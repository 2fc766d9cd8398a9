/*
 * Decides whether a lift picked up only part of the planned work. It accepts when every lifted
 * work instruction is planned but at least one planned instruction was left behind, and the lifted
 * positions form a valid payload. Each check returns false as soon as it fails.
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

public class IsReducedPayloadCondition extends AbstractLiftStateTransitionCondition {

  @Override
  public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                          @NotNull XmlRdtPayloadView inReported,
                          @NotNull WorkAssignmentPayloadView inPlanned,
                          @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                          @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext,
                          @NotNull StateId inFrom, @NotNull StateId inTo) {
    // Identical position-to-instruction maps mean the whole plan was lifted, so nothing was
    // reduced.
    if (inLiftedVsPlannedDiff.areEqual()) {
      return false;
    }
    // The same set of instructions at different positions still fails here, because the map
    // difference above only rejects exact position matches.
    if (Sets.newHashSet(inPlanned.asWIKeys().values()).equals(Sets.newHashSet(inLiftedWIKeys.values()))) {
      return false;
    }
    // No shared instruction means the lift has nothing to do with the plan; an empty lift also
    // stops here.
    if (Sets.intersection(Sets.newHashSet(inLiftedWIKeys.values()), Sets.newHashSet(inPlanned.asWIKeys().values())).isEmpty()) {
      return false;
    }
    // Any lifted instruction outside the plan rules the case out; for example, planned {A,B} with
    // lifted {A} passes, while lifted {A,C} returns false.
    if (!Sets.difference(Sets.newHashSet(inLiftedWIKeys.values()), Sets.newHashSet(inPlanned.asWIKeys().values())).isEmpty()) {
      return false;
    }
    // Structure is judged on the lifted jpos positions through the inherited validPayload, not on
    // the instructions.
    if (!validPayload(inLiftedWIKeys.keySet())) {
      return false;
    }
    return true;
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(IsReducedPayloadCondition.class);

}
