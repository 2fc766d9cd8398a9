package com.talbero.ecn4.model.impl;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {
    public static final Pattern POS_WITH_YARD_QUAL_PATTERN = Pattern.compile("Y:\\w+", Pattern.CASE_INSENSITIVE);
    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);
    @NotNull
    protected final IEcn4Context _context;
    @NotNull
    private final CheHandler _cheHandler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;
    @NotNull
    private final Dispatcher _dispatcher;


    // ----------------------------------------------- Place on ITV ----------------------------------------------------

    @Nullable
    private WorkInstruction getNextWorkInstruction(@Nullable String inModule, List<WorkInstruction> inWorkInstructions) {
        // The instructions are scanned in list order, and the first planned or carry-ready one
        // whose from-position module equals inModule wins. A null inModule never matches.
        for (WorkInstruction workInstruction : inWorkInstructions) {
            // Skip (potentially already completed) WorkInstructions.
            if (!workInstruction.isPlanned() && !workInstruction.isCarryReady()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("The Work Instruction %s is not in planned / carry ready stage", workInstruction.toLogString()));
                }
                continue;
            }
            String workModule = AscUtil.getWorkInstructionFromPositionModule(workInstruction, _context);
            if (workModule == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("The Work Instruction module is null"));
                }
                continue;
            }
            if (workModule.equals(inModule)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Next Work Instruction for the move is %s", workInstruction.toLogString()));
                }
                return workInstruction;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("No other active job for the container is available"));
        }
        return null;
    }

    @NotNull
    public WorkAssignment createNewWorkAssignment(@NotNull Che inChe, boolean inCheCanBeUnavailable, @NotNull Set<IKeyHolder<WorkInstruction>> inWIKeys) throws Ecn4Exception {
        // The keys are copied into a list in the set's iteration order, so the dispatch order
        // follows that set.
        WorkAssignment newWorkAssignment = _dispatcher.dispatchWorkInstructions(
                inChe.getNaturalKey(), inCheCanBeUnavailable, ImmutableList.copyOf(inWIKeys), null, false);
        updateJobStepState(inChe, newWorkAssignment);
        return newWorkAssignment;
    }

    public void updateJobStepState(@NotNull Che inChe, @NotNull WorkAssignment inNewWorkAssignment) throws Ecn4Exception {
        String cheLastPosition = inChe.getECState().getLastPosition();
        if (cheLastPosition == null) {
            LOGGER.error(String.format("Skipping updating the last known position for %s because the cheECState Position is null", inChe.toLogString()));
            return;
        }
        // Only a position that is wholly "Y:" plus word characters counts, case-insensitive. For
        // "Y:A01" the stored position is "A01"; any other form, such as a bare slot or "Y:A-01",
        // leaves the work assignment's CHE location untouched.
        if (POS_WITH_YARD_QUAL_PATTERN.matcher(cheLastPosition).matches()) {
            // Yard-qualified position: strip the "Y:" qualifier and set it as the last known position.
            String filteredLastPosition = cheLastPosition.substring(2);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Setting last pos for %s to be %s", inChe.toLogString(), filteredLastPosition));
            }
            updateCheLocation(inNewWorkAssignment, filteredLastPosition);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Skipping setting Che Last Position for %s to %s", inChe.toLogString(), cheLastPosition));
            }
        }
    }

    /**
     * Everything up to and including the chassis marry runs inside one write action. The truck
     * state caller runs only after the action has finished and raised no exception.
     */
    public void processPlacedOnITVFromExternalASC(@NotNull final Che inChe, @NotNull final Container inContainer, @NotNull final String inLocSlot) {
        // Process the place action onto the ITV. The container is expected to have a planned/carry-ready work
        // instruction for the ITV to place it.

        AbstractAction<TruckStateCaller> action = new AbstractWriteAction<TruckStateCaller>(_context) {
            @Override
            protected void run(ActionResult<TruckStateCaller> inResult) throws Ecn4Exception {
                // Look for the next work instruction for the ITV to place the container.
                Optional<WorkInstruction> optionalFoundWorkInstruction = Iterables.tryFind(inContainer.getWorkInstructionsByMoveNumber(EcOperations.this._context), new Predicate<WorkInstruction>() {
                    @Override
                    public boolean apply(WorkInstruction inWorkInstruction) {
                        WorkExecution we = inWorkInstruction.getWorkExecution();
                        // This assumes every work instruction has a work execution; a null one
                        // would throw here.
                        return EnumSet.of(WorkExecutionMoveStage.PLANNED, WorkExecutionMoveStage.CARRY_READY).contains(we.getMoveStageEnum());
                    }
                });
                if (!optionalFoundWorkInstruction.isPresent()) {
                    inResult.setException(new Ecn4Exception(String.format("No planned/carry-ready ITV work instruction found for container >%s< on drop to ITV >%s< at transfer zone locSlot >%s<", inContainer.toLogString(), inChe.toLogString(), inLocSlot)));
                    inResult.setResultValue(null);
                    return;
                }
                final WorkInstruction sourceWorkInstruction = optionalFoundWorkInstruction.get();
                UnitAndPosition.Builder unitAndPositionBuilder = new UnitAndPosition.Builder(inContainer, inLocSlot, null, inChe, EcOperations.this._context);

                // The carriage position is passed on only when the container has one.
                if (inContainer.getPosOnCarriage() != null) {
                    unitAndPositionBuilder.tkps(inContainer.getPosOnCarriage().toString());
                }

                Container chassis = ChassisOperations.getChassisFromCheOrWorkInstruction(sourceWorkInstruction, inChe, EcOperations.this._context);
                if (chassis != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Appending %s to unit and positions", chassis.toLogString()));
                    }
                    unitAndPositionBuilder.chassis(chassis.getNaturalKey().toString());
                }

                UnitAndPosition unitAndPosition = unitAndPositionBuilder.build();

                Set<CheNaturalKey> inOutCheNaturalKeys = new HashSet<CheNaturalKey>();
                processPlacedOnITV(sourceWorkInstruction, inChe, inOutCheNaturalKeys, Arrays.asList(unitAndPosition));

                TruckStateCaller truckStateCaller = getTruckStateCaller(Arrays.asList(sourceWorkInstruction), inChe.getNaturalKey(), inOutCheNaturalKeys, inChe, ImmutableList.of(), false, Arrays.<IUnit>asList(inContainer));

                // updateJobStepStatus is called right before CheECState.update().
                _cheHandler.updateJobStepStatus(inChe);

                CheECState ecState = inChe.getECState();
                ICheECStateMapper cheECStateMapper = EcOperations.this._context.getCheECStateMapper();
                // The CHE state is saved before the chassis marry, so the drop onto the chassis
                // sees the updated state.
                cheECStateMapper.update(ecState);

                if (chassis != null) {
                    XmlRdtError xmlRdtError = ChassisOperations.dropContainerOntoChassis(chassis.getEquipmentId(), Arrays.<Container>asList(inContainer), inChe, AbstractChassisValidator.ValidationType.DROP_FROM_CHE, EcOperations.this._context);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Chassis Marry %d-%s", xmlRdtError.getId(), xmlRdtError.getDescription()));
                    }
                }

                inResult.setResultValue(truckStateCaller);
            }
        };
        ActionResult<TruckStateCaller> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        TruckStateCaller truckStateCaller = actionResult.getResultValue();
        if (truckStateCaller != null) {
            truckStateCaller.run();
        }
    }

    /**
     * Process a place on ITV event.
     */
    public void processPlacedOnITV(@NotNull List<WorkInstruction> inPlacedWorkInstructions, @NotNull Che inTargetChe, @NotNull Set<CheNaturalKey> inSourceCheKeyRefreshScreens, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
        // With an empty list this returns early, which also keeps the get(0) calls below from
        // failing. A non-empty inUnitAndPositions is still required.
        if (inPlacedWorkInstructions.isEmpty()) {
            LOGGER.error(String.format("Placed null work instructions on %s", inTargetChe.toErrorString()));
            return;
        }

        for (WorkInstruction sourceWorkInstruction : inPlacedWorkInstructions) {
            processPlacedOnITV(sourceWorkInstruction, inTargetChe, inSourceCheKeyRefreshScreens, inUnitAndPositions);
        }

        WorkInstruction firstWorkInstruction = inPlacedWorkInstructions.get(0);
        UnitAndPosition firstUnitAndPosition = inUnitAndPositions.get(0);

        // The ITV location comes only from the first instruction and first unit/position, even
        // when several were placed.
        updateITVLocation(inTargetChe, firstWorkInstruction, firstUnitAndPosition.getPosition(), XmlRdtPositionFormatType.FROM_POSITION);

        // updateJobStepStatus is called right before CheECState.update()
        _cheHandler.updateJobStepStatus(inTargetChe);
        CheECState ecState = inTargetChe.getECState();

        // The chassis status must be applied to ecState before the single update below, which
        // saves it.
        ChassisOperations.updateITVChassisStatusFromPlace(inTargetChe, ecState, inUnitAndPositions, _context);

        ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
        cheECStateMapper.update(ecState);
    }

    public void completeITVWorkAssignmentWithoutPositionRefiner(@NotNull WorkAssignment inWorkAssignment, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
        completeITVWorkAssignment(inWorkAssignment, inUnitAndPositions, null);
    }

    public void completeITVWorkAssignment(@NotNull WorkAssignment inWorkAssignment,
                                          @NotNull final List<UnitAndPosition> inUnitAndPositions,
                                          @Nullable final IPositionRefiner inPositionRefiner)
            throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
        }
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                // The passed-in work assignment reference may be outdated; work on the current version.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);

                Che workChe = currentWorkAssignment.getChe();
                CheECState ecState = workChe != null ? workChe.getECState() : null;
                List<WorkAssignment.CompletionData> completionData = currentWorkAssignment.getCompletionData();

                if (workChe == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                }

                List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(EcOperations.this._context);
                if (currentWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", currentWorkAssignment.toLogString()));
                }

                // If the work assignment is already in a finalized state, completion is not permitted.
                validateWorkAssignmentInNonFinalizedState(currentWorkAssignment);

                if (workChe != null) {
                    // This is skipped when the assignment has no CHE; the completion still goes
                    // ahead with a null ecState.
                    workChe.setCurrentEcEventWANaturalKey(currentWorkAssignment.getNaturalKey());
                }

                // Falls back to "" when no unit/position is given or the first position is null,
                // so later yard lookups get a non-null position. The first entry's position is
                // taken as the parking position for the whole assignment.
                final String chassisParkingPosition = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0).getPosition() != null ? inUnitAndPositions.get(0).getPosition() : "" : "";

                // need to update work assignment for bare chassis parks before processing the work instruction
                final boolean isParkingBareChassis = updateWorkAssignmentForBareChassisPark(currentWorkAssignment, workChe, ecState, chassisParkingPosition, inUnitAndPositions);

                List<IUnit> units = processITVWorkCheAndGetUnits(currentWorkAssignment, workChe, ecState, completionData, currentWorkInstructions);

                // The status is set to COMPLETED only after completion data has been processed. An
                // exception thrown earlier leaves the stored assignment unchanged inside this
                // write action.
                currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                IWorkAssignmentMapper workAssignmentMapper = EcOperations.this._context.getWorkAssignmentMapper();
                workAssignmentMapper.update(currentWorkAssignment);

                setWorkExecutionFlags(currentWorkInstructions, isParkingBareChassis, inUnitAndPositions, chassisParkingPosition);

                if (ecState != null) {
                    ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                    ICheECStateMapper cheECStateMapper = EcOperations.this._context.getCheECStateMapper();

                    // With no work instructions, the last work instruction reference is left as it
                    // was.
                    if (!currentWorkInstructions.isEmpty()) {
                        WorkInstruction firstWI = currentWorkInstructions.get(0);
                        ecState.setLastWorkInstructionReference(firstWI.getKey());
                    }
                    // One timestamp is used for both fields so that they stay equal.
                    Date now = new Date();
                    ecState.setLastTime(now);
                    ecState.setTimeCompleteLastJob(now);
                    if (ecState.getManualDispatch()) {
                        ecState.setManualDispatch(false);
                    }
                    cheECStateMapper.update(ecState);
                }
                updateContainerPosition(units);
            }

            private void updateContainerPosition(@NotNull List<IUnit> inUnits) {
                // Update each container's orientation from its next work instruction.
                IContainerPositionMapper containerPositionMapper = EcOperations.this._context.getContainerPositionMapper();
                for (IUnit unit : inUnits) {
                    if (!unit.isAContainer()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Bypassing container movement for %s", unit.toLogString()));
                        }
                        continue;
                    }
                    Container container = (Container) unit;
                    ContainerPosition containerPosition = container.getPosition();
                    final Long prevSerialValue = containerPosition.getLocOrientation();
                    // This assumes the stored orientation is never null; intValue() would throw on
                    // a missing value.
                    LocOrientation prevLocOrientation = LocOrientation.fromSerialValue(prevSerialValue.intValue());
                    WorkInstruction workInstruction = container.getNextWorkInstruction(EcOperations.this._context);
                    if (workInstruction != null) {
                        LocOrientation locOrientation = workInstruction.getLocOrientationEnum();
                        // The orientation is only changed when the next work instruction gives one
                        // that differs. The position is saved either way.
                        if (locOrientation != null && locOrientation != prevLocOrientation) {
                            containerPosition.setLocOrientation((long) locOrientation.toSerialValue());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("LocOrientation updated from >%s< to >%s< for >%s<", prevLocOrientation != null ? prevLocOrientation.toDisplayString() : "null", locOrientation.toDisplayString(), workInstruction.toLogString()));
                            }
                        }
                    }
                    containerPositionMapper.update(containerPosition);
                }
            }

            @NotNull
            private List<IUnit> processITVWorkCheAndGetUnits(WorkAssignment inCurrentWorkAssignment, Che inWorkChe, CheECState inEcState, List<WorkAssignment.CompletionData> inCompletionData, List<WorkInstruction> inCurrentWorkInstructions) throws Ecn4Exception {
                // Completion data is only validated and processed when the first entry carries a
                // container. Otherwise no units come back, and updateContainerPosition does
                // nothing.
                if (!inUnitAndPositions.isEmpty() && inUnitAndPositions.get(0).getContainer() != null) {
                    validateCompletionData(inCompletionData, inUnitAndPositions, inPositionRefiner, inWorkChe);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Validation of all %d completion data elements successful", inCompletionData.size()));
                    }

                    UnitAndPosition unitAndPositionWithItv = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0) : null;
                    // Process the completion data
                    List<IUnit> units = processCompletionData(inCompletionData, inCurrentWorkAssignment, inCurrentWorkInstructions, inUnitAndPositions, inPositionRefiner);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Processing of all %d completion data elements successful", inCompletionData.size()));
                    }

                    Boolean validItv;
                    // A null validity flag, or no first entry at all, counts as a valid ITV. Only
                    // an explicit false skips processITVWorkChe.
                    if (unitAndPositionWithItv != null && unitAndPositionWithItv.isItvValid() != null) {
                        validItv = unitAndPositionWithItv.isItvValid();
                    } else {
                        // No ITV validity reported: treat the ITV as valid.
                        validItv = true;
                    }

                    if (inEcState != null && validItv) {
                        // At this point, completion data must be valid.
                        Date currentTime = new Date();

                        processITVWorkChe(inWorkChe, currentTime, inCurrentWorkInstructions, units);
                    }
                    return units;
                } else {
                    return Collections.emptyList();
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error completing " + inWorkAssignment.toErrorString();
            Throwable actionException = actionResult.getException();
            // State-transition exceptions are rethrown as they are, so callers can tell them
            // apart. Every other failure is logged and wrapped in an Ecn4Exception with the
            // assignment in the message.
            if (actionException instanceof XmlRdtStateTransitionException) {
                actionResult.throwExceptionIfExists();
            }
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
            }

        }
    }

    public void setWorkExecutionFlags(@NotNull List<WorkInstruction> inCurrentWorkInstructions,
                                      boolean inParkingBareChassis,
                                      @NotNull List<UnitAndPosition> inUnitAndPositions,
                                      @NotNull final String inChassisParkingPosition) {
        // for each of the work instructions referred to in this work assignment, do the following.
        for (WorkInstruction workInstruction : inCurrentWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
            // A missing yard model stops processing for this and all remaining work instructions.
            // Their work executions are neither changed nor saved.
            if (theYard == null) {
                LOGGER.error("... Invalid yard model");
                return;

            }
            // One parking position applies to every work instruction, so the transfer zone kind is
            // the same on each pass through the loop.
            TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inChassisParkingPosition);
            if (inParkingBareChassis) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Detected bare chassis park for %s at position %s", workInstruction.toLogString(), inUnitAndPositions.get(0).getPosition()));
                }
                if (TransferZoneKind.RAIL.equals(transferZoneKind)) {
                    // At a rail transfer zone, mark the prior rail discharge for fetch.
                    WorkInstruction priorRailDischargeWI = getPriorRailDischarge(workInstruction);
                    if (priorRailDischargeWI != null) {
                        markForFetch(priorRailDischargeWI);
                    }

                }
            } else {
                // Prepare the unit's next work instruction depending on the transfer zone kind.
                IUnit unit = workInstruction.getUnit();
                if (unit != null) {
                    List<WorkInstruction> workInstructions = unit.getWorkInstructionsByMoveNumber(_context);
                    if (TransferZoneKind.RAIL.equals(transferZoneKind)) {
                        // Only a unit with exactly two moves has its second move marked for fetch
                        // at a rail transfer zone.
                        if (workInstructions.size() == 2) {
                            WorkInstruction secondWI = workInstructions.get(1);
                            markForFetch(secondWI);
                        }
                    } else if (TransferZoneKind.LANDSIDE.equals(transferZoneKind)) {
                        // In a wheeled landside bin, set the move stage back to PLANNED for block type 7.
                        IXpsYardBin tzBin = theYard.getBin(inChassisParkingPosition);
                        if (tzBin != null) {
                            IXpsYardBlock tzBlock = tzBin.getBlock();
                            if (tzBlock != null && tzBlock.isWheeled()) {
                                int blockType = AscUtil.getBlockType(workInstruction.getLocSlot(), _context);
                                // Only block type 7 is reset to PLANNED in a wheeled landside bin;
                                // other block types keep their current move stage.
                                if (7 == blockType) {
                                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                                }
                            }
                        }

                    } else if (TransferZoneKind.NOT_A_TRANSFERZONE.equals(transferZoneKind)) {
                        IXpsYardBin theYardBin = theYard.getBin(inChassisParkingPosition);
                        if (theYardBin != null) {
                            IXpsYardBlock theYardBinBlock = theYardBin.getBlock();
                            if (theYardBinBlock != null && theYardBinBlock.isWheeled()) {
                                workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                            }
                        }
                    }
                }
            }
            // Every processed work execution loses its truck and ITV dispatch flag, whatever the
            // transfer zone kind.
            workExecution.setTruckChe(0L);
            workExecution.setEcStateItvDispatch(false);
            IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
            workExecutionMapper.update(workExecution);

            // Clear boolean for the rest of the operation
            workExecution.resetSetBooleans();
        }
    }


}
