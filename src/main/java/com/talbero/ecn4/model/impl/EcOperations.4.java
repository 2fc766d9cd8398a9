package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {
    
    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);

    @NotNull
    protected final IEcn4Context _context;

    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;

    /**
     * Builds the caller that updates the truck state after a work assignment is completed,
     * or returns null when no ITV is involved.
     * For moves to or from a CARMG block the ITV location is not updated.
     */
    @Nullable
    private TruckStateCaller getTruckStateCaller(@NotNull final List<WorkInstruction> inCurrentWorkInstructions,
                                                 @Nullable final CheNaturalKey inTargetCheNaturalKey,
                                                 @NotNull final Set<CheNaturalKey> inSourceItvs,
                                                 @Nullable final Che inLiftedFromItv,
                                                 @NotNull final List<String> inTkposes,
                                                 final boolean inNoItvInvolved,
                                                 @NotNull final List<IUnit> inUnits) {
        // No ITV was placed on and none holds a non-finalized assignment, so there is no truck
        // state to refresh and the caller gets null.
        if (inNoItvInvolved) {
            return null;
        }
        final CheNaturalKey liftedFromItvNaturalKey = (inLiftedFromItv != null) ? inLiftedFromItv.getNaturalKey() : null;
        final DischargeInfo dischargeInfo = new DischargeInfo(inTargetCheNaturalKey, liftedFromItvNaturalKey, inUnits, inSourceItvs);
        final CARMGHandler carmgHandler = new CARMGHandler(_context);
        final EcOperations ecOperationsToUse;
        // A CARMG move gets an anonymous subclass whose updateITVLocation does nothing, so the
        // truck state caller still refreshes the ITVs but leaves their location untouched; every
        // other move uses this instance as is.
        if (!carmgHandler.getMoveDirection(inCurrentWorkInstructions).equals(CarmgDirectionKind.NotToOrFromCARMGBlock)) {
            ecOperationsToUse = new EcOperations(_context) {
                @Override
                protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction,
                                                 @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
                }
            };
        } else {
            ecOperationsToUse = this;
        }
        return new TruckStateCaller(inCurrentWorkInstructions, dischargeInfo, inTkposes, ecOperationsToUse);
    }

    /**
     * Completes the given work assignment: validates and processes its completion data, handles placement on an
     * OTR or ITV, completes the associated work instructions and updates the mappers within a write action,
     * then runs the resulting truck state caller, if any.
     *
     * @param inWorkAssignment       - the work assignment to complete; its current version is looked up before processing
     * @param inUnitAndPositions     - the units and positions reported for the completion
     * @param inPositionRefiner      - optional refiner for the reported positions
     * @throws Ecn4Exception if the completion fails
     */
    public void completeWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                       @NotNull final List<UnitAndPosition> inUnitAndPositions,
                                       @Nullable final IPositionRefiner inPositionRefiner)
            throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
        }
        // All domain changes happen inside this write action; the truck state caller it returns is
        // run only after the action has finished, so truck updates never take place within the
        // write.
        final AbstractAction<TruckStateCaller> action = new AbstractWriteAction<TruckStateCaller>(_context) {
            @Override
            protected void run(final ActionResult<TruckStateCaller> inResult)
                    throws Ecn4Exception {
                // Works on the current stored version of the assignment, not the instance passed
                // in, so every later step sees up-to-date state.
                final WorkAssignment workCheWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                final Che workChe = workCheWorkAssignment.getChe();
                final CheECState workCheECState = (workChe != null) ? workChe.getECState() : null;

                final Date currentTime = new Date();
                final List<WorkAssignment.CompletionData> completionData = workCheWorkAssignment.getCompletionData();
                // A missing che is only logged; the che-specific steps below are guarded by null
                // checks, so completion still goes on.
                if (workChe == null) {
                	LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", workCheWorkAssignment.toLogString()));
                }
                final List<WorkInstruction> currentWorkInstructions = workCheWorkAssignment.getWorkInstructions(_context);
                if (currentWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", workCheWorkAssignment.toLogString()));
                }
                // Must run before any state changes, so a finalized assignment fails before
                // anything is modified.
                validateWorkAssignmentInNonFinalizedState(workCheWorkAssignment);
                // For an ASC, resolve the original work instructions
                List<WorkInstruction> originalWorkInstructions = getOriginalWorkInstructions(workChe,currentWorkInstructions);
                // Only the first reported unit and position is used to decide the ITV, the truck
                // license and the truck position.
                UnitAndPosition unitAndPositionWithItv = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0) : null;
                Che placedOnITV = unitAndPositionWithItv != null ? unitAndPositionWithItv.getItv() : null;
                if(originalWorkInstructions.isEmpty()){
                	LOGGER.warn(String.format("Handle Exception Case: no workInstructions found " +
                            " with che %s and workassignment %s", workChe,workCheWorkAssignment.toLogString()));
                }
                // An empty original list counts as not a delivery, and the first instruction
                // stands for the whole assignment.
                boolean isDeliveryMoveKind = !originalWorkInstructions.isEmpty() && WorkInstructionMoveKind.DLVR.equals(originalWorkInstructions.get(0).getMoveKindEnum());
                String placeOnOTRFromWorkInstruction = !originalWorkInstructions.isEmpty() ? getTruckLicenseFromDlvrWorkInstruction(originalWorkInstructions.get(0), unitAndPositionWithItv) : null;
                // A non-blank truck license reported with the position takes priority over the one
                // taken from the delivery work instruction.
                String placedOnOTR = unitAndPositionWithItv != null && StringUtils.isNotBlank(unitAndPositionWithItv.getTrkl()) ? unitAndPositionWithItv.getTrkl() : placeOnOTRFromWorkInstruction;
                if(LOGGER.isDebugEnabled()){
                	LOGGER.debug(String.format("place on OTR with truck license no check %s moveKind isDeliver %s", placedOnOTR, isDeliveryMoveKind));
                }
                // Validate all completion data
                validateCompletionData(completionData, inUnitAndPositions, inPositionRefiner, workChe);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Validation of all %d completion data elements successful", completionData.size()));
                }
                if (workChe != null) {
                    workChe.setCurrentEcEventWANaturalKey(workCheWorkAssignment.getNaturalKey());
                    if (placedOnITV != null) {
                        processPartnerWI(originalWorkInstructions, placedOnITV);
                    }
                }
                //set raw status
                updateWorkAssignmentRawStatus(unitAndPositionWithItv, workCheWorkAssignment, currentTime);
                final Set<CheNaturalKey> sourceItvs = new HashSet<CheNaturalKey>();
                final List<String> tkposes = new ArrayList<String>();
                final Che liftedFromItv;
                final Che nonFinalizedWAItv;
                // Placement on an OTR takes priority over an ITV; in both of these cases neither a
                // lifted-from ITV nor a non-finalized ITV is looked up.
                if(placedOnOTR != null){
                	 processPlacedOnOTR(originalWorkInstructions, placedOnOTR, inUnitAndPositions);
                	 liftedFromItv = null;
                	 nonFinalizedWAItv = null;
                } else if (placedOnITV != null) {
                    processPlacedOnITV(originalWorkInstructions, placedOnITV, sourceItvs, inUnitAndPositions);
                    liftedFromItv = null;
                    nonFinalizedWAItv = null;
                } else {
                    if (unitAndPositionWithItv != null) {
                        // With no OTR or ITV, a reported truck position is still saved as the che
                        // dispatch order of the first work instruction.
                        final String truckPosition = XmlRdtJposType.getPositionFromPositionType(unitAndPositionWithItv.getTkps());
                        if (StringUtils.isNotBlank(truckPosition)) {
                            // Assumes at least one original work instruction here; if the list is
                            // empty this throws and the write action fails.
                            final WorkInstruction firstWorkInstruction = originalWorkInstructions.get(0);
                            if (firstWorkInstruction.getContainer() != null) {
                                final WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                                // The truck position must be numeric, for example "2" gives
                                // dispatch order 2; any non-numeric text throws
                                // NumberFormatException and fails the action.
                                workExecution.setCheDispatchOrder(Long.parseLong(truckPosition));
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("...setting " + firstWorkInstruction.getContainer().toLogString() + " at truck position >" + truckPosition);
                                }
                                processContainerMovementUpdateTkpsValues(truckPosition, unitAndPositionWithItv.getLocOrientation(), firstWorkInstruction.getContainer());
                            }
                        }
                    }
                    liftedFromItv = getLiftedFromItv(workChe, currentWorkInstructions, _context);
                    nonFinalizedWAItv = getNonFinalizedWAItv(workChe, currentWorkInstructions, _context);
                }
                workCheWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                // Only the ITV placed on and the non-finalized ITV count here; the lifted-from ITV
                // has no effect on this flag.
                final boolean noItvInvolved = ((placedOnITV == null) &&
                        (nonFinalizedWAItv == null));
                // For an ASC move without an ITV, move the original work instructions to CARRY_READY
                if (noItvInvolved && workChe != null && CheKind.ASC.equals(workChe.getCheKindEnum())) {
                	processOriginalWorkInstruction(workChe, currentWorkInstructions);
                }
                // completes all work instructions associated with the work assignment
                if (workChe != null) {
                    completeWorkInstructions(currentWorkInstructions, workChe, placedOnITV, liftedFromItv, inUnitAndPositions, currentTime);
                }
                // remove promoted work instructions
                removePromotedWorkInstructions(workChe, currentWorkInstructions);
                final List<IUnit> units = processCompletionData(completionData, workCheWorkAssignment, currentWorkInstructions, inUnitAndPositions, inPositionRefiner);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Processing of all %d completion data elements successful", completionData.size()));
                }
                // Assumes at least one current work instruction; an empty list, which is only
                // warned about above, throws here.
                final WorkExecutionMoveStage executionMoveStage = currentWorkInstructions.get(0).getWorkExecution().getMoveStageEnum();
                final Che itv;
                if (nonFinalizedWAItv != null) {
                    // Before CARRY_UNDERWAY the ITV is only refreshed; from that stage on it is
                    // passed as the lifted-from ITV so that a drop message can be sent.
                    if (WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(executionMoveStage)) {
                        // move not yet underway: only refresh the ITV
                        sourceItvs.add(nonFinalizedWAItv.getNaturalKey());
                        itv = null;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Che %s added to refresh Itv list, since MoveStage is %s", nonFinalizedWAItv.toErrorString(), executionMoveStage));
                        }
                    } else {
                        itv = nonFinalizedWAItv;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Che %s considered to send drop message, since MoveStage is %s", nonFinalizedWAItv.toErrorString(), executionMoveStage));
                        }
                    }
                } else {
                    itv = null;
                }

                // An ITV that is UNAVAILABLE is not given as the target, so the truck state caller
                // will not update it as the discharge target.
                final boolean placedOnITVAvailable = (placedOnITV != null)
                                                     &&
                                                     (!CheStatus.UNAVAILABLE.equals(placedOnITV.getCheECState().getCheStatusEnum()));
                final TruckStateCaller truckStateCaller = getTruckStateCaller(currentWorkInstructions,
                        (placedOnITVAvailable ? placedOnITV.getNaturalKey() : null),
                        sourceItvs,
                        itv,
                        tkposes,
                        noItvInvolved, units);
                // When the position gives no ITV validity, the ITV is taken as valid.
                final boolean validItv = unitAndPositionWithItv != null && unitAndPositionWithItv.isItvValid() != null ? unitAndPositionWithItv.isItvValid() : true;
                if (workCheECState != null) {
                    if (validItv) {
                        processITVWorkChe(workChe, currentTime, currentWorkInstructions, units);
                    }
                    // Completing an assignment always turns manual dispatch off for the work che.
                    if (workCheECState.getManualDispatch()) {
                        workCheECState.setManualDispatch(false);
                    }
                }
                // include the target work instructions whose rehandle count was updated
                final List<WorkInstruction> currentAndTargetWorkInstructions = new ArrayList<WorkInstruction>(currentWorkInstructions);
                // Target instructions of shift moves are added so that their higher rehandle
                // counts are saved as well.
                currentAndTargetWorkInstructions.addAll(updateTargetWIRehandleCount(currentWorkInstructions));
                updateDomainObjectsToMappers(workCheWorkAssignment, currentAndTargetWorkInstructions, units);
                inResult.setResultValue(truckStateCaller);
            }

            /*
             * updates the work assignment, the work executions, the che EC state and the container positions through their mappers
             */
            private void updateDomainObjectsToMappers(@NotNull final WorkAssignment inWorkCheWorkAssignment,
                                                      @NotNull final List<WorkInstruction> inCurrentWorkInstructions,
                                                      @NotNull final List<IUnit> inUnits) {
                final Che workChe = inWorkCheWorkAssignment.getChe();
                final CheECState workCheECState = (workChe != null) ? workChe.getECState() : null;

                final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                workAssignmentMapper.update(inWorkCheWorkAssignment);
                final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                for (WorkInstruction workInstruction : inCurrentWorkInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    workExecutionMapper.update(workExecution);
                }
                if (workCheECState != null) {
                    final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(workCheECState);
                }
                for (IUnit unit : inUnits) {
                    // Only containers have positions saved through the mapper; other units are
                    // skipped.
                    if (!unit.isAContainer()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Bypassing container movement for %s", unit.toLogString()));
                        }
                    } else {
                        final Container container = (Container) unit;
                        IContainerPositionMapper containerPositionMapper = _context.getContainerPositionMapper();
                        final ContainerPosition containerPosition = container.getPosition();
                        containerPositionMapper.update(containerPosition);
                    }
                }
            }
            /*
                * increments the rehandle count of the target work instruction of each shift move
                *
                * @return the updated target work instructions
                */
            @NotNull
            private List<WorkInstruction> updateTargetWIRehandleCount(@NotNull final List<WorkInstruction> inCurrentWorkInstructions) {
                final List<WorkInstruction> targetWorkInstructions = new ArrayList<WorkInstruction>(inCurrentWorkInstructions.size());
                for (final WorkInstruction workInstruction : inCurrentWorkInstructions) {
                    if (WorkInstructionMoveKind.SHFT.equals(workInstruction.getMoveKindEnum())) {
                        final WorkInstruction targetWorkInstruction = _workInstructionHandler.getTargetWorkInstruction(workInstruction);
                        // On the first shift without a target this returns at once, so later shift
                        // targets keep their old rehandle count and are not saved.
                        if(targetWorkInstruction == null){
                        	LOGGER.error(String.format("No target WorkInstruction associated with %s %s", workInstruction.getMoveKindEnum(),workInstruction.toLogString()));
                        	return targetWorkInstructions;
                        }
                        final WorkExecution targetWorkExecution = targetWorkInstruction.getWorkExecution();
                        targetWorkExecution.increaseHistoryRehandleCount();
                        targetWorkInstructions.add(targetWorkInstruction);
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug(String.format("Rehandle count of Target %s is updated to %s ", targetWorkExecution.toLogString(), targetWorkExecution.getHistoryRehandleCount()));
                    }
                }
                return targetWorkInstructions;
            }

            /*
             * set a raw status on the work assignment depending on whether the unit landed on a truck or a chassis
             */
            private void updateWorkAssignmentRawStatus(@Nullable final UnitAndPosition inUnitAndPositionWithItv,
                                                       @NotNull final WorkAssignment inWorkCheWorkAssignment,
                                                       @NotNull final Date inCurrentTime) {
                if (inUnitAndPositionWithItv == null) {
                    return;
                }
                // A truck ITV comes before a chassis; if there is neither, the raw status and its
                // timestamp stay as they were.
                if (inUnitAndPositionWithItv.getItv() != null && CheKind.isTT(inUnitAndPositionWithItv.getItv().getCheKind())) {
                    inWorkCheWorkAssignment.setRawStatus("LANDED_ON_TRUCK");
                    inWorkCheWorkAssignment.setLastRawStatusUpdate(inCurrentTime);
                } else if (inUnitAndPositionWithItv.getChassis() != null) {
                    inWorkCheWorkAssignment.setRawStatus("LANDED_ON_CHASSIS");
                    inWorkCheWorkAssignment.setLastRawStatusUpdate(inCurrentTime);
                }
            }

            /*
             * returns the original work instructions if input che is an Asc, otherwise returns the current work instructions
             */
            @NotNull
            private List<WorkInstruction> getOriginalWorkInstructions(@Nullable final Che inWorkChe,
                                                                      @NotNull final List<WorkInstruction> inCurrentWorkInstructions) {
                if (inWorkChe != null && CheKind.ASC.equals(inWorkChe.getCheKindEnum())) {
                    // Copies the list so each instruction is resolved just once; a null element
                    // stays null, and one without a unit or a drop instruction stays as it is.
                    final ImmutableList<WorkInstruction> workInstructionList = ImmutableList.copyOf(
                            Iterables.transform(inCurrentWorkInstructions, new Function<WorkInstruction, WorkInstruction>() {

                                @Nullable
                                @Override
                                public WorkInstruction apply(@Nullable WorkInstruction inWorkInstruction) {
                                    if (inWorkInstruction == null) {
                                        return null;
                                    }
                                    final IUnit unit = inWorkInstruction.getUnit();
                                    final String inModule = AscUtil.getWorkInstructionModule(inWorkInstruction, _context);
                                    final WorkInstruction ascDropWI = unit != null ? getWIForAscDrop(inModule, unit) : null;
                                    return ascDropWI != null ? ascDropWI : inWorkInstruction;
                                }
                            }));
                    return workInstructionList;
                }
                return inCurrentWorkInstructions;
            }
        };
        // run the write action, then update the truck state outside of it
        final ActionResult<TruckStateCaller> actionResult = action.execute();
        // Any failure inside the action is logged and thrown again as Ecn4Exception, and the truck
        // state caller is not run.
        if (actionResult.hasException()) {
            final String message = "Error completing " + inWorkAssignment.toErrorString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        final TruckStateCaller truckStateCaller = actionResult.getResultValue();
        if (truckStateCaller != null) {
            truckStateCaller.run();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
        }
    }

    /*
    * For each current work instruction whose unit has an original ASC drop work instruction, sets the move stage
    * of that original work instruction to CARRY_READY, unless it is an intra ASC block move, it starts in a
    * LANDSIDE transfer zone or a protected bin, and records the work che as PUT che.
    * Stops at the first suspended original work instruction.
    */
    private void processOriginalWorkInstruction(@NotNull Che inWorkChe,
                                                @NotNull List<WorkInstruction> inCurrentWorkInstructions) {
    	final List<WorkInstruction> originalWorkInstructions = new ArrayList<WorkInstruction>();
        for (final WorkInstruction currentWorkInstruction : inCurrentWorkInstructions) {
        	final IUnit unit = currentWorkInstruction.getUnit();
        	// An instruction without a unit is logged and skipped, so the rest are still
        	// processed.
        	if (unit == null) {
                LOGGER.error(String.format("Found a workinstruction with no unit %s", currentWorkInstruction.toErrorString()));
                continue;
            }
            final String inModule = AscUtil.getWorkInstructionModule(currentWorkInstruction, _context);
            final WorkInstruction ascDropWI = getWIForAscDrop(inModule, unit);
            if(ascDropWI != null) {
                originalWorkInstructions.add(ascDropWI);
            }
        }

        final Date now = new Date();

        for (final WorkInstruction originalWorkInstruction : originalWorkInstructions) {
            // Intra ASC block moves are skipped entirely: their move stage, PUT che and mapper are
            // left unchanged.
            if (!AscUtil.isIntraAscBlockMove(originalWorkInstruction, _context)) {
                final CheKind cheKindEnum = inWorkChe.getCheKindEnum();
                // Returns instead of continuing, so original instructions after a suspended one
                // are not processed either.
                if (CheKind.ASC.equals(cheKindEnum) && originalWorkInstruction.isSuspended()) { //Dont change move stage to carry ready in case of suspended workinstruction
                    LOGGER.warn(String.format("Move Stage for job >%s< is not set to CARRY_READY becasue it is suspended",
                            originalWorkInstruction.toLogString()));
                    return;
                }

                // The yard model is needed for the transfer zone lookup; without it the whole
                // completion fails.
                IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalStateException("Invalid yard model");
                }

                final WorkExecution workExecution = originalWorkInstruction.getWorkExecution();
                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(originalWorkInstruction.getFromLocSlot());
                final IXpsYardBin fromSlotBin = Ecn4Util.getBinFromSlot(originalWorkInstruction.getFromLocSlot(), _context);

                /*
                * Do not set MoveStage to CARRY_READY if plan is associated with a transferZoneKind of LANDSIDE
                */
                if (!TransferZoneKind.LANDSIDE.equals(transferZoneKind) &&
                        (fromSlotBin == null || !fromSlotBin.isProtectedBin())) { //nor if the from slot is in a protected bin
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                } else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Move Stage for job >%s< is not set to CARRY_READY because it is associated with Landside transfer zone (or) IntraBlock Move",
                            originalWorkInstruction.toLogString()));
                }
                // The PUT che is recorded and the execution saved even when the move stage is not
                // changed, so the info log below is written in that case too.
                workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe, now, true);
                _context.getWorkExecutionMapper().update(workExecution);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Move Stage for job >%s< set to CARRY_READY", originalWorkInstruction.toLogString()));
                }
            }
        }
    }

    /**
     * Returns the next work instruction of a unit that has more than one active work instruction, if that work
     * instruction starts from an ASC module; otherwise returns null.
     */
    @Nullable
    private WorkInstruction getWIForAscDrop(@Nullable final String inModule,
                                            @NotNull final IUnit inUnit) {
        final List<WorkInstruction> workInstructionsByMovStageAndMovNum = inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
        // A unit with only one active instruction has no later drop instruction.
        if (workInstructionsByMovStageAndMovNum.size() > 1) {
            WorkInstruction workInstruction = getNextWorkInstruction(inModule, workInstructionsByMovStageAndMovNum);
            if (workInstruction != null) {
                final String ascModuleString = AscUtil.getWorkInstructionFromPositionModule(workInstruction, _context);
                // The next instruction is returned only if its from position lies in an ASC
                // module; otherwise the result is null.
                if (StringUtils.isNotBlank(ascModuleString)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Multiple plans for %s associated with transfer zones, returning %s as the original plan", inUnit.toLogString(), workInstruction.toLogString()));
                    }
                    return workInstruction;
                }
            }
        }
        return null;
    }
}
