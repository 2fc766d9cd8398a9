/*
 * Guard for lift transitions that is true only when the Che named in the reported payload is at
 * the destination of the first reported work instruction. doAccept ignores the lifted, planned and
 * difference arguments. It returns false when no work instructions are reported, and otherwise
 * asks CheHandler inside a read action, passing any exception back out through the action result.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Guard condition that checks whether the Che is at the destination of the first reported work instruction.
 */
public class IsAtDestinationCondition extends AbstractLiftStateTransitionCondition {

  @Override
  public boolean doAccept(@NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                          @NotNull final XmlRdtPayloadView inReported,
                          @NotNull WorkAssignmentPayloadView inPlanned,
                          @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                          @NotNull final IStateContext inStateContext,
                          @NotNull final IEcn4Context inContext,
                          @NotNull StateId inFrom, @NotNull StateId inTo) {

    // With no reported work instructions there is no destination to test, so the guard is false.
    // Otherwise "first" follows the iteration order of the asWIs map's values.
    if (inReported.asWIs().isEmpty()) {
      // nothing to do
      return false;
    }
    //
    // Get the first reported WI
    //
    final WorkInstruction firstWorkInstruction = inReported.asWIs().values().iterator().next();
    // Determine whether the Che is at the destination of that WI
    final CheHandler cheHandler = new CheHandler(inContext);
    // An exception from the Che lookup or destination check is caught and stored in the result
    // while the value stays false, and it is surfaced after execute instead of being returned as a
    // plain false.
    ActionResult<Boolean> actionResult = new AbstractReadAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) throws Throwable {
        boolean result = false;
        try {
          Che che = cheHandler.getCheByNaturalKey(inReported.getCheName());
          assert che!=null : "Che " + inReported.getCheName() + " cannot be null at this point";

          result = cheHandler.isCheAtDestination(che, firstWorkInstruction);
        } catch (Exception e) {
          inResult.setException(e);
        }
        inResult.setResultValue(result);
      }
    }.execute();
    actionResult.throwExceptionIfExists();
    // Comparing with Boolean.TRUE turns a null result value into false instead of failing on
    // unboxing.
    return Boolean.TRUE.equals(actionResult.getResultValue());
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(IsAtDestinationCondition.class);
}
