package com.talbero.ecn4.model.impl;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class  WorkInstructionHandler extends PositionableHandler {

    private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);

    public WorkInstructionHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    @Nullable
    public WorkInstruction getWorkInstructionByFilter(@NotNull IWorkInstructionFilter inFilter) {
        IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();

        WorkInstruction workInstruction = workInstructionMapper.getFirstByFilter(inFilter);

        return workInstruction;
    }

    @Nullable
    public WorkInstruction get(@NotNull IKeyHolder<WorkInstruction> inKeyHolder) {
        return _context.getWorkInstructionMapper().getByKey(inKeyHolder.getKey());
    }

    @NotNull
    public List<WorkInstruction> getActiveWorkInstructions(@NotNull List<IKeyHolder<WorkInstruction>> inKeys) {
        // Keys that resolve to no instruction add null to the list before filtering.
        List<WorkInstruction> workInstructions = new ArrayList<>();
        for(IKeyHolder<WorkInstruction> keyHolder : inKeys) {
            workInstructions.add(get(keyHolder));
        }
        // keep only the work instructions that have not reached the complete move stage
        filterWIListBeforeMoveStage(workInstructions, WorkExecutionMoveStage.COMPLETE);
        return workInstructions;
    }

    public boolean isDeliveryPlannedToTIPorTQJob(@NotNull WorkInstruction inWorkInstruction) {
        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Move kind is not Delivery %s, not a Delivery move planned to TQ or TIP", inWorkInstruction.toLogString()));
            }
            return false;
        }
        if (inWorkInstruction.getUnit() == null) {
            LOGGER.warn(String.format("%s has null unit assuming is not a TQ or TIP job", inWorkInstruction.toLogString()));
            return false;
        }

        // Only a truck location whose slot is exactly "TQ" or "TIP" qualifies; matching is
        // case-sensitive.
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inWorkInstruction.getLocType())
                && ("TQ".equals(inWorkInstruction.getLocSlot())
                || "TIP".equals(inWorkInstruction.getLocSlot()))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Location Type is %s, Location Slot is %s,  a valid Delivery move %s  planned to TQ or TIP",
                        inWorkInstruction.getLocType(), inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
            }
            return true;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Location Type is %s, Location Slot is %s,  not a valid Delivery move %s  planned to TQ or TIP",
                    inWorkInstruction.getLocType(), inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
        }
        return false;
    }

    public boolean isDeliveryPlannedToTransferArea(@NotNull WorkInstruction inWorkInstruction) {
        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Move kind is not Delivery %s, not a Delivery move planned to Transfer Grid", inWorkInstruction.toLogString()));
            }
            return false;
        }

        // Only truck locations are looked up as yard slots; any other location type returns false
        // before the yard model is read.
        if (!AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inWorkInstruction.getLocType())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Loc Type is not Truck %s, not a Delivery move planned to Transfer Grid", inWorkInstruction.toLogString()));
            }
            return false;
        }

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        // The yard model is required here; with assertions disabled a null model throws
        // NullPointerException on the next line.
        assert theYard != null;
        IXpsYardBin bin = theYard.getBinFromSlot(inWorkInstruction.getLocSlot());
        // An unknown slot or a bin with no block is logged and treated as not a transfer area.
        if (bin == null) {
            LOGGER.warn(String.format("Invalid loc slot: >%s<, while trying the identify delivery planned to Transfer Grid", inWorkInstruction.getLocSlot()));
            return false;
        }
        IXpsYardBlock block = bin.getBlock();
        if (block == null) {
            LOGGER.warn(String.format("Invalid loc slot: >%s<, while trying the identify delivery planned to Transfer Grid", inWorkInstruction.getLocSlot()));
            return false;
        }
        // block type code of a transfer grid block
        return 18 == block.getBlockType();
    }

    public boolean isTQJob(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        // A fresh handler is built from the passed context rather than this handler's context, so
        // the unit bin is resolved against the caller's context.
        PositionableHandler positionableHandler = new PositionableHandler(inContext);

        if (inWorkInstruction.getUnit() == null) {
            LOGGER.warn(String.format("%s has null unit assuming is not a TQ job", inWorkInstruction.toLogString()));
            return false;
        }

        IXpsYardBin bin = positionableHandler.getUnitBin(inWorkInstruction.getUnit());

        // A unit with no resolvable bin is not a TQ job.
        return bin != null && positionableHandler.isBinOfLogicalPurpose(bin, XpsLogicalBlockPurpose.TQ);
    }

    public void rollbackMoveStage(@NotNull WorkInstruction inWorkInstruction) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Rollback Move Stage for  %s", inWorkInstruction.toLogString()));
        }

        // The work execution is used without a null check, so every instruction passed here must
        // have one.
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        // Roll back to the confirmed move stage, or to PLANNED when none is set
        WorkExecutionMoveStage confMoveStage = workExecution.getConfMoveStageEnum();
        // With no confirmed stage the instruction returns to PLANNED, which is before every
        // threshold below, so all recorded history is wiped.
        if(confMoveStage == null)
        {
            confMoveStage = WorkExecutionMoveStage.PLANNED;
        }
        // The move stage is set before clearing because the checks below compare against the
        // rollback stage.
        workExecution.setMoveStageEnum(confMoveStage, false);
        /*
         * For each property below, if the move stage is earlier than the one represented by the following, then clear
         * the data related to the property.
         */
        WorkExecutionMoveStage moveStage = confMoveStage;

        if (moveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) {
            workExecution.setHistoryPutTime(new Date(0));
            workExecution.setHistoryPutCheDistance(0L);
            workExecution.setPutCheId(0L);
            workExecution.setPutCheName(null);
        }
        if (moveStage.isBefore(WorkExecutionMoveStage.CARRY_COMPLETE)) {
            workExecution.setHistoryCarryCompleteTime(new Date(0));
            workExecution.setCarryCheFetchReadyTime(new Date(0));
        }
        if (moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            workExecution.setHistoryFetchTime(new Date(0));
            workExecution.setCarryChePutReadyTime(new Date(0));
            workExecution.setHistoryCarryCheDistance(0L);
            workExecution.setCarryCheId(0L);
            workExecution.setCarryCheName(null);
        }
        if (moveStage.isBefore(WorkExecutionMoveStage.CARRY_READY)) {
            workExecution.setHistoryDischargeTime(new Date(0));
            workExecution.setHistoryFetchCheDistance(0L);
            workExecution.setFetchCheId(0L);
            workExecution.setFetchCheName(null);
        }
    }

    @Nullable
    public WorkInstruction getTwinCompanionForCarry(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("trying to find twin companion for %s", inWorkInstruction.toLogString()));
        }
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkAssignment workAssignment = workExecution.getCheWorkAssignment() != null
                ? workExecution.getCheWorkAssignment()
                : workExecution.getItvWorkAssignment();

        // The CHE assignment is preferred over the ITV assignment; a two-instruction assignment
        // supplies the companion directly, otherwise the search falls back to getCompanion with
        // the CARRY rules.
        if (workAssignment != null) { // pick companion from the assignment
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
            // The loop returns the first entry whose key differs from the given instruction; if
            // neither differs it falls through to getCompanion.
            if (workInstructions.size() == 2) {
                // get the other work instruction in the assignment
                for (WorkInstruction workInstruction : workInstructions) {
                    if (!inWorkInstruction.equalsByKey(workInstruction)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...found companion %s", workInstruction.toLogString()));
                        }
                        return workInstruction;
                    }
                }
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s has the single of %s", workAssignment.toLogString(), inWorkInstruction.toLogString()));
                }
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("work assignment not found for %s", inWorkInstruction.toLogString()));
            }
        }
        WorkInstruction workInstruction = getCompanion(inWorkInstruction, TwinType.CARRY);
        if (LOGGER.isDebugEnabled()) {
            if (workInstruction == null) {
                LOGGER.debug(String.format("...no companion found for %s", inWorkInstruction.toLogString()));
            } else {
                LOGGER.debug(String.format("...found companion %s for %s", workInstruction.toLogString(), inWorkInstruction.toLogString()));
            }
        }
        return workInstruction;
    }

    @Nullable
    public String getUnitIDs(@NotNull List<WorkInstruction> inWorkInstructions) {
        // A separator is written before every entry after the first, even when that entry is
        // skipped for lacking a unit, so two instructions where the second has no unit give
        // "ABCU1234567,".
        boolean first = true;
        StringBuilder retVal = new StringBuilder();
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (!first) {
                retVal.append(",");
            } else {
                first = false;
            }
            IUnit unit = workInstruction.getUnit();
            if (unit == null) {
                LOGGER.error(String.format("Found %s with no associated unit", workInstruction.toErrorString()));
                continue;
            }
            retVal.append(unit.getEquipmentId());
        }
        return retVal.toString();
    }

    @Nullable
    public WorkInstruction getTwinCompanionForYardChe(@NotNull WorkInstruction inWorkInstruction) {
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        // A missing move kind falls back to FETCH twin rules instead of failing.
        if (moveKind == null) {
            LOGGER.error(String.format("%s has NULL move kind assuming fetch twin type", inWorkInstruction.toLogString()));
            return getCompanion(inWorkInstruction, TwinType.FETCH);
        }
        // Vessel and rail moves pair using PUT rules; all other moves use IGNORE, which leaves
        // only the assignment and truck position searches.
        if (moveKind.isVesselOrRailMove()) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Get twin put type for %s to match _populatePersistentDataFromOwnFields in xps", inWorkInstruction.toLogString()));
            }
            return getCompanion(inWorkInstruction, TwinType.PUT);
        }
        return getCompanion(inWorkInstruction, TwinType.IGNORE);
    }

    @Nullable
    public WorkInstruction getTwinCompanionForFetch(@NotNull WorkInstruction inWorkInstruction) {
        return getCompanion(inWorkInstruction, TwinType.FETCH);
    }

    @Nullable
    public WorkInstruction getTwinCompanionForPut(@NotNull WorkInstruction inWorkInstruction) {
        return getCompanion(inWorkInstruction, TwinType.PUT);
    }

    /*
     * Searches on all work instructions to find a match for the companion
     */
    @Nullable
    private WorkInstruction getCompanion(@NotNull WorkInstruction inWorkInstruction, @NotNull final TwinType inTwinType) {
        // Search order is ITV assignment, then truck position, then sequence. When an ITV
        // assignment exists its result is final, even if null, and the later searches are skipped.
        WorkAssignment wiItvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
        if (wiItvWorkAssignment != null) {
            List<WorkInstruction> utrWorkInstructions = wiItvWorkAssignment.getWorkInstructions(_context);

            // Sort the work instructions of the assignment
            CheHandler cheHandler = new CheHandler(_context);
            List<WorkInstruction> sortedJobWorkInstructions = cheHandler.sortJobWorkInstructions(utrWorkInstructions);

            WorkInstruction companionWi = getOtherWorkInstructions(sortedJobWorkInstructions, inWorkInstruction);
            if (companionWi != null) {
                return companionWi;
            } else { // Couldn't find a match
                return null;
            }
        }

        final List<WorkInstruction> otrWorkInstructionsFromTruckPos = getWorkInstructionsByTruckPos(inWorkInstruction);
        WorkInstruction companionWi = getOtherWorkInstructions(otrWorkInstructionsFromTruckPos, inWorkInstruction);

        if (companionWi != null) {
            return companionWi;
        }

        //Can't get the pair from assignment. Even from the Truck position, so use the sequence
        final boolean useActualSequenceNumber = inWorkInstruction.getActualSequence().longValue() != 0L;
        // When any actual sequence is set, both this instruction and every candidate are compared
        // by actual sequence; otherwise both use the planned sequence, so the two numbering
        // schemes are never mixed.
        final long inWorkInstructionSequence = useActualSequenceNumber ? inWorkInstruction.getActualSequence() : inWorkInstruction.getSequence();
        final WorkQueue queue = inWorkInstruction.getQueue();
        WorkInstruction companionWI = getWorkInstructionByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                WorkQueue candidateWorkQueue = inCandidate.getQueue();
                // Only candidates in the same work queue are considered; a candidate with no queue
                // is rejected.
                if (candidateWorkQueue != null && candidateWorkQueue.equalsByKey(queue)){
                    //A completed candidate is not a companion
                    if (inCandidate.getWorkExecution().isComplete()){
                        return false;
                    }
                    long inCandidateSequence = useActualSequenceNumber ? inCandidate.getActualSequence() : inCandidate.getSequence();
                    if (TwinType.CARRY.equals(inTwinType)) {
                        if (inWorkInstruction.isTwinCarryFwd() && inCandidate.isTwinCarryAft()) {
                            // A forward twin expects its aft partner one sequence step later, e.g.
                            // forward at 41 pairs only with an aft at 42; an aft twin looks one
                            // step earlier.
                            return inWorkInstructionSequence + 1L == inCandidateSequence;
                        } else if (inWorkInstruction.isTwinCarryAft() && inCandidate.isTwinCarryFwd()) {
                            return inWorkInstructionSequence - 1L == inCandidateSequence;
                        }
                    } else if (TwinType.FETCH.equals(inTwinType) || TwinType.PUT.equals(inTwinType)) {
                        if (inWorkInstruction.isTwinLiftFwd() && inCandidate.isTwinLiftAft()) {
                            return inWorkInstructionSequence + 1L == inCandidateSequence;
                        } else if (inWorkInstruction.isTwinLiftAft() && inCandidate.isTwinLiftFwd()) {
                            return inWorkInstructionSequence - 1L == inCandidateSequence;
                        }
                    }
                    return false;
                }
                return false;
            }
        });
        return companionWI;
    }

    @Nullable
    private WorkInstruction getOtherWorkInstructions(@NotNull final List<WorkInstruction> inUtrWorkInstructions, @NotNull final WorkInstruction inWorkInstruction) {
        // A companion is returned only for exactly two instructions; any other count, including
        // one or three, yields null.
        if (inUtrWorkInstructions.size() == 2) {
            // With two distinct keys this finds the other entry. If both entries equal the given
            // instruction by key, Iterables.find throws NoSuchElementException.
            WorkInstruction otherWorkInstruction = Iterables.find(inUtrWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(WorkInstruction inWorkInstruction2) {
                    return !inWorkInstruction2.equalsByKey(inWorkInstruction);
                }
            });

            // Make sure the work instructions from the same move stage
            WorkExecutionMoveStage fwdWorkInstructionsMoveStage = inUtrWorkInstructions.get(0).getWorkExecution().getMoveStageEnum();
            WorkExecutionMoveStage aftWorkInstructionsMoveStage = inUtrWorkInstructions.get(1).getWorkExecution().getMoveStageEnum();
            if (fwdWorkInstructionsMoveStage != null
                    && fwdWorkInstructionsMoveStage.equals(aftWorkInstructionsMoveStage)
                    && inWorkInstruction.getContainer() != null && otherWorkInstruction.getContainer() != null) {
                // Get the positions of the two work instructions
                RefIDPositionHandler refIDPositionHandler = new RefIDPositionHandler(_context);
                DoubleValue<IPositionable, IPositionable> retVal = getPositionablesBasedOnMoveKind(inUtrWorkInstructions.get(0), inUtrWorkInstructions.get(1), refIDPositionHandler);
                IPositionable fwdPositionable = retVal.getFirst();
                IPositionable aftPositionable = retVal.getSecond();
                Container fwdContainer = inUtrWorkInstructions.get(0).getContainer();
                Container aftContainer = inUtrWorkInstructions.get(1).getContainer();

                // If either position cannot be resolved the pair is rejected rather than assumed
                // adjacent.
                if (null != fwdPositionable && null !=aftPositionable) {
                    // Verify the positions are adjacent
                    Boolean isPositionsAreAdjacentForTwinCompatable = refIDPositionHandler.isRefIdsAjacent(fwdPositionable, aftPositionable);
                    if (isPositionsAreAdjacentForTwinCompatable) {
                        return otherWorkInstruction;
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            String message = String.format("FWD Container %s And AFT Container %s are twined, But the positions are not Adjacent For TwinCompatable", fwdContainer.toLogString(), aftContainer.toLogString());
                            LOGGER.debug(message);
                        }
                    }
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        if (null == fwdPositionable) {
                            LOGGER.debug(String.format("FWD Container %s, Positionaable value is NULL", fwdContainer.toLogString()));
                        }
                        if (null == aftPositionable) {
                            LOGGER.debug(String.format("AFT Container %s, Positionaable value is NULL", aftContainer.toLogString()));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Does the set of two work instructions represent a twinned pair
     * @param inWorkInstructions Collection of Work Instructions.
     * @return True if we have 2 twinned WIs
     */
    public boolean isTwinnedWorkInstructionSet(@NotNull Collection<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        if (inWorkInstructions.size() != 2) {
            return false;
        }
        WorkInstruction firstWorkInstruction = null;
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (firstWorkInstruction == null) {
                firstWorkInstruction = workInstruction;
                continue;
            }
            // The first element is taken as the reference and the second must be its carry
            // companion; for an unordered collection the result can depend on iteration order.
            WorkInstruction twinWI = getTwinCompanionForCarry(firstWorkInstruction, inContext);
            // equalsByKey is called on the element with a possibly null companion, so a missing
            // companion must compare as not equal for this to return false.
            return workInstruction.equalsByKey(twinWI);
        }
        return false;
    }

    /**
     * Does the set of two work instructions represent a paired pair
     * @param inWorkInstructions Collection of Work Instructions.
     * @return True if we have 2 paired WIs
     */
    public boolean isPairedWorkInstructionSet(@NotNull Collection<WorkInstruction> inWorkInstructions) {
        if (inWorkInstructions.size() != 2) {
            return false;
        }
        Container container1 = Iterables.get(inWorkInstructions, 0).getContainer();
        Container container2 = Iterables.get(inWorkInstructions, 1).getContainer();
        if (container1 == null || container2 == null) { // one or both of the WIs does not have a container
            return false;
        }
        Long unitCombo1 = container1.getUnitCombo();
        Long unitCombo2 = container2.getUnitCombo();
        // Both combos must be positive and equal, e.g. 7 and 7 pair while 0 and 0 do not. Unboxing
        // throws NullPointerException if either combo is null.
        if (unitCombo1 > 0 && unitCombo2 > 0 && unitCombo1.equals(unitCombo2)) { // have a valid combination of containers
            return true;
        }
        return false;
    }

    private enum TwinType {
        CARRY {
            @Override
            boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
                // The twin-intended flags are exposed per twin type; IGNORE always reports
                // intended.
                return inWorkInstruction.getTwinIntendedCarry();
            }
        },
        FETCH {
            @Override
            boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
                return inWorkInstruction.getTwinIntendedFetch();
            }
        },
        PUT {
            @Override
            boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
                return inWorkInstruction.getTwinIntendedPut();
            }
        },
        IGNORE {
            @Override
            boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
                return true;
            }
        };

        abstract boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction);
    }

}
