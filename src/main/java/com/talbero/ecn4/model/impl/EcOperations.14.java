package com.talbero.ecn4.model.impl;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.constants.CheLane;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides common operations involving ECN4 model data.
 */
public class EcOperations {

  /**
   * Records inventory for a list of containers in the database
   *
   * @param inChe               Equipment inventorying the containers
   * @param inContainers        Inventoried containers
   * @param inLocSlot           Inventory location slot
   * @param inLocOrientation    Inventory orientation
   * @param inCartesianPoint    Inventory position
   * @param inMoveKind          RowAdjust, JobMove, or null (if not enough information to determine move information)
   * @param inIgnoreInvalidPosition If true, no error is thrown if the slot is invalid
   * @throws Ecn4Exception if the position is invalid or the inventory update is not allowed
   */
  @SuppressWarnings("boxing")
  public void inventoryContainer(@NotNull final Che inChe,
                                 @NotNull final List<Container> inContainers,
                                 @NotNull final String inLocSlot,
                                 @Nullable final LocOrientation inLocOrientation,
                                 @Nullable final Point3D inCartesianPoint,
                                 @Nullable final WorkInstructionMoveKind inMoveKind,
                                 final boolean inIgnoreInvalidPosition) throws Ecn4Exception {
    AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
      @Override
      protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
        boolean isValidRailPosition = _carHandler.isValidRailCarSlot(inLocSlot);
        // Rail validity depends only on the slot, so it is computed once outside the loop. Each
        // container is still checked in turn, and the first failure throws, which rolls back the
        // whole write action for every container in the list.
        for (Container inContainer : inContainers) {
          // With inIgnoreInvalidPosition set, a slot that is neither a valid yard cell nor a rail
          // car slot is still inventoried, and it falls through to the yard branch below.
          if (!inIgnoreInvalidPosition) {
            WorkInstruction workInstruction = inContainer.getNextWorkInstruction(_context);
            // Yard validation takes the container's next work instruction into account, so the
            // same slot can pass for one container and fail for another in the same list.
            boolean isValidYardPosition = validateYardPosition(inLocSlot, workInstruction);
            if (!isValidYardPosition && !isValidRailPosition) {
              // Not valid for rail car or yard cell
              LOGGER.error("Invalid yard or rail position for inventory update: " + inLocSlot);
              throw new Ecn4Exception("Invalid yard position: " + inLocSlot);
            }
          }
          boolean isInventoryAllowed = validateInventoryUpdateAllowed(inContainer, inChe, inLocSlot);
          if (!isInventoryAllowed) {
            CheKind cheKind = inChe.getCheKindEnum();
            // Active work instruction for the container
            WorkInstruction activeWI = inContainer.getActiveWorkInstruction(_context) == null ?
                null : inContainer.getActiveWorkInstruction(_context);
            // An ASC with no active work instruction for the container returns from run() without
            // error. This ends the whole loop, so any containers after this one are left
            // uninventoried.
            if (activeWI == null && CheKind.ASC.equals(cheKind)) {
              return;
            }
            LOGGER.error(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
            throw new Ecn4Exception(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
          }

          // Rail takes precedence: a slot that is a valid rail car slot is recorded as rail even
          // if it is also a valid yard position.
          if (isValidRailPosition) {
            String trainName = _carHandler.getRailTrainName(inLocSlot, inMoveKind);
            inventoryContainer(inChe, inContainer,
                AbstractXpsYardBin.LOC_TYPE_RAIL, trainName,
                inLocSlot, inLocOrientation, inCartesianPoint, inMoveKind);
          } else {
            IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
            assert theYard != null;

            // The APRON slot is stored with the apron logical block purpose as its location ID;
            // every other yard slot uses the yard code.
            inventoryContainer(inChe, inContainer,
                AbstractXpsYardBin.LOC_TYPE_YARD, APRON.equals(inLocSlot) ? XpsLogicalBlockPurpose.APRON.toString() : theYard.getYardCode(),
                inLocSlot, inLocOrientation, inCartesianPoint, inMoveKind);
          }
        }
      }
    };
    ActionResult<Void> actionResult = action.execute();
    // Exceptions thrown inside run() come back through the action result; they are logged and
    // rethrown here wrapped with a context message.
    if (actionResult.hasException()) {
      final String message = "Error updating container inventory";
      Throwable actionException = actionResult.getException();
      LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
      throw new Ecn4Exception(message, actionException);
    }
  }

