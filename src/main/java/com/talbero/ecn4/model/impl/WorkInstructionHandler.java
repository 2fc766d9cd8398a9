/*
 * Answers questions about work instructions and their work executions: lookups through the
 * context's mapper and indexers, move classification, twin companion and tandem partner searches,
 * planning intent, and slots and reference ids for display. It also updates move stages and twin
 * execution flags. Companion searches go from the ITV work assignment, to the same gate truck
 * visit, to neighbouring sequence numbers in the work queue. Many reads run inside an
 * AbstractReadAction, whose recorded exception throwExceptionIfExists rethrows. Several methods
 * change their inputs: the filter methods remove entries from the caller's list, the dispatcher
 * helpers append to it, and three methods write to the work execution.
 */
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
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import java.util.Collections;
import org.apache.commons.lang.StringUtils;
import java.util.Iterator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkQueueIndexer;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;
import java.util.LinkedList;
import java.util.Set;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.xpscache.constants.CheLane;
import com.google.common.collect.Lists;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.xmlrdt.forms.AbstractXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.google.common.base.Preconditions;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import java.util.EnumSet;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import java.util.Map;

/**
 * An instance holds only the inherited context and one indexer, so methods that build a new
 * WorkInstructionHandler or a helper handler on the same context get the same answers as this one.
 */
public class  WorkInstructionHandler extends PositionableHandler {

