/*
 * Carries out an automated stacking crane pickup report from the command queue. The work runs
 * inside a single write action. That action resolves the CHE by full name and the container by
 * natural key. If no work assignment or first work instruction is found, it only refreshes the
 * transfer point through the container. Otherwise it handles ITV drops for land-side pickups,
 * marks the work execution as carry underway with this CHE, and updates the transfer point. After
 * the action, a yard-measured weight is applied when both a work instruction and a CHE came back,
 * and the filled results map is returned read-only.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IPickupAscCommandQueueUpdate;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WeightUnitType;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionHistoryCheKind;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.transitions.AbstractStateTransitionEvent;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.measure.quantity.Mass;
import javax.measure.unit.Unit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Takes its inputs from inherited fields such as _cheId, _containerId, _toGkey, _measuredWeight
 * and the _orig* position values, and writes output keys into the inherited _resultsMap.
 */
public class Pickup extends AbstractCommandQueueUpdate implements IPickupAscCommandQueueUpdate {

  public Pickup(@NotNull final Map<String, Object> inResults) {
    super(inResults);
  }

  @Override
  public Map<String, Object> execute(@NotNull final IEcn4Context inContext) {
    final AbstractAction<DoubleValue<WorkInstruction, Che>> action =
      new AbstractWriteAction<DoubleValue<WorkInstruction, Che>>(inContext) {
        @Override
        protected void run(final ActionResult<DoubleValue<WorkInstruction, Che>> inResult) {
          CheHandler cheHandler = new CheHandler(inContext);
          Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(_cheId));
          // An unknown CHE stops the pickup before any transfer-point update, and execute then
          // throws an Ecn4Exception carrying this message.
          if (che == null) {
            final String message = String.format("Unable find che by FullName %s", _cheId);
            LOGGER.warn(message);
            inResult.setException(new Ecn4Exception(message));
            return;
          }

          // The Navis slot and the parsed origin types are computed before the assignment lookup
          // because both fallback branches below need them too.
          String position = AscPosition.toNavisLocSlot(_origBayType, _origBlock, _origBay, _origCell, _origTier, inContext);
          AscBayType origAscBayType = AscBayType.fromXmlRdtString(_origBayType);
          AscVehicleType origAscVehicleType = AscVehicleType.fromXmlRdtString(_origVechicleType);

          ContainerHandler containerHandler = new ContainerHandler(inContext);

          Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(_containerId));

          // A missing container is reported as an IllegalArgumentException, which execute
          // rethrows, so no transfer point is touched.
          if (container == null) {
            inResult.setException(new IllegalArgumentException(String.format("Unable to find container: '%s'", _containerId)));
            return;
          }

          final WorkAssignmentHandler waHandler = new WorkAssignmentHandler(inContext);
          final WorkAssignment currentWorkAssignment = waHandler.getWorkAssignmentByIdentifier(_toGkey);
          // With no assignment, the transfer point is still updated from the CHE and container.
          // The (null, null) result means execute skips the weight step but still returns the
          // results map.
          if (currentWorkAssignment == null) {
            LOGGER.warn(String.format("Cannot find WA for identifier: %s", _toGkey));
            updateTransferPointByContainer(position, origAscBayType, origAscVehicleType, container, che, inContext);
            inResult.setResultValue(new DoubleValue<WorkInstruction, Che>(null, null));
            return;
          }

          final WorkInstruction workInstruction = currentWorkAssignment.getFirstWorkInstruction(inContext);

          if (workInstruction == null) {
            LOGGER.warn(String.format("No work instruction for WA: %s", currentWorkAssignment.toLogString()));
            updateTransferPointByContainer(position, origAscBayType, origAscVehicleType, container, che, inContext);
            inResult.setResultValue(new DoubleValue<WorkInstruction, Che>(null, null));
            return;
          }

          WorkExecution workExecution = workInstruction.getWorkExecution();

          // Only land-side pickups detach the container from its chassis at the slot and look for
          // ITVs to send a drop. If this execution has no ITV assignment, the other work
          // instructions of the same container are checked instead.
          if (AscBayType.isLandSideBayType(origAscBayType)) {

            ChassisOperations.divorceContainersIfNeeded(Arrays.asList(workInstruction.getContainer()), position, inContext);

            WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
            if (itvWorkAssignment == null) {
              processRelatedITV(workInstruction, inContext);
            } else {
              processITV(workInstruction, inContext);
            }
          }

          // Both the move stage and the carry history are set before the single mapper update, so
          // that one update carries both changes.
          workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
          workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, che, new Date(), false);
          IWorkExecutionMapper workExecMapper = inContext.getWorkExecutionMapper();
          workExecMapper.update(workExecution);

