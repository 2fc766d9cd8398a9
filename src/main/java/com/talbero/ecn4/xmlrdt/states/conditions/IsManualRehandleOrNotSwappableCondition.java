/*
 * Decides whether a lift must be handled as a manual rehandle or as a payload that cannot be
 * swapped into the plan. It first delegates to the manual-rehandle-required condition and accepts
 * at once if that holds. Otherwise it rejects when no work instructions are reported or when any
 * reported CHE position matches the NO_SLOT pattern. A PDS lift, marked by a blank form id, that
 * carries exactly one unplanned unit is accepted when that unit's container has no next work
 * instruction, which is looked up in a read action. Anything left is accepted when checkSwappable
 * finds that the reported work instructions cannot be swapped against the planned work assignment.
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
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsManualRehandleOrNotSwappableCondition extends AbstractLiftStateTransitionCondition {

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


    // Every argument is passed through unchanged, so both conditions judge the same reported and
    // planned views.
    boolean isManualRehandleRequired = IS_MANUAL_REHANDLE_REQUIRED.doAccept(inLiftedWIKeys, inReported, inPlanned,
        inLiftedVsPlannedDiff, inStateContext, inContext, inFrom, inTo);

    if (isManualRehandleRequired) {
      return true;
    }

    final WorkAssignment plannedWorkAssignment = inPlanned.getWorkAssignment();
    Collection<WorkInstruction> reportedWorkInstructions = inReported.asWIs().values();
    // With no reported work instructions there is nothing to swap, so the answer is false before
    // the message is even read.
    if (reportedWorkInstructions.isEmpty()) {
      return false;
    }

    // A reported NO_SLOT position is never treated as not swappable
    XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    // The code below dereferences the message, so callers must have set the MESSAGE request
    // attribute.
    assert contextMessage != null;

    List<XmlRdtPosition> chePositions = contextMessage.getChePositions();
    for (XmlRdtPosition xmlRdtPosition : chePositions) {
      // matches() requires the whole position name to fit the pattern, not just part of it.
      Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(xmlRdtPosition.getPositionName());
      if (m.matches()) {
        return false;
      }
    }

    final String formId                      = contextMessage.getFormId(); 
    // A form id that is null, empty or only whitespace marks the message as a PDS report.
    final boolean isPdsMessage               = StringUtils.isBlank(formId);
    final XmlRdtActionType actionEnum        = contextMessage.getActionEnum();

    // Reported units that are not in the plan
    final Set<AbstractNaturalKey<? extends IDomainObject>> unplannedContainerNaturalKeys = Sets.difference(
                                                       Sets.newHashSet(inReported.asUnitKeys().values()),
                                                       Sets.newHashSet(inPlanned.asUnitKeys().values()));

    // A PDS lift with exactly one unplanned unit
    if(isPdsMessage && XmlRdtActionType.LIFT.equals(actionEnum) &&
       unplannedContainerNaturalKeys.size() == 1) {
         
       // For example, reported units {A, B} and planned {A} leave {B}. With exactly one element in
       // the difference, next() returns that single key.
       AbstractNaturalKey<? extends IDomainObject> abstractNaturalKey = unplannedContainerNaturalKeys.iterator().next();
       // Natural keys of other kinds are not looked up here and fall through to the swappability
       // check.
       if (abstractNaturalKey instanceof ContainerNaturalKey) {

          ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) abstractNaturalKey;
          WorkInstruction workInstruction = getWorkInstructionFromContainerNaturalKey(containerNaturalKey, inContext);
          // Is this unit not assigned to a work instruction while the lift happens?
          if(workInstruction == null) {
             return true;
          }
       }
    }

    // Reached for non-PDS messages, other actions, zero or several unplanned units, or an
    // unplanned container that does have a next work instruction.
    boolean isNotSwappable = !checkSwappable(plannedWorkAssignment, reportedWorkInstructions, inContext);

    return isNotSwappable;
  }

  @Nullable
  private WorkInstruction getWorkInstructionFromContainerNaturalKey(
        @NotNull final ContainerNaturalKey inContainerNaturalKey,
        @NotNull final IEcn4Context inContext) {
    // The container and work instruction lookups happen inside a read action. The result comes out
    // in the ActionResult, and any captured exception is rethrown after execute.
    AbstractAction<WorkInstruction> readAction = new AbstractReadAction<WorkInstruction>(inContext) {

      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        Container container = containerHandler.getContainerByNaturalKey(inContainerNaturalKey);
        // The next work instruction may be null, and doAccept reads null as a unit that is not
        // assigned to any work instruction during the lift.
        WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
        inResult.setResultValue(workInstruction);
      }
    };
    ActionResult<WorkInstruction> actionResult = readAction.execute();
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }

  @Override
  public Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger( IsManualRehandleOrNotSwappableCondition.class );
}