    private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);
	
	/**
	 * Each constant reports whether the work instruction's own twin-intent flag for that phase is
	 * set, and IGNORE reports true for any instruction. In getCompanion the constant also picks
	 * which flags the queue-sequence fallback compares: CARRY uses the twin carry fwd and aft
	 * flags, FETCH and PUT use the twin lift flags, and IGNORE matches neither branch, so that
	 * fallback never yields a companion for it.
	 */
	private enum TwinType {
		CARRY {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return inWorkInstruction.getTwinIntendedCarry();
			}
		},
		FETCH {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return inWorkInstruction.getTwinIntendedFetch();
			}
		},
		PUT {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return inWorkInstruction.getTwinIntendedPut();
			}
		},
		IGNORE {
			@Override
			boolean isIntentedByWorkInstruction(@NotNull final WorkInstruction inWorkInstruction) {
				return true;
			}
		};

		// Return true if the Work Instruction flags indicate the Twin Relation is intended
		abstract boolean isIntentedByWorkInstruction(@NotNull WorkInstruction inWorkInstruction);
	}

	/**
	 * Java runs this initializer after the superclass constructor returns, so it sees the context
	 * stored there. Among the methods here only getPartnerWorkInstructions reads it, scanning
	 * getAllDomainObjects as the full set of candidates. The cast throws ClassCastException if the
	 * context registers another indexer type under that name.
	 */
	private final WorkInstructionByWorkExecutionIndexer _workInstructionByWorkExecutionIndexer = (WorkInstructionByWorkExecutionIndexer) _context.getIndexer("WorkInstructionByWorkExecution");

    /**
     * Derived from tandem flags by getSearchDirectionKind: SEARCH_UP when an instruction is tandem
     * with the next one only, SEARCH_DOWN when tandem with the previous one only. SEARCH_UNKNOWN
     * makes getPartnerWorkInstructions return an empty list, and makes isTandem return false for
     * anything other than a LOAD on an ITV work assignment.
     */
    private enum SearchDirectionKind {
        SEARCH_UNKNOWN,
        SEARCH_UP,
        SEARCH_DOWN
    }

	/**
	 * Che kinds that getCheJpos handles like straddles, but with the state context also consulted
	 * at PLANNED. For these kinds addRelatedTwinWorkInstructionstoDispatcher takes the yard-che
	 * path, with its same-UTR and adjacency checks, instead of the straddle carry path.
	 */
	private static final EnumSet<CheKind> TWIN_JOBLIST_CHE_KINDS = EnumSet.of(CheKind.RMG, CheKind.RTG);

  private static final String LOC_TIP = "TIP";
  private static final String LOC_TQ = "TQ";
  private static final String CRANE_LANE_SEPARATOR = "-";
  private static final String CRANE_LANE_TIER_SEPARATOR = ".";

    public WorkInstructionHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    /**
     * Returns the first instruction the mapper's scan accepts, so when several match, the winner
     * depends on the mapper's iteration order; null when none match. getCompanion and
     * getWorkInstructionForContainer rely on this single-result lookup.
     */
    @Nullable
    public WorkInstruction getWorkInstructionByFilter(@NotNull IWorkInstructionFilter inFilter) {
        IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();

        WorkInstruction workInstruction = workInstructionMapper.getFirstByFilter(inFilter);

        return workInstruction;
    }

    /**
     * Resolves the key through the mapper. A key with no live instruction gives null, which
     * getActiveWorkInstructions skips but getWorkInstructionsFromNaturalKeys treats as failure of
     * the whole list.
     */
    @Nullable
    public WorkInstruction get(@NotNull IKeyHolder<WorkInstruction> inKeyHolder) {
        return _context.getWorkInstructionMapper().getByKey(inKeyHolder.getKey());
    }

    /**
     * The returned list is new and mutable, in key order, and holds only instructions whose move
     * stage is set and strictly before COMPLETE. Example: keys resolving to a PLANNED instruction,
     * a COMPLETE one and nothing give a one-element list.
     */
    @NotNull
    public List<WorkInstruction> getActiveWorkInstructions(@NotNull List<IKeyHolder<WorkInstruction>> inKeys) {
        // Keys that resolve to no instruction are skipped before filtering.
        List<WorkInstruction> workInstructions = new ArrayList<>();
        for(IKeyHolder<WorkInstruction> keyHolder : inKeys) {
            WorkInstruction workInstruction = get(keyHolder);
            if (workInstruction != null) {
                workInstructions.add(workInstruction);
            }
        }
        // keep only the work instructions that have not reached the complete move stage
        filterWIListBeforeMoveStage(workInstructions, WorkExecutionMoveStage.COMPLETE);
        return workInstructions;
    }

    /**
     * True only when all hold: move kind DLVR, a unit is attached, loc type is truck, and the
     * planned slot is exactly TQ or TIP. The string comparison is case-sensitive, so a slot of tq
     * gives false. This reads the planned destination, unlike isTQJob, which looks at the bin the
     * unit occupies now.
     */
    public boolean isDeliveryPlannedToTIPorTQJob(@NotNull WorkInstruction inWorkInstruction) {
        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Move kind is not Delivery %s, not a Delivery move planned to TQ or TIP", inWorkInstruction.toLogString()));
            }
            return false;
        }
        // The unit check runs before the slot test, so a DLVR planned to TQ without a unit is
        // reported as not a TQ or TIP job, with a warning.
        if (inWorkInstruction.getUnit() == null) {
            LOGGER.warn(String.format("%s has null unit assuming is not a TQ or TIP job", inWorkInstruction.toLogString()));
            return false;
        }

        // The loc type must be the truck constant before the slot is looked at, so a non-truck
        // location whose slot is named TQ does not count.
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

    /**
     * Resolves the planned truck slot through the yard model to its bin and block, then compares
     * the block type code. A slot with no bin, or a bin with no block, gives false with a warning.
     * Only DLVR moves with a truck loc type reach the yard model lookup.
     */
    public boolean isDeliveryPlannedToTransferArea(@NotNull WorkInstruction inWorkInstruction) {
        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Move kind is not Delivery %s, not a Delivery move planned to Transfer Grid", inWorkInstruction.toLogString()));
            }
            return false;
        }

        if (!AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inWorkInstruction.getLocType())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Loc Type is not Truck %s, not a Delivery move planned to Transfer Grid", inWorkInstruction.toLogString()));
            }
            return false;
        }

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        // Precondition: a yard model is loaded. Assertions are off by default in the JVM, so
        // without one the next call throws NullPointerException rather than AssertionError.
        assert theYard != null;
        IXpsYardBin bin = theYard.getBinFromSlot(inWorkInstruction.getLocSlot());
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

    /**
     * Builds a PositionableHandler on the supplied context, finds the bin the unit currently
     * occupies, and asks whether that bin belongs to a block of TQ logical purpose. A missing unit
     * or an unresolved bin gives false.
     */
    public boolean isTQJob(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        PositionableHandler positionableHandler = new PositionableHandler(inContext);

        if (inWorkInstruction.getUnit() == null) {
            LOGGER.warn(String.format("%s has null unit assuming is not a TQ job", inWorkInstruction.toLogString()));
            return false;
        }

        IXpsYardBin bin = positionableHandler.getUnitBin(inWorkInstruction.getUnit());

        return bin != null && positionableHandler.isBinOfLogicalPurpose(bin, XpsLogicalBlockPurpose.TQ);
    }

    /**
     * Moves the work execution back to its confirmed move stage, or to PLANNED when none is
     * confirmed. It then clears the timestamps, distances and che ids and names recorded for the
     * phases at or after that stage. The change stays on the in-memory work execution: unlike
     * setComplete, nothing is sent to the work execution mapper.
     */
    public void rollbackMoveStage(@NotNull WorkInstruction inWorkInstruction) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Rollback Move Stage for  %s", inWorkInstruction.toLogString()));
        }

        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        // Roll back to the confirmed move stage, or to PLANNED when none is set
        WorkExecutionMoveStage confMoveStage = workExecution.getConfMoveStageEnum();
        if(confMoveStage == null)
        {
            confMoveStage = WorkExecutionMoveStage.PLANNED;
        }
        workExecution.setMoveStageEnum(confMoveStage, false);
        /*
         * For each property below, if the move stage is earlier than the one represented by the following, then clear
         * the data related to the property.
         */
        if (confMoveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) {
            // Cleared timestamps become new Date(0), the epoch, and cleared che ids become 0L with
            // a null name. In each group those values stand for unset.
            workExecution.setHistoryPutTime(new Date(0));
            workExecution.setHistoryPutCheDistance(0L);
            workExecution.setPutCheId(0L);
            workExecution.setPutCheName(null);
        }
        if (confMoveStage.isBefore(WorkExecutionMoveStage.CARRY_COMPLETE)) {
            workExecution.setHistoryCarryCompleteTime(new Date(0));
            workExecution.setCarryCheFetchReadyTime(new Date(0));
        }
        // isBefore is strict, since filterWIListBeforeMoveStage logs its negation as after or
        // equal. So a confirmed stage of CARRY_UNDERWAY keeps this group: fetch time, carry
        // put-ready time, carry distance and carry che.
        if (confMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            workExecution.setHistoryFetchTime(new Date(0));
            workExecution.setCarryChePutReadyTime(new Date(0));
            workExecution.setHistoryCarryCheDistance(0L);
            workExecution.setCarryCheId(0L);
            workExecution.setCarryCheName(null);
        }
        if (confMoveStage.isBefore(WorkExecutionMoveStage.CARRY_READY)) {
            workExecution.setHistoryDischargeTime(new Date(0));
            workExecution.setHistoryFetchCheDistance(0L);
            workExecution.setFetchCheId(0L);
            workExecution.setFetchCheName(null);
        }
    }

    /**
     * Prefers the CHE work assignment and falls back to the ITV assignment. When that assignment
     * holds exactly two instructions, the other one is returned directly, with no stage or
     * position checks. With any other count, or no assignment, getCompanion(CARRY) decides. That
     * method tries the ITV assignment alone when one exists, and otherwise the truck visit and
     * then the queue sequence.
     */
    @Nullable
    public WorkInstruction getTwinCompanionForCarry(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("trying to find twin companion for %s", inWorkInstruction.toLogString()));
        }
        // The CHE assignment is taken even when an ITV assignment also exists, so its pairing has
        // priority here.
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkAssignment workAssignment = workExecution.getCheWorkAssignment() != null
                ? workExecution.getCheWorkAssignment()
                : workExecution.getItvWorkAssignment();

        if (workAssignment != null) { // pick companion from the assignment
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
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

    /**
     * Joins equipment ids in list order, writing a comma before every entry after the first. An
     * empty list gives an empty string, and the result is never null despite the annotation.
     */
    @Nullable
    public String getUnitIDs(@NotNull List<WorkInstruction> inWorkInstructions) {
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

    /**
     * Chooses the twin type by move kind: PUT for vessel or rail moves, IGNORE for the rest, and
     * FETCH when the kind is missing. IGNORE matches neither branch of the sequence fallback in
     * getCompanion, so other move kinds find a companion only through the ITV assignment or the
     * truck visit.
     */
    @Nullable
    public WorkInstruction getTwinCompanionForYardChe(@NotNull WorkInstruction inWorkInstruction) {
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if (moveKind == null) {
            LOGGER.error(String.format("%s has NULL move kind assuming fetch twin type", inWorkInstruction.toLogString()));
            return getCompanion(inWorkInstruction, TwinType.FETCH);
        }
        if (moveKind.isVesselOrRailMove()) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Get twin put type for %s to match _populatePersistentDataFromOwnFields in xps", inWorkInstruction.toLogString()));
            }
            return getCompanion(inWorkInstruction, TwinType.PUT);
        }
        return getCompanion(inWorkInstruction, TwinType.IGNORE);
    }

    /**
     * Unlike getTwinCompanionForCarry, this never looks at the CHE work assignment; only
     * getCompanion's stages apply.
     */
    @Nullable
    public WorkInstruction getTwinCompanionForFetch(@NotNull WorkInstruction inWorkInstruction) {
        return getCompanion(inWorkInstruction, TwinType.FETCH);
    }

    /**
     * FETCH and PUT take the same branch inside getCompanion, so this returns the same companion
     * as getTwinCompanionForFetch.
     */
    @Nullable
    public WorkInstruction getTwinCompanionForPut(@NotNull WorkInstruction inWorkInstruction) {
        return getCompanion(inWorkInstruction, TwinType.PUT);
    }

    /*
     * Searches on all work instructions to find a match for the companion
     */
    @Nullable
    private WorkInstruction getCompanion(@NotNull WorkInstruction inWorkInstruction, @NotNull final TwinType inTwinType) {
        // Stage one: when the input is on an ITV work assignment, the answer comes from that
        // assignment alone, and a miss returns null without trying the later stages. CheHandler
        // sorts the assignment's instructions before getOtherWorkInstructions reads entries 0 and
        // 1 in that sorted order.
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

        // Stage two: instructions on the same gate truck visit. These are collected only for road
        // moves with a truck visit key; otherwise the list is empty and getOtherWorkInstructions,
        // which needs exactly two entries, returns null.
        final List<WorkInstruction> otrWorkInstructionsFromTruckPos = getWorkInstructionsByTruckPos(inWorkInstruction);
        WorkInstruction companionWi = getOtherWorkInstructions(otrWorkInstructionsFromTruckPos, inWorkInstruction);

        if (companionWi != null) {
            return companionWi;
        }

        //Can't get the pair from assignment. Even from the Truck position, so use the sequence
        final boolean useActualSequenceNumber = inWorkInstruction.getActualSequence().longValue() != 0L;
        final long inWorkInstructionSequence = useActualSequenceNumber ? inWorkInstruction.getActualSequence() : inWorkInstruction.getSequence();
        final WorkQueue queue = inWorkInstruction.getQueue();
        // A candidate is accepted only when it is in the same queue and not complete, carries the
        // fwd or aft flag opposite to the input's for the kind the twin type names, and is one
        // step away in the direction those flags imply. Example: with CARRY, an input at 41
        // flagged twin carry fwd matches a candidate at 42 flagged twin carry aft, but not one at
        // 40.
        WorkInstruction companionWI = getWorkInstructionByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                // Candidates without a queue, or in another queue, are rejected before any flag
                // test, and complete candidates are rejected next whatever their flags.
                WorkQueue candidateWorkQueue = inCandidate.getQueue();
                if (candidateWorkQueue != null && candidateWorkQueue.equalsByKey(queue)){
                    //A completed candidate is not a companion
                    if (inCandidate.getWorkExecution().isComplete()){
                        return false;
                    }
                    long inCandidateSequence = useActualSequenceNumber ? inCandidate.getActualSequence() : inCandidate.getSequence();
                    if (TwinType.CARRY.equals(inTwinType)) {
                        if (inWorkInstruction.isTwinCarryFwd() && inCandidate.isTwinCarryAft()) {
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

    /**
     * Returns the entry of a two-element list that differs from the input by key, but only when
     * all of these hold: both entries share the same non-null move stage, both instructions have
     * containers, RefIDPositionHandler finds a positionable for each by move kind, and their
     * reference ids are adjacent. Every other case returns null.
     */
    @Nullable
    private WorkInstruction getOtherWorkInstructions(@NotNull final List<WorkInstruction> inUtrWorkInstructions, @NotNull final WorkInstruction inWorkInstruction) {
        if (inUtrWorkInstructions.size() == 2) {
            // Iterables.find throws NoSuchElementException when every entry equals the input by
            // key.
            WorkInstruction otherWorkInstruction = Iterables.find(inUtrWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(WorkInstruction inWorkInstruction2) {
                    return !inWorkInstruction2.equalsByKey(inWorkInstruction);
                }
            });

            // Make sure the work instructions from the same move stage
            WorkExecutionMoveStage fwdWorkInstructionsMoveStage = inUtrWorkInstructions.get(0).getWorkExecution().getMoveStageEnum();
            WorkExecutionMoveStage aftWorkInstructionsMoveStage = inUtrWorkInstructions.get(1).getWorkExecution().getMoveStageEnum();
            // Move stages and positionables are read from entries 0 and 1 in list order, while the
            // container check uses the input and the other entry. For a pair that contains the
            // input these are the same two instructions.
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
        // Any size other than two gives false without a companion lookup.
        if (inWorkInstructions.size() != 2) {
            return false;
        }
        WorkInstruction firstWorkInstruction = null;
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (firstWorkInstruction == null) {
                firstWorkInstruction = workInstruction;
                continue;
            }
            WorkInstruction twinWI = getTwinCompanionForCarry(firstWorkInstruction, inContext);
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
        if (unitCombo1 > 0 && unitCombo2 > 0 && unitCombo1.equals(unitCombo2)) { // have a valid combination of containers
            return true;
        }
        return false;
    }

    /**
     * Checks only that both move kinds are DSCH. No twin flag, companion or position test is made,
     * so any two discharges qualify.
     */
    public boolean isTwinDischargeWorkInstuctionSet(@NotNull Collection<WorkInstruction> inWorkInstructions) {
        if (inWorkInstructions.size() != 2) {
            return false;
        }
        WorkInstruction workInstruction1 = Iterables.get(inWorkInstructions, 0);
        WorkInstruction workInstruction2 = Iterables.get(inWorkInstructions, 1);
        return WorkInstructionMoveKind.DSCH.equals(workInstruction1.getMoveKindEnum())
                && WorkInstructionMoveKind.DSCH.equals(workInstruction2.getMoveKindEnum());
    }

    /**
     * Maps a slot and loc type to the area label shown for it. Yard slots use the area name for
     * the unit's basic length; rail and vessel slots use the current point of work's name; truck
     * slots have dots turned into dashes; CHE slots pass through; other loc types give an empty
     * string. Outside yard and rail, a discharge not yet carry underway whose from slot starts
     * with the given slot is labelled with its point of work, before the vessel, truck and CHE
     * cases are tried.
     */
    @NotNull
    private String getStraddleTruckArea(@NotNull WorkInstruction inWorkInstruction, @NotNull IUnit inUnit, @Nullable String inSlot,
                                        @Nullable Character inLocType) {

        // The move stage is read up front for the discharge test further down; the yard and rail
        // branches do not use it.
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
            EquipBasicLengthEnum basicLength = inUnit.getNominalLength(_context).getBasicLength();
            String uiFullPositionWithTier = Ecn4Util.getAreaNameForYardSlot(inSlot, basicLength, _context);
            if (uiFullPositionWithTier != null) {
                return uiFullPositionWithTier;
            }

            // A work instruction dispatched to a TBD unit keeps the slot when it matches the unit's position
            boolean isTbdUnit = inWorkInstruction.isDispatchedToTbdUnit();
            // The cast assumes that an instruction dispatched to a TbdUnit carries a TbdUnit as
            // its unit. The slot is kept only when it equals that unit's own slot; otherwise the
            // yard case gives an empty string.
            if (isTbdUnit && inSlot != null) {
                TbdUnit tbdUnit = (TbdUnit) inUnit;
                String fromPos = tbdUnit.getLocSlot(_context);
                if (inSlot.equals(fromPos)) {
                    return inSlot;
                }
            }
            return "";

        } else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inLocType)) {
            // Rail slots ignore the slot itself and use the queue's current point of work. When
            // the queue or the point of work is missing, the result is an empty string.
            WorkQueue workQueue = inWorkInstruction.getQueue();
            PointOfWork pointOfWork = workQueue != null ? workQueue.getCurrentPointOfWork(_context) : null;
            return pointOfWork != null ? pointOfWork.getName() : "";
        }

        // The from slot is compared with the slot as a case-insensitive prefix. Example: slot B12
        // and from slot b120304 match, so a PLANNED discharge shows its point of work's name, or
        // an empty string with an error when that name is blank.
        String fromLocSlot = inWorkInstruction.getFromLocSlot();

        // A discharge not yet carried from its source slot is shown under its point of work
        if (WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())
                && WorkExecutionMoveStage.isBeforeCarryUnderway(moveStage) && inSlot != null && fromLocSlot != null
                && fromLocSlot.toLowerCase().startsWith(inSlot.toLowerCase())) {
            String powName = inWorkInstruction.getPowName(_context);
            if (StringUtils.isBlank(powName)) {
                LOGGER.error(String.format("%s is not under a valid pow - assuming blank Area", inWorkInstruction.toErrorString()));
                return "";
            }
            return powName;
        }
        // Vessel slots that did not qualify for the discharge case above still use the point of
        // work name.
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            WorkQueue workQueue = inWorkInstruction.getQueue();
            PointOfWork pointOfWork = workQueue != null ? workQueue.getCurrentPointOfWork(_context) : null;
            return pointOfWork != null ? pointOfWork.getName() : "";
        }
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType)) {
            // Truck positions are shown with '-' in place of '.'
            String stradPosition = StringUtils.replaceChars(inSlot, '.', '-');
            return stradPosition != null ? stradPosition : "TIP";
        }
        // CHE slots are shown exactly as given, or as an empty string when null.
        if (AbstractXpsYardBin.LOC_TYPE_CHE.equals(inLocType)) {
            return inSlot != null ? inSlot : "";
        }

        return "";
    }

    /**
     * Public entry that returns an empty string for a missing unit before delegating.
     * buildVesselCranePosition calls it to get the crane name for vessel positions.
     */
    @NotNull
    public String getStraddleTruckArea(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot,
                                       @Nullable Character inLocType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Find the straddle or truck Area for %s...",
                    inWorkInstruction.toLogString()));
        }
        IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Did not find straddle or truck area for %s because it has invalid unit",
                        inWorkInstruction.toLogString()));
            }
            return "";
        }
        String straddleTruckArea = getStraddleTruckArea(inWorkInstruction, unit, inSlot, inLocType);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Found straddle or truck area %s for %s", straddleTruckArea,
                    inWorkInstruction.toLogString()));
        }
        return straddleTruckArea;
    }

    /**
     * Collects, across all given assignments, the instructions whose move stage is set and
     * strictly before CARRY_COMPLETE. Nothing is de-duplicated, so an instruction reached from two
     * assignments appears twice.
     */
    @NotNull
    public List<WorkInstruction> getRelatedActiveWorkInstructions(@NotNull List<WorkAssignment> inWorkAssignments) {
        List<WorkInstruction> retList = new ArrayList<WorkInstruction>();
        for (WorkAssignment workAssignment : inWorkAssignments) {
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
            for (WorkInstruction workInstruction : workInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                if (workExecutionMoveStage != null && workExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_COMPLETE)) {
                    retList.add(workInstruction);
                }
            }
        }
        return retList;
    }

    /**
     * Same walk as getRelatedActiveWorkInstructions, but the cut-off is COMPLETE instead of
     * CARRY_COMPLETE.
     */
    @NotNull
    public List<WorkInstruction> getRelatedNonCompleteWorkInstructions(
            @NotNull List<WorkAssignment> inWorkAssignments) {
        List<WorkInstruction> retList = new ArrayList<WorkInstruction>();
        for (WorkAssignment workAssignment : inWorkAssignments) {
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
            for (WorkInstruction workInstruction : workInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                if (workExecutionMoveStage != null && workExecutionMoveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) {
                    retList.add(workInstruction);
                }
            }
        }
        return retList;
    }

    // Two slots match when their blocks, or the blocks associated with them through a transfer zone, are equal
    private boolean isBlockMatch(@Nullable String inLocPosition1, @Nullable String inLocPosition2) {
        // Any unresolved step gives false: a null slot, or a missing bin, block or yard model. A
        // block whose isProtectedBin is true is compared as itself. Any other block is replaced by
        // the block the transfer-zone association manager links it to, so two slots in unprotected
        // blocks match when both map to the same associated block.
        if ((inLocPosition1 == null) || (inLocPosition2 == null)) {
            return false;
        }
        // Each slot is resolved to its bin through Ecn4Util before the blocks are compared.
        IXpsYardBin wiYardBin1 = Ecn4Util.getBinFromSlot(inLocPosition1, _context);
        IXpsYardBin wiYardBin2 = Ecn4Util.getBinFromSlot(inLocPosition2, _context);
        if ((wiYardBin1 == null) || (wiYardBin2 == null)) {
            return false;
        }
        IXpsYardBlock block1 = wiYardBin1.getBlock();
        IXpsYardBlock block2 = wiYardBin2.getBlock();
        if ((block1 == null) || (block2 == null)) {
            return false;
        }
        IXpsYardModel yardModel = _context.getStorageIndexManager().getYardModel();
        if (yardModel == null) {
            return false;
        }
        IXpsTransferZoneAssociationManager tzManager = yardModel.getTZAssociationManager();

        IXpsYardBlock wiYardBin1Block = block1.isProtectedBin() ? block1 : tzManager.getAssociatedBlock(block1, yardModel);
        IXpsYardBlock wiYardBin2Block = block2.isProtectedBin() ? block2 : tzManager.getAssociatedBlock(block2, yardModel);
        return (wiYardBin1Block != null) && (wiYardBin2Block != null) && wiYardBin1Block.equals(wiYardBin2Block);
    }

    /**
     * Runs the container-key scan inside a read action; any exception the action records is
     * rethrown by throwExceptionIfExists before the value is read. The inner handler is built on
     * the same context and answers like this one. Instructions without a container are never
     * matched, and the first match in mapper order wins.
     */
    @Nullable
    public WorkInstruction getWorkInstructionForContainer(final long inKey) {
        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(_context) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(WorkInstructionHandler.this._context);
                WorkInstruction workInstruction = workInstructionHandler.getWorkInstructionByFilter(new IWorkInstructionFilter() {
                    @Override
                    public boolean accept(@NotNull WorkInstruction inCandidate) {
                        if (inCandidate.getContainer() != null) {
                            return inCandidate.getContainer().getKey().equals(inKey);
                        }
                        return false;
                    }
                });
                inResult.setResultValue(workInstruction);
            }
        };
        ActionResult<WorkInstruction> result = action.execute();
        result.throwExceptionIfExists();
        WorkInstruction workInstruction = result.getResultValue();
        return workInstruction;
    }

    /**
     * Matches the assigned chassis id by exact, case-sensitive equality, then drops instructions
     * at or after COMPLETE and those without a move stage. Removal happens on the list returned by
     * getByFilter, so that list must allow Iterator.remove.
     */
    @NotNull
    public List<WorkInstruction> getActiveWorkInstructionsAssociatedWithChassis(@NotNull final String inChassisID,
                                                                                @NotNull IEcn4Context inContext) {
        IWorkInstructionMapper wiMapper = inContext.getWorkInstructionMapper();
        List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                return inChassisID.equals(inCandidate.getAssignedChassId());
            }
        });

        // Same move stage cut-off as getActiveWorkInstructions.
        filterWIListBeforeMoveStage(workInstructions, WorkExecutionMoveStage.COMPLETE);

        return workInstructions;
    }

    /**
     * Returns the work instructions, not yet complete, whose ITV work assignment is on the given truck che.
     *
     * @param inTruckChe truck Che
     * @param inContext context used to look up the work instructions
     * @return List of Work Instruction
     */
    @NotNull
    public List<WorkInstruction> getActiveWorkInstructionsAssociatedWithTruckChe(@NotNull final Che inTruckChe, @NotNull IEcn4Context inContext) {
        IWorkInstructionMapper wiMapper = inContext.getWorkInstructionMapper();
        List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                // Candidates without an ITV work assignment, or whose assignment has no che, are
                // rejected. The rest match when the che's key equals the truck's key.
                WorkExecution we = inCandidate.getWorkExecution();
                WorkAssignment itvWa = we.getItvWorkAssignment();
                if (itvWa == null) {
                    return false;
                }
                Che itvChe = itvWa.getChe();

                return itvChe != null && inTruckChe.getKey().equals(itvChe.getKey());
            }
        });

        filterWIListBeforeMoveStage(workInstructions, WorkExecutionMoveStage.COMPLETE);

        return workInstructions;
    }

    /**
     * Returns an empty list for non-road moves and for a missing or zero truck visit key.
     * Otherwise it gathers instructions on the same truck visit with the same move kind, filters
     * DLVR and RECV moves by block match, and sorts them by gate position on the truck. The input
     * matches itself when its slot resolves, so it is normally in the result; this is why
     * getOtherWorkInstructions excludes it by key.
     */
    @NotNull
    public List<WorkInstruction> getWorkInstructionsByTruckPos(@NotNull WorkInstruction inWorkInstruction) {
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        Long gateTruckVisitGkey = inWorkInstruction.getGateTruckVisitGkey();

        // The move kind check comes first, so a non-road move returns empty even when it has a
        // truck visit key.
        if (moveKind == null || !moveKind.isRoadMove()) {
            return Collections.emptyList();
        }
        if (gateTruckVisitGkey == null || gateTruckVisitGkey == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("No truck visit gkey found"));
            }
            return Collections.emptyList();
        } else {
            IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();
            List<WorkInstruction> workInstructionsByFilter = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
                @Override
                public boolean accept(WorkInstruction inCandidate) {

                    // The input's key was checked above and is non-null here. A candidate with a
                    // null key simply does not match.
                    if (!inWorkInstruction.getGateTruckVisitGkey().equals(inCandidate.getGateTruckVisitGkey())) {
                        return false;
                    }

                    // moveKindEnum is non-null at this point, so every candidate of a different
                    // move kind is rejected.
                    WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
                    if (moveKindEnum != null && !moveKindEnum.equals(inCandidate.getMoveKindEnum())) {
                        return false;
                    }

                    // Each instruction contributes one slot. A DLVR contributes its destination
                    // slot once complete or put complete, and its from slot before that. A RECV
                    // contributes its from slot once complete, and its destination slot before
                    // that. The four branches pair those slots. Example: a completed DLVR against
                    // a pending one compares the first's destination block with the other's from
                    // block. Same-kind moves of other kinds keep the default true.
                    boolean blockMatch = true;
                    if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
                        if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.1 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        } else if (inCandidate.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.2 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        } else if (inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.3 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        } else {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.4 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        }
                    } else if (WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
                        if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.1 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        } else if (inCandidate.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.2 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        } else if (inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.3 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        } else {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.4 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        }
                    }
                    return blockMatch;
                }
            });

            // The sort works in place on the mapper's result, so that list must be mutable.
            Collections.sort(workInstructionsByFilter, WorkInstructionComparators.COMPARE_BY_GATE_POSITION_ON_TRUCK);
            return workInstructionsByFilter;
        }
    }
	
	/**
	 * Return all Work Instructions on the same truck visit as the supplied inWorkInstruction, as long as
	 * their DLVR/RECV locations match the same block as the supplied inWorkInstruction.
	 * Which location (from or to) is compared depends on the move kinds and on whether each WI is complete.
	 * Candidates of other move kinds on the same truck visit are accepted.
	 */
	@NotNull
	public List<WorkInstruction> getWorkInstructionsInTruckVisit(@NotNull final WorkInstruction inWorkInstruction) {

		// The input's truck visit key is dereferenced for every candidate, so it must not be null.
		// Unlike getWorkInstructionsByTruckPos, there is no road-move or zero-key guard here, and
		// the result keeps the mapper's order.
		IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();

		List<WorkInstruction> workInstructionsByFilter = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
			@Override
			public boolean accept(WorkInstruction inCandidate) {
				// A candidate with a null truck visit key does not match, but a null key on the
				// input throws NullPointerException.
				if (!inWorkInstruction.getGateTruckVisitGkey().equals(inCandidate.getGateTruckVisitGkey()))
					return false;
				WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
				WorkInstructionMoveKind moveKindEnum1 = inCandidate.getMoveKindEnum();
				// The branches below follow one rule whatever the mix of kinds: a DLVR contributes
				// its destination slot once complete and its from slot before, and a RECV its from
				// slot once complete and its destination before. Example: a DLVR input against a
				// RECV candidate, neither complete, compares the input's from slot with the
				// candidate's destination slot. Pairs of other kinds, and kind mismatches other
				// than DLVR with RECV, leave same at true.
				boolean same = true;
					
				// Identical kinds, including two null kinds, take this branch; only DLVR and RECV
				// get a block test.
				if (moveKindEnum == moveKindEnum1) {
						//Case where both have the same move kind, e.g. dlvr.dlvr or recv.recv:
					if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
						// if both complete, confirm match of toLoc's.
						if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.1 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
							}
						// If the candidate is complete, we look for a from/to to match, with base WI representing the origin.
						} else if (inCandidate.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.2 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
							}
						// now switch and if the base is complete, we look for to/from to match with canidate as origin
						} else if (inWorkInstruction.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.3 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
							}
						// compare from to from since neither is complete
						} else {
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.D.4 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
							}
						}
						
					// the recv.recv's cases:
					} else if (WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
						// if both complete, confirm match of from's.
						if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.1 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getFromLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
										same));
							}
						} else if (inCandidate.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.2 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getFromLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
										same));
							}
						} else if (inWorkInstruction.isCompleteOrPutComplete()) {
							same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.3 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
										same));
							}
						} else {
							same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("TV.R.4 %s:%s<->%s:%s = %s",
										inCandidate.toLogString(), inCandidate.getLocSlot(),
										inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
										same));
							}
						}
					}
						
				} else if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum) && WorkInstructionMoveKind.RECV.equals(moveKindEnum1)) {
					if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.1 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					} else if (inCandidate.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.2 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					} else if (inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.3 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					} else {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.DR.4 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					}
				} else if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum1) && WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
					if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.1 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					} else if (inCandidate.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.2 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					} else if (inWorkInstruction.isCompleteOrPutComplete()) {
						same = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.3 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
									same));
						}
					} else {
						same = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("TV.RD.4 %s:%s<->%s:%s = %s",
									inCandidate.toLogString(), inCandidate.getFromLocSlot(),
									inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
									same));
						}
					}
				}
				return same;
			}
		});

		return workInstructionsByFilter;
	}	

	/**
	 * Returns everything on the same truck visit, with no move kind or block test, sorted by gate
	 * transaction sequence. The input's truck visit key must not be null.
	 */
	@NotNull
	public List<WorkInstruction> getWorkInstructionSetInTruckVisit(@NotNull final WorkInstruction inWorkInstruction) {
		IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();

		List<WorkInstruction> workInstructionsByFilter = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
			@Override
			public boolean accept(WorkInstruction inCandidate) {
				return inWorkInstruction.getGateTruckVisitGkey().equals(inCandidate.getGateTruckVisitGkey());
			}
		});
		// sort by gate tran seq number.
		Collections.sort(workInstructionsByFilter, WorkInstructionComparators.COMPARE_BY_GATE_TRAN_SEQ);
		return workInstructionsByFilter;
	}

	/**
	 * Wraps the single stage in a list and delegates; the caller's list is edited in place.
	 */
	public void filterWIListByMoveStage(@NotNull List<WorkInstruction> inOutWorkInstructions,
			@NotNull final WorkExecutionMoveStage inWorkExecutionMoveStage) {
		List<WorkExecutionMoveStage> list = new ArrayList<>();
		list.add(inWorkExecutionMoveStage);
		filterWIListByMoveStage(inOutWorkInstructions, list);
	}
	
	/**
	 * Keeps only instructions whose move stage is exactly one of the given stages; instructions
	 * with no move stage are removed too. Example: stages [CARRY_READY] applied to instructions at
	 * PLANNED and CARRY_READY leave only the second. The list is changed through its iterator, so
	 * it must support remove.
	 */
	public void filterWIListByMoveStage(@NotNull List<WorkInstruction> inWorkInstructions,
			@NotNull List<WorkExecutionMoveStage> inWorkExecutionMoveStages) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Processing in %s find all before move stage(s) %s...",
						Ecn4Util.concatenateLogStrings(inWorkInstructions), inWorkExecutionMoveStages));		     
		}      
		
		// The explicit iterator is what allows removal while looping; calling list.remove inside a
		// for-each loop would throw ConcurrentModificationException.
		for (Iterator<WorkInstruction> iter = inWorkInstructions.iterator();iter.hasNext();) { 
			WorkInstruction workInstruction = iter.next(); 
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			if (workExecutionMoveStage == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found with no WE MoveStage", workInstruction.toLogString()));
				}
				iter.remove();
				continue;
			}
			if (!inWorkExecutionMoveStages.contains(workExecutionMoveStage)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found to be not equal (%s) to any of the move stages %s", 
						workInstruction.toLogString(), workExecutionMoveStage, inWorkExecutionMoveStages));
				}
				iter.remove();
			}
		} 
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("...Finished Processing");
		}			
	}	
	
	/**
	 * Keeps only instructions whose move stage is set and strictly before the given stage.
	 * Example: with COMPLETE, a PLANNED instruction stays and a COMPLETE one is removed. An
	 * unmodifiable list throws UnsupportedOperationException as soon as a removal is needed.
	 */
	public void filterWIListBeforeMoveStage(@NotNull List<WorkInstruction> inOutWorkInstructions, @NotNull WorkExecutionMoveStage inWorkExecutionMoveStage) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Processing in %s find all before move stage %s...",
						Ecn4Util.concatenateLogStrings(inOutWorkInstructions), inWorkExecutionMoveStage));		     
		}      
		
		for (Iterator<WorkInstruction> iter = inOutWorkInstructions.iterator();iter.hasNext();) { 
			WorkInstruction workInstruction = iter.next(); 
			WorkExecution workExecution = workInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			if (workExecutionMoveStage == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found with no WE MoveStage", workInstruction.toLogString()));
				}
				iter.remove();
				continue;
			}
			if (!workExecutionMoveStage.isBefore(inWorkExecutionMoveStage)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...one WI %s was found to be after or = move stage %s", workInstruction.toLogString(), inWorkExecutionMoveStage));
				}
				iter.remove();
			}
		} 
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("...Finished Processing");
		}			
	}

	/**
	 * Counts an instruction as dispatched when either an ITV or a CHE work assignment is present.
	 * Unlike isAlreadyDispatchedToITV, the dispatch state flags are not consulted. A null argument
	 * gives false.
	 */
	public boolean isDispatched(@Nullable WorkInstruction inWorkInstruction) {
		if (inWorkInstruction == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("isDispatched has been passed a null WI - this cannot be dispatched");
			}
			return false;
		}
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
		
		if (itvWorkAssignment != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s is Dispatched to an ITV", inWorkInstruction.toLogString()));
			}
			return true;
		}
		WorkAssignment cheWorkAssignment = workExecution.getCheWorkAssignment();
		if (cheWorkAssignment != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("%s is Dispatched to something which is not an ITV", inWorkInstruction.toLogString()));
			}
			return true;
		}
		return false;		
	}	
		
	/**
	 * Either an ITV work assignment or the ITV dispatch state flag is enough, so an instruction
	 * flagged for ITV dispatch but not yet assigned already counts.
	 */
	public boolean isAlreadyDispatchedToITV(@NotNull WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
		if (itvWorkAssignment != null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: itvWorkAssignment is valid - job has already been dispatched",
					inWorkInstruction.toLogString()));
			}
			return true;
		}
		
		// The state flag is read only after the assignment check has failed.
		if (workExecution.getEcStateItvDispatch()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...rejecting %s: Is already dispatched to ITV",
					inWorkInstruction.toLogString()));
			}
			return true;			
		}
		return false;
	}
	
	/**
	 * Needs all three: a CHE work assignment, a che of kind STRAD on it, and the dispatch state
	 * flag. An assignment to a straddle while the flag is still false gives false. A missing che
	 * is logged as an error rather than traced.
	 */
	public boolean isAlreadyDispatchedToStraddle(@NotNull WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
		if (workAssignment == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("... rejecting %s: job has not been dispatched", inWorkInstruction.toLogString()));				
			}
			return false;
		} else {
			Che che = workAssignment.getChe();
			if (che == null) {
				LOGGER.error(String.format("...rejecting %s: workAssignment %s has an invalid Che reference",
					inWorkInstruction.toLogString(), workAssignment.toLogString()));
				return false;
			} else {
				// Uses the enum form of the che kind; a che of any other kind is rejected even
				// when the flag is set.
				if (!CheKind.STRAD.equals(che.getCheKindEnum())) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("...rejecting %s: Is not dispatched to a straddle",
								inWorkInstruction.toLogString()));
					}
					return false;
				} else if (!workExecution.getEcStateDispatch()){
					if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("...rejecting %s: waiting to dispatch to %s",
							inWorkInstruction.toLogString(), che.getShortName()));
					}
					return false;
				} else {	
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("%s is dispatched to %s",
							inWorkInstruction.toLogString(), che.getShortName()));
					}
					return true;
				}
			}
		}
	}

  /**
   * Needs the ITV dispatch flag, an ITV work assignment and a che on it, checked in that order.
   * The final verdict is left to CheKind.isCheIgnoredByEcn4 for that che's kind and this handler's
   * context.
   */
  public boolean isDispatchedToIgnoredByECN4(@NotNull WorkInstruction inWorkInstruction) {
    final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    if (!workExecution.getEcStateItvDispatch()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: Is not dispatched to AGV", inWorkInstruction.toLogString()));
      }
      return false;
    }
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: itvWorkAssignment is not valid - job has not been dispatched", inWorkInstruction.toLogString()));
      }
      return false;
    }
    final Che che = itvWorkAssignment.getChe();
    if (che == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: itvWorkAssignment is not valid - job has not been dispatched", inWorkInstruction.toLogString()));
      }
      return false;
    }
    return CheKind.isCheIgnoredByEcn4(che.getCheKind(), _context);
  }

  /**
   * Returns each distinct che, compared by key, in first-seen order. The ches come from
   * instructions that have an ITV work assignment and are still before COMPLETE. Example: three
   * open instructions on trucks T1, T1 and T2 give [T1, T2].
   */
  @NotNull
  public
  List<Che> getDispatchedITVs(@NotNull List<WorkInstruction> inWorkInstructions) {
    List<Che> retList = new ArrayList<Che>();
    for (WorkInstruction workInstruction : inWorkInstructions) {
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
      if (itvWorkAssignment == null) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...%s has no ITV work Assignment", workInstruction.toLogString()));
        }
        continue;
      }
      WorkExecutionMoveStage executionMoveStage = workExecution.getMoveStageEnum();
      // Finished instructions are skipped before their che is collected, so a truck appears only
      // for unfinished work.
      if (!WorkExecutionMoveStage.isBeforeComplete(executionMoveStage)) {
        continue;
      }
      Che dispatchedTT = itvWorkAssignment.getChe();
      if (alreadyContainsTT(retList, dispatchedTT)) {
        continue;
      }
      retList.add(dispatchedTT);
    }

    return retList;
  }


  /**
   * Linear scan comparing by key; Iterables.tryFind returns an absent Optional when nothing
   * matches.
   */
  private boolean alreadyContainsTT(@NotNull List<Che> inRetList,
                                    @NotNull final Che inDispatchedTT) {
    //  walk the retList, to see if an ITV with this key is in it.
    final com.google.common.base.Optional<Che> foundChe = Iterables.tryFind(inRetList, new Predicate<Che>() {
      @Override
      public boolean apply(@NotNull Che inChe) {
        return inChe.equalsByKey(inDispatchedTT);
      }
    });
    return foundChe != null && foundChe.isPresent();
  }

  /**
   * Reports the assignment's che only while the move stage is exactly CARRY_UNDERWAY and the che's
   * kind passes CheKind.isTT; other stages give null. Being static, it needs no context, so the
   * position builders call it directly.
   */
  @Nullable
  public static Che getCarryingITV(@NotNull WorkInstruction inWorkInstruction) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s has no ITV work Assignment", inWorkInstruction.toLogString()));
      }
      return null;
    }
    WorkExecutionMoveStage executionMoveStage = workExecution.getMoveStageEnum();
    // Exact stage equality: neither an earlier nor a later stage qualifies.
    if (!WorkExecutionMoveStage.CARRY_UNDERWAY.equals(executionMoveStage)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s is not CARRY_UNDERWAY but %s", inWorkInstruction.toLogString(), executionMoveStage));
      }
      return null;
    }
    Che itv = itvWorkAssignment.getChe();
    if (!CheKind.isTT(itv.getCheKind())) {
      CheKind cheKind = itv.getCheKindEnum();
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s is not dispatched to an ITV but to %s", inWorkInstruction.toLogString(), cheKind));
      }
      return null;
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("...%s is currently on ITV %s", inWorkInstruction.toLogString(), itv.toLogString()));
    }
    return itv;
  }

  /**
   * Accepts instructions at CARRY_READY that are not suspended, whose container is not at a rail
   * position, and whose queue's current point of work has the given name, compared ignoring case.
   * Instructions without a container skip the rail test. The result is in mapper order;
   * getCarryReadyWorkInstructionsSortedForPow sorts it afterwards.
   */
  @NotNull
  public List<WorkInstruction> getContainersOnQuay(@NotNull final String inPow) {
    IWorkInstructionMapper wiMapper = _context.getWorkInstructionMapper();
    List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
      @Override
      public boolean accept(WorkInstruction inCandidate) {
        if (!WorkExecutionMoveStage.CARRY_READY.equals(inCandidate.getWorkExecution().getMoveStageEnum())) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting %s: at wrong move stage %s", inCandidate.toLogString(), inCandidate.getWorkExecution().getMoveStageEnum()));
          }
          return false;
        }
        if (inCandidate.isSuspended()) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting %s: work instruction is in suspended state >%s<", inCandidate.toLogString(), inCandidate.getSuspendState()));
          }
          return false;
        }
        Container container = inCandidate.getContainer();
        if (container != null) {
          ContainerPosition position = container.getPosition();
          if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(position.getLocType())) {
            return false;
          }
        }
        WorkQueue ownerQueue = inCandidate.getQueue();
        if (ownerQueue == null) {
          LOGGER.error(String.format("...rejecting %s: work instruction has NULL work Queue", inCandidate.toLogString()));
          return false;
        }
        // The current point of work is resolved against this handler's context for each candidate
        // that reaches this step.
        PointOfWork pointOfWork = ownerQueue.getCurrentPointOfWork(_context);
        if (pointOfWork == null) {
          LOGGER.error(String.format("...rejecting %s: work instruction has NULL PointOfWork", inCandidate.toLogString()));
          return false;
        }
        if (!inPow.equalsIgnoreCase(pointOfWork.getName())) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...rejecting %s: work instruction is for different pow >%s< need pow %s", inCandidate.toLogString(), pointOfWork.getName(), inPow));
          }
          return false;
        }
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("...accepting %s: work instruction is at quay >%s<", inCandidate.toLogString(), inPow));
        }
        return true;
      }
    });

    return workInstructions;
  }

  /**
   * Starts from the queue indexer's keys rather than a mapper scan. Missing keys are logged and
   * skipped. Suspended instructions and those at CARRY_COMPLETE or COMPLETE are skipped. An
   * instruction with no move stage is kept, because only those two stages are tested. A queue
   * without keys gets the immutable Collections.emptyList; otherwise a sorted LinkedList is
   * returned.
   */
  @NotNull
  public List<WorkInstruction> getUncompletedWorkInstructionsForQueue(@NotNull WorkQueue inWorkQueue, @NotNull IEcn4Context inContext) {
    WorkInstructionByWorkQueueIndexer indexer = (WorkInstructionByWorkQueueIndexer) inContext.getIndexer("WorkInstructionByWorkQueue");

    final Collection<Long> workInstructionKeys = indexer.getDomainObjectKeys(inWorkQueue.getKey());
    if (workInstructionKeys.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("unable to find work instructions for >%s<", inWorkQueue.toLogString()));
      }
      return Collections.emptyList();
    }

    final List<WorkInstruction> workInstructions = new LinkedList<WorkInstruction>();
    for (Long workInstructionKey : workInstructionKeys) {
      WorkInstruction workInstruction = _context.getWorkInstructionMapper().getByKey(workInstructionKey);
      if (workInstruction == null) {
        LOGGER.error(String.format("unable to find work instruction for key >%s<", workInstructionKey));
        continue;
      }
      // Suspended instructions are skipped silently, unlike missing keys, which are logged as
      // errors.
      if (workInstruction.isSuspended()) {
        continue;
      }
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
      if (WorkExecutionMoveStage.CARRY_COMPLETE.equals(workExecutionMoveStage) || WorkExecutionMoveStage.COMPLETE.equals(workExecutionMoveStage)) {
        continue;
      }
      workInstructions.add(workInstruction);
    }
    Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY);
    return workInstructions;
  }


  /**
   * Only the first part produced by splitQuayLocation is used, as the point of work name; a null
   * first part gives an empty list. The accepted instructions are then ordered by the default quay
   * crane unit sorter.
   */
  @NotNull
  public List<WorkInstruction> getCarryReadyWorkInstructionsSortedForPow(@NotNull String inPowName, @NotNull IEcn4Context inContext) {
    TripleValue<String, String, String> quayLocation = AcceptContainerOperations.splitQuayLocation(inPowName);
    String powName = quayLocation.getFirst();
    if (powName == null) {
      return Collections.emptyList();
    }
    final List<WorkInstruction> workInstructions = getContainersOnQuay(powName);
    sortWorkInstructionsByQuayCraneSortExtension(workInstructions, inContext);
    return workInstructions;
  }

  /**
   * This function will run job list filter and sorter to find the WIs the ITV is allowed to process using the job list.
   *
   * @param inChe        The ITV for which we are getting the job list of carry ready WIs.
   * @param inContainers The list of the containers for which we are searching carry ready WIs.
   * @return the accepted work instructions, or absent if there are none
   */
  @NotNull
  public Optional<List<WorkInstruction>> getWorkInstructionsOnJobListFilter(@NotNull final Che inChe, @NotNull final List<Container> inContainers) {
    final CheHandler cheHandler = new CheHandler(_context);
    final DoubleValue<IJobListFilter, IJobListSorter> filterAndSorter = cheHandler.getJoblistFilterAndSorter(inChe);
    final IJobListFilter joblistFilter = filterAndSorter.getFirst();
    // Without a filter no read action runs, and the result is absent.
    if (joblistFilter == null) {
      LOGGER.error("Current joblist filter is null");
      return Optional.absent();
    }
    final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
    final AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        // The che is refreshed to its current version inside the action. When it has a point of
        // work, only that one is covered. Otherwise the points of work chosen by the filter below
        // are covered, chiefly those whose owner pool is the che's pool.
        Che che = cheHandler.getRequiredCurrentVersion(inChe);
        List<PointOfWork> pointsOfWorkToCover;
        final PointOfWork pointOfWork = che.getPow();
        if (pointOfWork != null) {
          pointsOfWorkToCover = ImmutableList.of(pointOfWork);
        } else {
          pointsOfWorkToCover = _context.getPointOfWorkMapper().getByFilter(new IDomainObjectFilter<PointOfWork>() {
            @Override
            public boolean accept(@NotNull PointOfWork inCandidate) {
              return che.equalsByKey(inCandidate) || inCandidate.getOwnerPool().equalsByKey(che.getPool());
            }
          });
        }
        Predicate<WorkInstruction> predicate =
                new Predicate<WorkInstruction>() {
                  @Override
                  public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                    return joblistFilter.accept(che, inWorkInstruction, pointsOfWorkToCover);
                  }
                };
        // Each container's active instructions are filtered by the job list filter and appended in
        // container order, so a container listed twice contributes its instructions twice.
        for (final Container container : inContainers) {
          workInstructions.addAll(
                  ImmutableList.copyOf(Iterables.filter(container.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context), predicate)));
        }
        // The result value is the same list object that the outer method declared, filled here
        // inside the action.
        inResult.setResultValue(workInstructions);
      }
    };
    final ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    final List<WorkInstruction> workInstructionList = actionResult.getResultValue();
    // A null or empty result gives an absent Optional; otherwise the replicated list is wrapped.
    return workInstructionList != null && !workInstructionList.isEmpty() ? Optional.of(DomainObjectHandler.replicate(workInstructions, 0)) : Optional.<List<WorkInstruction>>absent();
  }

  /**
   * Returns the unit's active work instructions that also belong to the given work assignment.
   */
  public Set<WorkInstruction> getWorkInstructionsForSpecificUnitInJobList(@NotNull IUnit inUnit,
                                                                          @NotNull WorkAssignment inWorkAssignment) {
    // The intersection relies on WorkInstruction equals and hashCode. Sets.intersection returns an
    // unmodifiable view backed by the two hash sets built here.
    List<WorkInstruction> unitWIs = inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
    List<WorkInstruction> workInstructionsInWA = inWorkAssignment.getWorkInstructions(_context);
    Set<WorkInstruction> unitWIsSet = Sets.newHashSet(unitWIs);
    Set<WorkInstruction> workInstructionsInWASet = Sets.newHashSet(workInstructionsInWA);
    return Sets.intersection(unitWIsSet, workInstructionsInWASet);
  }

  /**
   * Sorts in place, using the default IQuayCraneUnitSorter from the extension registry as the
   * comparator. Lists of zero or one entry return at once, so no extension is looked up for them.
   */
  public void sortWorkInstructionsByQuayCraneSortExtension(@NotNull List<WorkInstruction> inOutWorkInstructions, @NotNull IEcn4Context inContext) {
    if (inOutWorkInstructions.size() <= 1) {
      return;
    }
    // Sort with the default quay crane unit sorter extension
    final IExtensionManagerRegistry extensionManagerRegistry = inContext.getExtensionManagerRegistry();
    final IExtensionManager<IQuayCraneUnitSorter> quayCraneUnitSortManager = extensionManagerRegistry.getQuayCraneUnitSortManager();
    final IQuayCraneUnitSorter quayCraneUnitSorter = quayCraneUnitSortManager.getDefault(inContext);
    Collections.sort(inOutWorkInstructions, quayCraneUnitSorter);
  }

  /**
   * A discharge at CARRY_READY or CARRY_UNDERWAY with a named current point of work is shown by
   * that name. Every other case returns the from slot, which may be null.
   */
  @Nullable
  public String getQuayPosName(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    PointOfWork pointOfWork = inWorkInstruction.getCurrentPow(inContext);
    WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
    WorkExecutionMoveStage executionMoveStage = workExecution.getMoveStageEnum();
    String powName = pointOfWork != null ? pointOfWork.getName() : "";
    if (WorkInstructionMoveKind.DSCH.equals(workInstructionMoveKind) && (WorkExecutionMoveStage.CARRY_READY.equals(executionMoveStage) || WorkExecutionMoveStage.CARRY_UNDERWAY.equals(executionMoveStage)) && StringUtils.isNotBlank(powName)) {
      // A lone %s yields the point of work name unchanged.
      return String.format("%s", powName);

    }
    return inWorkInstruction.getFromLocSlot();
  }


  /**
   * An empty list gives UNKNOWN and one instruction gives SINGLE. For two, the che is found from
   * the first instruction, ITV before straddle, and checkForTwinWorkInstructions decides; no che
   * gives SINGLE. Three or more give SINGLE.
   */
  @NotNull
  private WorkElementPlanningIntentKind getPlanningIntentKindForNonTandem(@NotNull List<WorkInstruction> inWorkInstructions) {
    if (inWorkInstructions.isEmpty()) {
      LOGGER.error("Tried to identify the work instruction type twin or single returning UNKNOWN. ");
      return WorkElementPlanningIntentKind.UNKNOWN;
    }
    if (inWorkInstructions.size() == 1) {
      return WorkElementPlanningIntentKind.SINGLE;
    } else if (inWorkInstructions.size() == 2) {
      // Only the first instruction's dispatch is used to find the che; the second's dispatch is
      // not consulted.
      Che che = getDispatchedITVthenStraddle(inWorkInstructions.get(0));
      if (che == null) {
        LOGGER.error("Cannot find CHE for the workInstruction: " + inWorkInstructions.get(0).toLogString() + " assuming single planning intent");
        return WorkElementPlanningIntentKind.SINGLE;
      }
      return checkForTwinWorkInstructions(che, inWorkInstructions);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Found that work instructions  %s  and  %s are not twinned ", inWorkInstructions.get(0).toLogString(), inWorkInstructions.get(1).toLogString()));
      }
      return WorkElementPlanningIntentKind.SINGLE;
    }
  }

  /**
   * An ITV work assignment wins outright, and its che is returned whatever its kind, possibly
   * null. Without one, the CHE work assignment's che is returned only when it is a straddle; any
   * other kind, or a missing che, gives null.
   */
  @Nullable
  public Che getDispatchedITVthenStraddle(@NotNull WorkInstruction inWorkInstruction) {
    //First we check the ITV work assignment then the straddle
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
    if (itvWorkAssignment != null) {
      return itvWorkAssignment.getChe();
    }
    final WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
    if (workAssignment == null) {
      return null;
    }
    final Che che = workAssignment.getChe();
    if (che == null) {
      LOGGER.error(String.format("Found %s with null CHE", workAssignment.toErrorString()));
      return null;
    }
    if (!CheKind.STRAD.equals(che.getCheKindEnum())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to calculating planning intent for %s no UTR or Straddle found instead %s", inWorkInstruction.toLogString(), che.toLogString()));
      }
      return null;
    }
    return che;
  }


  /**
   * Get the planning intent from a list of work instructions.
   */
  @NotNull
  public WorkElementPlanningIntentKind getPlanningIntentKind(@NotNull List<WorkInstruction> inWorkInstructions) {
    // Only the first instruction decides the route: a LOAD on an ITV work assignment is judged by
    // its truck's lane, anything else by tandem or twin flags.
    if (inWorkInstructions.isEmpty()) {
      LOGGER.error("Tried to calculate the planning intent based on empty work instructions returning UNKNOWN.");
      return WorkElementPlanningIntentKind.UNKNOWN;
    }
    WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
    WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstruction.getMoveKindEnum();
    final WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
    final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

    // A LOAD without an ITV work assignment goes through the same tandem logic as discharges.
    if (WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind) && itvWorkAssignment != null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Calculating Planning Intent for WI %s based on dispatched truck lane", firstWorkInstruction.toLogString()));
      }
      return getPlanningIntentForLoadOrItvWorkAssignment(itvWorkAssignment, inWorkInstructions);
    }
    return getPlanningIntentKindForNonLoadOrNonItv(inWorkInstructions);
  }

	@NotNull
	private WorkElementPlanningIntentKind getPlanningIntentKindForNonLoadOrNonItv(@NotNull List<WorkInstruction> inWorkInstructions) {
		assert(!inWorkInstructions.isEmpty());
		WorkInstruction firstWI = inWorkInstructions.get(0);
		WorkInstructionMoveKind workInstructionMoveKind = firstWI.getMoveKindEnum();
		WorkElementPlanningIntentKind planningIntentKind;
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Calculating Planning Intent for WI, not dispatched to truck"));
		}
		// Tandem handling applies only to DSCH and LOAD when the first instruction has a tandem
		// flag. When the first instruction sorts after its partner, the side is the inverse of the
		// partner's water-side flag; otherwise it is the first instruction's own flag. One
		// instruction gives a TANDEM kind, two or more a QUAD kind. Example: a single discharge
		// flagged water side with a later partner gives TANDEM_WATERSIDE; one sorting after a
		// water-side partner gives TANDEM_LANDSIDE.
		if((WorkInstructionMoveKind.DSCH.equals(workInstructionMoveKind) || WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind)) && (firstWI.getIsTandemWithNext() || firstWI.getIsTandemWithPrevious())) {
			List<WorkInstruction> partnerWorkInstructions = getPartnerWorkInstructions(inWorkInstructions);
			// With no partners found, isInWiAfterPartner is false and the first instruction's own
			// flag decides.
			boolean isInWiAfterPartner = !partnerWorkInstructions.isEmpty() && isAfter(inWorkInstructions.get(0),partnerWorkInstructions.get(0));//input workInstruction and partner workkinstruction
			// Equal water-side flags are logged as an error, but the intent is still computed from
			// them.
			if(!partnerWorkInstructions.isEmpty() && firstWI.getIsWaterSide().equals(partnerWorkInstructions.get(0).getIsWaterSide())) {
				LOGGER.error(String.format("_isWaterSide flags are equivalent for partner containers %s and %s", firstWI.toLogString(), partnerWorkInstructions.get(0).toLogString()));
			}
			if(inWorkInstructions.size()==1) {
				if(isInWiAfterPartner) {
					planningIntentKind = partnerWorkInstructions.get(0).getIsWaterSide()?WorkElementPlanningIntentKind.TANDEM_LANDSIDE:WorkElementPlanningIntentKind.TANDEM_WATERSIDE;
				} else {
					planningIntentKind = firstWI.getIsWaterSide()?WorkElementPlanningIntentKind.TANDEM_WATERSIDE:WorkElementPlanningIntentKind.TANDEM_LANDSIDE;
				}

			}
			else {
				if(isInWiAfterPartner) {
					planningIntentKind = partnerWorkInstructions.get(0).getIsWaterSide()?WorkElementPlanningIntentKind.QUAD_LANDSIDE:WorkElementPlanningIntentKind.QUAD_WATERSIDE;
				} else {
					planningIntentKind = firstWI.getIsWaterSide()?WorkElementPlanningIntentKind.QUAD_WATERSIDE:WorkElementPlanningIntentKind.QUAD_LANDSIDE;
				}
			}
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Planning intent %s for %s", planningIntentKind, firstWI.toLogString()));
			}
		}
		else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Planning intent for  the workinstruction %s and  workInstructionMoveKind is  %s",firstWI.toLogString(), workInstructionMoveKind));
			}
			planningIntentKind = getPlanningIntentKindForNonTandem(inWorkInstructions);
		}
		return planningIntentKind;
	}


	/**
	 * An empty list gives UNKNOWN and one instruction gives SINGLE. Otherwise only the first two
	 * are read: a TT che needs both twinned for lift, and a straddle needs both twinned for carry,
	 * to give TWIN. Other che kinds always give SINGLE. Example: a straddle with three
	 * instructions whose first two are twinned for carry gives TWIN, whatever the third holds.
	 */
	@NotNull
	public WorkElementPlanningIntentKind checkForTwinWorkInstructions(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {
		WorkElementPlanningIntentKind planningIntentKind;
		if (inWorkInstructions.isEmpty()) {
			LOGGER.warn(String.format("%s is on equipment queue with null WIs %s", inChe.toLogString(), inWorkInstructions));
			planningIntentKind = WorkElementPlanningIntentKind.UNKNOWN;
		} else if(inWorkInstructions.size() == 1){
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(" Found number %s of workInstructions for the che %s ",inWorkInstructions.size(), inChe.toLogString()));
			}
			planningIntentKind = WorkElementPlanningIntentKind.SINGLE;
		}
		else {
			WorkInstruction firstWI = inWorkInstructions.get(0);
			WorkInstruction secondWI = inWorkInstructions.get(1);
			// TT kinds are tested on the raw che kind, straddles on the enum form.
			if(CheKind.isTT(inChe.getCheKind())) {
				if(firstWI.isTwinnedForLift() && secondWI.isTwinnedForLift()) {
					planningIntentKind=WorkElementPlanningIntentKind.TWIN;
				}
				else {
					LOGGER.warn(String.format("For %s %s %s twinned for lift : %s %s twinned for lift assuming SINGLE",inChe.toLogString(),firstWI.toLogString(),(firstWI.isTwinnedForLift()?"is":"is not"),secondWI.toLogString(),(secondWI.isTwinnedForLift()?"is":"is not")));
					planningIntentKind=WorkElementPlanningIntentKind.SINGLE;
				}
			} else { //Look for twin flag for straddels
				final CheKind cheKind = inChe.getCheKindEnum();
				if(CheKind.STRAD.equals(cheKind)) {
					if(firstWI.isTwinnedForCarry() && secondWI.isTwinnedForCarry()) {
						planningIntentKind=WorkElementPlanningIntentKind.TWIN;
					}
					else {
						LOGGER.warn(String.format("For %s %s %s twinned for carry : %s %s twinned for carry assuming SINGLE",inChe.toLogString(),firstWI.toLogString(),(firstWI.isTwinnedForCarry()?"is":"is not"),secondWI.toLogString(),(secondWI.isTwinnedForCarry()?"is":"is not")));
						planningIntentKind=WorkElementPlanningIntentKind.SINGLE;
					}
				} else {
					planningIntentKind=WorkElementPlanningIntentKind.SINGLE;
				}
			}
		}
		return (planningIntentKind);
	}

	/**
	 * No instructions gives SINGLE. One instruction gives SINGLE without the twin check; more go
	 * through checkForTwinWorkInstructions for the assignment's che. An UNKNOWN lane returns that
	 * result as is; any other lane is mapped by getPlanningIntentFromLane. The assignment's che
	 * must be present, and its lane is expected non-null, as the assert states.
	 */
	@NotNull
	private WorkElementPlanningIntentKind getPlanningIntentForLoadOrItvWorkAssignment(@NotNull WorkAssignment inWA, List<WorkInstruction> inWorkInstructions) {
		final int inNumberOfWis = inWorkInstructions.size();
		if(inNumberOfWis == 0) {
			return WorkElementPlanningIntentKind.SINGLE;
		}
		Che carryChe = inWA.getChe();
		CheLane cheLane  = carryChe.getCheLaneEnum();
		assert(cheLane!=null);
		WorkElementPlanningIntentKind planningIntentKind;
		//If the list of WIs contains 1 workinstructions, its not a twin
		WorkElementPlanningIntentKind initialplanningIntentKind = (inNumberOfWis == 1) ? WorkElementPlanningIntentKind.SINGLE: checkForTwinWorkInstructions(carryChe, inWorkInstructions);
		if(CheLane.UNKNOWN.equals(cheLane)) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Planning intent %s for WI, dispatched to %s because CHE Lane is unknown", initialplanningIntentKind, carryChe.toLogString()));
			}
			return initialplanningIntentKind;
		}
		planningIntentKind = getPlanningIntentFromLane(cheLane,initialplanningIntentKind);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Planning intent for WI, dispatched to %s set to %s because truck %s had Che Lane %s", carryChe.toLogString(),planningIntentKind, carryChe.toLogString(),cheLane.toDisplayString()));
		}
		return planningIntentKind;
	}

	/**
	 * Non-twin results become TANDEM_LANDSIDE or TANDEM_WATERSIDE on those lanes, and SINGLE on
	 * any other. TWIN becomes QUAD_LANDSIDE or QUAD_WATERSIDE, or stays TWIN. Example: a SINGLE on
	 * a landside truck returns TANDEM_LANDSIDE, and a TWIN on a waterside truck returns
	 * QUAD_WATERSIDE.
	 */
	private WorkElementPlanningIntentKind getPlanningIntentFromLane(CheLane inCheLane, WorkElementPlanningIntentKind inInitialplanningIntentKind) {
		if(!WorkElementPlanningIntentKind.TWIN.equals(inInitialplanningIntentKind)) {
			if(CheLane.LANDSIDE.equals(inCheLane)) {
				return(WorkElementPlanningIntentKind.TANDEM_LANDSIDE);
			}
			if(CheLane.WATERSIDE.equals(inCheLane)) {
				return(WorkElementPlanningIntentKind.TANDEM_WATERSIDE);
			}
			return(WorkElementPlanningIntentKind.SINGLE);
		}
		if(CheLane.LANDSIDE.equals(inCheLane)) {
			return(WorkElementPlanningIntentKind.QUAD_LANDSIDE);
		}
		if(CheLane.WATERSIDE.equals(inCheLane)) {
			return(WorkElementPlanningIntentKind.QUAD_WATERSIDE);
		}
		return(WorkElementPlanningIntentKind.TWIN);

	}

	/**
	 * Get the from or to position, location type, reference id and basic length for the given Work Instruction
	 */
	public QuadrupleValue<String, Character, String, EquipBasicLengthEnum> getSlotAndLocType(@NotNull WorkInstruction inWorkInstruction, @NotNull XmlRdtPositionFormatType inPosition) {

		// Builds the tuple (slot, loc type, reference id, basic length) for the from side or the
		// to side. A missing unit gives ("", ' ', "", null), and a non-container unit goes to
		// getTbdUnitSlotAndLocType. The yard model and the container length are read in separate
		// read actions; the yard code is null when no model is present.
		AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
			@Override
			protected void run(ActionResult<IXpsYardModel> inResult) {
				inResult.setResultValue(_context.getStorageIndexManager().getYardModel());
				}
		};
		IXpsYardModel xpsYardModel = action.execute().getResultValue();
		final String yardCode = xpsYardModel!=null?xpsYardModel.getYardCode():null;
		IUnit unit = inWorkInstruction.getUnit();
		if(unit == null) {
			LOGGER.error(String.format("%s has no valid unit returning blank position",inWorkInstruction.toErrorString()));
			return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>("", ' ' , "", null);
		}
		// Units that are not containers are routed to the TbdUnit variant, together with the yard
		// code read above.
		if(!unit.isAContainer()) {
			return getTbdUnitSlotAndLocType(inPosition,inWorkInstruction, yardCode, _context);
		}
		final Container container = (Container) unit;
		AbstractAction<EquipBasicLengthEnum> eqAction = new AbstractReadAction<EquipBasicLengthEnum>(_context) {
			@Override
			protected void run(ActionResult<EquipBasicLengthEnum> inResult) {
				inResult.setResultValue(container.getNominalLength(_context).getBasicLength());
				}
		};
		EquipBasicLengthEnum nominalLength = eqAction.execute().getResultValue();
		// A null length from the action falls back to BASIC20, so reference ids always carry a
		// length.
		final EquipBasicLengthEnum basicLength = nominalLength!=null?nominalLength:EquipBasicLengthEnum.BASIC20;
		PositionHandler positionHandler=new PositionHandler(_context);

		// The from side is the position before this move: the container's previous active
		// instruction, or the container itself. The cast requires both of those to be
		// IPositionable.
		IPositionable fromPositionable = (IPositionable) getFromPositionable(container,inWorkInstruction,_context);
		EcOperations ecOperations = new EcOperations(_context);
		final CarHandler carHandler = new CarHandler(_context);
		if(XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition)) { //for lold the from position should be the current position of the truck
			// While the instruction is carry underway on a TT che, the from side is that che: its
			// short name, the CHE loc type, and a reference id built on the yard code, or on an
			// empty string when there is no yard model.
			final Che itv = getCarryingITV(inWorkInstruction);
			if (itv != null) {
				String refID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_CHE,(yardCode!=null?yardCode:""),itv.getShortName(),basicLength);
				return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(itv.getShortName(), AbstractXpsYardBin.LOC_TYPE_CHE, refID, basicLength);
			}
			// An empty length-adjusted from slot gives the blank tuple ("", ' ', "", null).
			String fromPosbyContainerLength = getPPOSbyContainerLength(fromPositionable.getLocType(),fromPositionable.getLocId(),fromPositionable.getLocSlot(), basicLength, _context);
			if(StringUtils.isEmpty(fromPosbyContainerLength)) {
				LOGGER.error(String.format("%s has no valid from-position", inWorkInstruction.toErrorString()));
				return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>("", ' ' , "", null);
			}
			String fromPositionableRefId;
			// Rail car slots get a reference id built on the rail visit. Otherwise a valid yard
			// slot is referenced on the yard code with the YARD loc type, and anything else on the
			// positionable's own loc type and id.
			if(carHandler.isValidRailCarSlot(fromPosbyContainerLength)) {
				fromPositionableRefId = getRailRefId(inPosition, inWorkInstruction,basicLength);
			} else {
				final boolean validFromYardSlot = ecOperations.isValidYardSlotPosition(fromPosbyContainerLength);
				final Character locType = validFromYardSlot?AbstractXpsYardBin.LOC_TYPE_YARD:fromPositionable.getLocType();
				final String locId = validFromYardSlot?yardCode:fromPositionable.getLocId();
				fromPositionableRefId = positionHandler.getPositionRefId(locType,locId,fromPositionable.getLocSlot(),basicLength);
			}
			final String inFromLocation = fromPositionable.getLocSlot();
			final boolean isStraddleGridLocation = (inFromLocation == null) ? false : isStraddleGridBlock(inFromLocation,xpsYardModel);
		 // The from side returns the raw from slot rather than the length-adjusted one checked
		 // above. It reports the TRUCK loc type when the slot lies in the block type that
		 // isStraddleGridBlock tests.
		 return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(inFromLocation, isStraddleGridLocation ? AbstractXpsYardBin.LOC_TYPE_TRUCK : fromPositionable.getLocType(),fromPositionableRefId,basicLength);

		}
		//This is for the to-position
		String toLocSlot =inWorkInstruction.getLocSlot();
		// The to side returns the length-adjusted slot from getPPOSbyContainerLength together with
		// the instruction's own loc type. An empty planned slot or an empty adjusted slot gives
		// the blank tuple.
		String toPosbyContainerLength = getPPOSbyContainerLength(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(),inWorkInstruction.getLocSlot(),basicLength,_context);
		if(StringUtils.isEmpty(toLocSlot) || StringUtils.isEmpty(toPosbyContainerLength)) {
			LOGGER.error(String.format("%s has no valid to-position",inWorkInstruction.toErrorString()));
			return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>("", ' ' , "", null);
		}
		String refID ;
		// Unlike the from side, the rail and yard tests here use the raw planned slot, not the
		// adjusted one.
		if(carHandler.isValidRailCarSlot(toLocSlot)) {
			refID = getRailRefId(inPosition, inWorkInstruction,basicLength);
		} else {
			final boolean validToYardSlot = ecOperations.isValidYardSlotPosition(toLocSlot);
			final Character locType = validToYardSlot?AbstractXpsYardBin.LOC_TYPE_YARD:inWorkInstruction.getLocType();
			final String locId = validToYardSlot?yardCode:inWorkInstruction.getLocId();
			refID = positionHandler.getPositionRefId(locType,locId,inWorkInstruction.getLocSlot(),basicLength);
		}
		return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(toPosbyContainerLength, inWorkInstruction.getLocType(), refID,basicLength);
	}

	/**
	 * Looks up the underlying block for the given fromPosition and checks if the block type is STRADDLE_EXCHANAGE_GRID or not
	 * Returns True if block type is STRADDLE_EXCHANAGE_GRID else not
	 */
	private Boolean isStraddleGridBlock(String inFromPosition, @Nullable IXpsYardModel inXpsYardModel) {

			// A missing yard model, bin or block each give false, so the caller then reports the
			// positionable's loc type unchanged.
			if(inXpsYardModel == null) {
				LOGGER.error(String.format("There is some issue in retrieving the XpsYardmodel, while trying to identify  whether the %s location is a Straddle Exchange Grid",inFromPosition));
				return false;
			}
			// Slot to bin to block; a slot with no bin, or a bin with no block, is never that
			// block type.
			IXpsYardBin fromBin    = inXpsYardModel.getBinFromSlot(inFromPosition);
			IXpsYardBlock fromBlock = ((fromBin!=null)?fromBin.getBlock():null);

			// block type 18 is the straddle exchange grid
			if(fromBlock!=null && 18 == fromBlock.getBlockType()) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("The Yard Location  >%s< is a Straddle Exchange Grid",inFromPosition));
				}
				return true;
			}
			return false;

	}

	/**
	 * Get a reference Id based on the rail position, using the rail visit of the car.
	 */
	public String getRailRefId(@NotNull XmlRdtPositionFormatType inPositionFormatType, @NotNull WorkInstruction  inWorkInstruction,  EquipBasicLengthEnum inBasicLength) {

		PositionHandler positionHandler = new PositionHandler(_context);
		WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();

		final String railVisit ;
		final CarHandler carHandler = new CarHandler(_context);
		// CarHandler finds the rail car for the instruction; a missing car leaves the rail visit
		// empty.
		final Car railCar = carHandler.getCarDetails(inWorkInstruction);
		String refID;
		if(railCar == null) {
			railVisit = "";
			LOGGER.error(String.format("No rail car found for work instruction >%s<",inWorkInstruction.toLogString()));
		} else {
			// For a rail discharge the inbound train is preferred, with the outbound used when it
			// is empty; for a rail load the preference is reversed. Other move kinds leave the
			// visit empty. After the error is logged, the reference id is still built from the
			// empty visit.
			if(WorkInstructionMoveKind.RDSC.equals(moveKindEnum)) {
				railVisit =  StringUtils.isEmpty(railCar.getInTrain())?railCar.getOutTrain():railCar.getInTrain();
			} else if(WorkInstructionMoveKind.RLOD.equals(moveKindEnum)) {
				railVisit =  StringUtils.isEmpty(railCar.getOutTrain())?railCar.getInTrain():railCar.getOutTrain();
			} else {
				railVisit = "";
				LOGGER.error(String.format("Cannot determine rail visit from non-rail move %s",inWorkInstruction.toLogString()));
			}
		}
		if(StringUtils.isEmpty(railVisit)) {
			LOGGER.error(String.format("No rail visit found for car >%s< work instruction >%s<",railCar==null?"unknown rail car":railCar.getCarId(),inWorkInstruction.toLogString()));
		}
		// The slot follows the format type: the from slot for FROM_POSITION, the planned slot for
		// anything else.
		String railSlot = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormatType) ? inWorkInstruction.getFromLocSlot() : inWorkInstruction.getLocSlot();
		refID = positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_RAIL, railVisit, railSlot,inBasicLength);
		if(LOGGER.isDebugEnabled()) {
			String railCarGkey = railCar!=null?railCar.getKey().toString():"unknown gkey";
			LOGGER.debug(String.format(
					"Get rail ref Id >%s< from PPOS" +
					" >%s< [type = %s] using [Rail car = %s] [car gkey = %s]" +
					" [IB = %s] [OB = %s]",
					refID, railSlot, inPositionFormatType.toString(),
					railCar!=null?railCar.getCarId():"unknown railcar", railCarGkey,
					railCar!=null?railCar.getInTrain():"unknown IB train", railCar!=null?railCar.getOutTrain():"unknown OB train"));
		}
		return refID;
	}
	/**
	 * Walks the container's active instructions in the order that method returns, and gives back
	 * the instruction immediately before the input, compared by key. When the input is first or
	 * absent, the container itself is returned. Example: list [W1, W2, W3] with input W3 gives W2;
	 * input W1 gives the container.
	 */
	@NotNull
	public static IDomainObject getFromPositionable(@NotNull IUnit inContainer, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
		final List<WorkInstruction> containerWorkInstructions = inContainer.getActiveWorkInstructionsByMoveStageAndMoveNumber(inContext);
		WorkInstruction previousWorkInstruction =null;
		for(WorkInstruction containerWorkInstruction:containerWorkInstructions) {
			// A match needs a previous entry, so an input in first position falls through the loop
			// and the container is returned.
			if(containerWorkInstruction.equalsByKey(inWorkInstruction) && previousWorkInstruction!=null) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Found Previous Positionable %s from %s",previousWorkInstruction.toLogString(), inWorkInstruction.toLogString()));
				}
				return previousWorkInstruction;
			}
			previousWorkInstruction= containerWorkInstruction;
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Unable to find a previous Positionable for %s",inWorkInstruction.toLogString()));
		}
		return inContainer;
	}

    /**
     * TbdUnit instructions get BASIC20 in every branch. The from side is the TbdUnit's own slot
     * and loc type, referenced on the yard code, with the slot set to null when it is blank or
     * equals the yard code. With no yard code the reference id is an empty string. The to side
     * uses the instruction's planned location.
     */
    private static QuadrupleValue<String, Character, String, EquipBasicLengthEnum> getTbdUnitSlotAndLocType(@NotNull final XmlRdtPositionFormatType inPosition, @NotNull WorkInstruction inWorkInstruction, @Nullable String inYardCode, @NotNull IEcn4Context inContext) {
        PositionHandler positionHandler = new PositionHandler(inContext);
        if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition)) {
            TbdUnit tbdUnit = inWorkInstruction.getTbd();
            String tbduYardPosition = tbdUnit.getLocSlot(inContext);
            String refID = (inYardCode != null) ?
                    positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, inYardCode, inYardCode.equals(tbduYardPosition) ? null : (StringUtils.isNotBlank(tbduYardPosition) ? tbduYardPosition : null), EquipBasicLengthEnum.BASIC20) :
                    "";
            return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(tbdUnit.getLocSlot(inContext), tbdUnit.getLocType(), refID, EquipBasicLengthEnum.BASIC20);
        }

        String refID = positionHandler.getPositionRefId(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(), inWorkInstruction.getLocSlot(), EquipBasicLengthEnum.BASIC20);
        return new QuadrupleValue<String, Character, String, EquipBasicLengthEnum>(inWorkInstruction.getLocSlot(), inWorkInstruction.getLocType(), refID, EquipBasicLengthEnum.BASIC20);
    }

    /**
     * Lookup the slot for actual container length
     *
     * @param inLocType The locType of the PPOS
     * @param inLocId The locId of the PPOS
     * @param inLocSlot The slot from yard bins corresponding to the position
     * @param inBasicLengthEnum The actual length of the container at the position
     * @return Long form placement slot
     */
    @Nullable
    public static String getPPOSbyContainerLength(@Nullable final Character inLocType, @Nullable final String inLocId, @Nullable final String inLocSlot, @NotNull final EquipBasicLengthEnum inBasicLengthEnum, @NotNull final IEcn4Context inContext) {
        // Truck slots are returned unchanged, without a yard model lookup. Any other slot is
        // converted to a reference id for the given length and back to a slot name, so the result
        // is the slot that reference id resolves to for that length. A missing yard model, an
        // unknown bin or an unresolvable reference id each return the input slot.
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Truck locid uses only the inLocSlot return PPOS as %s", inLocSlot));
            }
            return inLocSlot;
        }
        //Look up the yard model of our yard
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(inContext) {
            protected void run(ActionResult<IXpsYardModel> inResult) { inResult.setResultValue(inContext.getStorageIndexManager().getYardModel()); }
        };
        IXpsYardModel xpsYardModel = action.execute().getResultValue();
        if (xpsYardModel == null) {
            LOGGER.error(String.format("Yard Model not present using inLocSlot: %s for PPOS", inLocSlot));
            return inLocSlot;
        }

        //Get our bin and then the position refid for the actual container length
        String binName = StorageIndex.getBinNameForSlot(inLocSlot);
        IXpsYardBin bin = xpsYardModel.getBin(binName);
        if (bin == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Could not find valid bin for %s:%s assuming %s for PPOS", inLocType, inLocSlot, inLocSlot));
            }
            return inLocSlot;
        }
        PositionHandler handler = new PositionHandler(inContext);
        String positionableRefId = handler.getPositionRefId(inLocType, inLocId,  inLocSlot, inBasicLengthEnum);
        String slotNameByRefID = handler.getSlotNameByRefID(positionableRefId);
        if (slotNameByRefID == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Slot name by refid null for %s assuming PPOS %s", positionableRefId, inLocSlot));
            }
            return inLocSlot;
        } else {
            return slotNameByRefID;
        }
    }

    /**
     * We make use of an assumption here that a list of unit moves exist which have the same move direction and
     * whose target slot is perpendicular to the specified move direction. Thus if the move direction is front to rear,
     * all target slots are perpendicular to a line going from the cab to the rear of the CARMG. To return, all these
     * moves will therefore must face the same direction from an end.
     * So if the move direction is front to rear, the list is either sorted by ascending or descending slot. So we can look
     * through each work instruction and determine how perpendicular it is to the line from cab to rear of carmg or visa-versa.
     * We can then advance the position of the carriage as accordingly. As soon as its a match we don't need to process
     * any more move notices and just return this move notices offset.
     *
     * @param inWorkInstructions  List of work instructions to be processed
     * @param inWorkInstruction   Target work instruction
     * @return                    Slot offset from cab
     */
    public int getSlotOffsetFromCab(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final WorkInstruction inWorkInstruction) {
        // For moves toward the CARMG block, the offset comes from the container's slot on the
        // carriage via XmlRdtJposType; a missing unit or a TbdUnit gives 0. For any other
        // direction the offset is the target's index in the list, matched by key, with 0 and an
        // error when it is absent. Example: target C in [A, B, C] gives 2.
        CARMGHandler carmgHandler = new CARMGHandler(_context);
        CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(inWorkInstructions);
        if (CarmgDirectionKind.ToCARMGBlock.equals(carmgDirectionKind)) {
            IUnit unit = inWorkInstruction.getUnit();
            if (unit == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Can not get the slot offset from cab because %s points to null unit", inWorkInstruction.toLogString()));
                }
                return 0;
            }
            if (!unit.isAContainer()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Can not get the slot offset from cab because %s is a TBD unit and not a container", unit.toLogString()));
                }
                return 0;
            }
            Container container = (Container)unit;
            ContainerPosition containerPosition = container.getContainerPosition();
            final long locSlotOnCarriage = containerPosition.getLocSlotOnCarriage();
            int slotOffset = XmlRdtJposType.getSlotOffsetFromLocSlotOnCarriage(locSlotOnCarriage);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has locslotOnCarriage %d which corresponds to slot offset %d for %s", inWorkInstruction.toLogString(), locSlotOnCarriage, slotOffset, carmgDirectionKind));
            }
            return slotOffset;
        } else {
            // Iterables.indexOf returns -1 when no element matches.
            int positionIndex = Iterables.indexOf(inWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(@Nullable WorkInstruction inCandidate) {
                    return inWorkInstruction.equalsByKey(inCandidate);
                }
            });
            if (positionIndex == -1) {
                LOGGER.error(String.format("Could not find the wi Position of %s in %s - assume 0", inWorkInstruction.toLogString(), Ecn4Util.concatenateLogStrings(inWorkInstructions)));
                return 0;
            }
            return positionIndex;
        }
    }

	/**
	 * Returns a PPOS dependent on the InWorkInstructions Container and WIType
	 * Vessel positions are not referenced directly but instead the related crane lane position
	 * follows the convention <crane>-<lane>
	 *
	 * @param inWorkInstruction The WorkInstruction containing the Equipment information to determine the replacement PPOS
	 * @param inSlot The PPOS as determined by the SI slot
	 * @param inLocType The locType as determined by the SI slot
	 * @param inContext Context
	 * @return The physical place of the WI based on the Containers locId, locType and locSlot
	 */
	@Nullable
	public static String getPPOS(@NotNull final WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @NotNull IEcn4Context inContext) {
        // Asks for the crane lane and tier form and lets the slot's own loc type decide the area
        // type.
        return getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, null, true, inContext);
	}

    /**
     *
     * @param inWorkInstruction work instruction
     * @param inSlot slot
     * @param inLocType loc type
     * @param inAreaType null or an area to override the util results in.  The inAreaType usage arrives out of the straddle truck.
     * @param inContext context
     * @return PPOS gripper supplying area type where appropriate
     */
    @Nullable
    public static String getPPOsSupplyingAreaType(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @Nullable AreaType inAreaType, @NotNull IEcn4Context inContext) {
		// Same as getPPOS, but the caller may override the area type used for yard slots.
		return getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, inAreaType, true, inContext);
	}

	@Nullable
	public static String getPPOsWithoutCraneLane(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @Nullable AreaType inAreaType, @NotNull IEcn4Context inContext) {
		// Same as the area type variant, but without the crane lane and tier, so vessel slots come
		// back as the crane name alone.
		return getPPOsSupplyingAreaType(inWorkInstruction, inSlot, inLocType, inAreaType, false, inContext);
	}

	@Nullable
	private static String getPPOsSupplyingAreaType(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, @Nullable AreaType inAreaType, boolean inIsCraneLaneAndTierRequired, @NotNull IEcn4Context inContext) {
        // Vessel slots become crane positions. Yard slots become their bin name, dropping the
        // tier, when the area type is in the wheeled yard areas; the override is used when given,
        // otherwise the type derived from the slot. A blank bin name keeps the slot. Every other
        // case returns the slot unchanged, null included.
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            return buildVesselCranePosition(inWorkInstruction, inSlot, inLocType, inIsCraneLaneAndTierRequired, inContext);

        } else if (inSlot != null && AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
            //If the desired area type for sending to the handheld and relevant areas by storage then we strip the tier in either same lane or tier cases
            AreaType straddleTruckAreaType = inAreaType != null ? inAreaType : AreaType.forLocType(inLocType, inSlot, inContext);
            if (AbstractXmlRdtFormHandler.ALL_YARD_WHEELED_AREAS.contains(straddleTruckAreaType)) {
                String binName = XpsYardModel.getBinNameForSlot(inSlot);
                if (StringUtils.isNotBlank(binName)) {
                    if (LOGGER.isTraceEnabled() && !inSlot.equals(binName)) {
                        LOGGER.trace(String.format("Stripped the tier from %s to %s", inSlot, binName));
                    }
                    return binName;
                }
            }
        }
        return inSlot;
    }

    @NotNull
    private static String buildVesselCranePosition(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot, @Nullable Character inLocType, boolean inIsCraneLaneAndTierRequired, @NotNull IEcn4Context inContext) {
        // The crane is the point of work name obtained through getStraddleTruckArea; an empty name
        // is logged. With a crane lane present and requested, the lane follows a dash and a
        // non-zero tier follows a dot. Example: crane Q7, lane 3 and tier 2 give Q7-3.2; tier 0 or
        // null gives Q7-3; no lane gives Q7.
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        final String crane = workInstructionHandler.getStraddleTruckArea(inWorkInstruction, inSlot, inLocType);
        if (crane.isEmpty()) {
            LOGGER.error(String.format("Could not find the crane for %s probably because it does not have a POW", inWorkInstruction.toErrorString()));
        }
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        final Long craneLane = workExecution.getCraneLane();

        //If there is a crane lane and the crane lane is required
        if (craneLane != null && inIsCraneLaneAndTierRequired) {
            final StringBuilder pposString = new StringBuilder(crane);
            pposString.append("-").append(craneLane);
            final Long laneTier = workExecution.getCraneLaneTier();
            // A tier of 0 is handled like a missing tier.
            if (laneTier != null && laneTier != 0L) {
                pposString.append(".").append(laneTier);
            }
            return pposString.toString();
        } else {
            return crane;
        }
    }

	/**
	 * Returns a vessel PPOS dependent on the InWorkInstructions Container and WIType
	 *
	 * @param inWorkInstruction The WorkInstruction containing the Equipment information to determine the replacement PPOS
	 * @param inSlot The PPOS as determined by the SI slot
	 * @param inLocType The locType as determined by the SI slot
	 *
	 * @return The physical place of the WI based on the Containers locId, locType and locSlot
	 */
	@Nullable
	public static String getVesselPPOS(@NotNull final WorkInstruction inWorkInstruction, @Nullable final String inSlot, final @Nullable Character inLocType) {
        // Vessel slots are prefixed with a loc id and a dash: a LOAD uses the instruction's loc
        // id, a DSCH the container's. Example: loc id V1 and slot 120304 give V1-120304. Other
        // move kinds and other loc types return the slot unchanged.
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            if (WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum())) {
                //Outbound vessel
                return inWorkInstruction.getLocId() + "-" + inSlot;
            } else if (WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())) {
                //Inbound vessel
                return inWorkInstruction.getContainer().getLocId() + "-" + inSlot;
            }
        }
        return inSlot;
    }

    /**
     * Given a work instruction this method will return the relevant position by fetching the position identifier string
     *
     * The position format determines which part of the containers position to return
     * @param inWorkInstruction     Work instruction to be considered
     * @param inPositionFormat      Position format for the xml output
     *
     * @return Returns the position identifier required for performing some function against this work instruction
     */
    @NotNull
    public String getPositionableRefId(@NotNull WorkInstruction inWorkInstruction, @NotNull final XmlRdtPositionFormatType inPositionFormat) {
        // Works like the reference id part of getSlotAndLocType, with simpler inputs. For a
        // container, the from side is the carrying TT che when there is one and a yard model
        // exists; otherwise it is the container's current location, not the previous instruction.
        // The basic length defaults to BASIC20.
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            protected void run(ActionResult<IXpsYardModel> inResult) { inResult.setResultValue(_context.getStorageIndexManager().getYardModel()); }
        };
        IXpsYardModel xpsYardModel = action.execute().getResultValue();

        PositionHandler positionHandler = new PositionHandler(_context);
        // Container instructions build their id from the carrying che, the container or the
        // planned location; others go to the TbdUnit branch below.
        final Container container = inWorkInstruction.getContainer();
        if (container != null) {
            AbstractAction<EquipBasicLengthEnum> eqAction = new AbstractReadAction<EquipBasicLengthEnum>(_context) {
                protected void run(ActionResult<EquipBasicLengthEnum> inResult) { inResult.setResultValue(container.getNominalLength(_context).getBasicLength()); }
            };
            EquipBasicLengthEnum nominalLength = eqAction.execute().getResultValue();
            EquipBasicLengthEnum basicLength = nominalLength != null ? nominalLength : EquipBasicLengthEnum.BASIC20;

            if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormat)) {
                // A carrying TT che replaces the container's location only when a yard model
                // exists to supply the yard code.
                Che itv = getCarryingITV(inWorkInstruction);

                if (itv != null && xpsYardModel != null) {
                    return positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_CHE, xpsYardModel.getYardCode(), itv.getShortName(), basicLength);
                } else {
                    return positionHandler.getPositionRefId(container.getLocType(), container.getLocId(), container.getLocSlot(), basicLength);
                }
            }
            return positionHandler.getPositionRefId(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(), inWorkInstruction.getLocSlot(), basicLength);
        } else {
            // TbdUnit instructions use BASIC20. The from side references the yard code, with a
            // null slot when the unit's slot equals the yard code or is blank. Without a yard
            // model it falls back to the planned location used for the to side.
            final TbdUnit tbdUnit = inWorkInstruction.getTbd();
            if (tbdUnit != null) {
                if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionFormat)) {
                    String tbduYardPosition = tbdUnit.getLocSlot(_context);
                    if (xpsYardModel != null) {
                        String yardCode = xpsYardModel.getYardCode();
                        if (yardCode.equals(tbduYardPosition)) {
                            return positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, yardCode, null, EquipBasicLengthEnum.BASIC20);
                        }
                        return positionHandler.getPositionRefId(AbstractXpsYardBin.LOC_TYPE_YARD, yardCode, StringUtils.isNotBlank(tbduYardPosition) ? tbduYardPosition : null, EquipBasicLengthEnum.BASIC20);
                    }
                }
                return positionHandler.getPositionRefId(inWorkInstruction.getLocType(), inWorkInstruction.getLocId(), inWorkInstruction.getLocSlot(), EquipBasicLengthEnum.BASIC20);
            }
        }

        //If no container or tbd - an error has occurred highlight with the error message
        LOGGER.error(String.format("Trying to create a PPOS for a WI which has neither a container or a tbd unit %s", inWorkInstruction.toErrorString()));
        // An instruction with neither a container nor a TbdUnit still yields a reference id, built
        // from null location fields.
        return positionHandler.getPositionRefId(null, null, null, EquipBasicLengthEnum.BASIC20);

    }

    /**
     * True only for a comparator result of exactly 1; equal or earlier order gives false.
     */
    public boolean isAfter(@NotNull final WorkInstruction inWorkInstruction1, @NotNull final WorkInstruction inWorkInstruction2) {
        int retVal = WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE.compare(inWorkInstruction1, inWorkInstruction2);
        return 1 == retVal;
    }

    /**
     * Given a collection of work instructions from the same queue, find all partner work instructions.  A partner work instruction is defined as a
     * work instruction that is tandem flagged with another work instruction in the same queue.  Since a work instruction can have tandem
     * flags set on both previous and next work instructions, the partner work instruction can be before and/or after.
     * <p/>
     * <p/>
     * Algorithm:
     * 1.  find the end of the work orders since that is the one flagged tandem with the work order before/after.
     * 2.  find if need to look before or after by examining whichever isttandemwithprev/isttandemwithnext is set
     * 3.  collect the work instructions of the same queue in the sequence range beyond the ending one, each of which must have the tandem flag set.
     *
     * @param inWorkInstructions the work order to look for partner work instructions
     * @return the collection of partner work instructions.
     */
    @NotNull
    public List<WorkInstruction> getPartnerWorkInstructions(@NotNull final List<WorkInstruction> inWorkInstructions) {

        if (inWorkInstructions.isEmpty()) {
            LOGGER.error("getPartnerWorkInstructions called for no work instructions");
            return Collections.emptyList();
        }

        // If we are unable to judge the search direction given the work instructions i.e. no tandem flags set then
        // no partner wis are returned.
        SearchDirectionKind directionKind = getSearchDirectionKind(inWorkInstructions);
        if (SearchDirectionKind.SEARCH_UNKNOWN.equals(directionKind)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Search direction could not be found for %s", Ecn4Util.concatenateLogStrings(inWorkInstructions)));
            }
            return Collections.emptyList();
        }
        final WorkInstruction endingWorkInstruction = getEndingWorkInstruction(directionKind, inWorkInstructions);

        // The ending instruction's queue is the only queue whose instructions can be partners.
        final WorkQueue workQueue = endingWorkInstruction.getQueue();
        if (workQueue == null) {
            LOGGER.error(String.format("%s has no queue", endingWorkInstruction.toLogString()));
            return Collections.emptyList();
        }

		//Use the actual sequence number if one exists, else fall back to using the sequence number
        final boolean useActualSequenceNumber = endingWorkInstruction.getActualSequence() != 0L;
        // getEndingWorkInstruction chose the ending instruction by planned sequence, while the
        // window is measured in actual sequence whenever the ending instruction has one.
        final long endingSequenceNumber = useActualSequenceNumber ? endingWorkInstruction.getActualSequence() : endingWorkInstruction.getSequence();
        // The bounds form a window of n sequence numbers beyond the ending instruction. Example
        // SEARCH_UP with sequences 10 and 11: the ending one is 11, the window is 12 to 13, and
        // candidates there need tandem with previous. Example SEARCH_DOWN with 20 and 21: the
        // ending one is 20, lbound 17 and ubound 19, so 18 and 19 qualify if tandem with next.
        final long lbound = endingSequenceNumber - (SearchDirectionKind.SEARCH_DOWN.equals(directionKind) ? inWorkInstructions.size() + 1 : 0);
		final long ubound = lbound + inWorkInstructions.size();
        // Scans every instruction the work-execution indexer holds, so the cost grows with the
        // total count. Any in-window candidate missing its flag is logged and left out.
        List<WorkInstruction> workInstructions = Lists.newArrayList(Iterables.filter(_workInstructionByWorkExecutionIndexer.getAllDomainObjects(), new Predicate<WorkInstruction>() {
            @Override
            public boolean apply(@NotNull WorkInstruction inCandidate) {
                // candidate must be in the same queue as the ending WI
                WorkQueue candidateWorkQueue = inCandidate.getQueue();
                if (candidateWorkQueue != null && candidateWorkQueue.equalsByKey(workQueue)) {
                    long inCandidateSequence = useActualSequenceNumber? inCandidate.getActualSequence() : inCandidate.getSequence();
                    // only WIs in range
                    if (lbound < inCandidateSequence && inCandidateSequence <= ubound) {
                        // if this is a normal tandem pair, then candidate should have the forward tandem direction set.
                        if (SearchDirectionKind.SEARCH_DOWN.equals(directionKind)) {
                            if (!inCandidate.getIsTandemWithNext()) {
                                LOGGER.error(String.format("Cannot find partner WIs for %s Flag tandem with next should be set on %s", Ecn4Util.concatenateLogStrings(inWorkInstructions), inCandidate.toLogString()));
                                return false;
                            }
                            // if this is a tandem with previous pair, then candidate must have the backward direction set
                        } else if (!inCandidate.getIsTandemWithPrevious()) {
                            LOGGER.error(String.format("Cannot find partner WIs for %s  Flag tandem with previous should be set on %s", Ecn4Util.concatenateLogStrings(inWorkInstructions), inCandidate.toLogString()));
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }));

        // partner WIs are returned in sequence order.
        Collections.sort(workInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER);
        return workInstructions;
    }

    /**
     * Given a collection of work orders, find the one at the end of the the sequence numbers for that work orders.
     * If the search direction is up, i.e. the wi sequence number is incremented from orig wi, then the ending wi is the one with the highest
     * sequence number.
     * <p/>
     * If the search direction is down, i.e. the wi sequence number starts at orig wi and finishes at some lower sequence number, then the ending
     * wi is the one with the lowest sequence number.
     *
     * @param inDirectionKind direction to search
     * @param inWorkInstructions the collection of wis that need to be checked
     * @return one of the wis in the collection.
     */
    @NotNull
    private WorkInstruction getEndingWorkInstruction(@NotNull SearchDirectionKind inDirectionKind, @NotNull List<WorkInstruction> inWorkInstructions) {

        // Empty input throws IllegalArgumentException; getPartnerWorkInstructions checks for empty
        // input before calling. With SEARCH_UNKNOWN nothing replaces the first instruction, ties
        // keep the earlier one, and only planned sequence numbers are compared.
        if (inWorkInstructions.isEmpty()) {
            throw new IllegalArgumentException("Cannot find the starting work instruction when there are none");
        }

        WorkInstruction retCandidate = null;
        for (WorkInstruction workInstruction : inWorkInstructions) {

            if (retCandidate == null) {
                // this is the initial work instruction.  Might as well set it.
                retCandidate = workInstruction;

            } else {
                if (SearchDirectionKind.SEARCH_UP.equals(inDirectionKind) && workInstruction.getSequence() > retCandidate.getSequence()) {
                    retCandidate = workInstruction;
                }

                if (SearchDirectionKind.SEARCH_DOWN.equals(inDirectionKind) && workInstruction.getSequence() < retCandidate.getSequence()) {
                    retCandidate = workInstruction;
                }
            }
        }
        return retCandidate;
    }
	
	
	@NotNull
	private SearchDirectionKind getSearchDirectionKind(@NotNull final List<WorkInstruction> inWorkInstructions) {
		// The first instruction that carries exactly one tandem flag decides; instructions with
		// both flags or neither are skipped. Example: [both flags, next only] gives SEARCH_UP.
		for (WorkInstruction workInstruction : inWorkInstructions) {
			boolean tandemWithNext = workInstruction.getIsTandemWithNext();
			boolean tandemWithPrev = workInstruction.getIsTandemWithPrevious();
			if (tandemWithNext && !tandemWithPrev) {
				return SearchDirectionKind.SEARCH_UP;
			}
			if (!tandemWithNext && tandemWithPrev) {
				return SearchDirectionKind.SEARCH_DOWN;
			}
		}
		return SearchDirectionKind.SEARCH_UNKNOWN;
	}

	/**
	 * A LOAD on an ITV work assignment counts as tandem when its truck's lane is known; anything
	 * else counts when the tandem flags give a search direction. An empty list logs an error and
	 * gives false.
	 */
	public boolean isTandem(@NotNull final List<WorkInstruction> inWorkInstructions)
	{
		if(!inWorkInstructions.isEmpty())
		{
			WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
			WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstruction.getMoveKindEnum();
			WorkAssignment wa = firstWorkInstruction.getWorkExecution().getItvWorkAssignment();

			// The lane test reads the truck on the ITV work assignment, so that che must be
			// present.
			if(WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind) && wa != null)
			{
				Che truck = wa.getChe();
				return !CheLane.UNKNOWN.equals(truck.getCheLaneEnum());
			}
			else
				return !SearchDirectionKind.SEARCH_UNKNOWN.equals(getSearchDirectionKind(inWorkInstructions));
		}
		else
			LOGGER.error("IsTandem for empty WI list");
		return false;
	}
	
	/**
	 * Actual sequences are used only when both are non-zero; otherwise the planned ones are used.
	 * Example: actual 5 and 0 fall back to planned 12 and 10, giving 2. The result is a minus b.
	 */
	public long getDifferenceInSequence(@NotNull final WorkInstruction inWIa, @NotNull final WorkInstruction inWIb) {
		long actualSequenceA = inWIa.getActualSequence();
		long actualSequenceB = inWIb.getActualSequence();
		if (actualSequenceA != 0 && actualSequenceB != 0) {
			return actualSequenceA - actualSequenceB;
		}
		else {
			return inWIa.getSequence() - inWIb.getSequence();
		}
	}
	
	/**
	 * Resolves whether the instruction rides FWD, AFT or CENTER on the che. For a straddle at
	 * CARRY_UNDERWAY, and for RMG or RTG at PLANNED or CARRY_UNDERWAY, the position held in the
	 * che's state context wins. Otherwise, when the che holds exactly two instructions including
	 * this one, list order plus the carry flags decide. Failing that, the instruction's own carry
	 * flags decide, then CENTER.
	 */
	public XmlRdtJposType getCheJpos(Che inChe, WorkInstruction inWorkInstruction) {
		if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecutionMoveStage)) {
				XmlRdtJposType payloadJpos = contextJpos(inChe, inWorkInstruction);
				if (payloadJpos != null) {
					return payloadJpos;
				} else {
					// A missing state-context position for a straddle carry is logged, and the
					// two-instruction logic still runs.
					LOGGER.error(String.format(
							"%s was carry underway with %s, JPOS should be in the state context",
							inChe.toErrorString(), inWorkInstruction.toErrorString()));
				}
			}
			// We need to check for twin carries
			CheHandler cheHandler = new CheHandler(_context);
			// The che's current instructions come from CheHandler; the pair logic applies only
			// when exactly two are held.
			List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
			if (cheWorkInstructions.size() == 2) {
				for (WorkInstruction cheWorkInstruction : cheWorkInstructions) {
					if (inWorkInstruction.equalsByKey(cheWorkInstruction)) {
						boolean isFirst = inWorkInstruction.equalsByKey(cheWorkInstructions.get(0));
						WorkInstruction firstWI = cheWorkInstructions.get(0);
						WorkInstruction secondWI = cheWorkInstructions.get(1);
						// Example: che instructions [A, B] with only A flagged twin carry aft. The
						// first test fails, the second holds, so A gets AFT and B gets FWD. With
						// no flags at all, A gets FWD and B AFT by order alone.
						if (firstWI.isTwinCarryFwd() || secondWI.isTwinCarryAft()) {
							// The first should be FWD
							return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
						}
						if (firstWI.isTwinCarryAft() || secondWI.isTwinCarryFwd()) {
							// The first should be AFT
							return isFirst ? XmlRdtJposType.AFT : XmlRdtJposType.FWD;
						}
						// Here the WIs don't have correct flags for the default jpos logic, still it is twin
						// So whichever first 'FWD', last is 'AFT'
						return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
					}
				}
			}
		} else if (TWIN_JOBLIST_CHE_KINDS.contains(inChe.getCheKindEnum())) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
			// RMG and RTG also consult the state context at PLANNED, and nothing is logged when it
			// has no entry.
			if (WorkExecutionMoveStage.PLANNED.equals(workExecutionMoveStage) ||WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecutionMoveStage)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s was planned with %s, JPOS should be in the state context", inChe.toErrorString(), inWorkInstruction.toErrorString()));
				}
				XmlRdtJposType payloadJpos = contextJpos(inChe, inWorkInstruction);
				if (payloadJpos != null) {
					return payloadJpos;
				}
			}
			// We need to check for twin carries
			CheHandler cheHandler = new CheHandler(_context);
			List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
			if (cheWorkInstructions.size() == 2) {
				for (WorkInstruction cheWorkInstruction : cheWorkInstructions) {
					if (inWorkInstruction.equalsByKey(cheWorkInstruction)) {
						boolean isFirst = inWorkInstruction.equalsByKey(cheWorkInstructions.get(0));
						WorkInstruction firstWI = cheWorkInstructions.get(0);
						WorkInstruction secondWI = cheWorkInstructions.get(1);
						if (firstWI.isTwinCarryFwd() || secondWI.isTwinCarryAft()) {
							// The first should be FWD
							return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
						}
						if (firstWI.isTwinCarryAft() || secondWI.isTwinCarryFwd()) {
							// The first should be AFT
							return isFirst ? XmlRdtJposType.AFT : XmlRdtJposType.FWD;
						}
						// Here the WIs don't have correct flags for the default jpos logic, still it is twin
						// So whichever first 'FWD', last is 'AFT'
						return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
					}
				}
			}
		}
		// Not a twin OR the WIs don't have correct flags for the default jpos logic, still it is twin
		if (inWorkInstruction.isTwinCarryFwd()) {
			return XmlRdtJposType.FWD;
		}
		if (inWorkInstruction.isTwinCarryAft()) {
			return XmlRdtJposType.AFT;
		}
		return XmlRdtJposType.CENTER;
	}
	
	/**
	 * Like getCheJpos, but for the put side: only straddles get the two-instruction check, lift
	 * flags replace carry flags, and the state context is not consulted.
	 */
	public XmlRdtJposType getPutCheJpos(Che inChe, WorkInstruction inWorkInstruction) {
		if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
			// We need to check for twins
			CheHandler cheHandler = new CheHandler(_context);
			List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
			if (cheWorkInstructions.size() == 2) {
				for (WorkInstruction cheWorkInstruction : cheWorkInstructions) {
					if (inWorkInstruction.equalsByKey(cheWorkInstruction)) {
						boolean isFirst = inWorkInstruction.equalsByKey(cheWorkInstructions.get(0));
						WorkInstruction firstWI = cheWorkInstructions.get(0);
						WorkInstruction secondWI = cheWorkInstructions.get(1);
						if (firstWI.isTwinLiftFwd() || secondWI.isTwinLiftAft()) {
							// The first should be FWD
							return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
						}
						if (firstWI.isTwinLiftAft() || secondWI.isTwinLiftFwd()) {
							// The first should be AFT
							return isFirst ? XmlRdtJposType.AFT : XmlRdtJposType.FWD;
						}
						// Here the WIs don't have correct flags for the default jpos logic, still it is twin
						// So whichever first 'FWD', last is 'AFT'
						return isFirst ? XmlRdtJposType.FWD : XmlRdtJposType.AFT;
					}
				}
			}
		}
		// Not a twin OR the WIs don't have correct flags for the default jpos logic, still it is twin
		if (inWorkInstruction.isTwinLiftFwd()) {
			return XmlRdtJposType.FWD;
		}
		if (inWorkInstruction.isTwinLiftAft()) {
			return XmlRdtJposType.AFT;
		}
		return XmlRdtJposType.CENTER;
	}
	
	/**
	 * A che without twin lift capability leaves the list untouched. RMG and RTG kinds take the
	 * yard-che path. A straddle appends its carry companion when one is found and not already in
	 * the list, with no position or stage check. Other kinds add nothing.
	 */
	public void addRelatedTwinWorkInstructionstoDispatcher(
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final Che inChe
	) {
		// Twin lift capability is checked first and gates both che kinds below.
		if (!inChe.getTwinLiftCapable()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Twin Lift Capability is not enable for the Che %s.. So Skipping"
								+ "retrieval of Related Twin WorkInstruction %s",
						inChe.toLogString(), inWorkInstruction.toLogString()
				));
			}
			return;
		}
		if (TWIN_JOBLIST_CHE_KINDS.contains(inChe.getCheKindEnum())) {
			addYardCheRelatedTwinWorkInstructiontoDispatcher(inWorkInstructions, inWorkInstruction, inChe);
		}
		else if (CheKind.STRAD.equals(inChe.getCheKindEnum())) {
			// Find the companion Twin Work Instruction (if any)
			WorkInstruction relatedWorkInstruction = getCompanion(inWorkInstruction, TwinType.CARRY);
			// If there is a Twin Companion Work Instruction and it is not already in our List,
			// add it to the end of the list.
			if (relatedWorkInstruction != null && !inWorkInstructions.contains(relatedWorkInstruction)) {
				inWorkInstructions.add(relatedWorkInstruction);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"Successfully retrieved related without checking the container location,"
									+ " Twin companion  workInstruction %s. Adding to %s in dispatch of %s",
							relatedWorkInstruction.toLogString(),
							inWorkInstruction.toLogString(),
							inChe.toLogString()
					));
				}
			}
		}
	}
	
	/**
	 * Appends the companion only when three conditions hold. Both instructions are on the same UTR
	 * that can carry two TEU, or neither is on a UTR. Both share a non-null move stage. Their
	 * positionables are adjacent.
	 */
	public void addYardCheRelatedTwinWorkInstructiontoDispatcher(
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final Che inChe
	) {
		
		WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
		
		// A fresh handler on the same context finds the companion; for moves that are not vessel
		// or rail, that succeeds only through the ITV assignment or the truck visit.
		WorkInstruction relatedWorkInstruction = workInstructionHandler.getTwinCompanionForYardChe(inWorkInstruction);
		
		// && binds tighter than ||, so this returns when there is no companion, or when the pair
		// is neither on the same UTR nor both without a UTR. Example: one instruction on a UTR and
		// the other unassigned returns here.
		if (relatedWorkInstruction == null ||
				!areBothWIsDispatchedToSameUTR(inWorkInstruction,relatedWorkInstruction) &&
						!neitherWIIsDispatchedToUTR(inWorkInstruction,relatedWorkInstruction)
				)
		{
			return;
		}

		else
		{
			WorkExecutionMoveStage fwdWorkInstructionsMoveStage = inWorkInstruction.getWorkExecution().getMoveStageEnum();

			WorkExecutionMoveStage aftWorkInstructionsMoveStage = relatedWorkInstruction.getWorkExecution().getMoveStageEnum();

			RefIDPositionHandler refIDPositionHandler = new RefIDPositionHandler(_context);
			DoubleValue<IPositionable, IPositionable> retVal = getPositionablesBasedOnMoveKind(
					inWorkInstruction,
					relatedWorkInstruction,
					refIDPositionHandler
			);
			IPositionable fwdPositionable = retVal.getFirst();
			IPositionable aftPositionable = retVal.getSecond();

			Container fwdContainer = inWorkInstruction.getContainer();

			Container aftContainer = relatedWorkInstruction.getContainer();

			// The move stages come from the input and its companion; a null stage on the input
			// fails this check.
			if (fwdWorkInstructionsMoveStage != null && fwdWorkInstructionsMoveStage.equals(aftWorkInstructionsMoveStage))
			{
				if (fwdPositionable != null && aftPositionable != null) {
					Boolean isPositionsAreAdjacentForTwinCompatable = refIDPositionHandler.isRefIdsAjacent(fwdPositionable, aftPositionable);
					if (isPositionsAreAdjacentForTwinCompatable) {
						inWorkInstructions.add(relatedWorkInstruction);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format(
									"Also adding %s to %s in dispatch of %s",
									relatedWorkInstruction.toLogString(),
									inWorkInstruction.toLogString(),
									inChe.toLogString()
							));
						}
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format(
									"FWD Container %s And AFT Container %s are twined, Che %s is twin capable, But the positions are not Adjacent For TwinCompatable",
									fwdContainer.toLogString(),
									aftContainer.toLogString(),
									inChe.toLogString()

							));
						}
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						if (fwdPositionable == null) {
							LOGGER.debug(String.format(
									"FWD Container %s, Positionaable value is NULL",
									fwdContainer.toLogString()
							));
						} if (aftPositionable == null) {
							LOGGER.debug(String.format(
									"AFT Container %s, Positionaable value is NULL",
									aftContainer.toLogString()
							));
						}

					}
				}
			}
			else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"FWD container %s work instructions %s move stage %s " +
									"And AFT Container %s work instruction %s move stage %s, Che %s are not equal",
							fwdContainer.toLogString(),
							relatedWorkInstruction.toLogString(),
							fwdWorkInstructionsMoveStage != null ? fwdWorkInstructionsMoveStage.toString(): "NULL",
							aftContainer.toLogString(),
							inWorkInstruction.toLogString(),
							aftWorkInstructionsMoveStage != null ? aftWorkInstructionsMoveStage.toString(): "NULL",
							inChe.toLogString()
					));
				}
			}
		}
	}
	
	/**
	 * Checks whether a single rail discharge move is being dropped onto a chassis
	 * that has no connected ITV at the rail transfer zone.
	 */
	public static boolean isSingleMoveRailDischargeBeingDroppedToNotConnectedChassis(
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@NotNull final String inLocSlot,
			@NotNull final IEcn4Context inContext
	) {
		// Returns true only when all of these hold. There is exactly one instruction, of kind
		// RDSC. Its planned slot resolves to a bin outside a rail transfer zone. Its from slot is
		// a non-blank, valid rail car slot. The drop slot is not a wheeled block outside any
		// transfer zone. A chassis-like unit with a non-blank id sits at the drop slot. No ITV is
		// connected to that chassis at the rail transfer zone. A missing yard model throws
		// IllegalStateException.
		PositionableHandler positionableHandler = new PositionableHandler(inContext);
		ContainerHandler containerHandler = new ContainerHandler(inContext);
		if (inWorkInstructions.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("there are no work instructions for rail discharge");
			}
			return false;
		}
		if (inWorkInstructions.size() > 1) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("there are already more than one Work instructions, not a single move");
			}
			return false;
		}
		WorkInstruction workInstruction = inWorkInstructions.get(0);
		// isOfMoveKind tests the single instruction against RDSC.
		if (!workInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Work instruction %s is not rail discharge", workInstruction.toLogString()));
			}
			return false;
		}
		final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new IllegalStateException("Unable to infer if it is a single ASC move without a yard model");
		}
		IXpsYardBin bin = theYard.getBinFromSlot(workInstruction.getLocSlot());
		TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(workInstruction.getLocSlot());
		// An unresolvable planned slot also makes this false, so it is handled like a plan to the
		// rail transfer zone.
		boolean planIsNotToRailTz = bin != null && !TransferZoneKind.RAIL.equals(transferZoneKind);
		if (!planIsNotToRailTz) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"The work instruction %s is planned to Rail Tz",
						workInstruction.toLogString()
				));
			}
			return false;
		}
		String fromLocSlot = workInstruction.getFromLocSlot();
		if (StringUtils.isBlank(fromLocSlot)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Couldn't find the from loc slot for the work instruction %s",
						workInstruction.toLogString()
				));
			}
			return false;
		}
		// The drop slot passed in is tested here, not the instruction's planned slot.
		if (isDroppedOnWheeledButNotATransferZone(inLocSlot, inContext)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"The work instruction >%s< dropped to >%s< Wheeled But Not-A-TransferZone",
						workInstruction.toLogString(),
						inLocSlot
				));
			}
			return false;
		}
		// Whether the from slot is a rail car slot is judged by PositionableHandler.
		if (!positionableHandler.isValidRailCarSlot(fromLocSlot)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"The from loc slot %s for the work instruction %s is not valid rail car position",
						fromLocSlot,
						workInstruction.toLogString()
				));
			}
			return false;
		}
		Container container = workInstruction.getContainer();
		// Only the chassis-like units at the drop position are of interest
		List<Container> containers = Lists.newArrayList(Iterables.filter(
				containerHandler.resolveContainerFromHeapLocSlot(inContext, inLocSlot),
				new Predicate<Container>() {
					@Override
					public boolean apply(@Nullable final Container inContainer) {
						return inContainer != null && inContainer.isChassisLike();
					}
				}
		));
		if (containers.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"No chassis found associated with the Unit %s for the work instruction %s",
						container.toLogString(),
						workInstruction.toLogString()
				));
			}
			return false;
		}
		// Only the first chassis-like unit at the drop slot is considered.
		Container chassis = containers.get(0);
		String chassisId = chassis != null ? chassis.getEquipmentId() : null;
		if (StringUtils.isBlank(chassisId)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"No chassis found associated with the work instruction %s",
						workInstruction.toLogString()
				));
			}
			return false;
		}
		// ChassisOperations looks for an ITV connected to the chassis and already at the rail
		// transfer zone; finding one means the chassis counts as connected.
		Che connectedItv = ChassisOperations.getConnectedItvToAGivenChassisAlreadyAtRailTz(chassisId, inContext);
		if (connectedItv != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Connected Itv > %s < found for the chassis %s, and %s not being dropped to 'Not Connected' chassis",
						connectedItv.toLogString(),
						chassisId,
						workInstruction.toLogString()
				));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * True only for a wheeled block whose transfer zone kind is NOT_A_TRANSFERZONE.
	 * Preconditions.checkState throws IllegalStateException when the context has no yard model.
	 */
	static boolean isDroppedOnWheeledButNotATransferZone(@NotNull final String inPosition, @NotNull final IEcn4Context inContext) {
		
		final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
		// The transfer zone kind is read before the wheeled test, which resolves the yard model
		// again on its own.
		Preconditions.checkState(theYard != null, "There is no yard model in the context");
		TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inPosition);
		
		if (!isWheeledPosition(inPosition, inContext)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format(">%s< is not a Wheeled block", inPosition));
			}
			return false;
		}
		return TransferZoneKind.NOT_A_TRANSFERZONE == transferZoneKind;
	}

  //--------------------------------------------------------------------------
  @SuppressWarnings("UnusedDeclaration")
  public static boolean isWheeledPosition(@NotNull String inPosition, @NotNull IEcn4Context inContext) {

    // Resolves slot to bin to block and reports the block's wheeled flag. An unknown slot, or a
    // bin without a block, gives false; a missing yard model throws IllegalStateException.
    IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
    Preconditions.checkState(theYard != null, "There is no yard model in the context");

    IXpsYardBin xpsYardBin = theYard.getBinFromSlot(inPosition);
    if (xpsYardBin == null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Yard bin cannot be resolved for location slot >%s<", inPosition));
      }
      return false;
    }
    IXpsYardBlock yardBlock = xpsYardBin.getBlock();
    if (yardBlock == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("No Block found for position >%s<", inPosition));
      }
      return false;
    }

    if (!yardBlock.isWheeled()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format(">%s< is not a Wheeled block", inPosition));
      }
      return false;
    }
    return true;
  }

  @NotNull
  private DoubleValue<IPositionable, IPositionable> getPositionablesBasedOnMoveKind(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inRelatedWorkInstruction,@NotNull RefIDPositionHandler inRefIDPositionHandler)
  {
    // Keeps argument order: the first positionable belongs to the first instruction.
    return new DoubleValue<>(inRefIDPositionHandler.getPositionalByMoveKind(inWorkInstruction), inRefIDPositionHandler.getPositionalByMoveKind(inRelatedWorkInstruction));
  }

  /*
   * Checks whether both work instructions are dispatched to the same UTR, which must be able to carry 2 TEU.
   */
  private boolean areBothWIsDispatchedToSameUTR(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inRelWorkInstruction)
  {
    // Both instructions need ITV work assignments. The first assignment's che must have a maximum
    // TEU of at least 2, and both ches must share a natural key. Example: the same UTR with
    // maximum TEU 1 still gives false.
    WorkAssignment wiItvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
    WorkAssignment relWiItvWorkAssignment = inRelWorkInstruction.getWorkExecution().getItvWorkAssignment();

    if(wiItvWorkAssignment != null && relWiItvWorkAssignment != null)
    {
      /*
                 * For Twin dispatch, the maximum TEU of the UTR needs to be 2
                 */
      final Che dispatchedITV = wiItvWorkAssignment.getChe();
      // Only the first instruction's che is tested for capacity; if the keys match, the second che
      // is the same che.
      final long dispatchedITVMaxTEU = dispatchedITV.getMaximumTeu();
      if (dispatchedITVMaxTEU < 2) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(
              String.format(
                  "For Twin dispatch the dispatched ITV %s has a max TEU of %d therefor %s and %s cannot be placed as twins",
                  dispatchedITV.toLogString(), dispatchedITVMaxTEU, inWorkInstruction.toLogString(), inRelWorkInstruction.toLogString())
          );
        }
        return false;
      }
      CheNaturalKey wiItvWorkAssignmentCheNaturalKey = dispatchedITV.getNaturalKey();
      CheNaturalKey relWiItvWorkAssignmentCheNaturalKey = relWiItvWorkAssignment.getChe().getNaturalKey();
      // Identity is decided by natural key, not by object equality.
      boolean dispatchedToSameUTR = wiItvWorkAssignmentCheNaturalKey.equals(relWiItvWorkAssignmentCheNaturalKey);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Twin Dispatch Case both %s and %s %s to the same UTR %s", inWorkInstruction.toLogString(), inRelWorkInstruction.toLogString(), dispatchedToSameUTR ? "are" : "are NOT", wiItvWorkAssignment.getChe().toLogString()));
      }
      return dispatchedToSameUTR;
    }
    return false;
  }

  /**
   * True only when neither instruction has an ITV work assignment; CHE assignments do not matter
   * here.
   */
  private boolean neitherWIIsDispatchedToUTR(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstruction inRelWorkInstruction)
  {
    WorkAssignment wiItvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
    WorkAssignment relWiItvWorkAssignment = inRelWorkInstruction.getWorkExecution().getItvWorkAssignment();

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("Twin Dispatch Case : neitherWIIsDispatchedToUTR : wiItvWorkAssignment >> %s And relWiItvWorkAssignment >> %s", wiItvWorkAssignment, relWiItvWorkAssignment));
    }
    return wiItvWorkAssignment == null && relWiItvWorkAssignment == null;
  }

  @Nullable
  private XmlRdtJposType contextJpos(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction){
    // Reads the payload map from JPOS to instruction key out of the che's state context, and
    // returns the first JPOS whose key holder equals this instruction's. The result is null when
    // the instruction is not in the payload.
    IStateContext stateContext = XmlRdtHelper.getStateContext(inChe.getNaturalKey(), _context);
    Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> correctedPayload = PayloadSummary.getPayloadWorkInstructionKeys(stateContext);

    for(Map.Entry<XmlRdtJposType, IKeyHolder<WorkInstruction>> entry  : correctedPayload.entrySet()){
      if(inWorkInstruction.getKeyHolder().equals(entry.getValue())){
        return entry.getKey();
      }
    }

    return null;
  }

  /**
   * @return list of work instruction keys
   */
  @Nullable
  public static List<IKeyHolder<WorkInstruction>> getWorkInstructionKeys(@NotNull List<WorkInstruction> inWorkInstructions) {
    // Lists.transform returns a lazy view, so keys are computed on each access and later changes
    // to the input list show through. Null entries map to null keys, and the method never returns
    // null.
    List<IKeyHolder<WorkInstruction>> workInstructionKeys = Lists.transform(inWorkInstructions, new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
      @Nullable
      @Override
      public IKeyHolder<WorkInstruction> apply(@Nullable WorkInstruction inWorkInstruction) {

        if (inWorkInstruction == null) {
          return null;
        }

        return inWorkInstruction.getKeyHolder();
      }
    });
    return workInstructionKeys;
  }

  /**
   * @param inKeys - list of IKeyHolders for work instruction keys
   * @return list of work instructions
   */
  @NotNull
  public List<WorkInstruction> getWorkInstructionsFromNaturalKeys(@NotNull List<IKeyHolder<WorkInstruction>> inKeys) {

    // All or nothing: one unresolved key makes the whole result an empty immutable list, unlike
    // getActiveWorkInstructions, which skips such keys.
    List<WorkInstruction> workInstructions = new ArrayList<>();
    for (IKeyHolder<WorkInstruction> keyHolder : inKeys) {
      WorkInstruction workInstruction = get(keyHolder);

      if (workInstruction == null) {
        return Collections.emptyList();
      }

      workInstructions.add(workInstruction);
    }

    return workInstructions;
  }

  /**
   * Gets the planned rail load work instructions of the given containers
   *
   * @param inContainers - list of containers
   * @return optional list of followup work instructions for the containers
   */
  public Optional<List<WorkInstruction>> getFollowupWorkInstructionsForContainers(@NotNull final List<Container> inContainers) {

    if (inContainers.isEmpty()) {
      LOGGER.error("Couldn't find follow up WIS for containers. Incoming container natural key list is empty");

      return Optional.absent();
    }

    // Reads each container's instructions through getWorkInstructionsByMoveStageAndMoveNumber, not
    // the active variant, and keeps those at PLANNED with move kind RLOD, in container order. The
    // list is replicated inside the action; an empty result becomes absent.
    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> workInstructionList = Lists.newArrayList();

        Predicate<WorkInstruction> railLoadPredicate = new Predicate<WorkInstruction>() {
          @Override
          public boolean apply(@NotNull final WorkInstruction inCandidate) {
            WorkExecution workExecution = inCandidate.getWorkExecution();
            WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
            WorkInstructionMoveKind moveKind = inCandidate.getMoveKindEnum();

            // Both stage and kind must match, so a rail load already past PLANNED is not returned.
            return WorkExecutionMoveStage.PLANNED.equals(moveStage) && WorkInstructionMoveKind.RLOD.equals(moveKind);
          }
        };

        for (Container container : inContainers) {
          workInstructionList.addAll(ImmutableList.copyOf(Iterables.filter(container.getWorkInstructionsByMoveStageAndMoveNumber(_context), railLoadPredicate)));
        }

        if (!workInstructionList.isEmpty() && LOGGER.isDebugEnabled()) {
          LOGGER.debug("Found planned WIs for Rail Load");
        }

        // Replication happens inside the read action, so the list handed back is the one built
        // there.
        inResult.setResultValue(DomainObjectHandler.replicate(workInstructionList, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    // Any exception the action recorded is rethrown here, before the result is used.
    actionResult.throwExceptionIfExists();

    List<WorkInstruction> workInstructions = actionResult.getResultValue();
    if (workInstructions != null && !workInstructions.isEmpty()) {
      return Optional.of(workInstructions);
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Couldn't find followup work instructions for the rail load containers");
    }
    return Optional.absent();
  }

  /**
   * Find a list of planned work instructions whose assigned chassis is the given chassis
   *
   * @param inChassisId - chassis id
   * @return optional list of work instructions that are destined to be completed via given chassis
   */
  public Optional<List<WorkInstruction>> getWorkInstructionsForGivenChassis(@NotNull final String inChassisId) {
    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        // The chassis id must match exactly and the stage must be PLANNED; matches are replicated
        // before the action ends.
        List<WorkInstruction> workInstructionList = _context.getWorkInstructionMapper().getByFilter(new IWorkInstructionFilter() {
          @Override
          public boolean accept(@NotNull WorkInstruction inCandidate) {
            WorkExecution workExecution = inCandidate.getWorkExecution();

            return inChassisId.equals(inCandidate.getAssignedChassId()) &&
                WorkExecutionMoveStage.PLANNED.equals(workExecution.getMoveStageEnum());
          }
        });

        if (!workInstructionList.isEmpty() && LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found work instructions with the WIAC matching the chassis id %s ", inChassisId));
        }

        inResult.setResultValue(DomainObjectHandler.replicate(workInstructionList, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    List<WorkInstruction> workInstructions = actionResult.getResultValue();
    return workInstructions != null && !workInstructions.isEmpty() ?
        Optional.of(workInstructions) : Optional.<List<WorkInstruction>>absent();
  }

  /**
   * To find a list of work instructions that are planned to be completed within the given location - ie, location slot
   *
   * @param inPlannedLocation - planned location to search WorkInstructions for
   * @return optional list of work instructions that are destined be completed at the given planned location
   */
  public Optional<List<WorkInstruction>> getWorkInstructionsForGivenPlannedLocation(@NotNull final String inPlannedLocation) {
    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(ActionResult<List<WorkInstruction>> inResult) {
        // The planned slot must equal the location exactly, and only PLANNED instructions count.
        List<WorkInstruction> workInstructionList = _context.getWorkInstructionMapper().getByFilter(new IWorkInstructionFilter() {
          @Override
          public boolean accept(@NotNull WorkInstruction inCandidate) {
            WorkExecution workExecution = inCandidate.getWorkExecution();

            return inPlannedLocation.equals(inCandidate.getLocSlot()) &&
                WorkExecutionMoveStage.PLANNED.equals(workExecution.getMoveStageEnum());
          }
        });

        if (!workInstructionList.isEmpty() && LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found >%d< work instructions planned to >%s<", workInstructionList.size(), inPlannedLocation));
        }

        inResult.setResultValue(DomainObjectHandler.replicate(workInstructionList, 0));
      }
    };

    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();

    List<WorkInstruction> workInstructions = actionResult.getResultValue();
    return workInstructions != null && !workInstructions.isEmpty() ?
        Optional.of(workInstructions) : Optional.<List<WorkInstruction>>absent();
  }

  /**
   * Unlike rollbackMoveStage, the new stage is written back through the work execution mapper
   * right away.
   */
  public void setComplete(@NotNull WorkInstruction inWorkInstruction) {

    IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();

    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
    workExecutionMapper.update(workExecution);
  }

  /**
   * Resolves the yard shift target reference as a work instruction key. A null reference is warned
   * about and gives null; an unresolved key also gives null.
   */
  @Nullable
  public WorkInstruction getTargetWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {

    WorkExecution weA = inWorkInstruction.getWorkExecution();
    Long targetRef = weA.getYardShiftTarget();
    if (targetRef == null) {
      LOGGER.warn(String.format("No target WorkInstruction for SHIFT %s", inWorkInstruction.toLogString()));
      return null;
    }
    // The target reference is wrapped as a work instruction key and resolved through get.
    IKeyHolder<WorkInstruction> yardShiftTargetAKeyHolder = WorkInstructionKeyHolder.get(targetRef);
    return get(yardShiftTargetAKeyHolder);
  }

  /**
   * Keeps input order, drops null entries and instructions without a container, and returns an
   * immutable copy.
   */
  @NotNull
  public List<Container> getContainers(@NotNull List<WorkInstruction> inWorkInstructions) {
    List<Container> containers = ImmutableList.copyOf(Iterables.filter(Iterables.transform(inWorkInstructions, new Function<WorkInstruction, Container>() {
      @Override
      public Container apply(@Nullable WorkInstruction inWorkInstruction) {
        if (inWorkInstruction == null) {
          return null;
        }
        return inWorkInstruction.getContainer();
      }
    }), Predicates.<Container>notNull()));

    return containers;
  }

  /**
   * Sets twin executed flags on the work execution from the che positions and the move kind;
   * nothing is persisted here. A non-center put position sets fetch for discharges and put for
   * loads, and takes the other flag from inCompletedAsTwin. A non-center carry position then sets
   * fetch, unless a discharge, and put, unless a load, when each is not already set. Finally
   * carry: straddles need a twin carry flag, other ches an ITV assignment holding two
   * instructions. A missing move kind changes nothing.
   */
  public void setTwinCompletionFlags(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull boolean inCompletedAsTwin) {
    WorkExecution workExecution = inWorkInstruction.getWorkExecution();
    WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
    if(workInstructionMoveKind == null){
      return;
    }

    // Both positions are computed up front: the carry position from getCheJpos and the put
    // position from getPutCheJpos.
    XmlRdtJposType cheJpos = getCheJpos(inChe, inWorkInstruction);
    XmlRdtJposType cheLiftJpos = getPutCheJpos(inChe, inWorkInstruction);

    if (XmlRdtJposType.CENTER != cheLiftJpos) {

      // Example: a discharge with put position FWD, carry position CENTER and inCompletedAsTwin
      // false ends with fetch true and put false.
      if (WorkInstructionMoveKind.DSCH == workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Vessel Discharge move enabling Twin Fetch Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedFetch(true);
        workExecution.setTwinExecutedPut(inCompletedAsTwin);
      } else if (WorkInstructionMoveKind.LOAD == workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Vessel Load move enabling Twin Fetch Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedPut(true);
        workExecution.setTwinExecutedFetch(inCompletedAsTwin);
      }
    }

    if (XmlRdtJposType.CENTER != cheJpos) {
      //This is Twin Fetch from a Yard move. Ignore if Vessel Discharge
      if (!workExecution.getTwinExecutedFetch() && WorkInstructionMoveKind.DSCH != workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Yard move enabling Twin Fetch Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedFetch(true);
      }

      //This is Twin Put for a Yard move. Ignore if Vessel Load
      if (!workExecution.getTwinExecutedPut() && WorkInstructionMoveKind.LOAD != workInstructionMoveKind) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Yard move enabling Twin Put Flag, %s", inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedPut(true);
      }
    }

    //Straddle Carriers use the twin carry flag when the WI is twin carried fwd or aft
    if (CheKind.isStrad(inChe.getCheKind())) {
      // Straddles decide from the instruction's own carry flags, not from how many instructions
      // the che holds.
      Boolean isTwinEnabled = inWorkInstruction.isTwinCarryAft() || inWorkInstruction.isTwinCarryFwd();
      if (isTwinEnabled) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Straddle Che %s enabling Twin Carry Flag, %s", inChe.toLogString(), inWorkInstruction.toLogString()));
        }
        workExecution.setTwinExecutedCarry(true);
      }
    } else {
      //For Truck Ches, twin carry is set when the ITV work assignment holds two work instructions
      WorkAssignment itvWorkAssignment = inWorkInstruction.getWorkExecution().getItvWorkAssignment();
      if (itvWorkAssignment != null) {
        List<WorkInstruction> workInstructionList = itvWorkAssignment.getAllWorkInstructions(_context);

        // Exactly two instructions on the ITV assignment mark a twin carry; any other count leaves
        // the flag as it was.
        if (workInstructionList.size() == 2) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Truck Che %s enabling Twin Carry Flag, %s", inChe.toLogString(), inWorkInstruction.toLogString()));
          }
          workExecution.setTwinExecutedCarry(true);
        }
      }
    }
  }
}
