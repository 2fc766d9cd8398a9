/*
 * Handles an entered command-queue update. Inside one write action it looks up the work assignment
 * by _toGkey and passes the raw queue status to handleWorkAssignmentAccepted. The results map is
 * returned read-only once the action has finished.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.api.IEnteredAscCommandUpdate;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Handles the entered command queue update.
 * We take the update and set the WA status appropriately
 */
public class Entered extends AbstractCommandQueueUpdate implements IEnteredAscCommandUpdate {
  public Entered(@NotNull Map<String, Object> inResults) {
    super(inResults);
  }

  @Override
  public Map<String, Object> execute(@NotNull final IEcn4Context inContext) {
    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        WorkAssignment currentWorkAssignment = new WorkAssignmentHandler(inContext).getWorkAssignmentByIdentifier(_toGkey);
        // A missing work assignment only logs a warning and sets no exception, so the caller gets
        // the results map unchanged.
        if (currentWorkAssignment == null) {
          LOGGER.warn(String.format("Cannot find WA for identifier: %s", _toGkey));
          return;
        }
        handleWorkAssignmentAccepted(_cqStatus, currentWorkAssignment, inContext);
      }
    };
    ActionResult<Void> actionResult = action.execute();
    // Exceptions recorded on the result during run are raised here, after the write action ends
    // and before the map is returned.
    actionResult.throwExceptionIfExists();
    return Collections.unmodifiableMap(_resultsMap);
  }

  private static final Logger LOGGER = Logger.getLogger(Entered.class);
}
