/*
 * Handles a truck (ITV) that parks in a transfer zone while pulling an unladen chassis, either
 * leaving it parked and waiting for its next job or completing a normal park. perform checks the
 * request attributes in the state context, then calls
 * parkAndWaitTruckAttachedToUnLadenChassisAtTP. That method resolves the work assignment, the
 * units and positions, and the CHE. In both outcomes the chassis-like work executions are
 * completed and the ITV work assignment is closed. The chassis is then either kept attached and
 * the next work instruction self-dispatched, or the parked-and-waiting state is reset. Each
 * persistence change runs inside a read or write action bound to the shared IEcn4Context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcOperationsFactory;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.TbdUnitStateTransitionHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for handling truck park and wait transition event.
 */
public class TruckParkAndWaitUnLadenChassisTransitionEvent extends BasePullParkTransitionEvent {

  /**
   * {@inheritDoc}
   */
  @Override
  public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {

    // The debug guard keeps String.format from running when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Performing truck park transition action from [%s] to [%s]...", inFrom, inTo));
    }

    // The context and message attributes are required; a missing one is treated as a programming
    // error, not a client error, so it raises IllegalArgumentException instead of an XmlRdtError.
    IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
    if (context == null) {
      throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
    }

    XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
    if (message == null) {
      throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
    }