  /**
   * Records inventory for containers on the vessel in the database.
   *
   * @param inChe               Equipment inventorying the container
   * @param inContainer         Inventoried container
   * @param inLocSlot           Inventory location slot
   * @param inLocOrientation    Inventory orientation
   * @param inMoveKind          RowAdjust, JobMove, or null (if not enough information to determine move information)
   */
  @SuppressWarnings("boxing")
  public void inventoryContainerOnVessel(@NotNull final Che inChe,
                                         @NotNull final Container inContainer,
                                         @NotNull final String inLocSlot,
                                         @Nullable final LocOrientation inLocOrientation,
                                         @Nullable final WorkInstructionMoveKind inMoveKind) throws Ecn4Exception {

    AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
      @Override
      protected void run(ActionResult<Void> inResult) throws Ecn4Exception {

        // Vessel inventory has no ASC exemption. Any disallowed update fails the action.
        boolean isInventoryAllowed = validateInventoryUpdateAllowed(inContainer, inChe, inLocSlot);
        if (!isInventoryAllowed) {
          LOGGER.error(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
          throw new Ecn4Exception(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
        }

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        assert theYard != null;

        // A container with no location ID is recorded with an empty vessel location ID rather than
        // null, because the location ID parameter must not be null.
        String locID = inContainer.getLocId() != null ? inContainer.getLocId() : "";
        assert locID != null;
        // Vessel moves carry no cartesian position, so the stored coordinates are set to null.
        inventoryContainer(inChe, inContainer, AbstractXpsYardBin.LOC_TYPE_VESSEL, locID,
            inLocSlot, inLocOrientation, null, inMoveKind);
      }
    };
    ActionResult<Void> actionResult = action.execute();
    if (actionResult.hasException()) {
      final String message = "Error updating container inventory on vessel";
      Throwable actionException = actionResult.getException();
      LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
      throw new Ecn4Exception(message, actionException);
    }
  }

  /**
   * Records inventory for a container in the database
   *
   * @param inChe               ECN4 Active Equipment inventorying the container
   * @param inContainer         Inventoried container
   * @param inLocType           Inventory location type code
   * @param inLocId             Inventory location ID
   * @param inLocSlot           Inventory location slot
   * @param inLocOrientation    Inventory orientation
   * @param inCartesianPosition Inventory position
   * @param inMoveKind          RowAdjust, JobMove, or null (if not enough information to determine move information)
   */
  @SuppressWarnings("boxing")
  private void inventoryContainer(@NotNull final Che inChe,
                                  @NotNull final Container inContainer,
                                  @NotNull final Character inLocType,
                                  @NotNull final String inLocId,
                                  @NotNull final String inLocSlot,
                                  @Nullable final LocOrientation inLocOrientation,
                                  @Nullable final Point3D inCartesianPosition,
                                  @Nullable final WorkInstructionMoveKind inMoveKind) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s inventories %s in slot >%s<", inChe.toLogString(), inContainer.toLogString(), inLocSlot));
    }

    CheECState ecState = inChe.getECState();

