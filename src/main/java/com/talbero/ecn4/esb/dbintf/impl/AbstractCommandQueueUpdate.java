/*
 * Turns one command-queue result row, a map keyed by column names such as TO_GKEY, CQ_GKEY and
 * CQ_STATUS, into typed fields through init, and then runs it through onExecute. onExecute answers
 * crane-command rows directly and passes every other row to the subclass's execute. Subclasses can
 * use two shared flows. doAbortExecute cancels the row's work assignment inside a write action and
 * then waits until the domain model shows the new raw status. handleWorkAssignmentAccepted marks a
 * work assignment ACCEPTED and updates the CHE's EC state and the work execution. Fields must be
 * filled by init(Map) before any other member reads them.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.AscSequenceStatus;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.esb.impl.AscEcEventGenerator;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionHistoryCheKind;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.util.CaseInsensitiveHashMap;

/**
 * Subclasses supply execute; the protected fields below hold the parsed row and are read by
 * subclasses directly.
 */
abstract public class AbstractCommandQueueUpdate implements IAscCommandQueueExtension {

   /**
    * Constructor
    *
    * @param inResultsMap map of results
    */
   public AbstractCommandQueueUpdate(final Map<String, Object> inResultsMap) {
      // All parsing happens in init, so an object built with this constructor is ready for
      // onExecute.
      init(inResultsMap);
   }

