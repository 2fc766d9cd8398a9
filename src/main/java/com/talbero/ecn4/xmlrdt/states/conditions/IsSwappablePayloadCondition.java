/*
 * Decides, for a lift transition, whether the work instructions a machine reports having lifted
 * may replace its planned work assignment. The base class calls doAccept with the lifted keys by
 * position, the reported and planned payload views, and the difference between lifted and planned.
 * Acceptance needs that difference to be non-empty and the lifted positions to pass the inherited
 * validPayload check. A planned payload with no work assignment, or an empty reported payload, is
 * accepted at once. Otherwise any overlap between planned and lifted keys must pass
 * checkLiftedVsPlanned, and the inherited checkSwappable gives the final answer.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsSwappablePayloadCondition extends AbstractLiftStateTransitionCondition {

  private static final Logger LOGGER = Logger.getLogger(IsSwappablePayloadCondition.class);

  @Override
  public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                          @NotNull XmlRdtPayloadView inReported,
                          @NotNull WorkAssignmentPayloadView inPlanned,
                          @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                          @NotNull IStateContext inStateContext,
                          @NotNull IEcn4Context inContext,
                          @NotNull StateId inFrom,
                          @NotNull StateId inTo) {

    // An equal difference means the lift already matches the plan, leaving nothing to swap, so
    // control falls through to the final false.
    if (!inLiftedVsPlannedDiff.areEqual() && validPayload(inLiftedWIKeys.keySet())) {
      Collection<WorkInstruction> workInstructionList = inReported.asWIs().values();
      // Both a missing work assignment and an empty reported list return true here, before any
      // swap check is made.
      if (inPlanned.getWorkAssignment() == null || workInstructionList.isEmpty()) {

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("WorkAssigment for planned %s is null, this job hasn't been dispatched yet %s", inPlanned, Ecn4Util.concatenateLogStrings(inReported.asWIs().values())));
        }

        return true;
      } else if (!Sets.intersection(Sets.newHashSet(inPlanned.asWIKeys().values()),
              Sets.newHashSet(inLiftedWIKeys.values())).isEmpty()) {
        boolean isDeTwin = checkLiftedVsPlanned(inPlanned.getWorkAssignment(),inReported.asWIs().values(),inContext);

        if (!isDeTwin) {

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("WorkAssigment %s for cannot swap with %s %s", inPlanned.getWorkAssignment() != null ? inPlanned.getWorkAssignment().toLogString() : "NULL", Ecn4Util.concatenateLogStrings(inPlanned.asWIs().values()), Ecn4Util.concatenateLogStrings(inReported.asWIs().values())));
          }


          return false;
        }

      }

      // The null work assignment case has already returned, so getWorkAssignment is non-null both
      // here and in the debug message below.
      boolean isSwappable = checkSwappable(inPlanned.getWorkAssignment(),workInstructionList,inContext);
      if (isSwappable) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("WorkAssigment %s is swappable with %s", inPlanned.getWorkAssignment().toLogString(), Ecn4Util.concatenateLogStrings(inReported.asWIs().values())));
        }

        return true;
      }

    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("WorkAssigment %s for cannot swap with %s %s", inPlanned.getWorkAssignment() != null ? inPlanned.getWorkAssignment().toLogString() : "NULL", Ecn4Util.concatenateLogStrings(inPlanned.asWIs().values()), Ecn4Util.concatenateLogStrings(inReported.asWIs().values())));
    }


    return false;
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  /**
   * Fetches the work instruction for the key holder inside a read action and returns replicate(wi,
   * 0), or null when none exists. Exceptions from the action are rethrown through
   * throwExceptionIfExists.
   */
  @Nullable
  protected WorkInstruction getCurrentWorkInstruction(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                                      @NotNull final IEcn4Context inContext) {
    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

    AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        WorkInstruction wi = workInstructionHandler.get(inWorkInstructionKeyHolder);
        if (wi != null) {
          inResult.setResultValue(DomainObjectHandler.<WorkInstruction>replicate(wi, 0));
        }
        else {
          inResult.setResultValue(null);
        }
      }
    };

    ActionResult<WorkInstruction> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }






}
