package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class which is used by a number of transition events to handle transitions initiated from a positionUpdate XML message.
 */
public abstract class AbstractPositionUpdateTransitionEvent extends AbstractStateTransitionEvent {

  /**
   * Validates the incoming CHE name
   *
   * @param inContext - The current ECN context
   * @param inCheNaturalKey - CHE name
   * @param inLogger - logger
   * @return Che and WorkAssignment pair
   * @throws XmlRdtStateTransitionException - If the input is not valid
   */
  @Nullable
  DoubleValue<Che, WorkAssignment> validatePositionUpdateData(@NotNull IEcn4Context inContext,
                                                              @Nullable final CheNaturalKey inCheNaturalKey,
                                                              @NotNull Logger inLogger) throws XmlRdtStateTransitionException {
    CheHandler cheHandler = new CheHandler(inContext);

    AbstractAction<DoubleValue<Che, WorkAssignment>> validatePositionUpdateAction = new AbstractReadAction<DoubleValue<Che, WorkAssignment>>(inContext) {

      @Override
      protected void run(@NotNull ActionResult<DoubleValue<Che, WorkAssignment>> inResult)
          throws XmlRdtStateTransitionException {

        if (inCheNaturalKey == null) {
          // A missing key is reported as an unknown Che with an empty name. The second argument
          // true is passed here and for an unknown Che, but not when the work assignment is
          // missing.
          throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, ""), true);
        }
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        // Validate that che id is valid
        if (che == null) {
          throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey), true);
        }

        // Verify that the che is assigned to a job step
        WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
        if (cheWorkAssignment == null) {
          throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheNaturalKey));
        }
        // We must make a copy of the work assignment and che object here so that they will not be clobbered in an attempt to update them.
        DoubleValue<Che, WorkAssignment> result = new DoubleValue<Che, WorkAssignment>((Che) che.replicate(0), (WorkAssignment) cheWorkAssignment.replicate(0));
        inResult.setResultValue(result);
      }
    };

    ActionResult<DoubleValue<Che, WorkAssignment>> actionResult = validatePositionUpdateAction.execute();
    // Exceptions captured by the action, including the UNKNOWN_CHE and CANNOT_FIND_WA_FOR_CHE
    // rejections, go through handleInputException before the value is returned. The value can
    // still be null, and positionUpdate treats null as a rejection.
    handleInputException(actionResult, "Error processing positionUpdate request", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, inLogger);
    return actionResult.getResultValue();

  }

  /**
   * Applies the position update to a copy of the Che and checks whether it results in a job step change that is allowed.
   *
   *
   * @param inContext The ECN4 context
   * @param inChe The Che that is sending the position update.
   * @param inPositionName The current position of the Che
   * @param inWorkAssignment The Che's work assignment
   * @param inTo The intended transition destination
   * @param inIgnoreCheF1Delay If <code>true</code> ignore the Che F1 validation check. If <code>false</code>, obey the Che F1 validation check.
   * @param inLogger The logger used to log the action
   * @return <code>true</code> if the location update caused a job step change
   * @throws XmlRdtStateTransitionException Thrown if there is any error while processing the message.
   */
  boolean validateJobStepStateAdvancementAction(@NotNull IEcn4Context inContext, @NotNull final Che inChe, @NotNull final String inPositionName, @NotNull final WorkAssignment inWorkAssignment, @NotNull final StateId inTo, final boolean inIgnoreCheF1Delay, @NotNull Logger inLogger) throws XmlRdtStateTransitionException {
    // The handler is obtained for the given Che and not built fresh, unlike the other helpers
    // here, which take a plain new CheHandler.
    final CheHandler cheHandler = CheHandler.getCheHandler(inChe, inContext);
    final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);

    AbstractAction<Boolean> validateJobStepStateAdvancementAction = new AbstractReadAction<Boolean>(inContext) {

      @Override
      protected void run(@NotNull ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
        // The work assignment is re-read at its current version because the one passed in is a
        // copy taken in an earlier read action and may have gone stale since then.
        WorkAssignment currentWorkAssignment = workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
        // The location update is applied to a replica, not to inChe. This validation only asks
        // whether the job step would change, and the real location update comes later in
        // updateCheLocation.
        Che cheReplicate = (Che) inChe.replicate(1);
        boolean jobStepChange;

        jobStepChange = cheHandler.applyLocationUpdate(cheReplicate, currentWorkAssignment, inPositionName);
        // The original inChe, not the replica, is passed on. So the F1 check sees the Che's state
        // before the hypothetical move.
        validateJobStepTransition(jobStepChange, inChe, inTo, inIgnoreCheF1Delay, inContext);
        inResult.setResultValue(jobStepChange);
      }
    };

    ActionResult<Boolean> actionResult = validateJobStepStateAdvancementAction.execute();
    // A failure inside the action is turned into a CANNOT_UPDATE_POSITION error here. Only after
    // that is the result value read.
    handleInputException(actionResult, "Error validating job step state advancement", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, inLogger);
    return actionResult.getResultValue();
  }

  /**
   * Check the job step location update and throw (reject) the requested work instruction update if the requested transition is not allowed
   *
   *
   * @param inJobStepChange <code>true</code> if a job step change has been detected
   * @param inChe the che making the request
   * @param inTo The intended transition destination
   * @param inIgnoreCheF1Delay If <code>true</code> ignore the Che F1 check. If <code>false</code>, obey the Che F1 check. Should only be <code>true</code> if it was verified that the Che is <b>not</b> F1
   * @param inContext The current ECN4 context
   * @throws XmlRdtStateTransitionException Thrown if there is any error while processing the request
   */
  protected void validateJobStepTransition(boolean inJobStepChange, @NotNull Che inChe, @NotNull StateId inTo, boolean inIgnoreCheF1Delay, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
    if (inJobStepChange) {
      checkJobStepStateTransition(inChe.getNaturalKey(), inIgnoreCheF1Delay, inContext);
    }
  }

  /**
   * Method honors PDS positionUpdate message
   *
   * @param inMessage - Original XML message
   * @param inChePosition - The position to which the Che has moved.
   * @param inXmlRdtUserMessage - Any user message to set on the ECN4Context
   * @param inPositionName - The name of the Position
   * @param inContext - The reference to ECN4Context
   * @throws com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException - In case of invalid data
   */

  private void positionPdsUpdate(@NotNull XmlRdtMessageWrapper inMessage,
                                 @Nullable XmlRdtPosition inChePosition,
                                 @Nullable XmlRdtError inXmlRdtUserMessage,
                                 @NotNull String inPositionName,
                                 @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("PDS Position Update:  CHE is not at destination >%s<", inPositionName));
    }
    // Find the transaction Che
    CheNaturalKey cheName = inMessage.getCheName();
    // On the PDS path, a missing name or an unknown Che is silently ignored rather than rejected.
    if (cheName == null) {
      return;
    }
    Che che = lookupChe(cheName, inContext);
    if (che == null) {
      return;
    }
    updateCheLocation(inContext, inPositionName, inChePosition, che);
    // The Che here is the replica returned by lookupChe. Its EC state reflects the time of the
    // lookup, not any change made by updateCheLocation.
    CheECState cheECState = che.getCheECState();
    JobStepStatus cheJobStepStatus = cheECState.getJobStepStateEnum();
    if (cheJobStepStatus != null) {
      // A Che that is not idle gets the pending user message
      if (!JobStepStatus.IDLE.equals(cheJobStepStatus) &&
           inXmlRdtUserMessage != null) {
        XmlRdtHelper.setUserMessage(cheName, inXmlRdtUserMessage, inContext);
      }
    }
  }

  /**
   * Handles a positionUpdate XML message
   *
   * @param inStateContext - The current state context
   * @param inContext - The current ECN context
   * @param inFrom - The state from which the method is invoked
   * @param inTo The state to which the method attempts to transition
   * @param inMessage The current position
   * @throws RejectedStateTransitionException - If the input is not valid
   * @throws XmlRdtStateTransitionException - If there is any error while processing the message.
   */
  protected void positionUpdate(@NotNull IStateContext inStateContext,
                                @NotNull IEcn4Context inContext,
                                @NotNull StateId inFrom, @NotNull StateId inTo,
                                @NotNull XmlRdtMessageWrapper inMessage)
      throws RejectedStateTransitionException, XmlRdtStateTransitionException {
    // A message with a blank form id counts as PDS, that is, position driven queuing. Both null
    // and whitespace-only form ids fall into this case.
    boolean isPdsMessage = StringUtils.isBlank(inMessage.getFormId());
    List<XmlRdtPosition> chePositions = inMessage.getChePositions();
    // Only the first reported position is used. With an empty list the location update gets a null
    // position and relies on the position name alone.
    XmlRdtPosition chePosition = chePositions.isEmpty() ? null : chePositions.get(0);
    // We need to update the location of the CHE
    String positionName = inMessage.getFirstChePositionName();
    // Both PDS and non-PDS paths need a position name, so an empty or null name is rejected before
    // any Che lookup.
    if (StringUtils.isEmpty(positionName)) {
      throw new RejectedStateTransitionException(String.format("No specified update position in %s", inMessage.toString()));
    }
    // If the message is PDS (position driven queuing server) and the state does not change,
    // just update the CHE location, with possible user message
    if (isPdsMessage && ObjectUtils.equals(inFrom, inTo)) {
      // The user message is read from the state context under CONTAINER_MESSAGE and may be null.
      // In that case no message is set.
      positionPdsUpdate(inMessage,
          chePosition,
          (XmlRdtError) inStateContext.getAttribute(StateAttributeKey.CONTAINER_MESSAGE),
          positionName,
          inContext
      );
      return;
    }

    if (ObjectUtils.equals(inFrom, inTo)) {
      // If not PDS message, and we stay in the same state - command is rejected
      throw new RejectedStateTransitionException(String.format("Che is not at destination >%s<", positionName));
    }
    // Find the transaction Che
    CheNaturalKey cheName = inMessage.getCheName();
    DoubleValue<Che, WorkAssignment> result = validatePositionUpdateData(inContext, cheName, LOGGER);
    if (result == null) {
      throw new RejectedStateTransitionException(String.format("Position validation failed for %s in %s", positionName, inMessage.toString()));
    }
    Che che = result.getFirst();
    if (che == null) {
      throw new RejectedStateTransitionException(String.format("No CHE found for update to position %s in %s", positionName, inMessage.toString()));
    }

    WorkAssignment workAssignment = result.getSecond();
    if (workAssignment == null) {
      throw new RejectedStateTransitionException(String.format("No work assignment found for update to position %s in %s", positionName, inMessage.toString()));
    }

    // The job step check runs before the location is written. A rejected transition therefore
    // leaves the stored Che location unchanged.
    verifyJobAdvancementMessage(inContext, inTo, isPdsMessage, positionName, che, workAssignment);

    updateCheLocation(inContext, positionName, chePosition, che);
    // The job step transition is marked only after the location update has succeeded. If
    // updateCheLocation throws, it is never marked.
    markJobStepStateTransition(che.getNaturalKey(), inContext);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("...performed positionUpdate transition action from [%s] to [%s]", inFrom, inTo));
    }
  }

  /**
   * Verifies the job step state advancement and rejects the transition to inTo when a PDS message for a non truck Che
   * does not advance the job step.
   */
  protected void verifyJobAdvancementMessage(@NotNull IEcn4Context inContext, @NotNull StateId inTo, boolean inIsPdsMessage, @NotNull String inPositionName, @NotNull Che inChe, @NotNull WorkAssignment inWorkAssignment)
      throws XmlRdtStateTransitionException, RejectedStateTransitionException {
    // Check whether the position update advances the Che to a new job step
    boolean jobAdvancement = validateJobStepStateAdvancementAction(inContext, inChe, inPositionName, inWorkAssignment, inTo, inIsPdsMessage, LOGGER);
    // A PDS message for a non truck Che must advance the job step, otherwise it is rejected
    if (inIsPdsMessage && !CheKind.TRUCK.equals(inChe.getCheKindEnum()) && !jobAdvancement) {
      throw new RejectedStateTransitionException(String.format("Che is not at destination >%s<", inPositionName));
    }
  }

  /**
   * Method updates the location of the Che
   *
   * @param inContext The current ECN context
   * @param inPositionName - The destination CHE position
   * @param inXmlRdtPosition - The position to which the CHE has moved
   * @param inChe - The CHE which position has to be updated
   * @throws XmlRdtStateTransitionException - In case of invalid data
   */
  protected void updateCheLocation(@NotNull IEcn4Context inContext,
                                   @NotNull String inPositionName,
                                   @Nullable XmlRdtPosition inXmlRdtPosition,
                                   @NotNull Che inChe)
      throws XmlRdtStateTransitionException {
    try {
      final EcOperations ecOperations = new EcOperations(inContext);

      // The last argument is always true for every location update made through this class.
      ecOperations.updateCheLocation(inChe, inPositionName, inXmlRdtPosition, true);

   } catch (Exception e) { // NOSONAR
      // Any failure, checked or unchecked, is routed to handleExecutionException with
      // CANNOT_UPDATE_POSITION.
      handleExecutionException(e, "Error handling positionUpdate message", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
    }

  }

  /**
   * Returns the CHE that matches the specified natural key
   *
   * @param inCheNaturalKey Natural key of the desired CHE
   * @return CHE that matches the natural key
   */
  @Nullable
  private static Che lookupChe(@Nullable final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
    if (inCheNaturalKey == null) {
      return null;
    }

    final AbstractReadAction<Che> readAction = new AbstractReadAction<Che>(inContext) {

      @Override
      protected void run(@NotNull ActionResult<Che> inResult) {
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        // The Che is replicated inside the read action so the caller gets a copy. An unknown key
        // yields null rather than an exception.
        Che replicatedChe = che != null ? (Che) che.replicate(0) : null;
        inResult.setResultValue(replicatedChe);
      }
    };

    ActionResult<Che> result = readAction.execute();
    return result.getResultValue();
  }

  /**
   * Adds a CHE to a queue
   *
   * @param inChe CHE that will arrive to the new equipment queue
   * @param inEquipmentQueue Equipment queue where Ches will be loaded
   * @param inContext The current ECN context
   */
  protected static void cheArrivesAtDestinationQueue(@NotNull final Che inChe, @NotNull final IEquipmentQueue inEquipmentQueue, @NotNull final IEcn4Context inContext) {

    final AbstractAction<Void> addITVToThePowQueue = new AbstractWriteAction<Void>(inContext) {

      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {

        // The inner write action runs against the equipment queue itself, nested inside the outer
        // write action on the context. Both results rethrow any captured exception, so a queue
        // failure propagates to the caller.
        final AbstractAction<Void> equipmentQueueWriteAction = new AbstractWriteAction<Void>(inEquipmentQueue) {

          @Override
          protected void run(ActionResult<Void> inResult) {

            // The strategy takes a group of Ches. Here the group always holds exactly the single
            // Che passed in.
            List<Che> cheGroup = new LinkedList<Che>();

            // Add the CHE
            cheGroup.add(inChe);

            addCheGroupToQueue(cheGroup, inEquipmentQueue, inContext);
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("...add %s to queue %s", inChe.toLogString(), inEquipmentQueue.toLogString()));
            }
          }

        };

        ActionResult<Void> equipmentQueueResult = equipmentQueueWriteAction.execute();

        equipmentQueueResult.throwExceptionIfExists();
      }


    };

    ActionResult<Void> actionResult = addITVToThePowQueue.execute();

    actionResult.throwExceptionIfExists();
  }

  /**
   * Adds a group of CHEs to a queue
   *
   * @param inCheGroup Che group that need to be added to the queue
   * @param inEquipmentQueue Equipment queue where Ches will be added
   * @param inContext The current ECN context
   */
  private static void addCheGroupToQueue(@NotNull List<Che> inCheGroup, @NotNull IEquipmentQueue inEquipmentQueue, @NotNull final IEcn4Context inContext) {
    IExtensionManager<IEquipmentQueuingStrategy> equipmentQueuingStrategyManager = inContext.getExtensionManagerRegistry().getEquipmentQueuingStrategyManager();
    if (LOGGER.isTraceEnabled()) {
      // The configured class name is only looked up when trace logging is on. The strategy
      // actually used comes from getDefault.
      String queueingStrategy = equipmentQueuingStrategyManager.getConfiguredClassName("com.talbero.ecn4.equipment.QUEUING_STRATEGY", inContext);
      LOGGER.trace("Using strategy: " + queueingStrategy);
    }
    IEquipmentQueuingStrategy queuingStrategy = equipmentQueuingStrategyManager.getDefault(inContext);
    queuingStrategy.addToQueue(inEquipmentQueue, inCheGroup);
    //Once Che is queued user messages need to be updated
    EcOperations ecOperations = new EcOperations(inContext);
    // User messages are refreshed after the Che is queued, because the queue contents they
    // describe have just changed.
    ecOperations.updateEquipmentQueueUserMessages(inEquipmentQueue);

  }

  /**
   * Checks if a Che that has just handled a position driven queuing message that changed the Ches location
   * is now in a state where it is in an origin or destination position in a current work instruction.
   * The checks are done without regard to F1/F2, ready state, etc.
   *
   * @param inCheName - The Che that needs to be checked
   * @param inLocSlot - The current location of the Che
   * @param inContext The current Ecn4 Context
   * @return <code>true</code> if the Che is at the origin or destination of a work instruction, else <code>false</code>
   */
  protected boolean canCheTransitionAfterPositionUpdate(@NotNull final CheNaturalKey inCheName, @NotNull final String inLocSlot, @NotNull final IEcn4Context inContext) {
    final CheHandler cheHandler = new CheHandler(inContext);

    AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {

      @Override
      protected void run(@NotNull ActionResult<Boolean> inResult) {
        Che che = cheHandler.getCheByNaturalKey(inCheName);

        if (che == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Couldn't find Che with Che name %s", inCheName));
          }
          inResult.setResultValue(false);
          return;
        }

        WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);

        if (cheWorkAssignment == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Couldn't find Work assignment for Che %s", che.toLogString()));
          }
          inResult.setResultValue(false);
          return;
        }

        // Only the first work instruction is checked. Later instructions in the assignment never
        // make this method return true.
        WorkInstruction firstWorkInstruction = cheWorkAssignment.getFirstWorkInstruction(inContext);

        if (firstWorkInstruction == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Couldn't find Work instruction for Che %s", che.toLogString()));
          }
          inResult.setResultValue(false);
          return;
        }

        // does the Che position match the WI origin/destination position?
        if (!cheHandler.isCheAtOrigin(che, firstWorkInstruction) && !cheHandler.isCheAtDestination(che, firstWorkInstruction)) {
          inResult.setResultValue(false);
          return;
        }

        inResult.setResultValue(true);
      }
    };

    ActionResult<Boolean> actionResult = action.execute();


    // An exception raised inside the action is rethrown here rather than reported as false. Only a
    // missing result value falls back to false.
    actionResult.throwExceptionIfExists();

    Boolean resultValue = actionResult.getResultValue();
    if (resultValue == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Couldn't determine if Che >%s< could transition after position update", inCheName));
      }
      return false;
    }

    return resultValue;
  }


  private static final Logger LOGGER = Logger.getLogger(AbstractPositionUpdateTransitionEvent.class);
}