   /**
    * Leaves every field null, including the context and locale; init(Map) and setContext must be
    * called before onExecute or the abort and accept flows.
    */
   protected AbstractCommandQueueUpdate() {

   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getToGkey() {
      return _toGkey;
   }

   public String getCqGkey() {
      return _cqGkey;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getAscCqUpdateType() {
      return _ascCqUpdateType;
   }

   public String getCheId() {
      return _cheId;
   }

   public String getContainerId() {
      return _containerId;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getMeasuredWeight() {
      return _measuredWeight;
   }

   public String getCqStatus() {
      return _cqStatus;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getWorkStatus() {
      return _workStatus;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getSequenceStatus() {
      return _sequenceStatus;
   }

   /**
    * Returns a copy so callers cannot change the stored value; only valid when the row carried
    * ATA, because the field is otherwise never assigned.
    */
   public Date getAta() {
      return new Date(_ata.getTime());
   }

   /**
    * Same copy behaviour as getAta; requires PICKUP_TIME to have been present in the row.
    */
   public Date getPickupTime() {
      return new Date(_pickupTime.getTime());
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public Date getUpdated() {
      // Same copy behaviour as getAta; requires UPDATED to have been present in the row.
      return new Date(_updated.getTime());
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigBayType() {
      return _origBayType;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigBlock() {
      return _origBlock;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigBay() {
      return _origBay;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigCell() {
      return _origCell;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigTier() {
      return _origTier;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigPosTruck() {
      return _origPosTruck;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getOrigVechicleType() {
      return _origVechicleType;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestBayType() {
      return _destBayType;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestBlock() {
      return _destBlock;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestBay() {
      return _destBay;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestCell() {
      return _destCell;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestTier() {
      return _destTier;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestPosTruck() {
      return _destPosTruck;
   }

   @SuppressWarnings( {"UnusedDeclaration"})
   public String getDestVechicleType() {
      return _destVechicleType;
   }

   /**
    * Runs the lookups and the cancellation inside a write action. Each failed lookup logs a
    * warning and returns early without setting a result. After the action completes, the method
    * waits until the domain model reports _cqStatus as the assignment's raw status. The
    * operational status supplies the event code sent through AscEcEventGenerator.
    */
   protected void doAbortExecute(@NotNull final IEcn4Context inContext, @NotNull final AscOperationalStatus inAscOperationalStatus) {
      final CheHandler cheHandler = new CheHandler(inContext);
      final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
      final String ascId = getCheId();

      final AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(inContext) {
         @Override
         protected void run(ActionResult<WorkAssignment> inResult) throws Ecn4Exception {
            String toGkey = _toGkey;
            // A row without TO_GKEY has no work assignment to cancel, so nothing is changed.
            if (toGkey == null) {
               LOGGER.warn(String.format("Ignoring abort for manual operation with CQ_GKEY: %s", _cqGkey));
               return;
            }
            WorkAssignment currentWorkAssignment = workAssignmentHandler.getWorkAssignmentByIdentifier(String.valueOf(toGkey));
            if (currentWorkAssignment == null) {
               String message = String.format("Cannot find WA for identifier: %s", toGkey);
               LOGGER.warn(message);
               return;
            }
            // The CHE is found by matching its full name against CHE_ID, not by a key.
            Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(ascId));
            if (che == null) {
               String message = String.format("Unable find che by FullName %s", ascId);
               LOGGER.warn(message);
               return;
            }
            List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(inContext);
            // Several instructions can share one assignment; only the one whose container matches
            // CONTAINER_ID identifies the unit to report.
            WorkInstruction workInstruction = getAssociatedWorkInstruction(workInstructions);
            if (workInstruction == null) {
               String message = String.format("Unable to find associated work instruction for WA %s", toGkey);
               LOGGER.warn(message);
               return;
            }
            IUnit unit = workInstruction.getUnit();
            if (unit == null) {
               String message = String.format("Unable to find unit associated with work instruction %s", workInstruction.toString());
               LOGGER.warn(message);
               return;
            }
            CheECState ecState = che.getCheECState();
            // The EC state's login name is passed as the user on the generated event.
            String cheUser = ecState.getLoginName();
            List<IUnit> units = new ArrayList<IUnit>();
            units.add(unit);
            AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            ecEvent.createEcEvent(inAscOperationalStatus.getStatus(), che, units, cheUser, inContext);
            EcOperations ecOperations = new EcOperations(inContext);
            // Work instructions are bypassed before the assignment is cancelled, and both calls
            // run inside the same action.
            ecOperations.systemBypassWorkInstructions(currentWorkAssignment, inContext);
            // Example: _cqStatus "S1" with _workStatus null gives "Error S1: Status Not
            // Available".
            String errorDetails = String.format("Error %s: %s",_cqStatus,_workStatus != null ? _workStatus : "Status Not Available");
            // _cqStatus is passed as the raw status here, and waitForWorkAssignmentUpdate0 later
            // waits for that same value.
            ecOperations.cancelWorkAssignment(currentWorkAssignment, CheResetStyle.ABANDON_JOB, _cqStatus, errorDetails);

            // The value from replicate(0) is what the wait below receives; only its natural key is
            // read there.
            inResult.setResultValue((WorkAssignment) currentWorkAssignment.replicate(0));
         }
      };

      ActionResult<WorkAssignment> result = action.execute();
      // Any failure raised inside run is rethrown here, so the wait only happens after a
      // successful action.
      result.throwExceptionIfExists();
      waitForWorkAssignmentUpdate0(result.getResultValue(), _cqStatus, inContext);
   }

   @Nullable
   protected WorkInstruction getAssociatedWorkInstruction(List<WorkInstruction> inWorkInstructions) {
      WorkInstruction workInstruction = null;
      for (WorkInstruction instruction : inWorkInstructions) {
         ContainerNaturalKey containerNaturalKey = instruction.getContainer().getNaturalKey();
         if (containerNaturalKey.equals(ContainerNaturalKey.get(getContainerId()))) {
            workInstruction = instruction;
            break;
         }
      }
      return workInstruction;
   }

   /**
    * If the processed command queue status is the same as the one read from the domain model then proceed.
    *
    * @param inWorkAssignment the work assignment the command queue update is associated with
    * @param inRawStatus      the processed raw work assignment status
    */
   protected void waitForWorkAssignmentUpdate0(@Nullable final WorkAssignment inWorkAssignment, @NotNull final String inRawStatus,
                                               @NotNull final IEcn4Context inContext) {
      // A null assignment skips the wait entirely, and the caller continues at once.
      if (inWorkAssignment != null) {
         if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Waiting for %s in domain model through XPS cache update...", inWorkAssignment.toLogString()));
         }
         Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
         // The timeout comes from the app setting in milliseconds and defaults to 5000 when the
         // setting gives no value.
         long delay = inContext.getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);
         // The gate returns the first candidate the filter accepts, or null when none is accepted
         // within the delay.
         WorkAssignment expectedWorkAssignment = gate.waitFor(delay,
               TimeUnit.MILLISECONDS,
               WorkAssignment.class,
               new IDomainObjectFilter() {
                  @Override
                  public boolean accept(@NotNull final IDomainObject inCandidate) {
                     WorkAssignment workAssignment = (WorkAssignment) inCandidate;
                     // Only candidates with the same natural key count. Example: while waiting for
                     // "S1", a candidate still at "S0" is rejected, and only one showing "S1" is
                     // accepted.
                     if (workAssignment.getNaturalKey().equals(inWorkAssignment.getNaturalKey())) {
                        String rawStatus = workAssignment.getRawStatus();
                        // Comparing from inRawStatus means a candidate with a null raw status is
                        // rejected rather than failing.
                        if (!inRawStatus.equals(rawStatus)) {
                           if (LOGGER.isInfoEnabled()) {
                              LOGGER.info(String.format("...Found %s in domain model but still not updated.", workAssignment.toLogString()));
                           }
                           return false;
                        }
                        if (LOGGER.isInfoEnabled()) {
                           LOGGER.info(String.format("...Found %s. Now in domain model.", workAssignment.toLogString()));
                        }
                        return true;
                     }
                     return false;
                  }
               });
         // A timeout is only logged; no exception is raised, so callers continue as if the update
         // had arrived.
         if (expectedWorkAssignment == null && LOGGER.isInfoEnabled()) {
            String infoMessage = String.format("...Awaited %s in domain model through XPS cache update, but did not find it", inWorkAssignment.toLogString());
            LOGGER.info(infoMessage);
         }
      }
   }

   /**
    * Acts only on the first ACCEPTED; work assignments that are already accepted or later are ignored.
    */
   protected void handleWorkAssignmentAccepted(@NotNull final String inRawAscOrderStatus, @NotNull final WorkAssignment inCurrentWorkAssignment, @NotNull final IEcn4Context inContext) {
      WorkAssignmentStatus statusEnum = inCurrentWorkAssignment.getStatusEnum();
      // Without a status the assignment cannot be ordered against ACCEPTED, so nothing is updated.
      if (statusEnum == null) {
         LOGGER.error(String.format("Unable to get WorkAssignment Status for WA: %s %s", _toGkey, inCurrentWorkAssignment.toLogString()));
         return;
      }

      // This check makes repeated ACCEPTED rows harmless: an assignment already at ACCEPTED or
      // beyond is left unchanged.
      if (statusEnum.isAfterOrEqual(WorkAssignmentStatus.ACCEPTED)) {
         if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Ignored already accepted WA: %s %s", _toGkey, inCurrentWorkAssignment.toLogString()));
         }
         return;
      }

      IWorkAssignmentMapper workAssignmentMapper = inContext.getWorkAssignmentMapper();
      WorkInstruction workInstruction = inCurrentWorkAssignment.getFirstWorkInstruction(inContext);
      // The method needs a first work instruction for the work-execution update below; the assert
      // is only checked when assertions are enabled.
      assert (workInstruction != null);
      // One timestamp is shared by the status and raw-status updates so both record the same
      // moment.
      Date statusUpdate = new Date();
      inCurrentWorkAssignment.setStatusEnum(WorkAssignmentStatus.ACCEPTED);
      inCurrentWorkAssignment.setLastStatusUpdate(statusUpdate);
      inCurrentWorkAssignment.setRawStatus(inRawAscOrderStatus);
      inCurrentWorkAssignment.setLastRawStatusUpdate(statusUpdate);
      workAssignmentMapper.update(inCurrentWorkAssignment, Updater.ECN4);

      Che che = inCurrentWorkAssignment.getChe();
      CheECState ecState = che.getECState();
      // If fromXmlRdtString yields null, the table's null entry gives IDLE; a status absent from
      // the table gives a null job step.
      JobStepStatus jobStepStatus = JOB_STEP_STATUS_MAPPING.get(AscSequenceStatus.fromXmlRdtString(_sequenceStatus));
      ecState.setJobStepStateEnum(jobStepStatus);
      // The finish time of the EC state is taken from the row's ATA.
      ecState.setTimeFinish(_ata);
      ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
      cheECStateMapper.update(ecState);

      WorkExecution workExecution = workInstruction.getWorkExecution();
      WorkExecutionMoveStage currentMoveStage = workExecution.getMoveStageEnum();
      // A work execution already in CARRY_UNDERWAY keeps that stage; any other stage is set to
      // CARRY_READY.
      if (!WorkExecutionMoveStage.CARRY_UNDERWAY.equals(currentMoveStage)) {
         workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, false);
      }
      // The FETCH history entry records this CHE with the EC state's dispatch time.
      workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, che, ecState.getTimeDispatch(), false);
      IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
      workExecutionMapper.update(workExecution);
   }

   protected String getLogString(@NotNull final AscOperationalStatus inOpStatus) {
      // Full details are available only after init(Map) has run; otherwise just the status is
      // logged.
      if (_resultsMap != null) {
         return String.format("%s :ToGkey %s, CqGkey %s, CheId %s, ContainerId %s, CQStatus %s, CheStatus %s",
               inOpStatus,
               _toGkey,
               _cqGkey,
               _cheId,
               _containerId,
               _cqStatus,
               _workStatus);
      } else {
         return String.format("CommandQueueProcessing for %s", inOpStatus);
      }
   }

   //  Process the result set
   @Override
   public void init(@NotNull final Map<String, Object> inResults) {
      // The case-insensitive copy lets lookups match column names in any case and keeps the
      // caller's map unchanged by later puts.
      _resultsMap = new CaseInsensitiveHashMap(inResults);
      _toGkey = (String) _resultsMap.get("TO_GKEY");
      // CQ_GKEY is read from the original map with its exact key and must hold an Integer.
      // Example: 42 becomes "42".
      if (inResults.containsKey("CQ_GKEY")) {
         _cqGkey = Integer.toString((Integer) inResults.get("CQ_GKEY"));
      }
      _cheId = (String) _resultsMap.get("CHE_ID");
      _ascCqUpdateType = (String) _resultsMap.get("ASC_CQ_UPDATE_TYPE");
      _containerId = (String) _resultsMap.get("CONTAINER_ID");
      _measuredWeight = (String) _resultsMap.get("MEASURED_WEIGHT");
      _cqStatus = (String) _resultsMap.get("CQ_STATUS");
      _workStatus = (String) _resultsMap.get("WORK_STATUS");
      _sequenceStatus = (String) _resultsMap.get("SEQUENCE_STATUS");

      Timestamp sAta = (Timestamp) _resultsMap.get("ATA");
      if (sAta != null) {
         // Each timestamp is rebuilt from its millisecond value, so later changes to the row's
         // objects do not reach these fields.
         _ata = new Timestamp(sAta.getTime());
      }

      Timestamp sPickupTime = (Timestamp) _resultsMap.get("PICKUP_TIME");
      if (sPickupTime != null) {
         _pickupTime = new Timestamp(sPickupTime.getTime());
      }
      Timestamp sUpdated = (Timestamp) _resultsMap.get("UPDATED");
      if (sUpdated != null) {
         _updated = new Timestamp(sUpdated.getTime());
      }

      // TODO: Are these used?
      _origBayType = (String) _resultsMap.get("ORIG_BAY_TYPE");
      _origBlock = (String) _resultsMap.get("ORIG_BLOCK");
      _origBay = (String) _resultsMap.get("ORIG_BAY");
      _origCell = (String) _resultsMap.get("ORIG_CELL");
      _origTier = (String) _resultsMap.get("ORIG_TIER");
      _origPosTruck = (String) _resultsMap.get("ORIG_POS_TRUCK");
      _origVechicleType = (String) _resultsMap.get("ORIG_VEHICLE_TYPE");
      _destBayType = (String) _resultsMap.get("DEST_BAY_TYPE");
      _destBlock = (String) _resultsMap.get("DEST_BLOCK");
      _destBay = (String) _resultsMap.get("DEST_BAY");
      _destCell = (String) _resultsMap.get("DEST_CELL");
      _destTier = (String) _resultsMap.get("DEST_TIER");
      _destPosTruck = (String) _resultsMap.get("DEST_POS_TRUCK");
      _destVechicleType = (String) _resultsMap.get("DEST_VEHICLE_TYPE");

      if (LOGGER.isInfoEnabled()) {
         // The whole row is logged at info level, which helps when matching a column name to a
         // field.
         LOGGER.info(String.format("Results:\n%s", _resultsMap));
      }
   }

   public boolean isCraneCommand() {
      // A row whose CONTAINER_ID is exactly "NONE" is a crane command; a null container is not.
      return CRANE_COMMAND.equals(_containerId);
   }

   @Override
   public Map<String, Object> onExecute(@NotNull final IEcn4Context inContext) {
      // Crane commands bypass execute. The row's CQ status is returned as TO_STATUS in the
      // internal copy of the map, not in the caller's map.
      if (isCraneCommand()) {
         if (LOGGER.isInfoEnabled()) {
            LOGGER.info("CRANE_COMMAND :" + toLogString());
         }
         _resultsMap.put("TO_STATUS", _cqStatus);
         return _resultsMap;
      }
      return execute(inContext);
   }

   @Override
   abstract public Map<String, Object> execute(@NotNull final IEcn4Context inContext);

   @NotNull
   @Override
   public IEcn4Context getContext() {
      return _ecn4Context;
   }

   @Override
   public void setContext(@NotNull IEcn4Context inContext) {
      _ecn4Context = inContext;
   }

   @Override
   public void init() { //Left blank
   }

   @NotNull
   @Override
   public String getName() {
      // The canonical class name identifies the extension and also starts the toString output.
      return getClass().getCanonicalName();
   }

   @NotNull
   @Override
   public String toLogString() {
      return toString();
   }
  
   @Override
   public String toString() {
      // The hash code in hex tells apart instances that carry the same row values.
      return String.format("%s@%s: Event %s, TO_GKEY %s, CQ_GKEY %s, CQ_STATUS %s, CONTAINER %s, CHE %s",
            getName(),
            Integer.toHexString(hashCode()),
            _ascCqUpdateType,
            _toGkey,
            _cqGkey,
            _cqStatus,
            _containerId,
            _cheId);
   }

   @Override
   public void setLocale(@NotNull Locale inLocale) {
      _locale = inLocale;
   }

   @SuppressWarnings({"UnusedDeclaration"})
   @NotNull
   public Locale getLocale() {
      return _locale;
   }

   /**
    * Holds the case-insensitive copy of the row and is also the map returned for crane commands.
    */
   protected Map<String, Object> _resultsMap;
   @NotNull
   private IEcn4Context _ecn4Context;
   @NotNull
   private Locale _locale;
   /**
    * Null for rows without a work assignment, which doAbortExecute treats as a manual operation.
    */
   protected String _toGkey;
   protected String _cqGkey;
   protected String _ascCqUpdateType;
   protected String _cheId;
   protected String _containerId;
   protected String _measuredWeight;
   /**
    * Used both as the abort error code and as the raw status that the wait looks for.
    */
   protected String _cqStatus;
   protected String _workStatus;
   protected String _sequenceStatus;
   /**
    * Date fields stay null when their column is missing from the row.
    */
   protected Date _ata;
   protected Date _pickupTime;
   protected Date _updated;
   protected String _origBayType;
   protected String _origBlock;
   protected String _origBay;
   protected String _origCell;
   protected String _origTier;
   protected String _origPosTruck;
   protected String _origVechicleType;
   protected String _destBayType;
   protected String _destBlock;
   protected String _destBay;
   protected String _destCell;
   protected String _destTier;
   protected String _destPosTruck;
   protected String _destVechicleType;
   /**
    * Filled once in the static block and shared by all instances; handleWorkAssignmentAccepted
    * uses it to set the EC state's job step. HashMap permits the null key used below.
    */
   protected static final Map<AscSequenceStatus, JobStepStatus> JOB_STEP_STATUS_MAPPING = new HashMap<AscSequenceStatus, JobStepStatus>();
   /**
    * The CONTAINER_ID value that marks a row as a crane command rather than a container move.
    */
   protected static final String CRANE_COMMAND = "NONE";

   static {
      // Several sequence statuses map to the same job step. For example, both waiting states and
      // the transfer-area wait map to IDLE.
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.WAITING_FOR_INSTRUCTION, JobStepStatus.IDLE);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.WAITING_CRANE_TO_CLEAR_AREA, JobStepStatus.IDLE);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.TRAVELING_TO_ORIGIN, JobStepStatus.EMPTY_TO_ROW);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.LOWERING_TO_ORIGIN, JobStepStatus.EMPTY_AT_ROW);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.LANDED, JobStepStatus.EMPTY_AT_ROW);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.HOISTING_CONTAINER, JobStepStatus.LADEN_TO_ROW);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.TRAVELING_TO_DESTINATION, JobStepStatus.LADEN_TO_ROW);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.LOWERING_TO_DESTINATION, JobStepStatus.LADEN_AT_ROW);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.WAITING_TO_ENTER_TRANSFER_AREA, JobStepStatus.IDLE);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.MOVING_AWAY_FROM_OTHER_CRANE, JobStepStatus.REPOSITIONING);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.HOISTING_SPREADER, JobStepStatus.LADEN_IN_ROW_TO_CONTAINER_PLAN_POSITION);
      JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.MANUAL, JobStepStatus.NO_JOB_STEP);
      // Sequence status that is missing or unknown maps to IDLE
      JOB_STEP_STATUS_MAPPING.put(null, JobStepStatus.IDLE);

   }
   /**
    * Shared logger for all subclasses, because it is declared against this class.
    */
   private static final Logger LOGGER = Logger.getLogger(AbstractCommandQueueUpdate.class);
}