    // A message without a CHE name is reported back as NO_CHE_SPECIFIED, and the true flag is
    // passed through to XmlRdtStateTransitionException.
    CheNaturalKey itvName = message.getCheName();
    if (itvName == null) {
      XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null);
      throw new XmlRdtStateTransitionException(xmlRdtError, true);
    }

    XmlRdtChe xmlRdtChe = message.getChe();
    if (xmlRdtChe == null) {
      throw new IllegalArgumentException("Unable to perform truck park and wait because the CHE data is invalid");
    }

    // A null first position becomes an empty string, so later formatting and
    // StringUtils.isNotBlank checks never see null.
    String
        firstPosition =
        message.getFirstChePositionName() != null ? message.getFirstChePositionName() : "";

    // Every IllegalArgumentException from the park logic is reported as INVALID_PARK_POSITION.
    // That includes the "no WorkInstruction" and "doesn't have a unit" cases, not only a bad
    // position.
    try {
      // perform always passes false for the laden flag, so only the unladen variant of the EC
      // operations is used from here.
      parkAndWaitTruckAttachedToUnLadenChassisAtTP(itvName, message, firstPosition, false, context);
    } catch (IllegalArgumentException e) {
      String errorMessage = String.format("%s is not valid transfer zone position", firstPosition);
      handleExecutionException(e, errorMessage, XmlRdtErrorCode.INVALID_PARK_POSITION, LOGGER);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...performed truck UnLaden transition action from [%s] to [%s]", inFrom, inTo));
    }
  }

  /**
   * Failures in lookup or validation surface as IllegalArgumentException, and perform maps them to
   * an invalid park position. Ecn4Exception from the completion steps is caught at the end of this
   * method and mapped to INVALID_PAYLOAD_TRANSITON.
   */
  private void parkAndWaitTruckAttachedToUnLadenChassisAtTP(@NotNull final CheNaturalKey inItvName,
                                                            @NotNull final XmlRdtMessageWrapper inMessage,
                                                            @NotNull final String inFirstPosition,
                                                            final boolean inIsLadenChassisParkAndWait,
                                                            @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
    // The EcOperations instance is picked by the laden flag and is later used to close the ITV
    // work assignment in either branch.
    EcOperations ecOperations = EcOperationsFactory.getECOperationsForTruckParkAndWaitAtTZ(inIsLadenChassisParkAndWait, inContext);

    // The assignment comes from the shared helper for ITV pull work; the same object is both
    // completed in setCompleteMove and closed through ecOperations.
    WorkAssignment workAssignment = TbdUnitStateTransitionHelper.getITVPullWorkAssignment(inItvName, inContext);

    List<UnitAndPosition> containersAndPositions = getContainerAndPositions(inContext, workAssignment, inMessage, inFirstPosition);

    // The triple carries the work instruction, the CHE and the unit-and-position chosen for this
    // park; all three are needed further down.
    Optional<TripleValue<WorkInstruction, Che, UnitAndPosition>>
        detailData =
        getDetailedCheDataForPark(inItvName, inFirstPosition, containersAndPositions, inIsLadenChassisParkAndWait, inContext);
    // When no detail is found, the message depends on whether any units were found. With units,
    // the position is blamed; with none, the CHE is said to have no work instruction.
    if (!detailData.isPresent()) {
      if (!containersAndPositions.isEmpty()) {
        throw new IllegalArgumentException(String.format("%s can't complete park and wait transition as '%s' is not valid transfer zone position", inItvName,
                                                         inFirstPosition));
      } else {
        throw new IllegalArgumentException(String.format("Che %s has no WorkInstruction associated with it", inItvName));
      }
    }

    TripleValue<WorkInstruction, Che, UnitAndPosition> result = detailData.get();
    WorkInstruction workInstruction = result.getFirst();
    Che che = result.getSecond();
    // A missing CHE is a client-visible UNKNOWN_CHE error rather than an IllegalArgumentException,
    // so perform does not rewrite it as a park-position error.
    if (che == null) {
      throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inItvName), true);
    }

    UnitAndPosition unitAndPosition = result.getThird();
    if (unitAndPosition == null) {
      throw new IllegalArgumentException(String.format("Che %s doesn't have a unit", inItvName));
    }

    WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
    // Follow-up work is looked up by the chassis currently recorded as attached in the CHE's EC
    // state, not by the unit in the park request.
    String attachedChassisId = che.getCheECState().getAttachedChassisId();
    Optional<List<WorkInstruction>> nextWorkInstructions = workInstructionHandler.getWorkInstructionsForGivenChassis(attachedChassisId);

    try {
      // Only the single work instruction from the detail data is checked against the rail transfer
      // zone position.
      boolean 
      isParkedInWrongTZPosition = TruckOperations.isParkedInWrongRailTransferZonePosition(Arrays.asList(workInstruction), inFirstPosition, inContext);
      // Park and wait needs both follow-up work for the attached chassis and a correct transfer
      // zone position. If either is missing, the else branch does a normal park and the truck goes
      // idle.
      if (nextWorkInstructions.isPresent() && !isParkedInWrongTZPosition) {
        List<WorkInstruction> workInstructions = nextWorkInstructions.get();
        List<IKeyHolder<WorkInstruction>> workInstructionKeys = WorkInstructionHandler.getWorkInstructionKeys(workInstructions);

        // An empty key list passes this check; only null is rejected.
        Preconditions.checkNotNull(workInstructionKeys);
        // The dispatch candidates are resolved before the current move is completed, so the lookup
        // reads the work instructions as they were before the completion writes.
        Optional<List<IKeyHolder<WorkInstruction>>> dispatchWIs = getCorrectWorkInstructionToDispatch(workInstructionKeys, inContext);
        // Completion order matters: the chassis move stage is set to CARRY_COMPLETE first, then
        // the whole ITV work assignment is completed with the known units and positions.
        setCompleteMove(workAssignment, unitAndPosition, inContext);
        ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, containersAndPositions);

        Container chassis = unitAndPosition.getContainer();

        // The chassis is attached, inventoried and the job self-dispatched only when the parked
        // unit is chassis-like. Otherwise the assignment is completed but nothing is attached or
        // dispatched.
        if (chassis != null && chassis.isChassisLike()) {
          //move chassis
          setAttachedChassisAndParkedAndWaitingAttribute(che, chassis, inContext);
          ChassisOperations.updateBareChassisLocation(che, inFirstPosition, chassis.getEquipmentId(), false, inContext);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Successfully inventoried Che %s to %s", che.toLogString(), inFirstPosition));
          }
          // The ITV is handed the single work instruction chosen by
          // getCorrectWorkInstructionToDispatch.
          selfDispatchJob(che, dispatchWIs.get(), inContext);
        }
      } else {
        // Both log lines can fire together when there is no next work and the position is also
        // wrong.
        if(LOGGER.isDebugEnabled() && !nextWorkInstructions.isPresent()) {
          LOGGER.debug(String.format("Che %s has no next WorkInstruction to complete park and wait. Itv going to IDLE", inItvName));
        }

        if( LOGGER.isInfoEnabled() && isParkedInWrongTZPosition) {
          LOGGER.info("Truck can't park and wait on wrong Rail transfer zone position, doing normal park, truck is going to IDLE");
        }
        // This is the same two-step completion as the park-and-wait branch, followed by clearing
        // the parked-and-waiting state keyed by the CHE's natural key.
        setCompleteMove(workAssignment, unitAndPosition, inContext);
        ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, containersAndPositions);
        ChassisOperations.resetParkAndWaitCheEcStateAttribute(che.getNaturalKey(), inContext);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Request to inventory chassis %s to position %s", (unitAndPosition.getContainer() != null) ? unitAndPosition.getContainer().getEquipmentId() : " invalid chassis ",
                                     inFirstPosition));
        }

        // Unlike the park-and-wait branch, inventory here is skipped when the position is blank,
        // which covers the empty string set in perform for a missing position.
        if (unitAndPosition.getContainer() != null && StringUtils.isNotBlank(inFirstPosition) && unitAndPosition.getContainer().isChassisLike()) {
          ChassisOperations.updateBareChassisLocation(che, inFirstPosition, unitAndPosition.getContainer().getEquipmentId(), false, inContext);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Successfully inventoried chassis %s to position %s", unitAndPosition.getContainer().getEquipmentId(), inFirstPosition));
          }
        }
      }
    } catch (Ecn4Exception e) {
      // Engine failures during completion, attachment or dispatch become
      // INVALID_PAYLOAD_TRANSITON, with a fixed "Error on park and wait" text.
      handleExecutionException(e, "Error on park and wait", XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
    }
  }

  /**
   * Get Correct WorkInstruction to be dispatched.
   *
   * @param inWorkInstructionKeys : WorkInstruction Keys
   * @param inContext             : Ecn4 Context.
   * @return : List of WorkInstructions for given WorkInstruction Keys
   */
  @NotNull
  private Optional<List<IKeyHolder<WorkInstruction>>> getCorrectWorkInstructionToDispatch(@NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                                                                          @NotNull final IEcn4Context inContext) {

    // The handler is final so the anonymous read action can use it inside run.
    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

    AbstractReadAction<List<IKeyHolder<WorkInstruction>>> action =
        new AbstractReadAction<List<IKeyHolder<WorkInstruction>>>(inContext) {
          @SuppressWarnings("unchecked")
          @Override
          protected void run(ActionResult<List<IKeyHolder<WorkInstruction>>> inResult) {
            // The keys are resolved back to work instructions inside a read action, so the lookup
            // runs within the action bound to the context.
            List<WorkInstruction> workInstructions = workInstructionHandler.getWorkInstructionsFromNaturalKeys(inWorkInstructionKeys);
            // An empty lookup means none of the keys matched a work instruction; the exception
            // message includes the keys to help trace which ids were unknown.
            if (workInstructions.isEmpty()) {
              final String message = "Unknown work instruction id >" + inWorkInstructionKeys + "<";
              throw new IllegalStateException(message);
            }
            // With exactly one work instruction it is returned as-is, and no sort is needed.
            if (workInstructions.size() == 1) {
              inResult.setResultValue(WorkInstructionHandler.getWorkInstructionKeys(workInstructions));
              return;
            }

            // With two or more, the list is sorted with REVERSE_COMPARE_BY_MOVE_NUMBER and only
            // the first element is kept. For example, three candidates yield a one-element key
            // list.
            Collections.sort(workInstructions, WorkInstructionComparators.REVERSE_COMPARE_BY_MOVE_NUMBER);
            inResult.setResultValue(WorkInstructionHandler.getWorkInstructionKeys(Lists.newArrayList(workInstructions.get(0))));
          }
        };

    ActionResult<List<IKeyHolder<WorkInstruction>>> actionResult = action.execute();

    // Any stored exception is rethrown before the value is read, so a failure inside run is not
    // mistaken for an empty result.
    actionResult.throwExceptionIfExists();
    List<IKeyHolder<WorkInstruction>> workInstructionKeys;

    workInstructionKeys = actionResult.getResultValue();

    // A null or empty result becomes Optional.absent(), so callers never receive an empty list.
    if (workInstructionKeys == null || workInstructionKeys.isEmpty()) {
      return Optional.absent();
    }

    // The returned list is wrapped as unmodifiable, so callers cannot change the dispatch
    // selection.
    return Optional.of(Collections.unmodifiableList(workInstructionKeys));
  }

  /**
   * Complete the progress of WorkInstruction which is in carry against UnLadenChassis Container type. Setting the completeMove flag to true and
   * move stage of that WorkExecution to CARRY_COMPLETE which will update the WorkExecution record in persistence layer.
   *
   * @param inWorkAssignment : WorkAssignment
   * @param inChassis        : UnLadenChassisAnd Position
   * @param inContext        : Context
   */
  private void setCompleteMove(@NotNull final WorkAssignment inWorkAssignment,
                               @NotNull final UnitAndPosition inChassis,
                               @NotNull final IEcn4Context inContext) {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Completing progress of %s...", inWorkAssignment.toLogString()));
    }

    // All updates run in one write action so that every work execution change for the assignment
    // goes through the same action.
    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {

        // The unit in the request is marked as a bare chassis first, before any work execution is
        // touched.
        inChassis.setBareChassis();
        List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
          Container container = workInstruction.getContainer();
          // Only work instructions whose container is chassis-like are completed; any other unit
          // in the same assignment is left in its current stage.
          if (container.isChassisLike()) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            workExecution.setSetCompleteMove(workInstruction, inContext);
            // The stage is set to CARRY_COMPLETE after the complete-move flag, and the change is
            // then persisted through the work execution mapper.
            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
            IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
            workExecutionMapper.update(workExecution);
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("...completed progress of %s", workInstruction.toLogString()));
            }
          }

        }
      }
    };
    // Unlike the other actions here, the result of this write action is not checked with
    // throwExceptionIfExists.
    action.execute();
  }

  /**
   * Attach chassis to che and set che parkedAndWaiting flag to true in CheEcState.
   *
   * @param inChe     : {@link Che}
   * @param inChassis : {@link Container}
   * @param inContext : {@link IEcn4Context}
   */
  private void setAttachedChassisAndParkedAndWaitingAttribute(@NotNull final Che inChe, @NotNull final Container inChassis,
                                                              @NotNull final IEcn4Context inContext) {

    // A unit that is not chassis-like is logged as an error and the method returns without
    // touching the CHE state.
    if (!inChassis.isChassisLike()) {
      LOGGER.error(String.format("Failed to set trailer to %s . No attached trailer found", inChe.toLogString()));
      return;
    }

    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {

        CheECState cheECState = inChe.getCheECState();
        // Attaching the chassis overwrites any chassis id already stored on the CHE's EC state.
        cheECState.setAttachedChassisId(inChassis.getEquipmentId());
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Setting parkedAndWaiting attribute of CheEcState for Che %s  to true", inChe.toLogString()));
        }
        // The parked-and-waiting flag is set in the same write as the attached chassis id, and
        // both are saved by one mapper update.
        cheECState.setParkedAndWaiting(true);
        ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
        cheECStateMapper.update(cheECState);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("...Attached %s Chassis to %s", inChassis.getEquipmentId(), inChe.toLogString()));
        }
      }
    };

    // Any failure inside the write action is rethrown here to the caller's Ecn4Exception handler.
    ActionResult<Void> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
  }

  /**
   * A single class-level logger is shared by the instance methods and the anonymous actions.
   */
  private static final Logger LOGGER = Logger.getLogger(TruckParkAndWaitUnLadenChassisTransitionEvent.class);

}