    // The container's own position object is changed in place before it is persisted, so callers
    // holding the container see the new location even if the later update fails.
    ContainerPosition containerPosition = inContainer.getPosition();
    containerPosition.setLocType(inLocType);
    containerPosition.setLocId(inLocId);
    containerPosition.setLocSlot(inLocSlot);
    // Coordinates are always overwritten, so a null position clears any earlier coordinates.
    // Orientation, by contrast, is only changed when one is given.
    containerPosition.setLocPdsCoordinates(inCartesianPosition);
    if (inLocOrientation != null) {
      containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
    }

    ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
    containerMovement.setPosition(containerPosition);
    boolean correctionOnly = false;
    // An explicit move kind always marks a real move. Only an unknown move kind can turn into a
    // correction, and only when the position reports the container as not moved.
    if (inMoveKind == null) {
      // Without a move kind, the update is only a correction if the container did not move
      correctionOnly = !containerPosition.isContainerMoved();
    }
    containerMovement.setCorrectionOnly(correctionOnly);
    containerMovement.setHasMoveInfo(false);
    containerMovement.setCompletedByAutomatedEquipment(CheKind.isAutomatedEquipment(inChe.getCheKind()));
    containerMovement.setMoveKind((inMoveKind != null ? inMoveKind.name() : null));
    containerMovement.setCheIndexPut(inChe.getCheId());
    containerMovement.setTimePut(TimeUtils.getCurrentTime());
    PointOfWork pow = inChe.getPow();
    // Without a point of work on the che, one is taken from its pool only when the pool has
    // exactly one. With zero or several, the movement is left without a point of work.
    if (pow != null) {
      containerMovement.setWiPow(pow.getName());
    } else {
      Pool pool = inChe.getPool();
      List<PointOfWork> pows = pool.getPointOfWorks(_context);
      if (pows.size() == 1){
        containerMovement.setWiPow(pows.get(0).getName());
      }
    }

    containerPosition.setMovement(containerMovement);

