/*
 * Handles a working report from the command queue. Inside a write action it finds the work
 * assignment for _toGkey and passes it, with _cqStatus, to handleWorkAssignmentAccepted. Any
 * exception recorded by the action is rethrown before the results map is returned read-only.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Working extends AbstractCommandQueueUpdate {

  public Working(@NotNull final Map<String, Object> inResults) {
    super(inResults);
  }

  @Override
  public Map<String, Object> execute(@NotNull final IEcn4Context inContext) {
    final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(final ActionResult<Void> inResult) {
        final WorkAssignmentHandler waHandler = new WorkAssignmentHandler(inContext);
        final WorkAssignment currentWorkAssignment = waHandler.getWorkAssignmentByIdentifier(_toGkey);
        // An unknown assignment is only logged. The action records no exception, so execute still
        // returns the results map normally.
        if (currentWorkAssignment == null) {
          LOGGER.warn(String.format("Cannot find WA for identifier: %s", _toGkey));
          return;
        }
        handleWorkAssignmentAccepted(_cqStatus, currentWorkAssignment, inContext);
      }
    };
    // throwExceptionIfExists runs before the return so that a failure inside
    // handleWorkAssignmentAccepted reaches the caller instead of a results map.
    final ActionResult<Void> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    return Collections.unmodifiableMap(_resultsMap);
  }

  private static final Logger LOGGER = Logger.getLogger(Working.class);
}
