/*
 * Sends ASC container moves to a remote order service and keeps each Work Assignment (WA) in step
 * with the order's progress. submitJob reads the WA and its single WI inside a read action, builds
 * the order fields, and sends the order while moving the WA through SENDING, SENT and ACCEPTED. It
 * then schedules a polling task per job that feeds each status change into processOrderProgress:
 * failure states cancel the WA, Finished completes it at the reported position, and every other
 * state updates the CHE's EC state and the work execution. When cancelling finds the ASC not
 * WORKING, the WA is left pending rejection or rejected, and a recovery task waits for the ASC to
 * work again; handleAscBecameOnline then asks where the container is and either completes the WA
 * or re-issues it under a new identifier. Polling and recovery tasks live in two scheduler groups
 * that destroyService stops.
 */
package com.talbero.ecn4.esb.aems;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.impl.TransactionOwner;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.impl.AbstractOrderProcessor;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITask;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import nl.obbedor.aems.TosAemsOperations;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_OrderProgress;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETruckPosition;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Package-private processor created with a context and an operations factory; all state it keeps
 * is final and set in the constructor, and the only mutable state lives in the scheduled tasks and
 * the persisted domain objects.
 */
final class AemsOrderProcessor extends AbstractOrderProcessor {
    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final ICheOperationsFactory _tosAemsOperationsFactory;
    /**
     * Passed as the repeat period of each per-job polling task created in observeOrderProgress.
     */
    private final long _pollingInterval;
    /**
     * Passed as the timeout argument of every getOrderStatus call made by the polling task.
     */
    private final int _timeoutInterval;
    @NotNull
    private final ITaskScheduler _taskScheduler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;
    @NotNull
    private final AemsDataConverter _aemsDataConverter;

    @NonNls
    static final String AEMS_ASC_NOTIFIER_GROUP = "AEMS ASC Notifier";
    @NonNls
    static final String AEMS_ASC_NOTIFIER_RECOVERY_GROUP = "AEMS ASC Notifier Recovery";

    /**
     * Reads the task scheduler from the context here, so the context must already provide one when
     * the processor is built.
     */
    AemsOrderProcessor(@NotNull IEcn4Context inContext,
                       @NotNull ICheOperationsFactory inTosAemsOperationsFactory,
                       long inPollingInterval, int inTimeoutInterval) {
        _context = inContext;
        _tosAemsOperationsFactory = inTosAemsOperationsFactory;
        _pollingInterval = inPollingInterval;
        _timeoutInterval = inTimeoutInterval;
        _taskScheduler = _context.getTaskScheduler();
        _workAssignmentHandler = new WorkAssignmentHandler(_context);
        _aemsDataConverter = new AemsDataConverter(_context);
    }

    @Override
    protected void initService() {
    }

    @Override
    protected void destroyService() {
        // Stops both groups, so no polling or recovery task of this processor keeps running after
        // shutdown.
        _taskScheduler.stopTasksByGroup(AEMS_ASC_NOTIFIER_GROUP);
        _taskScheduler.stopTasksByGroup(AEMS_ASC_NOTIFIER_RECOVERY_GROUP);
    }

