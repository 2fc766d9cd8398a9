/*
 * Models a work assignment for a CHE and answers questions about the work instructions attached to
 * it. Most queries go through getWorkInstructions, which needs a CHE, walks two named indexers
 * from the context (assignment to work executions, then execution to instructions) and returns a
 * fresh list sorted by natural key. The other methods filter, re-sort or pick from that list,
 * while getAllWorkInstructions asks the mapper instead. Completion data is a snapshot rebuilt by
 * updateCompletionData and read through getCompletionData and toLogString. Stored Long status and
 * move-purpose fields are exposed as enums.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.impl.WorkExecutionByWorkAssignmentIndexer;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkAssignment;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkAssignment extends AbstractWorkAssignment implements IWorkAssignment {
    protected WorkAssignment() {
    }

    WorkAssignment(Long inKey) {
        super(inKey);
    }

    @Override
    @NotNull
    String computeEntityName() {
        // The entity name is the string value of the natural key built from getIdentifier.
        return getNaturalKey().value();
    }

    public Long getGKey() {
        return getAllFields().getGKey();
    }

    @Override
    @Nullable
    public CheMovePurpose getCheMovePurposeEnum() {
        // Any exception from the conversion, such as an index with no matching constant, is logged
        // and turned into null, so callers see an unconvertible value the same way as an unset
        // one.
        try {
            Long cheMovePurpose = getMovePurpose();
            if (cheMovePurpose == null) {
                return null;
            }

            return CheMovePurpose.valueOf(cheMovePurpose.intValue());
        } catch (Exception e) {
            LOGGER.error("Cannot convert CheMovePurpose integer to CheMovePurpose enumeration constant", e);
            return null;
        }
    }

    public void setCheMovePurposeEnum(@NotNull CheMovePurpose inCheMovePurpose) {
        // Stores the constant's ordinal as a Long, which getCheMovePurposeEnum later passes to
        // CheMovePurpose.valueOf(int).
        setMovePurpose(Long.valueOf(inCheMovePurpose.ordinal()));
    }

    @Override
    @Nullable
    public WorkAssignmentStatus getStatusEnum() {
        // Same conversion rules as getCheMovePurposeEnum: null field or failed conversion both
        // yield null.
        try {
            Long status = getStatus();
            if (status == null) {
                return null;
            }

            return WorkAssignmentStatus.valueOf(status.intValue());
        } catch (Exception e) {
            LOGGER.error("Cannot convert WorkAssignmentStatus integer to WorkAssignmentStatus enumeration constant", e);
            return null;
        }
    }

    public void setStatusEnum(@NotNull WorkAssignmentStatus inStatus) {
        // Writes the ordinal, the same form getStatusEnum reads back.
        setStatus(Long.valueOf(inStatus.ordinal()));
    }

    @Override
    public boolean containsWorkInstruction(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        // The list is rebuilt from the indexers on every call and matched by key, not by object
        // identity.
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);

        for (WorkInstruction workInstruction : workInstructions) {
            if (workInstruction.equalsByKey(inWorkInstruction)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean containsAllWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        // An empty input list returns true; each element triggers a full rebuild of the
        // instruction list, so cost grows with both list sizes.
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (!containsWorkInstruction(workInstruction, inContext)) {
                return false;
            }
        }

        return true;
    }

    @Override
    @Nullable
    public WorkInstruction getFirstWorkInstruction(@NotNull IEcn4Context inContext) {
        // The work instructions come back sorted by natural key.
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        // With no CHE or no indexed instructions the list is empty and null is returned.
        return !workInstructions.isEmpty() ? workInstructions.get(0) : null;
    }

    @Override
    @NotNull
    public List<WorkInstruction> getWorkInstructionsByPutTime(@NotNull IEcn4Context inContext) {
        // The freshly built list is sorted in place, so the caller gets a mutable ArrayList; the
        // empty case returns Collections.emptyList(), which cannot be modified.
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        if (!workInstructions.isEmpty()) {
            Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_PUT_TIME);
            return workInstructions;
        }
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public WorkInstruction getEarliestWorkInstruction(@NotNull IEcn4Context inContext) {
        // Every string starts with "", so with this empty position the slot preference in the
        // comparator never decides and ordering falls through to sequence, then EQ, then natural
        // key.
        return getEarliestWorkInstruction("", inContext);
    }

    @Nullable
    public WorkInstruction getEarliestWorkInstruction(@NotNull String inCheLastKnownPosition, @NotNull IEcn4Context inContext) {
        // An empty list is logged as an error because an assignment is expected to carry
        // instructions; null is then returned.
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        if (workInstructions.isEmpty()) {
            LOGGER.error(String.format("Found a %s with no work insructions", toLogString()));
            return null;
        }
        
        // Combines WorkInstructionComparators.REVERSE_COMPARE_BY_MOVE_STAGE, a preference for slots at the
        // CHE's last known position and WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY
        Comparator<WorkInstruction> comparator = new Comparator<WorkInstruction>() {
            public int compare(@NotNull WorkInstruction inWorkInstruction1, @NotNull WorkInstruction inWorkInstruction2) {
                int reverseCompareByMoveStage = WorkInstructionComparators.REVERSE_COMPARE_BY_MOVE_STAGE.compare(inWorkInstruction1, inWorkInstruction2);
                if (reverseCompareByMoveStage != 0) {
                    return reverseCompareByMoveStage;
                }
                // Only the first instruction's work execution stage is read, and it decides for
                // both sides whether the instruction or its container supplies the slot. The
                // assert is checked only when assertions are enabled.
                WorkExecutionMoveStage workExecutionMoveStage = inWorkInstruction1.getWorkExecution().getMoveStageEnum();
                assert workExecutionMoveStage != null;

                // When CARRY_UNDERWAY.isBeforeOrEqual(stage) holds, the instructions' own slots
                // are compared; otherwise the containers' slots are.
                IPositionable positionable1 = WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(workExecutionMoveStage) ? inWorkInstruction1 : inWorkInstruction1.getContainer();
                IPositionable positionable2 = WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(workExecutionMoveStage) ? inWorkInstruction2 : inWorkInstruction2.getContainer();

                // Prefer the instruction whose slot starts with the CHE's last known position.
                String locSlot1 = (positionable1 != null) && (positionable1.getLocSlot() != null) ? positionable1.getLocSlot() : "";
                // A missing positionable or slot becomes "", which matches only an empty position
                // prefix. Example: with position "A01", slots "A0105" and "B0203" give -1, so the
                // first sorts earlier.
                String locSlot2 = (positionable2 != null) && (positionable2.getLocSlot() != null) ? positionable2.getLocSlot() : "";
                if (locSlot1.startsWith(inCheLastKnownPosition) && !locSlot2.startsWith(inCheLastKnownPosition)) {
                    return -1;
                } else if (locSlot2.startsWith(inCheLastKnownPosition) && !locSlot1.startsWith(inCheLastKnownPosition)) {
                    return 1;
                }

                return WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY.compare(inWorkInstruction1, inWorkInstruction2);
            }
        };

        // Now sort
        Collections.sort(workInstructions, comparator);

        // The list comes from getWorkInstructions and was checked non-empty, so index 0 exists
        // after the sort.
        return workInstructions.get(0);
    }

    @Override
    @NotNull
    public List<WorkInstruction> getWorkInstructions(@NotNull IEcn4Context inContext) {
        // Without a CHE the result is empty even if the indexers hold executions for this key, so
        // every query built on this method treats a CHE-less assignment as having no instructions.
        Che che = getChe();
        if (che == null) {
            return Collections.emptyList();
        }
        
        // Retrieve the work executions that use the work assignment
        WorkExecutionByWorkAssignmentIndexer workExecutionByWorkAssignmentIndexer = (WorkExecutionByWorkAssignmentIndexer) inContext.getIndexer("WorkExecutionByWorkAssignment");
        WorkInstructionByWorkExecutionIndexer workInstructionByWorkExecutionIndexer = (WorkInstructionByWorkExecutionIndexer) inContext.getIndexer("WorkInstructionByWorkExecution");



        // Retrieve the work instructions that are associated with the work executions
        List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
        // Collects the instructions of each work execution indexed under this assignment's key
        // into one new list.
        for (WorkExecution we : workExecutionByWorkAssignmentIndexer.getDomainObjects(getKey())) {
            workInstructions.addAll(workInstructionByWorkExecutionIndexer.getDomainObjects(we.getKey()));
        }

        // Sorting by natural key is what getFirstWorkInstruction, getGroupId and the
        // two-instruction branch of getWorkInstructionInJpos rely on for a stable order.
        Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_NATURAL_KEY);

        return workInstructions;
    }

    /**
     * Unlike getWorkInstructions this scans the mapper rather than the indexers and does not sort
     * the result; it still returns empty when no CHE is set.
     */
    @NotNull public List<WorkInstruction> getAllWorkInstructions(@NotNull IEcn4Context inContext) {
        Che che = getChe();
        if (che == null) {
            return Collections.emptyList();
            }

        // Retrieve the work instructions from the mapper by filter
        IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();

        List<WorkInstruction> workInstructions = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
            public boolean accept(WorkInstruction inCandidate) {
                if (inCandidate == null) {
                    return false;
                }
                // See if this is the first of two work assignments we're looking for
                if (WorkAssignment.this.equalsByKey(inCandidate.getWorkExecution().getItvWorkAssignment())) {
                    return true;
                }
                if (WorkAssignment.this.equalsByKey(inCandidate.getWorkExecution().getCheWorkAssignment())) {
                    return true;
                }
                return false;
            }
        });

        return workInstructions;
    }

    /**
     * Maps non-Container units to null so getHandledContainers can drop them with
     * Predicates.notNull.
     */
    private static final Function<IUnit, Container> CONTAINER_FILTER = new Function<IUnit, Container>() {
        @Nullable public Container apply(@NotNull IUnit inEntry) {
            if (inEntry instanceof Container) {
                return (Container) inEntry;
            }

            return null;
        }
    };
    @NotNull
    private final List<CompletionData> _completionData = new ArrayList<CompletionData>(1);

    @Override
    @NotNull
    public List<Container> getHandledContainers(@NotNull IEcn4Context inContext) {
        List<IUnit> units = getHandledUnits(inContext);
        // Builds a new list holding only the handled units that are Containers, in natural-key
        // order of their instructions.
        return Lists.newArrayList(Iterables.filter(Iterables.transform(units, CONTAINER_FILTER), Predicates.notNull()));
    }

    @Override
    @NotNull
    public List<IUnit> getHandledUnits(@NotNull IEcn4Context inContext) {
        List<IUnit> units = new ArrayList<IUnit>();
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            // Instructions without a unit are skipped, so the result can be shorter than the
            // instruction list.
            IUnit unit = workInstruction.getUnit();
            if (unit != null) {
                units.add(unit);
            }
        }
        return units;
    }

    @Override
    public boolean containsHandledUnit(@NotNull IUnit inUnit, @NotNull IEcn4Context inContext) {
        List<IUnit> handledUnits = getHandledUnits(inContext);
        for (IUnit handledUnit : handledUnits) {
            // Matching uses equalsByKeyUnit, so a different object with the same key counts as
            // handled.
            if (handledUnit.equalsByKeyUnit(inUnit)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public WorkInstruction getWorkInstructionForUnit(@NotNull IUnit inUnit, @NotNull IEcn4Context inContext) {
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            IUnit unit = workInstruction.getUnit();
            // The first instruction in natural-key order whose unit matches is returned; the call
            // is made on inUnit, with the instruction's unit, possibly null, as argument.
            if (inUnit.equalsByKeyUnit(unit)) {
                return workInstruction;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public WorkInstruction getWorkInstructionInJpos(@NotNull XmlRdtJposType inJpos, @NotNull IEcn4Context inContext) {
        Che che = getChe();
        if (che == null) {
            LOGGER.error("_cheRef found Null ");
            return null;
        }
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Found number of workinstructions %s .", workInstructions.size()));
        }
        // A single instruction is returned only for CENTER; FWD or AFT with one instruction gives
        // null.
        if (workInstructions.size() == 1) {
            if (inJpos == XmlRdtJposType.CENTER) {
                return workInstructions.get(0);
            }

            return null;
        } else if (workInstructions.size() == 2) {
            WorkInstruction firstWorkinstruction = workInstructions.get(0);
            WorkInstruction secondWorkInstruction = workInstructions.get(1);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("firstWorkinstruction %s and secondWorkInstruction %s .", firstWorkinstruction.toLogString(), secondWorkInstruction.toLogString()));
            }

            if (inJpos == XmlRdtJposType.FWD) {
                if (firstWorkinstruction.isTwinCarryFwd()) {
                    return firstWorkinstruction;
                } else if (secondWorkInstruction.isTwinCarryFwd()) {
                    return secondWorkInstruction;
                } else if (secondWorkInstruction.isTwinCarryAft()) {
                    // so the first one has to be the fwd one.
                    return firstWorkinstruction;
                } else if (firstWorkinstruction.isTwinCarryAft()) {
                    // so the second one has to be the fwd one.
                    return secondWorkInstruction;
                } else {
                    // no instruction is carry of any type. It could be any container.
                    return firstWorkinstruction;
                }
            } else if (inJpos == XmlRdtJposType.AFT) {
                if (firstWorkinstruction.isTwinCarryAft()) {
                    return firstWorkinstruction;
                } else if (secondWorkInstruction.isTwinCarryAft()) {
                    return secondWorkInstruction;
                } else if (secondWorkInstruction.isTwinCarryFwd()) {
                    // so the first one has to be the aft one.
                    return firstWorkinstruction;
                } else if (firstWorkinstruction.isTwinCarryFwd()) {
                    // so the second one has to be the aft one.
                    return secondWorkInstruction;
                } else {
                    // no instruction is carry of any type. It could be any container.
                    return secondWorkInstruction;
                }
            }
        }

        // need to return the twinned instruction.
        for (WorkInstruction workInstruction : workInstructions) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("workInstructions  %s  to identify the twin.", workInstruction.toLogString()));
            }
            if ((inJpos == XmlRdtJposType.FWD && workInstruction.isTwinCarryFwd()) || (inJpos == XmlRdtJposType.AFT && workInstruction.isTwinCarryAft())) {
                return workInstruction;
            }
        }

        return null;
    }

    // isFinalized() returns true if and only if the workAssignment is completed, rejected or aborted.
    @Override
    public boolean isFinalized() {
        // A null status, from an unset or unconvertible field, counts as not finalized.
        WorkAssignmentStatus status = getStatusEnum();
        return (WorkAssignmentStatus.COMPLETED == status || WorkAssignmentStatus.REJECTED == status || WorkAssignmentStatus.ABORTED == status);
    }

    @Override
    public boolean isRejected() {
        return WorkAssignmentStatus.REJECTED.equals(getStatusEnum());
    }

    @Override
    public boolean isAborted() {
        return WorkAssignmentStatus.ABORTED.equals(getStatusEnum());
    }

    @Override
    public boolean isPlannedToIFT(@NotNull IEcn4Context inContext) {
        // this workassignment is planned to I-F-T store, only if ALL of it's workinstrcutions are
        // to I-F-T store.
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            if (!workInstruction.isPlannedToIFT(inContext)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isPlannedToInvalidLogicalBlock(@NotNull IEcn4Context inContext) {
        // this workassignment is planned to an invalid logical block, only if ALL of it's workinstructions are
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            if (!workInstruction.isPlannedToInvalidLogicalBlock(inContext)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isTwinned(@NotNull IEcn4Context inContext) {
        // this workassignment is twinned if ANY of it's workinstrcutions is twinned
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            if (workInstruction.isTwinned()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTwinnedForCarry(@NotNull IEcn4Context inContext) {
        // this workassignment is carry twinned if ANY of it's workinstrcutions is twinned for carry
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            if (workInstruction.isTwinnedForCarry()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isARailDischarge(@NotNull IEcn4Context inContext) {
        // this workassignment is rail discharge, only if ALL of it's workinstrcutions are RDSC.
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        for (WorkInstruction workInstruction : workInstructions) {
            if (!workInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC)) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NotNull
    public List<CompletionData> getCompletionData() {
        // Don't allow external classes to mutate our private copy of the completion data
        return Collections.unmodifiableList(_completionData);
    }

    public void updateCompletionData(@NotNull IEcn4Context inContext) {
        List<WorkInstruction> workInstructions = getWorkInstructions(inContext);
        // Clearing first makes the snapshot mirror the current instruction list instead of
        // accumulating entries from earlier calls.
        _completionData.clear();
        appendCompletionData(workInstructions);
    }

    /**
     * Each instruction must belong to this assignment through its work execution's CHE or ITV
     * assignment; otherwise IllegalArgumentException is thrown, and entries added earlier in the
     * same call stay recorded.
     */
    void appendCompletionData(@NotNull List<WorkInstruction> inWorkInstructions) {
        for (WorkInstruction workInstruction : inWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            if (!equalsByKey(workExecution.getCheWorkAssignment()) && !equalsByKey(workExecution.getItvWorkAssignment())) {
                throw new IllegalArgumentException(String.format("Attempt to use %s not related to %s", workInstruction.toErrorString(), toErrorString()));
            }

            // Stop when a work instruction is already recorded
            for (CompletionData completionData : _completionData) {
                // The return ends the whole method, so a duplicate key also leaves any later
                // instructions in the input unrecorded.
                if (completionData._wiKey.equals(workInstruction.getKey())) {
                    LOGGER.debug(String.format("Duplicate WI %d Skip adding to completiondata", workInstruction.getKey()));
                    return;
                }
            }

            IUnit unit = workInstruction.getUnit();
            // An instruction without a unit records a null equipment ID and a unit key of 0.
            String equipmentId = null == unit ? null : unit.getEquipmentId();
            Character locationType = workInstruction.getLocType();
            String locationID = workInstruction.getLocId();
            String locationSlot = workInstruction.getLocSlot();
            Long wiKey = workInstruction.getKey();
            WorkInstructionMoveKind moveKind = workInstruction.getMoveKindEnum();
            Long unitKey = unit != null ? unit.getKey().longValue() : 0L;
            CompletionData completionData = new CompletionData(equipmentId, locationType, locationID, locationSlot, wiKey, moveKind,unitKey);
            _completionData.add(completionData);
        }
    }

    @Override
    @NotNull
    public WorkAssignmentNaturalKey getNaturalKey() {
        // The natural key is derived from getIdentifier on each call.
        return WorkAssignmentNaturalKey.get(getIdentifier());
    }

    @Override
    @NotNull
    public String toLogString() {
        List<CompletionData> completionDatas = getCompletionData();
        if (completionDatas.isEmpty()) {
            return super.toLogString();
        }

        StringBuilder logString = new StringBuilder();

        // Equipment IDs are joined with commas and setLength drops the trailing one. Example: IDs
        // "X1" and "X2" give "<base> X1,X2-><che>"; a null ID appears as "null".
        logString.append(super.toLogString()).append(" ");
        for (CompletionData completionData : completionDatas) {
            String equipmentId = completionData.getContainerEQID();
            logString.append(equipmentId).append(",");
        }
        logString.setLength(logString.length() - 1);
        logString.append("->");
        // This branch calls getChe() without a null check, so it expects a CHE whenever completion
        // data exists.
        logString.append(getChe().toLogString());
        return logString.toString();
    }

    public long getGroupId(@NotNull IEcn4Context inContext) {
        // Prefers the key of the unit on the first instruction in natural-key order; without such
        // a unit it falls back to the assignment's PKey and logs a warning.
        WorkInstruction workInstruction = getFirstWorkInstruction(inContext);
        if (workInstruction != null && workInstruction.getUnit() != null) {
            IUnit unit = workInstruction.getUnit();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("returning Unit Pkey %s as a %s GroupId", unit.getKey(), toLogString()));
            }
            return unit.getKey();
        }
        long workAssignmentPkey = getAllFields().getPKey();
        LOGGER.warn(String.format("returning WorkAssignment Pkey %s as a %s GroupId", workAssignmentPkey, toLogString()));
        return workAssignmentPkey;
    }

    /**
     * Immutable snapshot of one work instruction's location, unit and move kind, taken when
     * appendCompletionData runs; later changes to the instruction do not reach it.
     */
    public static final class CompletionData {
        @Nullable
        private final String _containerEQID;
        @Nullable
        private final Character _locationType;
        @Nullable
        private final String _locationID;
        @Nullable
        private final String _locationSlot;
        @Nullable
        private final Long _wiKey;
        @Nullable
        private final WorkInstructionMoveKind _moveKindEnum;
        @Nullable
        private final Long _unitKey;


        public CompletionData(@Nullable String inContainerEQID,
                @Nullable Character inLocationType,
                @Nullable String inLocationID,
                @Nullable String inLocationSlot,
                @Nullable Long inKey,
                @Nullable WorkInstructionMoveKind inInMoveKindEnum,
                @Nullable Long inUnitKey) {
            _containerEQID = inContainerEQID;
            _locationType = inLocationType;
            _locationID = inLocationID;
            _locationSlot = inLocationSlot;
            _wiKey = inKey;
            _unitKey = inUnitKey;
            _moveKindEnum = inInMoveKindEnum;
        }

        @Nullable
        public String getContainerEQID() {
            return _containerEQID;
        }

        @Nullable
        public Character getLocationType() {
            return _locationType;
        }

        @Nullable
        public String getLocationID() {
            return _locationID;
        }

        @Nullable
        public String getLocationSlot() {
            return _locationSlot;
        }

        @Nullable
        public Long getWiKey() {
            return _wiKey;
        }

        @Nullable
        public WorkInstructionMoveKind getMoveKindEnum() {
            return _moveKindEnum;
        }

        @Nullable
        public Long getUnitKey() {
            return _unitKey;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The unit key is not included in this text.
            ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
            builder.append("containerEQID", _containerEQID);
            builder.append("locationType", _locationType);
            builder.append("locationID", _locationID);
            builder.append("locationSlot", _locationSlot);
            builder.append("wiKey", _wiKey);
            builder.append("moveKind", _moveKindEnum);
            return builder.toString();
        }
    }

    // Statuses of work assignments that are still active.
    public static final Collection<WorkAssignmentStatus> ACTIVE_WORK_ASSIGNMENT_STATUS =
            EnumSet.of(WorkAssignmentStatus.INITIAL, WorkAssignmentStatus.SENDING, WorkAssignmentStatus.SENT, WorkAssignmentStatus.ACCEPTED);

    /**
     * Shared by the instance methods for error, warning, debug and trace output.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkAssignment.class);
}