          updateTransferPointByWI(position, origAscBayType, origAscVehicleType, container, workInstruction, inContext);

          // The pair is built with DomainObjectHandler.replicate because execute uses it after the
          // action has returned.
          inResult.setResultValue(new DoubleValue<WorkInstruction, Che>(DomainObjectHandler.replicate(workInstruction, 0), DomainObjectHandler.replicate(che, 0)));
        }
      };

    ActionResult<DoubleValue<WorkInstruction, Che>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    DoubleValue<WorkInstruction, Che> resultValue = actionResult.getResultValue();

    // An empty map is returned, without the results map, if the action left no value.
    if (resultValue == null) {
      return Collections.emptyMap();
    } else {
      final WorkInstruction workInstruction = resultValue.getFirst();
      final Che che = resultValue.getSecond();
      // Both values are non-null only on the full pickup path. The two fallback branches set
      // (null, null), so no weight is processed for them.
      if (workInstruction != null && che != null) {
        this.processYardMeasuredWeight(workInstruction, che, inContext);
      }
    }

    return Collections.unmodifiableMap(_resultsMap);
  }

  /**
   * The transfer point is updated only for land-side or water-side origins that have a known
   * vehicle type and a work instruction. CONTAINER_IDX receives the instruction's index in the
   * transfer point. The status stays UnOccupied unless the origin is exactly LANDSIDE, where it
   * depends on the vehicle type and on whether the module's last container has been processed. For
   * example, a water-side pickup always reports UnOccupied.
   */
  private void updateTransferPointByWI(@NotNull final String inPosition, @Nullable final AscBayType inOrigAscBayType
    , @Nullable final AscVehicleType inOrigAscVehicleType, @NotNull final Container inContainer
    , @Nullable final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
    if (isOriginatingFromTZ(inOrigAscBayType) && inOrigAscVehicleType != null && inWorkInstruction != null) {
      final boolean isLastContainerProcessed = AscUtil.isLastContainerProcessedForModule(inWorkInstruction, inContext);
      final Integer index = AscUtil.getWorkInstructionIndexInTP(inWorkInstruction, inContext);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Is last container processed ? %s, index %s", (isLastContainerProcessed ? "Yes" : "No"), index));
      }
      _resultsMap.put("CONTAINER_IDX", index.toString());
      AscTransferPointStatusEnum status = AscTransferPointStatusEnum.UnOccupied;
      if (AscBayType.LANDSIDE.equals(inOrigAscBayType)) {
        status = AscUtil.getTransferPointStatusByVehicleType(inOrigAscVehicleType, isLastContainerProcessed);
      }
      // The container's nominal length is reduced to a basic length so that
      // updateTransferPointStatus can mark the matching part of the slot, and the status writes go
      // into _resultsMap.
      final EquipBasicLengthEnum basicLengthEnum = AscUtil.determineBasicLength(inContainer.getNominalLength(inContext));
      AscUtil.updateTransferPointStatus(inPosition, status, basicLengthEnum, _resultsMap, inContext);
    }
  }

  /**
   * This is the fallback when no work instruction was reached through the assignment. The
   * instruction is looked up from the CHE and container instead, and an index of -1 means none was
   * found, so the status is left unchanged.
   */
  private void updateTransferPointByContainer(@NotNull String inPosition, @Nullable final AscBayType inOrigAscBayType
    , @Nullable final AscVehicleType inOrigAscVehicleType, @NotNull final Container inContainer, @NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
    if (isOriginatingFromTZ(inOrigAscBayType)) {
      final DoubleValue<WorkInstruction, Integer> p = AscUtil.getWorkInstructionIndexInTP(inChe, inContainer, inContext);
      if (p.getSecond().intValue() == -1) {
        LOGGER.warn("transfer point status is not updated as unable to get workinstruction information");
        return;
      }
      WorkInstruction workInstruction = p.getFirst();
      updateTransferPointByWI(inPosition, inOrigAscBayType, inOrigAscVehicleType, inContainer, workInstruction, inContext);
    }
  }

  /**
   * Land-side and water-side bays count as the transfer zone. Every other bay type skips both
   * transfer-point updates.
   */
  private boolean isOriginatingFromTZ(@Nullable final AscBayType inOrigAscBayType) {
    return AscBayType.isLandSideBayType(inOrigAscBayType) || AscBayType.isWaterSideBayType(inOrigAscBayType);
  }

  /**
   * This method runs outside the write action, after the pickup has been committed.
   * StringUtils.isEmpty treats both null and "" as no weight, so nothing happens in those cases.
   * Otherwise the CHE must define a scale unit that maps to a mass unit, or an
   * IllegalArgumentException is thrown.
   */
  void processYardMeasuredWeight(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
    if (StringUtils.isEmpty(_measuredWeight)) {
      return;
    }

    WeightUnitType weightUnitEnum = inChe.getScaleWeightUnitEnum();
    if (weightUnitEnum == null) {
      throw new IllegalArgumentException("Received container weight but no mass measurement unit found for CHE " + inChe.getNaturalKey());
    }
    Unit<Mass> weightMeasureUnit = weightUnitEnum.getUnit();
    if (weightMeasureUnit == null) {
      throw new IllegalArgumentException("Unrecognized weight unit: ");
    }
    // Float.parseFloat throws NumberFormatException for non-numeric text. For example, "24500.5"
    // on a CHE whose scale unit is kilograms becomes an Amount of 24500.5 kg.
    float containerWeightValue = Float.parseFloat(_measuredWeight);
    Amount<Mass> containerWeight = Amount.valueOf(containerWeightValue, weightMeasureUnit);
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("Che %s lifted %s Yard Measured Weight %s Weight Unit %s", _cheId, inWorkInstruction.toLogString(), containerWeight, weightMeasureUnit));
    }

    // The weight is handed to the shared state-transition logic together with this work
    // instruction, so it is applied the same way as other reported container weights.
    AbstractStateTransitionEvent.processContainerWeight(inWorkInstruction, inContext, LOGGER, containerWeight);
  }

  /**
   * Checks the container's other work instructions, ordered by move number, skipping this one by
   * key. Each of them that has an ITV assignment goes through processITV. A work instruction
   * without a container leaves nothing to check.
   */
  private void processRelatedITV(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
    Container cntr = inWorkInstruction.getContainer();
    if (cntr == null)
      return;
    List<WorkInstruction> workInstructions = cntr.getWorkInstructionsByMoveNumber(inContext);
    for (WorkInstruction workInstruction : workInstructions) {
      if (workInstruction.equalsByKey(inWorkInstruction)) {
        continue;
      }
      WorkExecution workExecution = workInstruction.getWorkExecution();
      WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
      if (itvWorkAssignment == null) {
        continue;
      }

      processITV(workInstruction, inContext);
    }
  }

  /**
   * A drop is pushed to the ITV only when the area of its last yard position equals the area of
   * the work instruction's from-slot. Both areas are resolved with a 20-foot basic length, so
   * positions within the same area count as a match.
   */
  private void processITV(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment == null) {
      return;
    }
    Che itv = itvWorkAssignment.getChe();
    CheECState cheECState = itv.getCheECState();
    String cheLastPosition = Ecn4Util.getAreaNameForYardSlot(cheECState.getLastYardPosition(), EquipBasicLengthEnum.BASIC20, inContext);
    IUnit unit = inWorkInstruction.getUnit();
    String wilocSlot = inWorkInstruction.getFromLocSlot();
    String locSlot = Ecn4Util.getAreaNameForYardSlot(wilocSlot, EquipBasicLengthEnum.BASIC20, inContext);
    // The comparison ignores case; a null from-slot or ITV area never matches.
    if (locSlot != null && cheLastPosition != null && locSlot.compareToIgnoreCase(cheLastPosition) == 0) {

      final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
      final IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
      // Each broadcast gets a fresh message id from the XML RDT key generator.
      String messageId = String.valueOf(keyGenerator.nextKey());
      assert unit != null;
      // The message names the ITV, the unit and the matched area, with action 'D', and is then
      // broadcast through XmlRdtHelper.
      String pushDrop = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='D'><container EQID='%s'/><position PPOS='%s'/></che></message>", messageId, itv.getNaturalKey(), unit.getNaturalKey(), locSlot);
      XmlRdtHelper.broadcastMessage(pushDrop, inContext);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(Pickup.class);
}