    /**
     * Handles an ASC that became online again while its WA is pending rejection.
     * Depending on the current position of the container the WA is either completed
     * or the order is re-issued.
     *
     * @param inCheNaturalKey Reference to ECN4 CHE that became online again
     * @param inWAIdentifier  Reference to ECN4 Work Assignment that is pending rejection
     */
    public void handleAscBecameOnline(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inWAIdentifier) {
        // The decision is made inside a read action, but the chosen step is returned as a Runnable
        // and run after execute returns, because completing or re-issuing opens its own write
        // actions and remote calls.
        AbstractReadAction<Runnable> readAction = new AbstractReadAction<Runnable>(_context) {
            @Override
            protected void run(ActionResult<Runnable> inResult) throws Ecn4Exception {
                CheHandler cheHandler = new CheHandler(_context);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                // An unknown key or a non-ASC CHE throws IllegalArgumentException inside the
                // action; it reaches the caller through throwExceptionIfExists.
                if (che == null) {
                    String message = "Unknown che id >" + inCheNaturalKey + "<";
                    throw new IllegalArgumentException(message);
                }
                if (!isAsc(che)) {
                    throw new IllegalArgumentException(
                            String.format("Che >%s< of provided WA >%s< is not an ASC",
                                    che.getNaturalKey(), inWAIdentifier));
                }

                // The WA may be gone, or may have been given a new identifier by
                // updateWorkAssignmentIdentifier, so a missing WA ends with a warning and no
                // Runnable.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getWorkAssignmentByIdentifier(inWAIdentifier);
                if (currentWorkAssignment == null) {
                    LOGGER.warn(String.format("ASC >%s< became online again but WA >%s< does not exist anymore. No further actions are taken.",
                            inCheNaturalKey, inWAIdentifier));
                    return;
                }
                // Only PENDING_REJECTION is handled; cancelWorkAssignment also schedules recovery
                // after setting REJECTED or cancelling, and those cases end here with a warning.
                if (WorkAssignmentStatus.PENDING_REJECTION != currentWorkAssignment.getStatusEnum()) {
                    LOGGER.warn(String.format("ASC >%s< became online again but WA >%s< is not in state %s anymore. No further actions are taken.",
                            inCheNaturalKey, inWAIdentifier, WorkAssignmentStatus.PENDING_REJECTION));
                    return;
                }

                //the 'pendingRejection' state implies there is the one and only WI
                WorkInstruction firstWorkInstruction = currentWorkAssignment.getFirstWorkInstruction(_context);
                // A missing WI or container is logged as an error and nothing is run, since the
                // position check needs the container's equipment id.
                if (firstWorkInstruction == null) {
                    LOGGER.error(String.format("ASC >%s< became online again but no WI associated with %s",
                            inCheNaturalKey, currentWorkAssignment.toLogString()));
                    return;
                }
                Container container = firstWorkInstruction.getContainer();
                if (container == null) {
                    LOGGER.error(String.format("ASC >%s< became online again but no Container referenced by %s associated with %s",
                            inCheNaturalKey, firstWorkInstruction.toLogString(), currentWorkAssignment.toLogString()));
                    return;
                }
                // The model slot is compared with the position the remote service reports now,
                // after that position has been converted to a model position.
                String lastContainerPosition = container.getLocSlot();
                // This remote call runs inside the read action; an Ecn4Exception from it leaves
                // run and is reported through the action result.
                String currentContainerPosition = requestContainerPosition(container.getEquipmentId());
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("ASC >%s< became online again and %s referenced by %s of %s is now at position >%s<",
                            inCheNaturalKey, container.toLogString(), firstWorkInstruction.toLogString(),
                            currentWorkAssignment.toLogString(), currentContainerPosition));
                }
                // The four cases are tested in order: blank position completes the WA, the ASC's
                // full name re-issues, an unchanged slot re-issues, and any other position
                // completes the WA there. For example, a last slot "01A01" with reported "01A01"
                // re-issues, while reported "02B03" completes at "02B03".
                if (StringUtils.isBlank(currentContainerPosition)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Handle Exception Case: Position of %s is unknown. Completing the WA.",
                                container.toLogString()));
                    }
                    handleContainerInUnknownPosition(currentWorkAssignment, inResult);
                    return;
                }
                // NOTE: ECN4 CHE full name equals AEMS ASC name
                assert currentContainerPosition != null;
                // A reported position equal to the CHE full name means the container is held by
                // that ASC itself.
                if (currentContainerPosition.equals(che.getFullName())) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Handle Exception Case: %s is still on the spreader. Re-issuing the order.",
                                container.toLogString()));
                    }
                    handleContainerOnSpreader(currentWorkAssignment, inResult);
                    return;
                }
                // ObjectUtils.equals is null-safe, so a container with no recorded slot simply
                // falls through to the new-position case.
                if (ObjectUtils.equals(lastContainerPosition, currentContainerPosition)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Handle Exception Case: %s is in the same yard position. Re-issuing the order.",
                                container.toLogString()));
                    }
                    handleContainerInSamePosition(currentWorkAssignment, inResult);
                    return;
                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Handle Exception Case: %s is in a different yard position. Completing the WA.",
                            container.toLogString()));
                }
                // Any other non-blank position is taken as the place the ASC actually put the
                // container, and the WA is completed there.
                handleContainerInNewPosition(currentWorkAssignment, currentContainerPosition, inResult);
            }
        };
        // The Runnable runs on the calling thread after the action; an Ecn4Exception inside it
        // surfaces wrapped in a RuntimeException.
        ActionResult<Runnable> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        Runnable result = actionResult.getResultValue();
        if (result != null) {
            result.run();
        }
    }

    /**
     * Completes the WA with a fixed position string because the remote service reported no
     * position.
     */
    private void handleContainerInUnknownPosition(@NotNull final WorkAssignment inWorkAssignment, @NotNull ActionResult<Runnable> inResult) {
        // The replica is taken while the action is open and is the object the Runnable uses after
        // the action has ended.
        final WorkAssignment workAssignment = (WorkAssignment) inWorkAssignment.replicate(1);
        inResult.setResultValue(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fixed string becomes the UnitAndPosition position and goes through the
                    // refiner like any other slot.
                    completeWorkAssignment(workAssignment, "ASC???");
                } catch (Ecn4Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Re-issues the order: the WA first gets a new identifier and INITIAL status, then goes
     * through submitJob as a new job.
     */
    private void handleContainerOnSpreader(@NotNull final WorkAssignment inWorkAssignment, @NotNull ActionResult<Runnable> inResult) {
        inResult.setResultValue(new Runnable() {
            @Override
            public void run() {
                try {
                    // The new identifier becomes the new job id, so the polling task id from
                    // getUniqueTaskId differs from the old one and containsTaskId in
                    // observeOrderProgress does not block the new task.
                    WorkAssignment workAssignment = updateWorkAssignmentIdentifier(inWorkAssignment);
                    submitJob(workAssignment);
                } catch (Ecn4Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Same re-issue steps as the spreader case: new identifier, INITIAL status, then submitJob.
     */
    private void handleContainerInSamePosition(@NotNull final WorkAssignment inWorkAssignment, @NotNull ActionResult<Runnable> inResult) {
        inResult.setResultValue(new Runnable() {
            @Override
            public void run() {
                try {
                    WorkAssignment workAssignment = updateWorkAssignmentIdentifier(inWorkAssignment);
                    submitJob(workAssignment);
                } catch (Ecn4Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Completes the WA at the reported position; the position string is captured by the Runnable
     * together with the replica.
     */
    private void handleContainerInNewPosition(@NotNull final WorkAssignment inWorkAssignment,
                                              @NotNull final String inCurrentPosition, @NotNull ActionResult<Runnable> inResult) {
        final WorkAssignment workAssignment = (WorkAssignment) inWorkAssignment.replicate(1);
        inResult.setResultValue(new Runnable() {
            @Override
            public void run() {
                try {
                    completeWorkAssignment(workAssignment, inCurrentPosition);
                } catch (Ecn4Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Nullable
    private String requestContainerPosition(@NotNull String inEquipmentId) throws Ecn4Exception {
        final Wstype_ResultHolder callResult = new Wstype_ResultHolder();
        // The holders are out parameters that the remote call fills; only the position holder and
        // the result holder are read afterwards.
        final Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
        final StringHolder positionHolder = new StringHolder();
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("About to query AEMS for position of container >%s<", inEquipmentId));
            }
            TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
            tosAemsOperations.getDbContainer(inEquipmentId, positionHolder, containerDataHolder, callResult);
            Wstype_Result result = callResult.value;
            //both 0 and 5 are accepted results
            final int value = result.getValue();
            // Any other result value is logged and thrown; for example value 3 with info code 12
            // gives a message ending "- 3.12: " followed by the info text.
            if (value != 0 && value != 5) {
                String errorMessage = String.format("Cannot query AEMS for position of container >%s< - %s.%s: %s",
                        inEquipmentId, result.getValue(), result.getInfoCode(), result.getInfo());
                LOGGER.error(errorMessage);
                throw new Ecn4Exception(errorMessage);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...successfully queried AEMS for position of container >%s<", inEquipmentId));
            }
        } catch (AxisFault afe) {
            String errorMessage = "Axis error querying AEMS for container position through getDbContainer";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);
        } catch (RemoteException re) {
            String errorMessage = "General error querying AEMS for container position through getDbContainer";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }
        // Read only after the try block succeeded; the raw remote position goes through
        // getModelPosition before it is compared with yard model slots.
        String aemsPosition = positionHolder.value;
        String modelPosition = _aemsDataConverter.getModelPosition(aemsPosition);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("AEMS position >%s< converted to yard model position >%s< for container >%s<",
                    aemsPosition, modelPosition, inEquipmentId));
        }
        return modelPosition;
    }

    /**
     * Gives the current WA version a fresh unique identifier and resets it to INITIAL in one write
     * action, and returns a replica that carries the new identifier.
     */
    private WorkAssignment updateWorkAssignmentIdentifier(@NotNull final WorkAssignment inWorkAssignment) {
        AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(_context) {
            @Override
            protected void run(ActionResult<WorkAssignment> inResult) {
                // Loads the current version of the passed WA, so changes written since that object
                // was read are not overwritten.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                String oldIdentifier = currentWorkAssignment.getIdentifier();
                // After this the old identifier no longer resolves, so later lookups by that
                // identifier find nothing.
                currentWorkAssignment.setIdentifier(Ecn4Util.getUniqueString());
                // INITIAL plus a fresh status time marks the WA as not yet sent; issueOrder then
                // moves it to SENDING.
                currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.INITIAL);
                currentWorkAssignment.setLastStatusUpdate(new Date());
                _context.getWorkAssignmentMapper().update(currentWorkAssignment);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...reusing WA %s reset to %s state as %s",
                            oldIdentifier, currentWorkAssignment.getStatusEnum(), currentWorkAssignment.toLogString()));
                }
                inResult.setResultValue((WorkAssignment) currentWorkAssignment.replicate(0));
            }
        };
        ActionResult<WorkAssignment> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        WorkAssignment workAssignment = actionResult.getResultValue();
        assert workAssignment != null;
        return workAssignment;//the returned WA carries the new identifier
    }

    /**
     * Submits job to AEMS and starts observing the job state
     *
     * @param inWorkAssignment the WA to submit
     * @throws Ecn4Exception if the order could not be prepared or issued
     */
    @Override
    public void submitJob(@NotNull final WorkAssignment inWorkAssignment) throws Ecn4Exception {
        // The anonymous action cannot assign the method's local variables, so each order field is
        // written into a one-element array inside run and read after execute.
        final String[] jobId = new String[1];
        final String[] ascId = new String[1];
        final String[] moduleId = new String[1];
        final String[] positionFrom = new String[1];
        final String[] positionTo = new String[1];
        final String[] carrierId = new String[1];
        final Wstype_ContainerData[] containerData = new Wstype_ContainerData[1];
        final Wstype_TETruckPosition[] truckPosition = new Wstype_TETruckPosition[1];

        AbstractAction<Void> action = new AbstractReadAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                // The current version is loaded inside the read action; the passed WA is only used
                // as a key.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    throw new IllegalArgumentException("WA has no CHE: " + currentWorkAssignment.getNaturalKey());
                }
                if (!isAsc(che)) {
                    throw new IllegalArgumentException(
                            String.format("Che >%s< of provided WA >%s< is not an ASC", che.getNaturalKey(),
                                    currentWorkAssignment.getNaturalKey()));
                }
                // Exactly one WI is required: none or more than one throws, and both failures go
                // through the preparation error path below.
                List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(_context);
                if (workInstructions.isEmpty()) {
                    throw new IllegalArgumentException("WA has no WI: " + currentWorkAssignment.getNaturalKey());
                }
                if (workInstructions.size() > 1) {
                    throw new IllegalArgumentException("WA has muliple WIs: " + currentWorkAssignment.getNaturalKey());
                }
                WorkInstruction workInstruction = workInstructions.get(0);
                Container container = workInstruction.getContainer();
                if (container == null) {
                    throw new IllegalArgumentException("WI has no CNTR: " + workInstruction.toLogString());
                }

                // The WA identifier is the job id; processOrderRejection and processOrderProgress
                // find the WA again by this value.
                jobId[0] = currentWorkAssignment.getIdentifier();
                ascId[0] = che.getFullName();
                moduleId[0] = _aemsDataConverter.getModule(container);
                positionFrom[0] = _aemsDataConverter.getPosition(container);
                positionTo[0] = _aemsDataConverter.getPosition(workInstruction);
                carrierId[0] = _aemsDataConverter.getCarrierId(workInstruction);
                containerData[0] = _aemsDataConverter.getContainerData(container);
                truckPosition[0] = _aemsDataConverter.getTruckPosition(workInstruction);
                // Checked after all converter calls; an ASC without a full name cannot be
                // addressed in the order.
                if (ascId[0] == null) {
                    throw new IllegalArgumentException("CHE without a full name cannot be notified: " +
                            che.getNaturalKey());
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        // A preparation failure records the error on the WA, cancels it and throws, so no order is
        // sent and no polling starts.
        if (actionResult.hasException()) {
            String message = "Error preparing AEMS data for ASC order";
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionResult.getException()), actionResult.getException());
            processOrderRejection(inWorkAssignment.getIdentifier(), Ecn4Util.buildErrorMessage(message, actionResult.getException()));
            cancelWorkAssignment(inWorkAssignment);
            throw new Ecn4Exception(message, actionResult.getException());
        }
        try {
            // A failed send cancels the WA before the exception is rethrown; only a send that
            // succeeds reaches observeOrderProgress.
            issueOrder(jobId[0], ascId[0], moduleId[0], positionFrom[0], positionTo[0], carrierId[0], containerData[0], truckPosition[0], inWorkAssignment);
        } catch (Ecn4Exception e) {
            cancelWorkAssignment(inWorkAssignment);
            throw e;
        }
        observeOrderProgress(jobId[0], ascId[0]);
    }

    /**
     * Moves the WA to SENDING before the call, SENT once the call returns and ACCEPTED only when
     * the result value is 0. A non-zero value records the error and throws with the WA left SENT;
     * a remote exception throws with it left SENDING.
     */
    private void issueOrder(String inJobId, String inAscId, String inModuleId, String inPositionFrom, String inPositionTo, String inCarrierId, Wstype_ContainerData inContainerData, Wstype_TETruckPosition inTruckPosition,
                            WorkAssignment inWorkAssignment) throws Ecn4Exception {
        setWorkAssignmentStatus(inWorkAssignment, WorkAssignmentStatus.SENDING);
        // The positional constructor takes job id, module, ASC, from, to and carrier, the
        // container data and the truck position; the other slots are filled with null or false.
        Wstype_Order order = new Wstype_Order(inJobId, inModuleId, inAscId, inPositionFrom, inPositionTo, inCarrierId, null, null,
                inContainerData, null, inTruckPosition, false);
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("About to send order >" + inJobId + "< to AEMS for ASC >" + inAscId + "< moving container >"
                        + inContainerData.getId() + "< from " + inPositionFrom + " to " + inPositionTo + "...");
            }
            TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
            final Wstype_Result result = tosAemsOperations.ascOrder(order);
            setWorkAssignmentStatus(inWorkAssignment, WorkAssignmentStatus.SENT);

            // Only a result value of 0 counts as accepted here, unlike the position query, which
            // also accepts 5.
            if (result.getValue() != 0) {
                processOrderRejection(inJobId, result);
                String errorMessage = String.format("Cannot issue ASC order for job >%s< - %s.%s: %s",
                        inJobId, result.getValue(), result.getInfoCode(), result.getInfo());
                LOGGER.error(errorMessage);
                throw new Ecn4Exception(errorMessage);
            }

            if (LOGGER.isDebugEnabled())
                LOGGER.debug("...successfully sent order >" + inJobId + "< to AEMS for ASC >" + inAscId + "< moving container >"
                        + inContainerData.getId() + "< from " + inPositionFrom + " to " + inPositionTo);

        } catch (AxisFault afe) {
            String errorMessage = "Axis error issuing ASC order to AEMS through ascOrder";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);
        } catch (RemoteException re) {
            String errorMessage = "General error issuing ASC order to AEMS through ascOrder";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }
        setWorkAssignmentStatus(inWorkAssignment, WorkAssignmentStatus.ACCEPTED);
    }

    /**
     * Stores a free-text error message on the WA found by job id; an unknown job id throws inside
     * the write action.
     */
    private void processOrderRejection(@NotNull final String inJobId, @NotNull final String inErrorDetails) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
                WorkAssignment currentWorkAssignment = workAssignmentHandler.getWorkAssignmentByIdentifier(inJobId);
                if (currentWorkAssignment == null) {
                    throw new IllegalArgumentException("Cannot find WA for job id: " + inJobId);
                }
                currentWorkAssignment.setErrorDetails(inErrorDetails);
                workAssignmentMapper.update(currentWorkAssignment, Updater.ECN4);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Formats the remote result as "Error value.infoCode: info" before storing it; for example
     * value 2, code 7 and info "busy" give "Error 2.7: busy".
     */
    private void processOrderRejection(@NotNull final String inJobId, @NotNull final Wstype_Result inWsResult) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
                WorkAssignment currentWorkAssignment = workAssignmentHandler.getWorkAssignmentByIdentifier(inJobId);
                if (currentWorkAssignment == null) {
                    throw new IllegalArgumentException("Cannot find WA for job id: " + inJobId);
                }
                String errorDetails = String.format("Error %s.%s: %s", inWsResult.getValue(), inWsResult.getInfoCode(), inWsResult.getInfo());
                currentWorkAssignment.setErrorDetails(errorDetails);
                workAssignmentMapper.update(currentWorkAssignment, Updater.ECN4);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Schedules one repeating poll per job id; a second call for the same job id only logs a
     * warning.
     */
    private void observeOrderProgress(@NotNull final String inJobId, @NotNull final String inAscId) {
        String taskId = Ecn4Util.getUniqueTaskId(inJobId, AEMS_ASC_NOTIFIER_GROUP);
        if (!_taskScheduler.containsTaskId(taskId)) {
            _taskScheduler.addTask(new AbstractTask(taskId, AEMS_ASC_NOTIFIER_GROUP, inAscId, _pollingInterval) {
                // Starts at 0 and is passed both as the sequence argument and as the out holder,
                // so each poll sends the sequence returned by the previous reply.
                private final LongHolder _nextSequenceResult = new LongHolder(0);

                @Override
                public void execute() {
                    // The log context and transaction owner are set per run for the ASC and job,
                    // and removed at the end of the run.
                    MDC.put("ThreadNameDetail", inAscId + " " + inJobId);
                    TransactionOwner.set(inAscId);
                    Wstype_OrderProgressHolder orderProgResult = new Wstype_OrderProgressHolder();
                    try {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("About to query AEMS for job >" + inJobId + "< status...");
                        }
                        TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
                        // A non-null progress value after this call means the job status changed;
                        // null means no change.
                        tosAemsOperations.getOrderStatus(_nextSequenceResult.value, _timeoutInterval, inJobId, _nextSequenceResult, orderProgResult);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("...successfully queried AEMS for job >" + inJobId
                                    + "< status, job status has " + (orderProgResult.value != null ? "changed" : "not changed"));
                        }
                    } catch (AxisFault afe) {
                        String errorMessage = "Axis error querying AEMS for getOrderStatus";
                        LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
                    } catch (RemoteException re) {
                        String errorMessage = "General error querying AEMS for getOrderStatus";
                        LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
                    }
                    Wstype_OrderProgress orderStatus = orderProgResult.value;
                    // Nothing is processed when no change came back or the call failed, since the
                    // holder value is still null.
                    if (orderStatus != null) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("Status of job >" + inJobId + "< has changed, order status is >" + orderStatus.getOrderStatus() + "<");
                        }
                        // The task itself is passed in so that processOrderProgress can remove it
                        // once the order reaches a final state.
                        processOrderProgress(orderStatus, this);
                    }
                    TransactionOwner.remove();
                    MDC.remove("ThreadNameDetail");
                }
            });
        } else {
            LOGGER.warn("...JobId >" + inJobId + "< is already registered");
        }
    }

    /**
     * Records the raw order status on the WA for every change, then branches on failure states,
     * Finished, or any other state; the final cancel or complete step runs as a Runnable after the
     * write action.
     */
    private void processOrderProgress(@NotNull final Wstype_OrderProgress inOrderStatus, @NotNull final ITask inTask) {
        AbstractAction<Runnable> action = new AbstractWriteAction<Runnable>(_context) {
            @Override
            protected void run(ActionResult<Runnable> inResult) {
                String jobId = inOrderStatus.getJobId();
                Wstype_TEOrderStatus ascOrderStatus = inOrderStatus.getOrderStatus();
                // The raw status is null when the progress record has no order status; it is
                // stored as it is.
                String rawAscOrderStatus = ascOrderStatus != null ? ascOrderStatus.getValue() : null;
                IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
                WorkAssignment currentWorkAssignment = workAssignmentHandler.getWorkAssignmentByIdentifier(jobId);
                if (currentWorkAssignment == null) {
                    throw new IllegalArgumentException("Cannot find WA for job id: " + jobId);
                }
                // cancelWorkAssignment later reads this raw status and takes CANCEL_JOB when it
                // equals "Aborted" ignoring case.
                currentWorkAssignment.setRawStatus(rawAscOrderStatus);
                currentWorkAssignment.setLastRawStatusUpdate(new Date());
                workAssignmentMapper.update(currentWorkAssignment, Updater.ECN4);

                // Aborted, Rejected and Error all record the status code and info as error details
                // and end in cancelWorkAssignment.
                if (Wstype_TEOrderStatus.Aborted.equals(ascOrderStatus) || Wstype_TEOrderStatus.Rejected.equals(ascOrderStatus)
                        || Wstype_TEOrderStatus.Error.equals(ascOrderStatus)) {
                    LOGGER.warn(String.format("Job >%s< '%s' - %s: %s", jobId, ascOrderStatus, inOrderStatus.getOrderStatusCode(), inOrderStatus.getOrderStatusInfo()));
                    String errorDetails = String.format("Error %s: %s", inOrderStatus.getOrderStatusCode(), inOrderStatus.getOrderStatusInfo());
                    currentWorkAssignment.setErrorDetails(errorDetails);

                    workAssignmentMapper.update(currentWorkAssignment, Updater.ECN4);
                    // A bypass is set only for Rejected with non-null info and a non-zero code;
                    // for example Rejected with code 0 cancels without a bypass.
                    if (Wstype_TEOrderStatus.Rejected.equals(ascOrderStatus) && inOrderStatus.getOrderStatusInfo() != null && inOrderStatus.getOrderStatusCode() != 0) {
                        // a rejection with error details sets a bypass for the work instruction
                        WorkInstruction workInstruction = currentWorkAssignment.getFirstWorkInstruction(_context);
                        if (workInstruction != null) {
                            WorkExecution workExecution = workInstruction.getWorkExecution();
                            workExecution.setSetBypass(workInstruction, _context);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Setting bypass for %s", workInstruction.toLogString()));
                            }
                            IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                            workExecutionMapper.update(workExecution);
                            workExecution.resetSetBooleans();
                        }
                    }

                    // Removed here, before the cancel runs, so the job is not polled again.
                    _taskScheduler.removeTask(inTask);
                    // Replicated after the raw status and error details were set, so the cancel
                    // step sees the raw status.
                    final WorkAssignment workAssignment = (WorkAssignment) currentWorkAssignment.replicate(1);
                    inResult.setResultValue(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                cancelWorkAssignment(workAssignment);
                            } catch (Ecn4Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } else if (Wstype_TEOrderStatus.Finished.equals(ascOrderStatus)) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Job >%s< '%s' - %s: %s", jobId, ascOrderStatus, inOrderStatus.getOrderStatusCode(), inOrderStatus.getOrderStatusInfo()));
                    }
                    _taskScheduler.removeTask(inTask);
                    final WorkAssignment workAssignment = (WorkAssignment) currentWorkAssignment.replicate(1);
                    inResult.setResultValue(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String aemsPosition = inOrderStatus.getContainerPosition();
                                // The position is converted inside the Runnable, after the write
                                // action has ended, and may be null.
                                String modelPosition = _aemsDataConverter.getModelPosition(aemsPosition);
                                completeWorkAssignment(workAssignment, modelPosition);
                            } catch (Ecn4Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } else {  // in progress
                    // Every other status counts as in progress: the CHE's EC state gets the job
                    // step state derived from the status and the ETA as finish time.
                    final Che che = currentWorkAssignment.getChe();
                    final CheECState ecState = che.getECState();
                    JobStepStatus jobStepStatus = _aemsDataConverter.getJobStepStateFromOrderStatus(ascOrderStatus);
                    ecState.setJobStepStateEnum(jobStepStatus);
                    ecState.setTimeFinish(inOrderStatus.getEta().getTime());
                    ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);

                    WorkInstruction workInstruction = currentWorkAssignment.getFirstWorkInstruction(_context);
                    if (workInstruction != null) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // Accepted, Planned, Started, DrivingToPick, LoweringToPick and Picking
                        // are the pick phase and set CARRY_READY; any other in-progress status
                        // sets CARRY_UNDERWAY and records the CHE as the put CHE.
                        if (Wstype_TEOrderStatus.Accepted.equals(ascOrderStatus) || Wstype_TEOrderStatus.Planned.equals(ascOrderStatus) || Wstype_TEOrderStatus.Started.equals(ascOrderStatus)
                                || Wstype_TEOrderStatus.DrivingToPick.equals(ascOrderStatus) || Wstype_TEOrderStatus.LoweringToPick.equals(ascOrderStatus) || Wstype_TEOrderStatus.Picking.equals(ascOrderStatus)) {
                            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, false);
                            // Picking also records the fetch time and the carrying CHE; the
                            // earlier pick-phase statuses record the CHE as the fetch CHE.
                            if (Wstype_TEOrderStatus.Picking.equals(ascOrderStatus)) {
                                workExecution.setHistoryFetchTime(inOrderStatus.getTime().getTime());
                                workExecution.setCarryCheId(che.getCheId());
                                workExecution.setCarryCheName(che.getShortName());
                            } else {
                                workExecution.setFetchCheId(che.getCheId());
                                workExecution.setFetchCheName(che.getShortName());
                            }
                        } else {
                            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
                            workExecution.setPutCheId(che.getCheId());
                            workExecution.setPutCheName(che.getShortName());
                        }
                        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                        workExecutionMapper.update(workExecution);
                    }
                }
            }
        };
        // The Runnable from a final state runs on the polling thread after the write action; a
        // wrapped Ecn4Exception surfaces as a RuntimeException.
        ActionResult<Runnable> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Runnable result = actionResult.getResultValue();
        if (result != null) {
            result.run();
        }
    }

    /**
     * Each call is its own write action, so SENDING, SENT and ACCEPTED in issueOrder are each
     * stored separately, with a new status time on each.
     */
    private void setWorkAssignmentStatus(@NotNull final WorkAssignment inWorkAssignment, @NotNull final WorkAssignmentStatus inStatus) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
                WorkAssignment currentWorkAssignment = workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                currentWorkAssignment.setStatusEnum(inStatus);
                currentWorkAssignment.setLastStatusUpdate(new Date());
                _context.getWorkAssignmentMapper().update(currentWorkAssignment, Updater.ECN4);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Chooses the cancel path by whether the WA's ASC is seen as not WORKING within 2000 ms: if it
     * is not, the ASC is treated as online and the WA is abandoned; otherwise the WA is rejected
     * or left pending and recovery is scheduled.
     */
    private void cancelWorkAssignment(@NotNull WorkAssignment inCurrentWorkAssignment) throws Ecn4Exception {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Job >%s< experiences problems. Canceling the WA...", inCurrentWorkAssignment.getIdentifier()));
        }

        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
        // The filter matches a CHE whose EC state equals the WA's CHE EC state by key and is not
        // WORKING; null after the wait means no such CHE was seen.
        final Che offlineChe = gate.waitFor(2000, TimeUnit.MILLISECONDS, Che.class, new IDomainObjectFilter() {
            @Override
            public boolean accept(IDomainObject inCandidate) {
                Che che = (Che) inCandidate;
                CheECState cheECState = che.getCheECState();
                return cheECState.equalsByKey(inCurrentWorkAssignment.getChe().getCheECState())
                        && !CheStatus.WORKING.equals(cheECState.getCheStatusEnum());
            }
        });

        if (offlineChe == null) { // ASC is ONLINE
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Handling cancelation scenario for ASC >%s< being ONLINE(%s)",
                        inCurrentWorkAssignment.getChe().getNaturalKey(), CheStatus.WORKING));
            }
            EcOperations ecOperations = new EcOperations(_context);
            // Online ASC: the WA is cancelled with ABANDON_JOB and no recovery task is scheduled.
            ecOperations.cancelWorkAssignment(inCurrentWorkAssignment, CheResetStyle.ABANDON_JOB);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...canceled the WA for job >%s<.", inCurrentWorkAssignment.getIdentifier()));
            }
        } else { // ASC is not WORKING
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Handling cancelation scenario for ASC >%s< being OFFLINE(%s)",
                        inCurrentWorkAssignment.getChe().getNaturalKey(), offlineChe.getCheECState().getCheStatusEnum()));
            }
            AbstractAction<WorkInstruction> action = new AbstractWriteAction<WorkInstruction>(_context) {
                @Override
                protected void run(ActionResult<WorkInstruction> inResult) {
                    WorkInstruction workInstruction = inCurrentWorkAssignment.getFirstWorkInstruction(_context);
                    // The first WI is loaded and replicated inside a write action so that it can
                    // be used after the action ends; null means the WA has no WI.
                    inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
                }
            };
            ActionResult<WorkInstruction> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
            WorkInstruction inWorkInstruction = actionResult.getResultValue();
            if (inWorkInstruction == null) {// no WI
                //mark WA as pending rejection
                setWorkAssignmentStatus(inCurrentWorkAssignment, WorkAssignmentStatus.PENDING_REJECTION);
            } else {
                // has WI
                WorkExecution workExecution = inWorkInstruction.getWorkExecution();
                // Before CARRY_UNDERWAY the container has not been carried yet: an "Aborted" raw
                // status cancels with CANCEL_JOB, and otherwise the WA is REJECTED and the CHE is
                // reset with ABORT and an empty list. From CARRY_UNDERWAY on, the WA is left
                // PENDING_REJECTION for handleAscBecameOnline.
                if (WorkExecutionMoveStage.isBeforeCarryUnderway(workExecution.getMoveStageEnum())) {
                    EcOperations ecOperations = new EcOperations(_context);
                    ResetOperations resetOperations = new ResetOperations(_context);
                    if (inCurrentWorkAssignment.getRawStatus() != null && inCurrentWorkAssignment.getRawStatus().equalsIgnoreCase("Aborted")) {
                        ecOperations.cancelWorkAssignment(inCurrentWorkAssignment, CheResetStyle.CANCEL_JOB);
                    } else {
                        setWorkAssignmentStatus(inCurrentWorkAssignment, WorkAssignmentStatus.REJECTED);
                        resetOperations.resetChe(offlineChe, CheResetStyle.ABORT, ImmutableList.of());
                    }

                } else {
                    setWorkAssignmentStatus(inCurrentWorkAssignment, WorkAssignmentStatus.PENDING_REJECTION);
                }
            }
            //always wait for the ASC to become online again
            waitForAscBecomeOnline(offlineChe.getNaturalKey(), inCurrentWorkAssignment.getIdentifier());
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...pending rejected the WA for job >%s<",
                        inCurrentWorkAssignment.getIdentifier()));
            }
        }
    }

    /**
     * For a PENDING_REJECTION WA, first sets each CARRY_READY work execution back to PLANNED in a
     * write action, then completes the WA with one UnitAndPosition and a refiner for landside
     * transfer zone slots.
     */
    private void completeWorkAssignment(@NotNull WorkAssignment inWorkAssignment, @Nullable String inPosition) throws Ecn4Exception {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Job >%s< has finished. Completing the WA to position %s...", inWorkAssignment.getIdentifier(), inPosition));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                final WorkAssignment workAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                // Other statuses skip the move stage reset and go straight to completion.
                if (WorkAssignmentStatus.PENDING_REJECTION == workAssignment.getStatusEnum()) {
                    final List<WorkInstruction> currentWorkInstructions = workAssignment.getWorkInstructions(_context);
                    for (WorkInstruction workInstruction : currentWorkInstructions) {
                        final WorkExecution workExecution = workInstruction.getWorkExecution();
                        if (WorkExecutionMoveStage.CARRY_READY.equals(workExecution.getMoveStageEnum())) {
                            //a rejected WA moves its CARRY_READY jobs back to PLANNED
                            workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                            _context.getWorkExecutionMapper().update(workExecution);
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("Move Stage for job >%s< set to PLANNED due to completion of rejected work assignment",
                                        workInstruction.toLogString()));
                            }
                        }
                    }
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        EcOperations ecOperations = new EcOperations(_context);
        // The builder gets only the position and the context; the position may be null, as it is
        // when a Finished record converts to no model position.
        final UnitAndPosition unitAndPosition = new UnitAndPosition.Builder(null, inPosition, null, _context).build();
        ecOperations.completeWorkAssignment(inWorkAssignment, Arrays.asList(unitAndPosition), new IPositionRefiner() {
            @Override
            @Nullable
            public String refine(@Nullable String inSlot) {
                // By default the slot is returned unchanged, including a null slot.
                String blockLevelPosition = inSlot;
                //slots of wheeled blocks in the landside transfer zone are refined to a block level position
                boolean isLSTransferZone = _aemsDataConverter.isInLSTransferZone(inSlot);
                // A missing yard model, bin or block, or a block that is not wheeled, leaves the
                // slot unchanged; only a wheeled block gets its full position with tier for
                // BASIC20 and an empty string.
                if (isLSTransferZone) {
                    IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                    IXpsYardBin yardBin = xpsYardModel != null ? xpsYardModel.getBinFromSlot(inSlot) : null;
                    if (yardBin != null) {
                        IXpsYardBlock block = yardBin.getBlock();
                        if (block != null && block.isWheeled()) {
                            blockLevelPosition = block.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");
                        }
                    }
                }
                return blockLevelPosition;
            }
        });


        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...completed the WA for job >%s< to position %s", inWorkAssignment.getIdentifier(), inPosition));
        }
    }


    /**
     * Adds a repeating task per ASC in the recovery group; each run waits up to 10000 ms for the
     * ASC to be WORKING and, once it is, removes itself and calls handleAscBecameOnline.
     */
    private void waitForAscBecomeOnline(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inWAIdentifier) {
        String taskId = Ecn4Util.getUniqueTaskId(inCheNaturalKey.value(), AEMS_ASC_NOTIFIER_RECOVERY_GROUP);
        // The task id is derived from the ASC's natural key, and the repeat period given here is
        // 1.
        _taskScheduler.addTask(new AbstractTask(taskId, AEMS_ASC_NOTIFIER_RECOVERY_GROUP, inCheNaturalKey.value(), 1) {
            @Override
            public void execute() {
                MDC.put("ThreadNameDetail", inCheNaturalKey.value());
                Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
                IDomainObjectFilter<Che> filter = new IDomainObjectFilter<Che>() {
                    @Override
                    public boolean accept(Che inCandidate) {
                        // Matches only the same ASC by natural key, and only while its EC state
                        // reports WORKING.
                        return inCheNaturalKey.equals(inCandidate.getNaturalKey()) // ASC name
                                && CheStatus.WORKING.equals(inCandidate.getCheECState().getCheStatusEnum());
                    }
                };
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Waiting for ASC >%s< associated with WA >%s< to become online again...",
                            inCheNaturalKey, inWAIdentifier));
                }
                // A null result means the ASC did not report WORKING within the wait; the task
                // stays scheduled and tries again on its next run.
                Che cheBecameOnline = gate.waitFor(10000, TimeUnit.MILLISECONDS, Che.class, filter);

                if (cheBecameOnline != null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...ASC >%s< associated with WA >%s< has become online again",
                                inCheNaturalKey, inWAIdentifier));
                    }
                    // Removed before handling so the recovery does not run twice; a re-issue
                    // inside handleAscBecameOnline starts a new polling task through submitJob.
                    _taskScheduler.removeTask(this);
                    // The transaction owner is set to the CHE for the duration of the handling and
                    // removed in the finally block.
                    TransactionOwner.set(cheBecameOnline);
                    try {
                        handleAscBecameOnline(inCheNaturalKey, inWAIdentifier);
                    } finally {
                        TransactionOwner.remove();
                        MDC.remove("ThreadNameDetail");
                    }
                } else {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...ASC >%s< associated with >%s< has not become online yet",
                                inCheNaturalKey, inWAIdentifier));
                    }
                }
                MDC.remove("ThreadNameDetail");
            }
        });

    }

    @NotNull
    ITaskScheduler getTaskScheduler() {
        return _taskScheduler;
    }

    /**
     * Shared by the processor and all its anonymous actions and tasks.
     */
    private static final Logger LOGGER = Logger.getLogger(AemsOrderProcessor.class);
}
