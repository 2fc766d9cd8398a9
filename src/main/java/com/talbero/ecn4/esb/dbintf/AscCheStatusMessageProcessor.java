/*
 * Receives CHE status messages from an ASC through Mule, finds the matching CHE by full name and,
 * inside one write action, updates the work execution of its current job and then its EC state.
 * The ASC sequence status is turned into a job step through JOB_STEP_STATUS_MAPPING, and both
 * handlers use that step. handleOrderProgress compares it with the stored step to move the work
 * execution's stage and history forward. handleCheStatus writes it into the EC state with the
 * online, work and CHE statuses and the last yard position. Both handlers send events through one
 * shared AscEcEventGenerator, which receives each new value together with the value read before
 * the update.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.api.IAscCheStatus;
import com.talbero.ecn4.esb.dbintf.impl.AscCheStatus;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.impl.AscEcEventGenerator;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionHistoryCheKind;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.transformer.TransformerException;

/**
 * ASC CHE status message handler as mule message processor
 */
public class AscCheStatusMessageProcessor implements Callable {

    /**
     * Returns the payload it processed, or null when the message cannot be transformed into an
     * AscCheStatus; that error is logged and not rethrown.
     */
    @Nullable
    public Object onCall(@NotNull MuleEventContext inEventContext) {
        MuleMessage message = inEventContext.getMessage();
        try {
            AscCheStatus payload = message.getPayload(AscCheStatus.class);
            // Processing runs before logging, so the info line appears only for updates that
            // finished without an exception.
            processAscStatusChange(payload, MuleUtils.getEcn4Context());
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received Status Update :" + payload.toString());
            }
            return payload;

        } catch (TransformerException e) {
            LOGGER.error("Error",e);
            return null;
        }
    }

    /**
     * Processes CHE status update coming from ASC. 
     *
     * @param inAscStatus - wrapper for received CHE status
     * @param inContext   - ECN4 context
     */
    public void processAscStatusChange(@NotNull final IAscCheStatus inAscStatus, @NotNull final IEcn4Context inContext) {
        // All lookups and writes run in one write action; an exception recorded in the result,
        // such as an unknown CHE, is rethrown by throwExceptionIfExists after execute returns.
        final AbstractAction<Void> action =
                new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        CheHandler cheHandler = new CheHandler(inContext);
                        String ascId = inAscStatus.getCheId();
                        Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(ascId));
                        // When no CHE's full name matches the ASC CHE id, processing stops and the
                        // failure is recorded in the action result instead of being thrown here.
                        if (che == null) {
                            String message = String.format("Unable find che by FullName %s", ascId);
                            LOGGER.warn(message);
                            inResult.setException(new Ecn4Exception(message));
                            return;
                        }
                        // For example, TRAVELING_TO_DESTINATION maps to LADEN_TO_ROW, and a
                        // sequence status that parses to null maps to IDLE through the null key.
                        JobStepStatus newjobStepStatus = JOB_STEP_STATUS_MAPPING.get(
                                AscSequenceStatus.fromXmlRdtString(inAscStatus.getSequenceStatus()));
                        // Order progress is handled before handleCheStatus sets the job step state
                        // to the new value, so handleOrderProgress compares against the step
                        // stored by the previous update.
                        handleOrderProgress(inAscStatus, che, newjobStepStatus, inContext);
                        handleCheStatus(che, inAscStatus, newjobStepStatus, inContext);
                    }
                };
        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    private void handleCheStatus(@NotNull final Che inChe, @NotNull final IAscCheStatus inAscStatus,
                                 @NotNull final JobStepStatus inNewJobStepStatus, @NotNull final IEcn4Context inContext) {
        final ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
        final CheECState ecState = inChe.getECState();
        // Snapshot of the six metafields this method may change; isEcStateChanged compares against
        // it to decide whether to persist.
        final Map<MetafieldId, Object> oldValues = new HashMap<MetafieldId, Object>();
        oldValues.put(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS, ecState.getValue(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS));
        oldValues.put(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS, ecState.getValue(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS));
        oldValues.put(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS, ecState.getValue(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS));
        oldValues.put(CheECStateBizMetafield.CHE_STATUS, ecState.getValue(CheECStateBizMetafield.CHE_STATUS));
        oldValues.put(CheECStateBizMetafield.JOB_STEP_STATE, ecState.getValue(CheECStateBizMetafield.JOB_STEP_STATE));
        oldValues.put(CheECStateBizMetafield.LAST_POSITION, ecState.getValue(CheECStateBizMetafield.LAST_POSITION));

        // Each old status is read before its setter runs, so the matching event can be given both
        // the previous and the new value.
        final String oldAscOnlineStatus = ecState.getAutoCheTechnicalStatus();
        final AscOnlineStatus ascOnlineStatus = AscOnlineStatus.fromXmlRdtString(inAscStatus.getOnlineStatus());
        // An online, work or sequence status that does not parse leaves the stored value as it
        // was.
        if (ascOnlineStatus != null) {
            ecState.setAutoCheTechnicalStatus(ascOnlineStatus.getStatus());
        }

        final String oldAscWorkStatus = ecState.getAutoCheWorkStatus();
        final AscWorkStatus ascWorkStatus = AscWorkStatus.fromXmlRdtString(inAscStatus.getWorkStatus());
        if (ascWorkStatus != null) {
            ecState.setAutoCheWorkStatus(ascWorkStatus.getStatus());
        }

        final AscSequenceStatus ascSequenceStatus = AscSequenceStatus.fromXmlRdtString(inAscStatus.getSequenceStatus());
        if (ascSequenceStatus != null) {
            ecState.setAutoCheOperationalStatus(ascSequenceStatus.getStatus());
        }

        final CheStatus oldCheStatus = ecState.getCheStatusEnum(); 
        final CheStatus cheStatus = CheStatus.fromXmlRdtString(inAscStatus.getEcn4CheStatus());
        // Unlike the other statuses, the CHE status is always written: a missing or unparseable
        // value becomes UNAVAILABLE.
        ecState.setCheStatusEnum(cheStatus != null ? cheStatus : CheStatus.UNAVAILABLE);

        ecState.setJobStepStateEnum(inNewJobStepStatus);

        final String ascPosition;

        // For waterside bays the slot is built from the first section of the transfer zone in the
        // reported block, using its 20-foot row name and tier index 0; if no section is found, the
        // raw reported position is kept. Other bay types are converted without a row or tier.
        if (AscBayType.WATERSIDE.getBayType().equals(inAscStatus.getLocBayType())) {
            AbstractXpsYardSection bin = (AbstractXpsYardSection) Ecn4Util.getFirstSectionForTransferZone(
                    inAscStatus.getLocBlock(), inContext);

            if (bin != null) {
                String row = bin.getRowName(EquipBasicLengthEnum.BASIC20);
                String tier = bin.getTierName(0);
                ascPosition = AscPosition.toNavisLocSlot(inAscStatus.getLocBayType(), inAscStatus.getLocBlock(),
                        inAscStatus.getLocBay(), row, tier, inContext);
            } else {
                ascPosition = inAscStatus.getLocPos();
            }
        } else {
            ascPosition = AscPosition.toNavisLocSlot(inAscStatus.getLocBayType(), inAscStatus.getLocBlock(),
                    inAscStatus.getLocBay(), null, null, inContext);
        }

        // A blank converted position leaves the last yard position unchanged.
        if (StringUtils.isNotBlank(ascPosition)) {
            String uiFullBasic20PositionWithTier = Ecn4Util.getAreaNameForYardSlot(ascPosition,
                    EquipBasicLengthEnum.BASIC20, inContext);
            String uiFullBasic40PositionWithTier = Ecn4Util.getAreaNameForYardSlot(ascPosition,
                    EquipBasicLengthEnum.BASIC40, inContext);

            // The 20-foot area name wins when it contains the reported bay text, then the 40-foot
            // one, else the converted slot; for example, with bay 12 and a 20-foot area name
            // containing 12, that area name is stored.
            if (StringUtils.isNotBlank(inAscStatus.getLocBay())) {
                if (uiFullBasic20PositionWithTier != null &&
                        uiFullBasic20PositionWithTier.contains(inAscStatus.getLocBay())) {
                    ecState.setLastYardPosition(uiFullBasic20PositionWithTier);
                } else if (uiFullBasic40PositionWithTier != null &&
                        uiFullBasic40PositionWithTier.contains(inAscStatus.getLocBay())) {
                    ecState.setLastYardPosition(uiFullBasic40PositionWithTier);
                } else {
                    ecState.setLastYardPosition(ascPosition);
                }
            } else {
                ecState.setLastYardPosition(ascPosition);
            }
        }

        // The timestamp and the database update happen only when a snapshot value differs, so
        // repeated identical messages do not rewrite the record.
        if (isEcStateChanged(oldValues, ecState)) {
            ecState.setLastTime(new Date(System.currentTimeMillis()));
            cheECStateMapper.update(ecState);
        }

        if (ascOnlineStatus != null) {
            _ascEcEventGenerator.registerAscOnlineECEvent(inChe, ascOnlineStatus.getStatus(), oldAscOnlineStatus, inContext);
        }

        // The CHE status event is registered on every message, because this status is always
        // written above; the generator gets the old and new values to compare.
        _ascEcEventGenerator.registerAscStatusECEvents(inChe, ecState.getCheStatusEnum(), oldCheStatus, inContext);

        if (ascWorkStatus != null) {
            _ascEcEventGenerator.registerAscWorkStatusECEvent(inChe, ascWorkStatus.getStatus(), oldAscWorkStatus, inContext);
        }

        oldValues.clear();

        SystemExceptionHandlerImpl.setFirstTimeException(true);
    }

    /**
     * Compares each snapshot value with the current one; an old value may be null (a state that
     * never had an ASC status).
     */
    private boolean isEcStateChanged(@NotNull final Map<MetafieldId, Object> inOldValues,
                                     @NotNull final CheECState inNewCheECState) {
        // ObjectUtils.equals treats two nulls as equal and null against a value as different, so
        // the first write of a status counts as a change.
        return !ObjectUtils.equals(inOldValues.get(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS),
                inNewCheECState.getValue(CheECStateBizMetafield.AUTO_CHE_TECHNICAL_STATUS)) ||
                !ObjectUtils.equals(inOldValues.get(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS),
                        inNewCheECState.getValue(CheECStateBizMetafield.AUTO_CHE_WORK_STATUS)) ||
                !ObjectUtils.equals(inOldValues.get(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS),
                        inNewCheECState.getValue(CheECStateBizMetafield.AUTO_CHE_OPERATIONAL_STATUS)) ||
                !ObjectUtils.equals(inOldValues.get(CheECStateBizMetafield.CHE_STATUS),
                        inNewCheECState.getValue(CheECStateBizMetafield.CHE_STATUS)) ||
                !ObjectUtils.equals(inOldValues.get(CheECStateBizMetafield.JOB_STEP_STATE),
                        inNewCheECState.getValue(CheECStateBizMetafield.JOB_STEP_STATE)) ||
                !ObjectUtils.equals(inOldValues.get(CheECStateBizMetafield.LAST_POSITION),
                        inNewCheECState.getValue(CheECStateBizMetafield.LAST_POSITION));
    }

    /**
     * Moves the work execution of the CHE's current job forward when the job step changes. It
     * returns early if the step is unchanged, the CHE has no work assignment, the current version
     * of the assignment is finalized, or the assignment has no work instruction. Otherwise the
     * move stage and CHE history follow the new step, and a job step event is registered.
     */
    private void handleOrderProgress(@NotNull final IAscCheStatus inAscStatus, @NotNull final Che inChe,
                                     @NotNull final JobStepStatus inNewJobStepStatus, @NotNull final IEcn4Context inContext) {
        final CheECState cheECState = inChe.getCheECState();
        JobStepStatus currrentJobStepStatus = cheECState.getJobStepStateEnum();

        if (inNewJobStepStatus.equals(currrentJobStepStatus)) {
            return;
        }

        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        final WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);
        if (workAssignment == null) {
            return;
        }

        // Finalization is checked on the current version returned by the handler rather than on
        // the assignment read from the CHE.
        final WorkAssignment currentWorkAssignment = workAssignmentHandler.getRequiredCurrentVersion(workAssignment);
        if (currentWorkAssignment.isFinalized()) {
            return;
        }

        final WorkInstruction workInstruction = currentWorkAssignment.getFirstWorkInstruction(inContext);
        if (workInstruction == null) {
            LOGGER.error(String.format("Workassignment with no WorkInstruction >%s<",
                    currentWorkAssignment.toLogString()));
            return;
        }

        final WorkExecution workExecution = workInstruction.getWorkExecution();
        final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
        // Only the first work instruction's execution is updated. EMPTY_TO_ROW marks it
        // carry-ready and records this CHE as the fetch CHE at the ASC update time.
        if (JobStepStatus.EMPTY_TO_ROW.equals(inNewJobStepStatus)) {
            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, false);
            workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, inAscStatus.getUpdated(), false);
            workExecutionMapper.update(workExecution);
        } else if (JobStepStatus.LADEN_TO_ROW.equals(inNewJobStepStatus)) {
            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
            // The fetch time is taken from the ASC message only when this CHE is the recorded
            // fetch CHE; the carry history uses the current server time.
            if (inChe.getCheId().equals(workExecution.getFetchCheId())) {
                workExecution.setHistoryFetchTime(inAscStatus.getUpdated());
            }
            workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, new Date(), false);
            workExecutionMapper.update(workExecution);
        } else if (JobStepStatus.LADEN_AT_ROW.equals(inNewJobStepStatus)) {
            workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, new Date(), false);
            workExecutionMapper.update(workExecution);
        }
        // Reached for every changed step, including steps such as IDLE that update no work
        // execution.
        _ascEcEventGenerator.registerAscJobStepECEvent(inChe, inNewJobStepStatus, currrentJobStepStatus, inContext);
    }

    /**
     * One generator per processor instance, used by both handlers.
     */
    private final AscEcEventGenerator _ascEcEventGenerator = new AscEcEventGenerator();

    /**
     * Several sequence statuses share one job step; LOWERING_TO_ORIGIN, LANDED and
     * HOISTING_CONTAINER all give EMPTY_AT_ROW, so moving between them is not a step change for
     * handleOrderProgress.
     */
    private static final Map<AscSequenceStatus, JobStepStatus> JOB_STEP_STATUS_MAPPING;

    static {
        JOB_STEP_STATUS_MAPPING = new HashMap<AscSequenceStatus, JobStepStatus>();
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.WAITING_FOR_INSTRUCTION, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.WAITING_CRANE_TO_CLEAR_AREA, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.TRAVELING_TO_ORIGIN, JobStepStatus.EMPTY_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.LOWERING_TO_ORIGIN, JobStepStatus.EMPTY_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.LANDED, JobStepStatus.EMPTY_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.HOISTING_CONTAINER, JobStepStatus.EMPTY_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.TRAVELING_TO_DESTINATION, JobStepStatus.LADEN_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.LOWERING_TO_DESTINATION, JobStepStatus.LADEN_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.WAITING_TO_ENTER_TRANSFER_AREA, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.MOVING_AWAY_FROM_OTHER_CRANE, JobStepStatus.REPOSITIONING);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.HOISTING_SPREADER, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(AscSequenceStatus.MANUAL, JobStepStatus.NO_JOB_STEP);
        // HashMap allows this null key, which covers a sequence status that parses to null.
        JOB_STEP_STATUS_MAPPING.put(null, JobStepStatus.IDLE);
    }

    private static final Logger LOGGER = Logger.getLogger(AscCheStatusMessageProcessor.class);
}
