package com.talbero.ecn4.model.impl;
import com.google.common.collect.Sets;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.constants.HasTrailer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {

    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

    @NotNull
    protected final IEcn4Context _context;

    @NotNull
    private final CheHandler _cheHandler;

    @NotNull
    private final ContainerHandler _containerHandler;

    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;

    /**
     * Returns the equipment queue of the crane POW that a TT or straddle is loading to. It returns
     * null when the CHE is unknown, is another kind, has no work assignment, or whose first
     * instruction is not a LOAD. It also returns null when that instruction has no POW or the
     * POW's CHE is not a crane.
     */
    @Nullable
    public IEquipmentQueue getEquipmentQueueFromChe(@NotNull final CheNaturalKey inCheName) {

        AbstractAction<IEquipmentQueue> getEquipmentQueueAction = new AbstractReadAction<IEquipmentQueue>(_context) {
            @Override
            protected void run(@NotNull ActionResult<IEquipmentQueue> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheName);
                if (che == null) {
                    LOGGER.error(String.format("Did not find che with key %s", inCheName));
                    inResult.setResultValue(null);
                    return;
                }

                if (!CheKind.isTT(che.getCheKind()) && !CheKind.isStrad(che.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is a not a TT or straddle, no equipment queue", che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(_context);
                if (cheWorkAssignment == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s does not have any work assignment, no equipment queue", che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                // Only the first work instruction decides, so a later LOAD in the same assignment
                // does not produce a queue.
                WorkInstruction firstCheWorkInstruction = cheWorkAssignment.getFirstWorkInstruction(_context);
                if (firstCheWorkInstruction == null || firstCheWorkInstruction.getMoveKindEnum() != WorkInstructionMoveKind.LOAD) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is not handling a load move, no equipment queue", che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                PointOfWork pointOfWork = firstCheWorkInstruction.getCurrentPow(_context);
                if (pointOfWork == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s dispatched to %s is not under a pow, no equipment queue", che.toLogString(), firstCheWorkInstruction.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                Long craneID = pointOfWork.getCheId();
                Che craneChe = _cheHandler.getCheByCheID(craneID);
                if (craneChe == null || craneChe.getCheKindEnum() != CheKind.CRANE) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s dispatched to %s is not a crane POW, no equipment queue", che.toLogString(), firstCheWorkInstruction.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                IEquipmentQueue equipmentQueue = _context.getEquipmentQueueManager().getQueue(pointOfWork, _context);

                inResult.setResultValue(equipmentQueue);
            }
        };
        ActionResult<IEquipmentQueue> actionResult = getEquipmentQueueAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Runs the update inside a read action on the context and a nested read action on the queue
     * itself, so both are read-scoped while the messages are updated. An exception from either
     * level is rethrown.
     */
    public void updateEquipmentQueueUserMessagesInContext(@NotNull final IEquipmentQueue inEquipmentQueue) {

        AbstractAction<Void> readAction = new AbstractReadAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                AbstractAction<Void> equipmentQueueReadAction = new AbstractReadAction<Void>(inEquipmentQueue) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        updateEquipmentQueueUserMessages(inEquipmentQueue);
                    }
                };
                ActionResult<Void> equipmentQueueResult = equipmentQueueReadAction.execute();
                equipmentQueueResult.throwExceptionIfExists();
            }
        };
        ActionResult<Void> equipmentQueueResult = readAction.execute();
        equipmentQueueResult.throwExceptionIfExists();
    }

    /**
     * Marks the CHE WORKING and IDLE and stamps the availability time. For a TT it also records
     * trailer state. The job step is recomputed from the first current work assignment, if any.
     */
    public void becomeAvailable(@NotNull final Che inChe, @Nullable final Pool inPool, final HasTrailer inHasTrailer, @Nullable final String inTrailerID) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s in %s becomes available", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // Changes go to the current stored version rather than the passed-in instance,
                // which may be stale.
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);

                CheECState ecState = currentChe.getECState();
                ecState.setCheStatusEnum(CheStatus.WORKING);
                ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                ecState.setTimeAvailableUnavailable(new Date());
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                if (CheKind.isTT(inChe.getCheKind())) {
                    // The chassis ID is kept only for a specific trailer. Otherwise it is cleared
                    // to an empty string, so no stale ID survives.
                    String chassisID = (HasTrailer.HAS_SPECIFIC_TRAILER.equals(inHasTrailer)) ? inTrailerID : "";
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Setting %s chassis >%s< on %s", inHasTrailer, chassisID, currentChe.toLogString()));
                    }
                    ecState.setHasTrailerEnum(inHasTrailer);
                    ecState.setAttachedChassisId(chassisID);

                    // The assignments are read from inChe, the caller's instance, not from
                    // currentChe.
                    List<WorkAssignment> workAssignments = inChe.getCurrentWorkAssignments(_context);
                    if (!workAssignments.isEmpty()) {
                        // Set the job step state, then we have a job to do.
                        WorkAssignment workAssignment = workAssignments.get(0);
                        JobStepStatus newState = _cheHandler.getCurrentJobStepState(inChe, workAssignment);
                        ecState.setJobStepStateEnum(newState);
                    }

                    // A specific chassis may belong to only one TT. Any other TT that holds the
                    // same ID drops back to a non-specific trailer.
                    if (HasTrailer.HAS_SPECIFIC_TRAILER.equals(inHasTrailer) && inTrailerID != null) {
                        //Now wipe that trailer assignment in all other TT
                        List<Che> otherChes = _context.getCheMapper().getByFilter(new CheHandler.FilterForOthersWithSameChassisIdAsUs(inChe, ContainerNaturalKey.get(inTrailerID)));
                        for (Che otherChe : otherChes) {
                            CheECState otherCheECState = otherChe.getCheECState();
                            otherCheECState.setHasTrailerEnum(HasTrailer.HAS_A_TRAILER);
                            otherCheECState.setAttachedChassisId("");
                            cheECStateMapper.update(otherCheECState);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s used to have chassis id %s now setting it to have non specific chassis", otherChe.toLogString(), inTrailerID));
                            }
                        }
                    }
                }
                // Written last so the trailer and job-step changes go in one update. For a CHE
                // that is not a TT, only status, step and time change.
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();

        // Failures are logged and rethrown as Ecn4Exception with a fixed message, and the cause is
        // kept.
        if (actionResult.hasException()) {
            String message = "Error becoming available";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    /**
     * Marks the CHE unavailable before the write action runs. The status update is therefore not
     * rolled back if undoing the work assignment fails.
     */
    public void becomeUnavailable(@NotNull final Che inChe, @Nullable final Pool inPool) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s in %s becomes unavailable", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }

        _cheHandler.updateCheEcStateUnavailable(inChe);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);
                WorkAssignment currentWorkAssignment = currentChe.getCurrentWorkAssignment(_context);
                if (currentWorkAssignment != null) {
                    undoWorkAssignment(currentWorkAssignment, false);
                    // Records which assignment was undone, so it can be found again later through
                    // its natural key.
                    currentChe.setCurrentEcEventWANaturalKey(currentWorkAssignment.getNaturalKey());
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();

        if (actionResult.hasException()) {
            String message = "Error becoming unavailable";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    /**
     * Sets only the WANT_TO_QUIT status. The current work assignment is left in place.
     */
    public void becomePendingUnavailable(@NotNull final Che inChe, @Nullable final Pool inPool) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s in %s becomes pending unavailable", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);

                CheECState ecState = currentChe.getECState();
                ecState.setCheStatusEnum(CheStatus.WANT_TO_QUIT);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();

        if (actionResult.hasException()) {
            String message = "Error becoming pending unavailable";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    public void dispatchWorkInstructionsToStraddle(@Nullable DischargeInfo inDischargeInfo,
                                                   @Nullable Map<Long, List<Container>> inContainers)
            throws Ecn4Exception {

        // A null or empty input is logged and ignored rather than thrown, so callers get no signal
        // that nothing was dispatched.
        if (inDischargeInfo == null) {
            LOGGER.error("Discharge info is null. Cannot dispatch.");
            return;
        }

        // Only one CHE is dispatched. With several keys the first one from the set's iterator is
        // used, and which one that is depends on the set's iteration order.
        Set<CheNaturalKey> targetCheNaturalKeys = inDischargeInfo.getPlacedOnItvNaturalKeys();
        if (targetCheNaturalKeys.isEmpty()) {
            LOGGER.error("There is no che natural key. Can't dispatch CHE.");
            return;
        } else {
            CheNaturalKey cheNaturalKey = targetCheNaturalKeys.iterator().next();

            if (targetCheNaturalKeys.size() > 1 && LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("There are >%d< CHE natural keys. Using the first one >%s<",
                        targetCheNaturalKeys.size(),
                        cheNaturalKey.toString()));
            }

            // Get the key holders based on the container set.
            List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders =
                    getWorkInstructionKeyHolders(inContainers);

            if (workInstructionKeyHolders.isEmpty()) {
                LOGGER.warn(String.format("There are now work instruction key holders. " +
                                "Can't dispatch CHE with natural key>%s<.",
                        cheNaturalKey.toString()));
                return;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Dispatching CHE >%s< to work instruction >%s<",
                            cheNaturalKey.toString(), workInstructionKeyHolders.toString()));
                }

                CheHandler cheHandler = new CheHandler(_context);
                Che straddle = cheHandler.getChe(cheNaturalKey);

                checkForLift(straddle, workInstructionKeyHolders);
            }
        }
    }

    /**
     * Flattens all container lists from the map, ignoring its keys, and resolves their work
     * instruction key holders. A null map gives an empty, mutable list.
     */
    @NotNull
    private List<IKeyHolder<WorkInstruction>> getWorkInstructionKeyHolders(
            @Nullable Map<Long, List<Container>> inContainers) {

        List<IKeyHolder<WorkInstruction>> iKeyHolders = new ArrayList<>();

        if (inContainers != null) {
            Collection<List<Container>> containerList = inContainers.values();

            List<Container> containers = new ArrayList<>();
            for (List<Container> aContainerList : containerList) {
                containers.addAll(aContainerList);
            }
            iKeyHolders = _containerHandler.getWorkInstructionKeyHolders(containers);
        }

        return iKeyHolders;
    }

    /**
     * Decides how a lift is handled. With no current work assignment, a new one is forced from the
     * selected instructions. With an assignment, the selection must match what is dispatched, or
     * an Ecn4Exception is thrown. When it matches, the dispatched containers are pushed as a
     * forced lift.
     */
    public void checkForLift(@NotNull Che inChe, List<IKeyHolder<WorkInstruction>> inWiNaturalKeys) throws Ecn4Exception {

        TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> liftData = getLiftData(inChe, inWiNaturalKeys);
        WorkAssignment workAssignment = liftData.getFirst();
        List<WorkInstruction> selectedWorkInstructions = liftData.getSecond();
        List<WorkInstruction> dispatchedWorkInstructions = liftData.getThird();

        if (selectedWorkInstructions == null) {
            throw new IllegalArgumentException("Selected Work Instructions for CHE >" + inChe.toErrorString() + "< cannot be null");
        }

        if (workAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No existing workassignment found for Che %s", inChe));
            }
            processForcedLiftCreateNewWorkAssignment(inChe, selectedWorkInstructions);
        } else {
            // A null dispatched list is treated as a mismatch, so the error path also covers an
            // assignment whose instructions could not be read.
            if (dispatchedWorkInstructions == null || !isDispatchedSameAsSelected(selectedWorkInstructions, dispatchedWorkInstructions)) {
                List<Container> selectedContainers = _workInstructionHandler.getContainers(selectedWorkInstructions);
                // The error text still needs a dispatched list when none exists, so an empty list
                // stands in for null here.
                List<Container> dispatchedContainers = dispatchedWorkInstructions == null ? Collections.<Container>emptyList() : _workInstructionHandler.getContainers(dispatchedWorkInstructions);
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_LIFT__DISPATCHED_TO_DIFFERENT_JOB, null,
                        inChe.toErrorString(),
                        Ecn4Util.concatenateNaturalKeys(dispatchedContainers),
                        Ecn4Util.concatenateNaturalKeys(selectedContainers)
                );
                throw new Ecn4Exception(xmlRdtError.getDescription());
            }

            // This only runs when the dispatched list is non-null and matched the selection.
            // Containers come from the dispatched instructions, not the selected ones.
            List<Container> containers = _workInstructionHandler.getContainers(dispatchedWorkInstructions);
            if (!containers.isEmpty()) {
                CheNaturalKey inCheNaturalKey = inChe.getNaturalKey();
                pushForceLift(inCheNaturalKey, containers);
            }
        }
    }

    /**
     * Returns true when every selected key is also among the dispatched keys. It compares the sets
     * only one way, so dispatched instructions that were not selected do not make the result
     * false. Duplicate keys collapse in the sets. An empty selection is always "same".
     */
    private boolean isDispatchedSameAsSelected(@NotNull List<WorkInstruction> inSelectedWorkInstructions, @NotNull List<WorkInstruction> inDispatchedWorkInstructions) {
        List<IKeyHolder<WorkInstruction>> selectedWorkInstructionKeys = new ArrayList<>();
        List<IKeyHolder<WorkInstruction>> dispatchedWorkInstructionKeys = new ArrayList<>();
        for (WorkInstruction wi : inSelectedWorkInstructions) {
            selectedWorkInstructionKeys.add(wi.getKeyHolder());
        }
        for (WorkInstruction wi : inDispatchedWorkInstructions) {
            dispatchedWorkInstructionKeys.add(wi.getKeyHolder());
        }

        // Sets.difference keeps the selected keys that have no dispatched counterpart. An empty
        // difference means the selection is a subset of the dispatched set.
        boolean isSame = Sets.difference(Sets.newHashSet(selectedWorkInstructionKeys), Sets.newHashSet(dispatchedWorkInstructionKeys)).isEmpty();

        if (LOGGER.isTraceEnabled()){
            LOGGER.trace(String.format("selected WI keys %s and dispatched WI keys %s are %s same"
                    , Ecn4Util.concatenateKeys(selectedWorkInstructionKeys)
                    , Ecn4Util.concatenateKeys(dispatchedWorkInstructionKeys)
                    , isSame ? "" : "NOT"));
        }

        return isSame;
    }

    /**
     * Reads the current assignment, the selected instructions and the dispatched instructions
     * inside one read action. It returns replicas, so the caller works on copies detached from
     * that action. The first and third entries are null when the CHE has no current work
     * assignment.
     */
    private TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> getLiftData(@NotNull final Che inChe, final List<IKeyHolder<WorkInstruction>> inWiNaturalKeys) {
        AbstractAction<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>> action = new AbstractReadAction<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>>(_context) {
            @Override
            protected void run(ActionResult<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>> inResult) {
                List<WorkInstruction> selectedWorkInstructionslist = _workInstructionHandler.getWorkInstructionsFromNaturalKeys(inWiNaturalKeys);
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);
                WorkAssignment dispatchedWorkAssignment = currentChe.getCurrentWorkAssignment(_context);
                // Replicating here lets checkForLift use the objects after the read action has
                // ended.
                WorkAssignment workAssignmentReplicant = dispatchedWorkAssignment != null ? (WorkAssignment) dispatchedWorkAssignment.replicate(0) : null;
                List<WorkInstruction> dispatchedWorkInstructions = dispatchedWorkAssignment != null ? dispatchedWorkAssignment.getWorkInstructions(_context) : null;
                List<WorkInstruction> dispatchedWorkInsructionsReplecant = dispatchedWorkInstructions != null ? DomainObjectHandler.replicate(dispatchedWorkInstructions, 0) : null;

                TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> result = new TripleValue<>(workAssignmentReplicant, DomainObjectHandler.replicate(selectedWorkInstructionslist, 0), dispatchedWorkInsructionsReplecant);
                inResult.setResultValue(result);
            }
        };
        TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> liftData;
        ActionResult<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        liftData = actionResult.getResultValue();
        return liftData;
    }
}