    // Warning message if rehandled container is landed in the invalid "???" slot
    if ("???".equalsIgnoreCase(inLocSlot)) {
      XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_REHANDLE_TO_NO_SLOT, null, inContainer.getEquipmentId());
      XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, _context);
      LOGGER.warn(String.format("Rehandled container > %s < placed in NO_SLOT.", inContainer.getEquipmentId()));
    }

    // Update the last reported location
    if (updateCheLocation()) {
      ecState.setLastYardPosition(inLocSlot);
      ecState.setLastTime(new Date());
      // Persist the updated EC state
      ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
      cheECStateMapper.update(ecState);
    }

    // Perform the update
    IContainerPositionMapper containerPositionMapper = _context.getContainerPositionMapper();
    containerPositionMapper.update(containerPosition);
  }

  /**
   * Whether inventorying a container also updates the che's last reported location. Subclasses may override.
   */
  protected boolean updateCheLocation() {
    return true;
  }

  /**
   * Update container orientation only.
   *
   * @param inContainer Inventoried container
   * @param inLocOrientation Inventory orientation
   * @param inContext Ecn4 context
   */
  public void updateContainerLocOrientation(@NotNull final Container inContainer,
                                            @NotNull final LocOrientation inLocOrientation,
                                            @NotNull final IEcn4Context inContext) {
    // Unlike full inventory, this action changes only the orientation. Type, ID, slot and
    // coordinates are left as they are, and a non-correction movement is recorded.
    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();

        ContainerPosition containerPosition = inContainer.getPosition();

        // Update the location orientation of Container Position
        containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());

        ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
        containerMovement.setPosition(containerPosition);

        containerMovement.setCorrectionOnly(false);
        containerMovement.setHasMoveInfo(false);
        containerMovement.setLocOrientation((long) inLocOrientation.toSerialValue());

        containerPosition.setMovement(containerMovement);

        containerPositionMapper.update(containerPosition);
      }
    };
    ActionResult<Void> actionResult = action.execute();
    // Failures are rethrown as they come, without the extra logging that the inventory methods do.
    actionResult.throwExceptionIfExists();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Update Container %s to Loc Orientation %s", inContainer.toLogString(), inLocOrientation.toString()));
    }
  }

  /**
   * Updates the user commands targeted at equipment session in the queue specified
   *
   * @param inEquipmentQueue Equipment queue
   */
  public void updateEquipmentQueueUserMessages(@NotNull final IEquipmentQueue inEquipmentQueue) {

    List<Che> cheList = inEquipmentQueue.viewNextEquipment();
    if (cheList.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s equipment queue is empty", inEquipmentQueue.toLogString()));
      }
      return;
    }
    // The kind of the first che in the queue selects the messaging scheme for the whole queue.
    // Members of another kind are handled inside each scheme.
    Che che = cheList.get(0);
    if (CheKind.isStrad(che.getCheKind())) {
      updateStraddleEquipmentQueueUserMessages(inEquipmentQueue);
    } else if (CheKind.isTT(che.getCheKind())) {
      updateITVEquipmentQueueUserMessages(inEquipmentQueue);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Equipment user messages not supported for che %s types (Equipment Queue: %s)",
            che.getShortName(), inEquipmentQueue.toLogString()));
      }
    }
  }

  /**
   * Updates user messages targeted at TT sessions in the equipment queue.
   *
   * @param inEquipmentQueue Equipment queue for ITVs
   */
  private void updateITVEquipmentQueueUserMessages(@NotNull final IEquipmentQueue inEquipmentQueue) {
    // Queue order matters: each truck is told to follow the last truck before it in a lane it
    // would be blocked by. A truck with no such predecessor is told it is next.
    Che lastITVBlockingLandside = null;
    Che lastITVBlockingWaterside = null;
    Che lastITVBlockingAll = null;

    for (List<Che> itvInQueueGroup : inEquipmentQueue) {
      for (Che itvInQueue : itvInQueueGroup) {
        // A non-truck in the queue has its message cleared and does not become a blocker for later
        // trucks.
        if (!CheKind.isTT(itvInQueue.getCheKind())) {
          LOGGER.error(String.format("%s is not a truck in %s queue Clearing its user message",
              itvInQueue.toLogString(), inEquipmentQueue.toLogString()));
          XmlRdtHelper.clearUserMessage(itvInQueue.getNaturalKey(), _context);
          XmlRdtHelper.broadcastCurrentCheState(itvInQueue.getNaturalKey(), _context);
          continue;
        }
        CheECState itvECState = itvInQueue.getCheECState();
        boolean isWaiting = itvECState.getWaitingForTruckInsert();
        CheLane curCheLane = itvInQueue.getCheLaneEnum();
        assert curCheLane != null;
        // A waiting truck gets the wait message and is not recorded as a blocker, so trucks behind
        // it do not follow it.
        if (isWaiting) {
          XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.WAIT_FOR_TRUCK, null);
          XmlRdtHelper.setUserMessage(itvInQueue.getNaturalKey(), xmlRdtUserMessage, _context);
          XmlRdtHelper.broadcastCurrentCheState(itvInQueue.getNaturalKey(), _context);
          continue;
        }

        boolean cheWithCorrespondingLaneFound = false;
        // A landside or waterside truck is blocked only by a truck in its own lane or by one in an
        // unknown lane. An unknown-lane truck is blocked by any earlier truck.
        if ((CheLane.LANDSIDE.equals(curCheLane) && lastITVBlockingLandside != null) ||
            (CheLane.WATERSIDE.equals(curCheLane) && lastITVBlockingWaterside != null) ||
            (CheLane.UNKNOWN.equals(curCheLane) && lastITVBlockingAll != null)) {

          cheWithCorrespondingLaneFound = true;
        }
        if (!cheWithCorrespondingLaneFound) {
          XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.YOURE_NEXT, null);
          XmlRdtHelper.setUserMessage(itvInQueue.getNaturalKey(), xmlRdtUserMessage, _context);
        } else {
          Che previousITV = (CheLane.LANDSIDE.equals(curCheLane) ? lastITVBlockingLandside : (CheLane.WATERSIDE.equals(curCheLane) ? lastITVBlockingWaterside : lastITVBlockingAll));
          assert previousITV != null;
          String containerIDs = getITVCSVUnits(previousITV, _context);
          XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.FOLLOW_TRUCK, null, previousITV.getShortName(), containerIDs);
          XmlRdtHelper.setUserMessage(itvInQueue.getNaturalKey(), xmlRdtUserMessage, _context);
        }
        XmlRdtHelper.broadcastCurrentCheState(itvInQueue.getNaturalKey(), _context);

        // Example: a queue of L1, W1, U1, L2 gives "next" to L1 and to W1. U1 is told to follow
        // W1, the last truck in any lane. L2 is told to follow U1, because an unknown lane blocks
        // both sides.
        if (CheLane.LANDSIDE.equals(curCheLane)) {
          lastITVBlockingLandside = itvInQueue;
          lastITVBlockingAll = itvInQueue;
        } else if (CheLane.WATERSIDE.equals(curCheLane)) {
          lastITVBlockingWaterside = itvInQueue;
          lastITVBlockingAll = itvInQueue;
        } else if (CheLane.UNKNOWN.equals(curCheLane)) {
          lastITVBlockingWaterside = itvInQueue;
          lastITVBlockingLandside = itvInQueue;
          lastITVBlockingAll = itvInQueue;
        }
      }
    }

  }

  /**
   * Updates user messages targeted at straddle sessions in the equipment queue, if VMT messaging is enabled.
   *
   * @param inEquipmentQueue Equipment queue for Straddles
   */
  private void updateStraddleEquipmentQueueUserMessages(@NotNull final IEquipmentQueue inEquipmentQueue) {
    // The setting defaults to false, so straddle messages are sent only when it is explicitly
    // enabled.
    if (!_context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {
      return;
    }
    for (List<Che> straddleGroup : inEquipmentQueue) {
      for (Che workStrad : straddleGroup) {
        // The current version of each straddle is used, because the queue may hold stale copies.
        Che stradInGroup = _cheHandler.getRequiredCurrentVersion(workStrad);
        if (!CheKind.isStrad(stradInGroup.getCheKind())) {
          LOGGER.error(String.format("%s is not a straddle in %s queue; clearing its user message",
              stradInGroup.toLogString(), inEquipmentQueue.toLogString()));
          XmlRdtHelper.clearUserMessage(stradInGroup.getNaturalKey(), _context);
          XmlRdtHelper.broadcastCurrentCheState(stradInGroup.getNaturalKey(), _context);
          continue;
        }
        // clear user message if the strad carries no moves
        List<WorkInstruction> straddleWIList = _cheHandler.getCheCarriedWorkInstructions(stradInGroup);
        if (straddleWIList.isEmpty()) {
          LOGGER.error(String.format("Straddle %s in equipment queue %s has no moves; clearing its user message",
              stradInGroup.toLogString(), inEquipmentQueue.toLogString()));
          XmlRdtHelper.clearUserMessage(stradInGroup.getNaturalKey(), _context);
          XmlRdtHelper.broadcastCurrentCheState(stradInGroup.getNaturalKey(), _context);
          continue;
        }
        // perform messaging based on the next work queue move
        WorkInstruction cheWI = straddleWIList.get(0);
        WorkQueue cheWIWorkQueue = cheWI.getQueue();
        // A straddle whose move has no work queue is skipped without its message being cleared, so
        // any earlier message stays in place.
        if (cheWIWorkQueue == null) {
          LOGGER.error(String.format("%s work instruction %s has no work queue",
              stradInGroup.getShortName(), cheWI.toLogString()));
          continue;
        }
        // A straddle to follow takes priority over the load sequence messages
        Che followChe = this.getStraddleToFollow(inEquipmentQueue, cheWIWorkQueue, stradInGroup, cheWI);
        // If there is a straddle to follow, tell this one to follow it
        if (followChe != null) {
          updateStraddleUserMessage(stradInGroup, followChe, XmlRdtErrorCode.FOLLOW_CHE);
        } else if (isNextLoadQueueWorkInstruction(cheWIWorkQueue, cheWI)) {
          // Example: if this straddle holds the next load move and is the only queue member for
          // that work queue, it is sent to the crane. If it shares the work queue with other
          // straddles, it is told it is next.
          if (getEquipmentQueueCheCountForWorkQueue(inEquipmentQueue, cheWIWorkQueue) == 1) {
            updateStraddleUserMessage(stradInGroup, null, XmlRdtErrorCode.GO_TO_CRANE);
          } else {
            updateStraddleUserMessage(stradInGroup, null, XmlRdtErrorCode.YOURE_NEXT);
          }
        } else {
          // If a strad is not the next strad for a load move, the strad will get a pull-up message
          updateStraddleUserMessage(stradInGroup, null, XmlRdtErrorCode.PULL_UP_AND_WAIT);
        }
      }
    }
  }

  /**
   * Posts the user message to the strad session with the specified error message code.
   *
   * @param inChe       Che data
   * @param inFollowChe Che
   * @param inErrorCode XmlrdtErrorCode
   */
  private void updateStraddleUserMessage(@NotNull final Che inChe, @NotNull final Che inFollowChe, XmlRdtErrorCode inErrorCode) {
    XmlRdtError xmlRdtUserMessage;
    if (XmlRdtErrorCode.PULL_UP_AND_WAIT.equals(inErrorCode)) {
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.PULL_UP_AND_WAIT, null);
    } else if (XmlRdtErrorCode.GO_TO_CRANE.equals(inErrorCode)) {
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.GO_TO_CRANE, null);
    } else if (XmlRdtErrorCode.YOURE_NEXT.equals(inErrorCode)) {
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.YOURE_NEXT, null);
    } else if (XmlRdtErrorCode.FOLLOW_CHE.equals(inErrorCode)) {
      // A follow che with no short name is shown as "???".
      String followCheName = inFollowChe.getShortName() == null ? "???" : inFollowChe.getShortName();
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.FOLLOW_CHE, null, followCheName);
    } else {
      LOGGER.error(String.format("Invalid message code %s specified for che session %s",
              inErrorCode.name(), inChe.getShortName()));
      return;
    }
    XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, _context);
    XmlRdtHelper.broadcastCurrentCheState(inChe.getNaturalKey(), _context);
  }


  /**
   * Returns true if the WI is the next uncompleted move in the work queue
   *
   * @param inWorkQueue     Work queue for the WI
   * @param inWI            Candidate WI for evaluation
   * @return True if WI is the next in the load sequence
   */
  private boolean isNextLoadQueueWorkInstruction(@NotNull final WorkQueue inWorkQueue,
                                                 @NotNull WorkInstruction inWI) {
    // The current version of the candidate is compared by key with the head of the uncompleted
    // list. An empty work queue means no instruction is next.
    final WorkInstruction candidateWI = _workInstructionHandler.getRequiredCurrentVersion(inWI);

    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(@NotNull ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> wiList = _workInstructionHandler.getUncompletedWorkInstructionsForQueue(inWorkQueue, _context);
        inResult.setResultValue(wiList);
      }
    };
    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    List<WorkInstruction> wqMoveList = actionResult.getResultValue();

    String inWorkQueueName = inWorkQueue.getName() == null ? "<unknown WQ>" : inWorkQueue.getName();
    if (wqMoveList.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s is not the next load move for %s (WQ is empty)",
            candidateWI.toLogString(), inWorkQueueName));
      }
      return false;
    }
    WorkInstruction firstWI = wqMoveList.get(0);
    if (firstWI.equalsByKey(candidateWI)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s is the next load move for %s",
            candidateWI.toLogString(), inWorkQueueName));
      }
      return true;
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s is not the next load move for %s",
            candidateWI.toLogString(), inWorkQueueName));
      }
      return false;
    }
  }

  @NotNull
  protected final IEcn4Context _context;
  @NotNull
  private final CarHandler _carHandler;
  @NotNull
  private final CheHandler _cheHandler;

  @NotNull
  private final WorkInstructionHandler _workInstructionHandler;

  public static final String APRON = "APRON";

  private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

}
