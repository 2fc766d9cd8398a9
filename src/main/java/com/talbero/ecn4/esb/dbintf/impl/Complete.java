/*
 * Handles an ASC job-completion update from the command queue. One write action resolves the
 * reporting CHE, the destination slot, the container and the work assignment, records the raw
 * queue status, writes transfer-point fields into the shared results map and, for land-side drops,
 * tries to marry the container onto a chassis. The replicated objects come back in a Tuple7, so
 * the second phase runs outside the action. If a live work assignment with a work instruction was
 * found, it may wait for chassis data, then completes the assignment through EcOperations and
 * raises EC events. Otherwise it inventories the container at the destination directly and raises
 * events for the ASC. Either way the results map is returned read-only.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.ICompleteAscCommandQueueUpdate;
import com.talbero.ecn4.esb.impl.AscEcEventGenerator;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.Tuple7;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.states.EcEventGenerator;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * On completion of job by ASC, we update the command queue and generate necessary events
 * Whether or not there is an update to the domain model and what is updated depends on
 * whether the job was via the ITV or everything was on ASC
 */
public class Complete extends AbstractCommandQueueUpdate implements ICompleteAscCommandQueueUpdate{

  /**
   * The map goes to the superclass; both phases of execute add their output keys to the inherited
   * _resultsMap.
   */
  public Complete(@NotNull Map<String, Object> inResults) {
    super(inResults);
  }

  @Override
  public Map<String, Object> execute(@NotNull final IEcn4Context inContext) {
    // The tuple holds work assignment, work instruction, container, ASC, destination position, ITV
    // and the chassis-marry flag. On every early-return path the first, second, sixth and seventh
    // slots are null, and the second phase uses that to pick the inventory path.
    ActionResult<Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean>> actionResult =
      new AbstractWriteAction<Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean>>
        (inContext) {

        @Override
        protected void run(ActionResult<Tuple7<WorkAssignment, WorkInstruction, Container, Che, String,
          Che, Boolean>> inResult) throws Ecn4Exception
        {
          CheHandler cheHandler = new CheHandler(inContext);
          // CHE lookup is by full name, using the identifier carried in the update.
          Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(_cheId));
          if (che == null) {
            // Failures are recorded on the result rather than thrown, so throwExceptionIfExists
            // raises them after the action has finished.
            inResult.setException(new IllegalArgumentException(String.format("Unknown CHE: '%s'", _cheId)));
            return;
          }

          // Only CHEs of kind ASC may report completion; any other kind is rejected the same way
          // as an unknown CHE.
          if (che.getCheKindEnum() != CheKind.ASC) {
            inResult.setException(new IllegalArgumentException(String.format("CHE '%s' is not an ASC", _cheId)));
            return;
          }
          // The five destination fields are turned into a single slot string, which is used both
          // for the transfer-point update and as the completion or inventory position.
          String position = AscPosition.toNavisLocSlot(_destBayType, _destBlock, _destBay, _destCell, _destTier, inContext);

          // Bay and vehicle types are parsed from their XML RDT strings and passed to helpers
          // whose parameters accept null.
          AscBayType destAscBayType = AscBayType.fromXmlRdtString(_destBayType);
          AscVehicleType destAscVehicleType = AscVehicleType.fromXmlRdtString(_destVechicleType);

          ContainerHandler containerHandler = new ContainerHandler(inContext);
          Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(_containerId));
          if(container == null) {
            inResult.setException(new IllegalArgumentException(String.format("Unable to find container: '%s'", _containerId)));
            return;
          }

          // Missing, finalized and instruction-less work assignments all follow the same fallback.
          // The transfer point is still updated by searching for the instruction from the ASC and
          // container. The returned tuple carries no work assignment, so the container is
          // inventoried instead of completed.
          WorkAssignment currentWorkAssignment = new WorkAssignmentHandler(inContext).getWorkAssignmentByIdentifier(_toGkey);
          if (currentWorkAssignment == null) {
            LOGGER.warn(String.format("Cannot find WA for identifier: %s", _toGkey));
            updateTransferPointStatus(position, destAscBayType, destAscVehicleType, container, che, inContext);
            inResult.setResultValue(new Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean>(
            null, null, container, che, position, null, null));
            return;
          }
          if(currentWorkAssignment.isFinalized()){
            updateTransferPointStatus(position, destAscBayType, destAscVehicleType, container, che, inContext);
            inResult.setResultValue(new Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean>(
              null, null, container, che, position, null, null));
            return;
          }

          WorkInstruction workInstruction = currentWorkAssignment.getFirstWorkInstruction(inContext);
          if (workInstruction == null) {
            LOGGER.warn(String.format("Cannot find work instruction for WA: %s", currentWorkAssignment.toLogString()));
            updateTransferPointStatus(position, destAscBayType, destAscVehicleType, container, che, inContext);
            inResult.setResultValue(new Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean>(
              null, null, container, che, position, null, null));
            return;
          }
          // Raw status and its timestamp are recorded only once a live assignment with a first
          // work instruction exists.
          currentWorkAssignment.setRawStatus(_cqStatus);
          currentWorkAssignment.setLastRawStatusUpdate(new Date());


          // For a work assignment pending rejection, reset carry-ready jobs back to planned
          if (WorkAssignmentStatus.PENDING_REJECTION == currentWorkAssignment.getStatusEnum()){
            // Every instruction of the assignment is checked; only executions at CARRY_READY are
            // moved back to PLANNED and saved through the mapper, and other stages stay as they
            // are.
            List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(inContext);
            for(WorkInstruction wi : currentWorkInstructions){
              WorkExecution workExecution = wi.getWorkExecution();
              if (WorkExecutionMoveStage.CARRY_READY == workExecution.getMoveStageEnum()){
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED,true);
                inContext.getWorkExecutionMapper().update(workExecution);

                if (LOGGER.isInfoEnabled()) {
                  LOGGER.info(String.format("Move Stage for job >%s< set to PLANNED due to completion of rejected work assignment", wi.toLogString()));
                }
              }
            }
          }

