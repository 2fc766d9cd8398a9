/*
 * Handles an ASC container MOVE update: it finds the CHE and container, translates origin and
 * destination into yard slot strings, and inventories the container at the destination. Processing
 * runs as three separate write actions in a fixed order. The first resolves the CHE, the container
 * and both positions. The second bypasses a dispatched work instruction when the container already
 * sits in the destination bin. The third inventories the container and fills the shared results
 * map, including transfer point data. If a bypass took place, execution waits for that work to
 * complete before inventorying, and the filled results map is returned.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IMoveCommandQueueUpdate;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleNotNullableValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command queue update for a single container move, driven by the message fields held in the
 * superclass and writing its output into the inherited results map.
 */
public class Move extends AbstractCommandQueueUpdate implements IMoveCommandQueueUpdate {

  /**
   * The supplied map is handed to the superclass, which holds the results that execute later fills
   * and returns.
   */
  public Move(@NotNull final Map<String, Object> inResults) {
    super(inResults);
  }

  /**
   * Resolves the Container object that is moving from the position indicated by the
   * cqupdate input message to the position indicated also in the input message,
   * bypasses its WI if it is already at the destination, and inventories it.
   * When the container comes from the spreader (1 container per ASC), it is resolved
   * from the container inventoried by the CHE or from the last rejected or aborted
   * work assignment of the CHE.
   * If one is not found an exception is thrown.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> execute(@NotNull final IEcn4Context inContext) {

    // Resolution must succeed before anything is written, because a failure inside the write
    // action is rethrown here and stops the whole move.
    QuadrupleNotNullableValue<Che, Container, String, String> action =
            resolveContainerAndPositions(inContext);
    // Guards a missing result even though every path of the resolving action sets either a value
    // or an exception.
    if (action == null) {
      throw new IllegalArgumentException(String.format("Error processing MOVE for CHE '%s'", _cheId));
    }

    Che che = action.getFirst();
    Container container = action.getSecond();
    final String destPosition = action.getForth();

    // A non-null return means a dispatched instruction was rolled back and bypassed in its own
    // committed action, so its completion can be awaited before the container is inventoried.
    WorkInstruction activeWorkInstruction =
            comparePositionsAndBypassWI(che, container, destPosition, inContext);
    if (activeWorkInstruction != null) {
      List<WorkInstruction> instructions = new ArrayList<>();
      instructions.add((activeWorkInstruction));
      Ecn4Util.waitForWorkExecutionCompletionBySPARCS(instructions, inContext);
    }

    // Runs last, so any bypass has finished before the container location and results map are
    // updated.
    inventoryContainer(che, container, destPosition, inContext);

    // The caller gets a read-only view of the results filled by inventoryContainer and
    // updateTransferPointByWI.
    return Collections.unmodifiableMap(_resultsMap);
  }

  /**
   * resolve container based on container id or based on position or based on spreader position
   *
   * @param inContext  IEcn4Context
   * @return CHE, container, original position and destination position
   */
  @Nullable
  private QuadrupleNotNullableValue<Che, Container, String, String> resolveContainerAndPositions(
          final IEcn4Context inContext) {
    // Failures are recorded on the ActionResult instead of thrown inside run, and are rethrown by
    // throwExceptionIfExists after the action completes.
    ActionResult<QuadrupleNotNullableValue<Che, Container, String, String>> action =
            new AbstractWriteAction<QuadrupleNotNullableValue<Che, Container, String, String>>(inContext) {
              @Override
              protected void run(final ActionResult<QuadrupleNotNullableValue<Che, Container, String, String>> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                // The CHE is matched by its full name against the message CHE id; an unknown id
                // ends the action with an exception.
                Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(_cheId));
                if (che == null) {
                  inResult.setException(new IllegalArgumentException(String.format(
                          "Unknown CHE: '%s'", _cheId)));
                  return;
                }
                // Only ASC equipment is accepted, since the spreader logic below assumes one
                // container per ASC.
                if (!CheKind.ASC.equals(che.getCheKindEnum())) {
                  inResult.setException(new IllegalArgumentException(String.format(
                          "CHE '%s' is not an ASC", _cheId)));
                  return;
                }

                // Both positions are computed up front; a spreader side may yield the "???"
                // marker, which is tolerated only for spreader bay types.
                String origPosition = AscPosition.toNavisLocSlot(
                        _origBayType, _origBlock, _origBay, _origCell, _origTier, inContext);
                final String destPosition = AscPosition.toNavisLocSlot(
                        _destBayType, _destBlock, _destBay, _destCell, _destTier, inContext);

                // Example: a non-spreader origin whose fields do not map to a slot yields "???",
                // and the error message lists all five origin values, with nulls printed as
                // "null".
                if (!AscPosition.isSpreaderPosition(_origBayType) && "???".equals(origPosition)) {
                  inResult.setException(new IllegalArgumentException(
                          String.format("Problem processing container movement from illegal position from values " +
                                  "_origBayType, _origBlock, _origBay, _origCell, _origTier: '%s'",
                                  Joiner
                                          .on(", ")
                                          .useForNull("null")
                                          .join(Lists.newArrayList(_origBayType, _origBlock, _origBay, _origCell, _origTier)))));
                  return;
                }

                if (!AscPosition.isSpreaderPosition(_destBayType) && "???".equals(destPosition)) {
                  inResult.setException(new IllegalArgumentException(
                          String.format("Problem processing container movement to illegal position from values " +
                                  "_destBayType, _destBlock, _destBay, _destCell, _destTier: '%s'",
                                  Joiner
                                          .on(", ")
                                          .useForNull("null")
                                          .join(Lists.newArrayList(_destBayType, _destBlock, _destBay, _destCell, _destTier)))));
                  return;
                }

                ContainerHandler containerHandler = new ContainerHandler(inContext);
                // An exact id match skips all three fallback branches below and is used as-is.
                Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(_containerId));
                if (container == null) {
                  // Picking up to the spreader: the container is taken from the origin slot, which
                  // must hold exactly one container.
                  if (AscPosition.isSpreaderPosition(_destBayType)) { // Container to SPREADER
                    List<Container> containersInSlot =
                            containerHandler.getContainerListFromLocSlot(origPosition, inContext);
                    // Zero or several containers in the slot both fail, because the pick cannot be
                    // made unambiguously.
                    if (containersInSlot.size() != 1) {
                      inResult.setException(new IllegalStateException(
                              String.format(
                                      "Problem processing container movement to SPREADER, "
                                              + "can't resolve container from original position >%s<, found %s",
                                      origPosition, Ecn4Util.concatenateLogStrings(containersInSlot))));
                      return;
                    }

                    container = containersInSlot.get(0);
                    // The required current version is passed so the inventoried-by-CHE flag is set
                    // on the up-to-date container record.
                    Container requiredCurrentVersion = containerHandler.getRequiredCurrentVersion(container);

                    containerHandler.setIsInventoriedByCheOnly(che, requiredCurrentVersion);

                    if (LOGGER.isInfoEnabled()) {
                      LOGGER.info(String.format("Container >%s< from position >%s< to SPREADER",
                              container.toLogString(), origPosition));
                    }

                  } else if (AscPosition.isSpreaderPosition(_origBayType)) { // SPREADER to destPosition
                    // Setting down from the spreader: the container is first looked up as the one
                    // inventoried by this CHE.
                    container = containerHandler.getContainerInventoriedByChe(che.getNaturalKey());
                    if (container == null) {
                      // Fallback: only the first finalized work assignment returned for the CHE is
                      // checked, and only if it was rejected or aborted; its first target
                      // container is used.
                      WorkAssignmentHandler waHandler = new WorkAssignmentHandler(inContext);
                      List<WorkAssignment> waList = waHandler.getRelatedFinalizedWorkAssignmentsForChe(che);
                      if (!waList.isEmpty()) {
                        WorkAssignment lastWA = waList.get(0);
                        if (lastWA.isRejected() || lastWA.isAborted()) {
                          List<Container> cntrList = waHandler.getTargetContainers(lastWA);
                          if (!cntrList.isEmpty()) {
                            container = cntrList.get(0);
                          }
                        }
                      }
                      // Reached when neither the CHE inventory nor the first finalized assignment
                      // gives a container.
                      if (container == null) {
                        inResult.setException(new IllegalStateException(
                                String.format("Problem processing container movement from SPREADER, "
                                        + "can't resolve container from ASC to position: '%s'", destPosition)));
                        return;
                      }
                    }
                    // The CHE-only inventory flag is cleared once the container leaves the
                    // spreader, mirroring the flag set when it was picked up.
                    containerHandler.clearIsInventoriedByCheOnly(che);

                    if (LOGGER.isInfoEnabled()) {
                      LOGGER.info(String.format("Container >%s< from SPREADER to position >%s<",
                              container.toLogString(), destPosition));
                    }

                  } else { // Position to position - container has to exist
                    // Slot-to-slot move without an id match: as with a pick, exactly one container
                    // must be in the origin slot.
                    List<Container> containersInSlot =
                            containerHandler.getContainerListFromLocSlot(origPosition, inContext);
                    if (containersInSlot.size() != 1) {
                      inResult.setException(new IllegalStateException(String.format(
                              "Cannot find Container %s moving : '%s->%s' : %s",
                              _containerId, origPosition, destPosition,
                              Ecn4Util.concatenateLogStrings(containersInSlot))));
                      return;
                    }
                    container = containersInSlot.get(0);
                  }
                }

                // The origin position is carried in the result, but execute reads only the CHE,
                // the container and the destination.
                inResult.setResultValue(new QuadrupleNotNullableValue<Che, Container, String, String>(che, container, origPosition, destPosition));
              }
            }.execute();

    // Rethrows any exception recorded inside run before the value is read.
    action.throwExceptionIfExists();
    return action.getResultValue();
  }

  /**
   * If the container is already in the destination bin, rolls back its dispatched WI to PLANNED
   * and sets it to BYPASS
   *
   * @param inChe          Che
   * @param inContainer    Container
   * @param inDestPosition Destination position
   * @param inContext      IEcn4Context
   * @return WorkInstruction
   */
  @Nullable
  private WorkInstruction comparePositionsAndBypassWI(
          @NotNull final Che inChe,
          @NotNull final Container inContainer,
          @NotNull final String inDestPosition,
          @NotNull IEcn4Context inContext) {
    // Runs in its own write action, so the rollback and bypass are committed before execute waits
    // on them.
    ActionResult<WorkInstruction> action = new AbstractWriteAction<WorkInstruction>(inContext) {
      @Override
      protected void run(final ActionResult<WorkInstruction> inResult) {
        // Positions are compared as yard bins, not raw slot strings, so two slot strings resolving
        // to the same bin count as a match.
        IXpsYardBin currentPosition = Ecn4Util.getBinFromSlot(inContainer.getLocSlot(), inContext);
        IXpsYardBin destBinFromSlot = Ecn4Util.getBinFromSlot(inDestPosition, inContext);
        // A container with no resolvable current bin never triggers a bypass.
        if (currentPosition != null && currentPosition.equals(destBinFromSlot)) {
          WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);
          // Only a dispatched next instruction is rolled back; with any other state nothing
          // changes and null is returned.
          if (workInstruction != null && workInstruction.isDispatched()) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            // The execution is set to PLANNED with system bypass and dispatch state for this CHE
            // kind, its CHE value is set to 0L, and then the move stage is rolled back.
            workExecution.setConfMoveStageEnum(WorkExecutionMoveStage.PLANNED);
            workExecution.setSetSystemBypass(workInstruction, inContext);
            workExecution.setEcStateDispatchByCheKind(inChe, false);
            workExecution.setChe(0L);

            WorkInstructionHandler wiHandler = new WorkInstructionHandler(inContext);
            wiHandler.rollbackMoveStage(workInstruction);

            // The changed work execution is written through the context mapper after the rollback.
            IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
            workExecutionMapper.update(workExecution);

            if (LOGGER.isInfoEnabled()) {
              LOGGER.info(
                      String.format("Rollback WI >%s< to PLANNED and set to BYPASS", workInstruction.toLogString()));
            }
            // The returned instruction is replicated through DomainObjectHandler rather than
            // returned directly.
            inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
          }
        }
      }
    }.execute();
    action.throwExceptionIfExists();
    return action.getResultValue();
  }

  private void inventoryContainer(@NotNull final Che inChe,
                                  @NotNull final Container inContainer,
                                  @NotNull final String inDestPosition,
                                  @NotNull IEcn4Context inContext) {

    // Any exception in the body is caught, logged and recorded, then rethrown after the action by
    // throwExceptionIfExists.
    ActionResult<Void> action3Result = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(final ActionResult<Void> inResult) {
        try {
          // Inventory happens for spreader-to-slot and slot-to-slot moves, and is skipped only for
          // slot-to-spreader, where the container was flagged as inventoried by the CHE during
          // resolution.
          if (AscPosition.isSpreaderPosition(_origBayType)
                  || (!AscPosition.isSpreaderPosition(_origBayType)
                  && !AscPosition.isSpreaderPosition(_destBayType))) {
            new EcOperations(inContext).inventoryContainer(
                    inChe, Arrays.asList(inContainer), inDestPosition, null, null, null, true);
          }

          // The results map gets id, size, ISO type, door direction and target status, whether or
          // not inventory ran.
          _resultsMap.put("CONTAINER_ID", inContainer.getEquipmentId());

          // Nominal length and height are converted by AscUtil into integers that are stored as
          // strings under the CM keys.
          int containerLength = AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext));
          _resultsMap.put("CONTAINER_LENGTH_CM", String.valueOf(containerLength));

          int containerHeight = AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext));
          _resultsMap.put("CONTAINER_HEIGHT_CM", String.valueOf(containerHeight));

          _resultsMap.put("CONTAINER_ISO", inContainer.getEquipmentType());

          // Door direction is derived from the container position, with "NA" passed as the second
          // argument.
          _resultsMap.put("CONTAINER_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer.getPosition(), "NA", inContext));

          _resultsMap.put("TO_STATUS", _cqStatus);

          // The origin slot string is computed again from the message fields because it is not
          // passed into this method.
          String position = AscPosition.toNavisLocSlot(_origBayType,
                  _origBlock, _origBay, _origCell, _origTier, inContext);
          AscBayType origAscBayType = AscBayType.fromXmlRdtString(_origBayType);
          // Containers picked from a landside bay go through the chassis divorce check at the
          // origin slot.
          if (AscBayType.isLandSideBayType(origAscBayType)) {
            ChassisOperations.divorceContainersIfNeeded(Arrays.asList(inContainer), position, inContext);
          }
          // The next work instruction is looked up after inventory, and transfer point data is
          // written only when one exists.
          WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);
          AscVehicleType origAscVechicleType = AscVehicleType.fromXmlRdtString(_origVechicleType);
          if (workInstruction != null) {
            updateTransferPointByWI(position, origAscBayType, origAscVechicleType, inContainer,
                    workInstruction, inContext);
          }
          // An unparsed destination bay type returns null and skips this step; for landside or
          // waterside destinations CONTAINER_IDX becomes "C", overwriting any index written in
          // updateTransferPointByWI.
          AscBayType destAscBayType = AscBayType.fromXmlRdtString(_destBayType);
          if (destAscBayType != null) {
            if (AscBayType.isLandSideBayType(destAscBayType) || AscBayType.isWaterSideBayType(destAscBayType)) {
              _resultsMap.put("CONTAINER_IDX", "C");
            }
          }
        } catch (Exception e) {
          LOGGER.error(e.getMessage());
          inResult.setException(e);
        }
      }
    }.execute();
    action3Result.throwExceptionIfExists();
  }

  /**
   * Records the container index and updates transfer point occupancy when the container was picked
   * from a landside or waterside transfer zone.
   */
  private void updateTransferPointByWI(
          @NotNull final String inPosition,
          @Nullable final AscBayType inOrigAscBayType,
          @Nullable final AscVehicleType inOrigAscVehicleType,
          @NotNull final Container inContainer,
          @Nullable final WorkInstruction inWorkInstruction,
          @NotNull IEcn4Context inContext) {

    // All three conditions must hold: a transfer-zone origin bay type, a parsed vehicle type and a
    // work instruction; otherwise the results map is left unchanged.
    if (isOriginatingFromTZ(inOrigAscBayType) && inOrigAscVehicleType != null && inWorkInstruction != null) {
      boolean isLastContainerProcessed = AscUtil.isLastContainerProcessedForModule(inWorkInstruction, inContext);
      // The index of the instruction within the transfer point is stored in CONTAINER_IDX, and the
      // last-container flag feeds the landside status below.
      Integer index = AscUtil.getWorkInstructionIndexInTP(inWorkInstruction, inContext);

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Is last container processed ? %s, index %s", (isLastContainerProcessed ? "Yes" : "No"), index));
      }
      _resultsMap.put("CONTAINER_IDX", index.toString());

      // Waterside origins always report UnOccupied, while landside origins derive the status from
      // the vehicle type and whether this was the last container for the module.
      AscTransferPointStatusEnum status = AscTransferPointStatusEnum.UnOccupied;
      if (AscBayType.LANDSIDE.equals(inOrigAscBayType)) {
        status = AscUtil.getTransferPointStatusByVehicleType(inOrigAscVehicleType, isLastContainerProcessed);
      }

      // The basic length derived from the nominal length is passed so the transfer point update
      // can account for container size, and its output goes into the results map.
      EquipBasicLengthEnum basicLengthEnum = AscUtil.determineBasicLength(inContainer.getNominalLength(inContext));
      AscUtil.updateTransferPointStatus(inPosition, status, basicLengthEnum,  _resultsMap, inContext);
    }
  }

  /**
   * True for landside and waterside bay types, the two kinds treated here as transfer zones; a
   * null type is passed straight to the AscBayType checks.
   */
  private boolean isOriginatingFromTZ(@Nullable final AscBayType inOrigAscBayType) {
    return AscBayType.isLandSideBayType(inOrigAscBayType) || AscBayType.isWaterSideBayType(inOrigAscBayType);
  }
  /**
   * Shared logger for the info traces of each branch and the error logged before an inventory
   * failure is rethrown.
   */
  private static final Logger LOGGER = Logger.getLogger(Move.class);
}
