package com.talbero.ecn4.model.impl;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.esb.impl.AscEcEventGenerator;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.CheTrailerPayload;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
    private final CheHandler _cheHandler;
    @NotNull
    private final ContainerHandler _containerHandler;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    private final boolean _standalone;

    /**
     * Swaps planned WorkInstructions between the source and target WorkAssignments, then undispatches
     * jobs from the target while its payload is over capacity.
     * @param inTargetPayload payload of inTargetWorkAssignment
     * @param inTargetWorkAssignment the target work assignment
     * @param inSourceWorkAssignment the source work assignment
     * @param inSourcePayload payload of inSourceWorkAssignment
     * @throws com.talbero.ecn4.Ecn4Exception thrown from rollbackExistingAndDispatchToNewWorkAssignment(WorkAssignment, WorkAssignment, WorkInstruction)
     */
    private void moveSourceWorkInstructions(@NotNull CheTrailerPayload inTargetPayload,
                                            @NotNull WorkAssignment inTargetWorkAssignment, @NotNull WorkAssignment inSourceWorkAssignment,
                                            @NotNull CheTrailerPayload inSourcePayload) throws Ecn4Exception {
        //Move from source to target
        Iterator<WorkInstruction> it = inSourcePayload.getPlanned().iterator();
        // Each planned job the target accepts is taken out of the source payload through the
        // iterator, which avoids a concurrent modification, and is then re-dispatched to the
        // target assignment. Jobs the target refuses stay on the source.
        while (it.hasNext()) {
            WorkInstruction sourceWorkInstruction = it.next();
            boolean offeredSuccessfully = inTargetPayload.offer(sourceWorkInstruction);
            if (offeredSuccessfully) {
                it.remove();
                rollbackExistingAndDispatchToNewWorkAssignment(inSourceWorkAssignment, inTargetWorkAssignment, sourceWorkInstruction);
            }
        }
        //Move from target to source
        it = inTargetPayload.getPlanned().iterator();
        while (it.hasNext()) {
            WorkInstruction targetWorkInstruction = it.next();
            boolean offeredSuccessfully = inSourcePayload.offer(targetWorkInstruction);
            if (offeredSuccessfully) {
                it.remove();
                // A non-empty completion data list on the source is treated here as the source
                // already having a carry underway.
                final boolean isCarryUnderwayExistInSourceWorkAssignment = !inSourceWorkAssignment.getCompletionData().isEmpty();
                final boolean isDischWorkInstructionBeforeCarryUnderway = WorkInstructionMoveKind.DSCH.equals(targetWorkInstruction.getMoveKindEnum()) &&
                        targetWorkInstruction.getWorkExecution().getMoveStageEnum() != null &&
                        targetWorkInstruction.getWorkExecution().getMoveStageEnum().isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY);
                // A discharge job still before CARRY_UNDERWAY that would return to a source with
                // completion data is undispatched rather than rolled back. In every other case it
                // goes back to the source through rollback and dispatch.
                if (isCarryUnderwayExistInSourceWorkAssignment && isDischWorkInstructionBeforeCarryUnderway) {
                    //The source already has completion data and this discharge job has not reached the carry stage:
                    //undispatch it instead of rolling it back to the source.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Skip rollback %s to %s on discharge ", targetWorkInstruction.toLogString(), inSourceWorkAssignment.toLogString()));
                    }
                    undispatchWorkInstruction(inSourceWorkAssignment, targetWorkInstruction);
                } else {
                    rollbackExistingAndDispatchToNewWorkAssignment(inTargetWorkAssignment, inSourceWorkAssignment, targetWorkInstruction);
                }
            }
        }
        //Too many jobs
        while (inTargetPayload.isOverCapacity()) {
            Iterator<WorkInstruction> it2 = inTargetPayload.getPlanned().iterator();
            if (!it2.hasNext()) {
                LOGGER.error(String.format("Prevent infinite loop with overCapacity CHE for %s", inTargetPayload.toString()));
                break;
            }
            // The first planned job is removed each pass, so jobs are undispatched in the
            // payload's own iteration order until capacity is met.
            WorkInstruction targetWorkInstruction = it2.next();
            it2.remove();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Removing %s from %s because the che has too many jobs", targetWorkInstruction.toLogString(), inTargetWorkAssignment.toLogString()));
            }
            undispatchWorkInstruction(inTargetWorkAssignment, targetWorkInstruction);
        }
    }

    /**
     * Marks the WorkInstruction as being carried by the target CHE.
     *
     * @param inSourceWorkInstruction to be transfered
     * @param inTargetChe             receiving che
     */
    public void markAsCarried(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull Che inTargetChe) {
        WorkExecution workExecution = inSourceWorkInstruction.getWorkExecution();
        // The carry history entry is stamped with the current time.
        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inTargetChe, new Date(), true);
        // The stage is set to CARRY_UNDERWAY before the mapper update, so both the history entry
        // and the stage are saved together.
        workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
        _context.getWorkExecutionMapper().update(workExecution);
    }

    /**
     * The stage moves straight to PUT_COMPLETE and is not saved through the mapper here. The truck
     * license is not used.
     */
    public void markAsOTVCarried(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull String inTruckLicense) {
        WorkExecution workExecution = inSourceWorkInstruction.getWorkExecution();
        workExecution.setMoveStageEnum(WorkExecutionMoveStage.PUT_COMPLETE, true);
    }

    /**
     * Pushes the truck state changes that result from a discharge:
     *      trucks that units were placed on get an ITV lift for those units,
     *      previously dispatched trucks get a CHE refresh,
     *      trucks that units were lifted from get an ITV set for those units.
     */
    public void handleExtraTruckStateChanges(@NotNull DischargeInfo inDischargeInfo, @NotNull List<String> inTkposes) {
        // The three passes run in a fixed order: lift from the trucks that received units, then
        // refresh the previously dispatched trucks, then set on the trucks units were lifted from.
        // A truck with no units for its key gets no lift or set.
        Set<CheNaturalKey> placedOnItvs = inDischargeInfo.getPlacedOnItvNaturalKeys();
        for (CheNaturalKey cheNaturalKey : placedOnItvs) {
            List<IUnit> units = inDischargeInfo.getUnitsForChe(cheNaturalKey);
            if (!units.isEmpty()) {
                pushITVLift(cheNaturalKey, units, inTkposes);
            }
        }

        Set<CheNaturalKey> oldITVNaturalKeys = inDischargeInfo.getOldDispatchedItvNaturalKeys();
        for (CheNaturalKey cheNaturalKey : oldITVNaturalKeys) {
            pushCheRefresh(cheNaturalKey);
        }

        Set<CheNaturalKey> liftedFromItvs = inDischargeInfo.getLiftedFromItvNaturalKeys();
        for (CheNaturalKey cheNaturalKey : liftedFromItvs) {
            List<IUnit> units = inDischargeInfo.getUnitsForChe(cheNaturalKey);
            if (!units.isEmpty()) {
                pushITVSet(cheNaturalKey, units, inTkposes);
            }
        }
    }

    private void removePromotedWorkInstructions(@Nullable Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {
        // Passing no CHE means there are no promotions to clear, so nothing happens.
        if (inChe == null) {
            return;
        }
        IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager = _context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        IWorkInstructionPromoter jobPromoter = workInstructionPromoterManager.getDefault(_context);

        //clear CHE promotions
        jobPromoter.clearPromotedWorkInstructions(inChe, inWorkInstructions.toArray(new WorkInstruction[inWorkInstructions.size()]));
    }

    /**
     * Determines whether or not this job will need to be dispatched to an ITV.
     * No ITV is required when:
     * * the job is already dispatched to an ITV
     * * the move stage or move kind is invalid for ITV dispatch
     * * the move is to or from an outer bin
     * * men are working in the from-position
     * * from and to are in the same yard section
     * * from and to are covered by a single RMG
     *
     * @param inWorkInstruction The proposed assignment
     * @return true if it is required for assignment to any ITV, false otherwise
     */
    public boolean isTruckRequiredForJob(@NotNull WorkInstruction inWorkInstruction) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Processing %s...", inWorkInstruction.toLogString()));
        }
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
        // A missing move stage or move kind is rejected with IllegalArgumentException rather than
        // returning false, so callers must pass a fully formed instruction.
        if (workExecutionMoveStage == null) {
            throw new IllegalArgumentException("Work Execution has invalid move stage:" + workExecution.toErrorString());
        }
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if (moveKind == null) {
            throw new IllegalArgumentException("Work Execution has invalid move kind:" + workExecution.toErrorString());
        }

        //Quick and easy rejects
        if (_workInstructionHandler.isAlreadyDispatchedToITV(inWorkInstruction)) {
            return false;
        }
        if (isMoveStageInvalidForITVDispatch(inWorkInstruction, workExecutionMoveStage)) {
            return false;
        }
        if (isMoveKindInvalidForITVDispatch(moveKind, inWorkInstruction)) {
            return false;
        }

        //More precise (long running) rejects
        IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            throw new IllegalArgumentException("Work instruction has null unit" + inWorkInstruction.toErrorString());
        }
        PositionableHandler positionableHandler = new PositionableHandler(_context);
        IXpsYardBin fromPositionBin = positionableHandler.getUnitBin(unit);
        IXpsYardBin toPositionBin = positionableHandler.getBin(inWorkInstruction);

        if (isMoveToOrFromOuterBin(inWorkInstruction, fromPositionBin, toPositionBin, _context)) {
            return false;
        }
        // Only a yard stack can report men working. Other bin kinds skip this check.
        if (fromPositionBin instanceof XpsYardStack) {
            XpsYardStack xpsYardStack = (XpsYardStack) fromPositionBin;
            StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);
            if (stackStatusHandler.areMenWorking(xpsYardStack)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...rejecting %s: men are working in from position", inWorkInstruction.toLogString()));
                }
                return false;
            }
        }
        // The same-section reject needs both ends to be yard stacks. Mixed or null bins go on to
        // the RMG check.
        if ((fromPositionBin instanceof XpsYardStack) && (toPositionBin instanceof XpsYardStack)) {
            XpsYardStack toYardStack = (XpsYardStack) toPositionBin;
            XpsYardStack fromYardStack = (XpsYardStack) fromPositionBin;
            IXpsYardSection toYardSection = toYardStack.getSection();
            IXpsYardSection fromYardSection = fromYardStack.getSection();
            if (toYardSection.equals(fromYardSection)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...rejecting %s: is in the same yard section", inWorkInstruction.toLogString()));
                }
                return false;
            }
        }

        //CHE jobs in Hybrid RMGs
        if (fromPositionBin != null && toPositionBin != null &&
                isFromAndToCoveredBySingleRMG(moveKind, inWorkInstruction, _context, fromPositionBin, toPositionBin)) {
            return false;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...Truck is required for %s", inWorkInstruction.toLogString()));
        }
        return true;
    }

    private void registerDispatchECEvent(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        CheKind cheKind = inChe.getCheKindEnum();
        // A CHE with no kind gets no event. Only ASC machines produce an ASC_DISPATCH event, which
        // carries this instruction's single unit and the CHE's login name.
        if (cheKind == null) {
            return;
        }
        if (cheKind.equals(CheKind.ASC)) {
            AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            List<IUnit> units = new ArrayList<IUnit>();
            units.add(inWorkInstruction.getUnit());
            CheECState ecState = inChe.getCheECState();
            String cheUser = ecState.getLoginName();
            ecEvent.createEcEvent("ASC_DISPATCH", inChe, units, cheUser, _context);
        }
    }

    /**
     * Make sure that all pre-requisites for setting the position are met. At least that the position is valid and that that position is
     * not protected.
     *
     * @param inCompletionData the completion data list
     * @param inUnitAndPositions a list of unit and position combos which, contains the unit's original position
     * @param inPositionRefiner optional position refiner
     * @param inWorkChe the che that performed the job
     */
    private void validateCompletionData(@NotNull List<WorkAssignment.CompletionData> inCompletionData, @NotNull List<UnitAndPosition> inUnitAndPositions, @Nullable IPositionRefiner inPositionRefiner, @Nullable Che inWorkChe) throws Ecn4Exception {
        // Collects the TKPS values already used by earlier elements of this completion batch. A
        // repeat across elements is rejected in validateForTruck.
        List<String> existingTKPS = new ArrayList<String>(); // used to check for duplicate TKPS numbers

        for (WorkAssignment.CompletionData completionDataElement : inCompletionData) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Validating " + completionDataElement + "...");
            }
            String equipmentId = completionDataElement.getContainerEQID();

            // Elements without an equipment ID, or whose container cannot be found, are skipped
            // with a warning and do not fail the whole batch.
            if (equipmentId == null) {
                LOGGER.warn(String.format("%s has no equipmentID set", completionDataElement));
                continue;
            }

            Container container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId));

            if (container == null) {
                LOGGER.warn(String.format("Cannot find container for equipmentID >%s<", equipmentId));
                continue;
            }

            UnitAndPosition unitAndPosition = UnitAndPosition.findForUnit(container, inUnitAndPositions);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("position from unitAndPosition %s", unitAndPosition));
            }

            Character locType = completionDataElement.getLocationType();
            final String locationSlot = completionDataElement.getLocationSlot();

            final Che itv = unitAndPosition == null ? null : unitAndPosition.getItv();
            if (itv != null && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("completing the container %s on to itv %s", container.getEquipmentId(), itv.toLogString()));
            }

            // prefer the position from the unit and position, fall back to the completion data's location slot
            String position = unitAndPosition == null || StringUtils.isBlank(unitAndPosition.getPosition()) ? locationSlot : unitAndPosition.getPosition();

            // only ASC may complete a job into a protected yard position
            if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType) && StringUtils.isNotBlank(position)) {
                if (isValidYardSlotPosition(position)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s is a valid yard slot", position));
                    }
                    // With no work CHE the protected-position check is skipped. The error reports
                    // locationSlot even when the position came from the unit match.
                    if (inWorkChe != null && !CheKind.ASC.equals(inWorkChe.getCheKindEnum()) && AscUtil.isProtectedPosition(position, _context)) {
                        LOGGER.error(String.format("che kind %s completing the job in protected position %s", inWorkChe.getCheKindEnum(), position));
                        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_MOVEMENT_NOT_ALLOWED_PROTECTED_BIN, null, locationSlot), true);
                    }
                }
            }

            List<WorkInstruction> workInstructions = container.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);

            WorkInstruction firstWorkInstruction;
            // With no active instruction the element is still validated, using only the completion
            // data. The vessel move-kind rule then does not apply.
            if (workInstructions.isEmpty()) {
                LOGGER.warn(String.format("Cannot find work instruction for %s and will fall back to %s", container.toLogString(), completionDataElement));
                firstWorkInstruction = null;
            } else {
                firstWorkInstruction = workInstructions.get(0);
            }

            final String inSlot = unitAndPosition != null ? unitAndPosition.getPosition() : null;
            TripleValue<Character, String, String> positionAttributes = getPositionAttributes(completionDataElement, workInstructions, inSlot, inPositionRefiner);
            Character locationType = positionAttributes.getFirst();
            // Completing onto a vessel requires that the first active instruction be a LOAD or
            // SHOB move.
            if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locationType) && (firstWorkInstruction != null)) {
                WorkInstructionMoveKind moveKind = firstWorkInstruction.getMoveKindEnum();
                if (!WorkInstructionMoveKind.LOAD.equals(moveKind) && !WorkInstructionMoveKind.SHOB.equals(moveKind)) {
                    throw new Ecn4Exception("Completion to Vessel is only allowed for VESSEL_LOAD or SHOB moves");
                }
            }

            // validateForTruck returns true only when a truck completion has no ITV. The
            // "validated" debug line is logged in every other case.
            if (!validateForTruck(existingTKPS, equipmentId, unitAndPosition, locationType)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("...validated " + completionDataElement);
                }
            }
        }
    }

    /**
     * Checks the twin companions of the given WIs. If no error state is set on the ITV and a companion is being
     * carried by another ITV, a twin split error is set and thrown; otherwise an existing twin split error state is cleared.
     * @param inCurrentWorkInstructions the work instructions to check
     * @param inPlacedOnITV the ITV the work instructions were placed on
     * @throws com.talbero.ecn4.Ecn4Exception
     */
    private void processPartnerWI(List<WorkInstruction> inCurrentWorkInstructions, Che inPlacedOnITV) throws Ecn4Exception {
        for (WorkInstruction sourceWorkInstruction : inCurrentWorkInstructions) {

            // The error state is re-read on each pass because a TWIN_SPLIT set on an earlier pass
            // throws at once. The loop therefore only reaches the clear branch when an error state
            // already existed on entry.
            if (XmlRdtHelper.getErrorState(inPlacedOnITV.getNaturalKey(), _context) == null) {
                WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForYardChe(sourceWorkInstruction);
                if (relatedWorkInstruction != null && relatedWorkInstruction.isCarryUnderway()) {
                    WorkAssignment relatedWorkInstructionWorkAssignment = relatedWorkInstruction.getWorkExecution().getItvWorkAssignment();
                    // A twin split is a companion that is being carried on a different ITV's
                    // assignment. A companion on this same ITV is fine.
                    if (relatedWorkInstructionWorkAssignment != null && !relatedWorkInstructionWorkAssignment.getChe().equalsByKey(inPlacedOnITV)) {
                        XmlRdtError xmlError = XmlRdtError.create(XmlRdtErrorCode.TWIN_SPLIT, null, relatedWorkInstruction.getContainer().toLogString(), relatedWorkInstruction.getWorkExecution().getCarryCheName());
                        XmlRdtHelper.setErrorState(inPlacedOnITV.getNaturalKey(), xmlError, _context);
                        throw new XmlRdtStateTransitionException(xmlError, true);
                    }
                }
            } else {
                XmlRdtError errorState = XmlRdtHelper.getErrorState(inPlacedOnITV.getNaturalKey(), _context);
                // Only a TWIN_SPLIT error is cleared. Any other error state on the ITV is left in
                // place.
                if (errorState != null && errorState.getId() == XmlRdtErrorCode.TWIN_SPLIT.getId()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Clearing error state %s for twin split partner wis", inPlacedOnITV.getNaturalKey()));
                    }
                    XmlRdtHelper.clearErrorState(inPlacedOnITV.getNaturalKey(), _context);
                }
            }
        }
    }

    private boolean validateForTruck(@NotNull List<String> inExistingTKPS, @NotNull String inEquipmentId, @Nullable UnitAndPosition inUnitAndPosition, @Nullable Character inLocationType)
            throws Ecn4Exception {
        // Only truck completions are checked. Every other location type passes and returns false.
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocationType)) {
            Che che = inUnitAndPosition != null ? inUnitAndPosition.getItv() : null;

            // A truck completion with no ITV matched is logged and reported as true instead of
            // throwing.
            if (che == null) {
                LOGGER.warn(String.format("Cannot find CHE for equipmentID >%s<", inEquipmentId));
                return true;
            }

            ItvContainerAvailability utrContainerAvailability = _cheHandler.isLooselyAbleToReceiveContainer(che);
            switch (utrContainerAvailability) {
                case NOT_A_TRUCK:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< because it is not a truck", inEquipmentId, che.getShortName()));
                case NOT_RIGHT_STATE:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< because it is not in the right state", inEquipmentId, che.getShortName()));
                case LADEN_OR_LOGGEDOUT:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< because it is already laden or is logged out", inEquipmentId, che.getShortName()));
                case UNKNOWN:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< for an un-known reason.", inEquipmentId, che.getShortName()));
                // The availability values not listed here are accepted, and the TKPS check comes
                // next.
                default:
                    // pass through
            }
            // inUnitAndPosition cannot be null here, because the che null check above returns
            // first in that case.
            String tkps = inUnitAndPosition.getTkps();
            if (StringUtils.isNotBlank(tkps)) {
                // A TKPS value can be used by only one container per batch. The first use is
                // recorded, and a later duplicate throws.
                if (inExistingTKPS.contains(tkps)) {
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< tkps %s already used", inEquipmentId, che.getShortName(), tkps));
                }
                inExistingTKPS.add(tkps);
            }
        }
        return false;
    }

    private List<IUnit> processCompletionData(@NotNull List<WorkAssignment.CompletionData> inCompletionData, @NotNull WorkAssignment inWorkAssignment,
                                              @NotNull List<WorkInstruction> inCurrentWorkInstructions, @NotNull List<UnitAndPosition> inUnitAndPositions, @Nullable IPositionRefiner inPositionRefiner)
            throws Ecn4Exception {
        List<IUnit> units = new ArrayList<IUnit>();
        for (WorkAssignment.CompletionData completionDataElement : inCompletionData) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Processing %s...", completionDataElement));
            }
            String equipmentId = completionDataElement.getContainerEQID();

            if (equipmentId == null) {
                LOGGER.error("Completion data has no equipment ID " + completionDataElement);
                continue;
            }

            final IUnit unit = getUnitFromEquipmentID(equipmentId);
            if (unit == null) {
                LOGGER.error("Completion Data equipment ID does not point at a valid unit " + equipmentId);
                continue;
            }
            // The matching instruction is the first current instruction whose unit equals this
            // unit by key. If none matches, it is null and still passed on.
            WorkInstruction workInstruction = Iterables.tryFind(inCurrentWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(@NotNull WorkInstruction inCandidate) {
                    return unit.equalsByKey(inCandidate.getUnit());
                }
            }).orNull();
            // Outside standalone mode, completion data for an already COMPLETE instruction is
            // ignored so it is not applied twice. In standalone mode it is processed again.
            if (!_standalone && workInstruction != null && WorkExecutionMoveStage.COMPLETE.equals(workInstruction.getWorkExecution().getMoveStageEnum())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not processing completion data for %s because it is already complete", workInstruction.toErrorString()));
                }
                continue;
            }
            // The units returned for every processed element are added to the result in input
            // order.
            units.addAll(processSingleCompletionData(inWorkAssignment, inUnitAndPositions, inPositionRefiner, completionDataElement, unit, workInstruction));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...processed %s", completionDataElement));
            }
        }
        return units;
    }
}