          // How the ITV is found: with no ITV work assignment, AscUtil supplies it, but only for
          // land-side bays. With a finalized ITV assignment, itv stays null. Otherwise the
          // replicated CHE of that assignment is used.
          WorkExecution workExecution = workInstruction.getWorkExecution();
          WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
          Che itv = null;

          if (itvWorkAssignment == null){
            if (AscBayType.isLandSideBayType(destAscBayType)) {
              itv = AscUtil.getRelatedITV(workInstruction, inContext);
            }
          } else {
            if (itvWorkAssignment.isFinalized()){
              if(LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("The ITV wa(%s) for %s is finalized therefore not updating the truck.", itvWorkAssignment.toLogString(), workInstruction.toErrorString()));
              }
            } else {
              itv = (Che)itvWorkAssignment.getChe().replicate(0);
              if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Found related itv %s from %s", itv.toLogString(), itvWorkAssignment.toLogString()));
              }
            }
          }

          // Here the instruction is already known, so the transfer point is updated from it
          // directly rather than by the ASC/container search.
          updateTransferPointByWI(position, destAscBayType, destAscVehicleType, container, workInstruction, inContext);
          // married stays false for any bay that is not land-side, so no chassis wait happens for
          // those moves.
          Boolean married = false;
          if (AscBayType.isLandSideBayType(destAscBayType)) {
            Container chassis = ChassisOperations.getChassisForASCDrop(workInstruction, itv, position, inContext);
            if (chassis != null) {
              // The drop is validated as DROP_FROM_CHE with the ITV passed along; only the
              // returned error id decides the outcome, since nothing is thrown for a refused drop.
              XmlRdtError xmlRdtError = ChassisOperations.dropContainerOntoChassis(chassis.getEquipmentId(),
                Arrays.asList(container), itv, AbstractChassisValidator.ValidationType.DROP_FROM_CHE, inContext);
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Chassis Marry %d-%s", xmlRdtError.getId(), xmlRdtError.getDescription()));
              }
              // married is true only when the drop returns the OK code; any other code leaves it
              // false and is visible only in the debug log.
              married = XmlRdtErrorCode.OK.getId() == xmlRdtError.getId();
            } else {
              // With no chassis found for the drop, married is still set true, so the second phase
              // waits for chassis data on the unit.
              married = true;
            }
          }

          // Each domain object leaves the action as its replicate(0) result; itv is replicated
          // only when one was found.
          inResult.setResultValue(new Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean>(
              (WorkAssignment)currentWorkAssignment.replicate(0),
              (WorkInstruction)workInstruction.replicate(0),
              (Container)container.replicate(0),
              (Che)che.replicate(0),
              position,
              itv != null ? (Che)itv.replicate(0) : null,
              married));
        }
    }.execute();
    // Raises any exception set in run, such as the unknown-CHE or non-ASC errors.
    actionResult.throwExceptionIfExists();
    Tuple7<WorkAssignment, WorkInstruction, Container, Che, String, Che, Boolean> resultValue =
      actionResult.getResultValue();

    // A null value here means run returned without setting a result; the map is handed back with
    // whatever keys were already written.
    if (resultValue == null) {
      LOGGER.error("Unexpected return due to error in read from domain model");
      return Collections.unmodifiableMap(_resultsMap);
    }

    WorkAssignment currentWorkAssignment = resultValue.getFirst();
    WorkInstruction workInstruction = resultValue.getSecond();
    Container container = resultValue.getThird();
    Che asc = resultValue.getForth();
    String position = resultValue.getFifth();
    Che itv = resultValue.getSixth();

    // Completion needs a live assignment and an instruction; any other outcome falls to the
    // inventory branch below.
    if(currentWorkAssignment != null && !(currentWorkAssignment.isFinalized())&& workInstruction != null) {
      // Wait briefly until the domain shows the chassis information for the married container
      final WorkInstruction finalWorkInstruction = workInstruction;
      Boolean married = resultValue.getSeventh();
      if(married != null && married) {
        // The check passes once the instruction's unit is a container with a non-blank chassis
        // field; a missing or non-container unit always reports false.
        Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            IUnit unit = finalWorkInstruction.getUnit();
            if (unit != null && unit.isAContainer()) {
              Container container = (Container) unit;
              String chassis = container.getChassis();
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Waiting for domain update to get chassis information for <" + container.getNaturalKey() + ">");
              }
              return StringUtils.isNotBlank(chassis);
            }
            return false;
          }
        }, 500L, 5000L);
      }

      EcOperations ecOperations = new EcOperations(inContext);
      try {
        // The completed position pairs the instruction's unit with the destination slot, the ITV
        // (possibly null) and the truck position from _destPosTruck.
        UnitAndPosition unitAndPosition = new UnitAndPosition.Builder(workInstruction.getUnit(), position, null, inContext)
          .itv(itv)
          .tkps(_destPosTruck)
          .build();
        // The refiner returns each slot unchanged, so the assignment completes at exactly the
        // position built from the destination fields.
        ecOperations.completeWorkAssignment(currentWorkAssignment, Arrays.asList(unitAndPosition), new IPositionRefiner() {
          @Override
          public String refine(@Nullable String inSlot) {
            return inSlot;
          }
        });
      }catch (Ecn4Exception e){
        // A failed completion is only logged, so the EC events below are still raised.
        LOGGER.error("Error:" + e);
      }

      // Events go to the CHE on the assignment, with the instruction's unit as the completed unit.
      generateEcEvent(currentWorkAssignment.getChe(), workInstruction.getUnit(), inContext);
    }
    else if(asc != null && container != null && position != null){
      // Fallback path: runs only when ASC, container and position are all present; otherwise
      // nothing more happens and the map is returned.
      inventoryContainer(asc, container, position, inContext);
      generateEcEvent(asc, container, inContext);
    }
    return Collections.unmodifiableMap(_resultsMap);
  }


  /**
   * Runs only for land-side or water-side bays with a non-null bay type and instruction. The index
   * from AscUtil selects which CONTAINERn_ key group, from 1 to 4, receives id, ISO type, truck
   * position, length, height, door direction and weight. Any other index is logged as an error,
   * but the status update still runs. The status defaults to OccupiedByContainer; for land-side
   * bays it comes from the vehicle type and the adjusted last-container flag.
   */
  private void updateTransferPointByWI(@NotNull String inPosition,
                                       @Nullable AscBayType inDestAscBayType, @Nullable AscVehicleType inDestAscVehicleType,
                                       @NotNull Container inContainer, @Nullable WorkInstruction inWorkInstruction,
                                       @NotNull IEcn4Context inContext) throws Ecn4Exception {
    boolean update = isDestinationToTZ(inDestAscBayType);
    if(update && inDestAscBayType != null && inWorkInstruction != null) {
      Integer index;
      boolean isLastContainerProcessed = AscUtil.isLastContainerProcessedForModule(inWorkInstruction, inContext);
      index =  AscUtil.getWorkInstructionIndexInTP(inWorkInstruction, inContext);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Is last container processed ? %s, index %s", isLastContainerProcessed? "Yes":"No", index));
      }
      TripleValue<AscVehicleType, String, String> truckAttrs = AscUtil.getTruckAttrs(inWorkInstruction,null,null,inContext);

      // We're going to use the Gate Position on Truck from WKI if not blank. Otherwise use the truck attribute.
      String gatePositionOnTruck = inWorkInstruction.getGatePositionOnTruck();
      // Example: if the instruction's gate position on truck is blank or whitespace, the third
      // truck attribute from AscUtil is used instead.
      String containerPositionOnTruck = StringUtils.isNotBlank(gatePositionOnTruck) ? gatePositionOnTruck : truckAttrs.getThird();

      // The index is stored as a string so the consumer knows which CONTAINERn_ group was filled.
      _resultsMap.put("CONTAINER_IDX", index.toString());

      switch (index) {
        case 1:
          _resultsMap.put("CONTAINER1_ID", inContainer.getEquipmentId());
          _resultsMap.put("CONTAINER1_ISO", inContainer.getEquipmentType());
          _resultsMap.put("CONTAINER1_TRK_POS", containerPositionOnTruck);
          // Length and height are stored as AscUtil returns them, whereas inventoryContainer
          // stores them as strings.
          _resultsMap.put("CONTAINER1_LENGTH_CM",
              AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
          _resultsMap.put("CONTAINER1_HEIGHT_CM",
              AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
          // The door direction is looked up from the container's current position with a null
          // default, unlike the "NA" default used in inventoryContainer.
          _resultsMap.put("CONTAINER1_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer
              .getPosition(), null,inContext));
          // The weight goes through its string form into Integer.valueOf, so that form must be a
          // plain integer; a value printed as "12.5" throws NumberFormatException.
          _resultsMap.put("CONTAINER1_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
          break;

        case 2:
          _resultsMap.put("CONTAINER2_ID", inContainer.getEquipmentId());
          _resultsMap.put("CONTAINER2_ISO", inContainer.getEquipmentType());
          _resultsMap.put("CONTAINER2_TRK_POS", containerPositionOnTruck);
          _resultsMap.put("CONTAINER2_LENGTH_CM",
              AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
          _resultsMap.put("CONTAINER2_HEIGHT_CM",
              AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
          _resultsMap.put("CONTAINER2_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer
              .getPosition(), null,inContext));
          _resultsMap.put("CONTAINER2_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
          break;
        case 3:
          _resultsMap.put("CONTAINER3_ID", inContainer.getEquipmentId());
          _resultsMap.put("CONTAINER3_ISO", inContainer.getEquipmentType());
          _resultsMap.put("CONTAINER3_TRK_POS", containerPositionOnTruck);
          _resultsMap.put("CONTAINER3_LENGTH_CM",
              AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
          _resultsMap.put("CONTAINER3_HEIGHT_CM",
              AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
          _resultsMap.put("CONTAINER3_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer
              .getPosition(), null,inContext));
          _resultsMap.put("CONTAINER3_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
          break;
        case 4:
          _resultsMap.put("CONTAINER4_ID", inContainer.getEquipmentId());
          _resultsMap.put("CONTAINER4_ISO", inContainer.getEquipmentType());
          _resultsMap.put("CONTAINER4_TRK_POS", containerPositionOnTruck);
          _resultsMap.put("CONTAINER4_LENGTH_CM",
              AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext)));
          _resultsMap.put("CONTAINER4_HEIGHT_CM",
              AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext)));
          _resultsMap.put("CONTAINER4_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer
              .getPosition(), null,inContext));
          _resultsMap.put("CONTAINER4_WEIGHT_KG", Integer.valueOf(inContainer.getWeight().toString()));
          break;
        default:
          LOGGER.error(String.format("Invalid index %d", index));
      }
      // Water-side bays keep OccupiedByContainer; only land-side bays look the status up by
      // vehicle type.
      AscTransferPointStatusEnum status = AscTransferPointStatusEnum.OccupiedByContainer;
      if (AscBayType.isLandSideBayType(inDestAscBayType)) {
        // For moves other than delivery the last-container flag is inverted
        isLastContainerProcessed = !(WorkInstructionMoveKind.DLVR
            .equals(inWorkInstruction.getMoveKindEnum())) ? !isLastContainerProcessed : isLastContainerProcessed;
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Is last container processed (adjusted) ? %s, index %s", isLastContainerProcessed? "Yes":"No", index));
        }
        status = AscUtil.getTransferPointStatusByVehicleType(inDestAscVehicleType, isLastContainerProcessed);
      }
      // The basic length class comes from the nominal length; AscUtil receives it with the results
      // map so it can write the status fields there.
      EquipBasicLengthEnum basicLengthEnum = AscUtil.determineBasicLength(inContainer.getNominalLength(inContext));
      AscUtil.updateTransferPointStatus(inPosition, status, basicLengthEnum, _resultsMap,  inContext);
    }
  }

  /**
   * Used when no live instruction is at hand: AscUtil searches for the instruction from the ASC
   * and the container. A second value of -1 means none was found, and the update is skipped with a
   * warning. As in updateTransferPointByWI, only transfer-zone bays are considered.
   */
  private void updateTransferPointStatus(@NotNull String inPosition,
                                         @Nullable AscBayType inDestAscBayType, @Nullable AscVehicleType inDestAscVehicleType,
                                         @NotNull Container inContainer, @NotNull Che inChe, @NotNull IEcn4Context inContext) throws Ecn4Exception {
    boolean update = isDestinationToTZ(inDestAscBayType);
    if(update) {
      DoubleValue<WorkInstruction, Integer> doubleValue = AscUtil.getWorkInstructionIndexInTP(inChe, inContainer, inContext);
      if(doubleValue.getSecond() == -1) {// unable to find workinstruction
        LOGGER.warn("transfer point status is not updated as unable to get workinstruction information");
        return;
      }
      WorkInstruction workInstruction = doubleValue.getFirst();
      updateTransferPointByWI(inPosition, inDestAscBayType, inDestAscVehicleType, inContainer, workInstruction, inContext);
    }
  }

  private boolean isDestinationToTZ(@Nullable AscBayType inDestAscBayType) {
    // Transfer-zone destinations are exactly the land-side and water-side bay types; any other or
    // null type skips the transfer-point update.
    return AscBayType.isLandSideBayType(inDestAscBayType) || AscBayType.isWaterSideBayType(inDestAscBayType);
  }

  /**
   * ASC_IDLE is always raised for the ASC with an empty unit list, under the login name from its
   * EC state. CMPL follows only when a unit is given, with a list holding just that unit.
   */
  private void generateEcEvent(Che inAsc,@Nullable IUnit inUnit, IEcn4Context inContext) {

    AscEcEventGenerator ecEvent = new AscEcEventGenerator();
    CheECState ecState = inAsc.getCheECState();
    String cheUser = ecState.getLoginName();
    List<IUnit> units = new ArrayList<IUnit>();
    ecEvent.createEcEvent("ASC_IDLE", inAsc, units, cheUser, inContext);

    if(inUnit != null) {
      units.add(inUnit);
      EcEventGenerator ecCompleteEvent = new EcEventGenerator();
      ecCompleteEvent.createEcEvent("CMPL", inAsc, units, cheUser, inContext);
    }
  }

  private void inventoryContainer(@NotNull final Che inChe,
                                  @NotNull final Container inContainer,
                                  @NotNull final String inDestPosition, @NotNull final IEcn4Context inContext) {
    // The inventory runs in its own write action, then fills the single-container keys and
    // TO_STATUS. Any exception inside is logged and swallowed, so keys after the failing step are
    // missing and throwExceptionIfExists raises only what the action itself recorded.
    ActionResult<Void> action3Result = new AbstractWriteAction<Void>(inContext){

      @Override
      protected void run(ActionResult<Void> inResult) {
        try {
          EcOperations operations = new EcOperations(inContext);
          operations.inventoryContainer(inChe, Arrays.asList(inContainer), inDestPosition, null, null, null, true);
          _resultsMap.put("CONTAINER_ID", inContainer.getEquipmentId());
          int containerLength = AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext));
          _resultsMap.put("CONTAINER_LENGTH_CM", String.valueOf(containerLength));
          int containerHeight = AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext));
          _resultsMap.put("CONTAINER_HEIGHT_CM", String.valueOf(containerHeight));
          _resultsMap.put("CONTAINER_ISO", inContainer.getEquipmentType());
          _resultsMap.put("CONTAINER_DOOR_DIRECTION", AscUtil.determineDoorDirection(inContainer.getPosition(),"NA", inContext));
          _resultsMap.put("TO_STATUS", _cqStatus);
        } catch (Exception e) {
          LOGGER.error(e.getMessage());
        }
      }

    }.execute();
    action3Result.throwExceptionIfExists();
  }

  private static final Logger LOGGER = Logger.getLogger(Complete.class);
}
