/*
 * Keeps a queue of straddle-carrier groups ordered by load sequence, and lets an out-of-sequence
 * carrier swap forward only when strict matching rules allow it. addToQueue checks and filters the
 * incoming group, then places it relative to the first waiting work instruction. It then calls
 * updateQueueIntegrity and pairWithExistingChe, so every insertion is followed by a re-evaluation
 * of the queue. updateQueueIntegrity removes carriers that are not laden straddles, then collects
 * the swappable jobs and the first waiting position and performs roll-over swaps. This happens
 * only when no other work queue or undispatched instruction comes first. Swap approval is layered:
 * the base class check, the QRE_SEQ parameter, sequence order, same work queue, same two-character
 * slot prefix, locks, stow factor, weight tolerance and, for twins, the companion pair.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.constants.CheLane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A queuing strategy for a straddle queue ordered by load sequence.
 */
public class LoadSequenceStraddleQueuingStrategy extends AbstractEquipmentQueuingStrategy {

    /**
     * Does nothing beyond an info-level log line.
     */
    @Override
    public void init() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("initialized LoadSequenceStraddleQueuingStrategy...");
        }
    }

    /**
     * Throws on an empty group, returns early if a member is not a straddle or if filtering
     * empties the group, and throws if the remaining group carries no work instructions.
     */
    @Override
    public void addToQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inEquipmentGroup) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Adding %s to %s ....", Ecn4Util.concatenateLogStrings(inEquipmentGroup), inEquipmentQueue.toLogString()));
        }
        // Rejected before any work, so an empty group never reaches the queue.
        if (inEquipmentGroup.isEmpty()) {
            throw new IllegalArgumentException(String.format("Attempt to add empty equipment group to straddle queue %s", inEquipmentQueue.toString()));
        }
        IEcn4Context inContext = getContext();

        // a single che is prepared before entering the queue
        if (inEquipmentGroup.size() == 1) {
            // Only a lone carrier is pre-processed, and this runs before the straddle and
            // container checks below, so its lane may be set even if it is then filtered out.
            CheHandler cheHandler = new CheHandler(inContext);
            Che che = inEquipmentGroup.get(0);
            preProcessAddingSingleCheToQueue(che, cheHandler.getCheCarriedWorkInstructions(che));
        }

        // An explicit iterator is used because members are removed from the caller's list during
        // the loop.
        for (Iterator<Che> cheIterator = inEquipmentGroup.iterator(); cheIterator.hasNext(); ) {
            Che che = cheIterator.next();
            // a straddle queue should not have anything but straddles...
            if (!CheKind.isStrad(che.getCheKind())) {
                // we should never put a non-straddle into a straddle queue
                LOGGER.warn(String.format("Cannot add %s to straddle queue: not a straddle carrier", che.toLogString()));
                // Aborts the whole add; members already removed from the group stay removed and
                // the queue is left unchanged.
                return;
            }
            WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

            // a che handling anything but containers is taken out of the group
            for (IUnit unit : workAssignment.getHandledUnits(inContext)) {
                if (!unit.isAContainer()) {
                    // One non-container unit is enough to drop the carrier; the break is required
                    // because the same element cannot be removed twice through the iterator.
                    cheIterator.remove();
                    break;
                }
            }
        }

        // if all of the CHEs were taken out of the group, leave.
        if (inEquipmentGroup.isEmpty()) {
            // Leaves silently rather than throwing, unlike the empty-group check at entry.
            return;
        }

        // first waiting WI, the group's WIs and the index of the first waiting position
        TripleValue<WorkInstruction, List<WorkInstruction>, Integer> retVal = getQueueData(inEquipmentQueue, inEquipmentGroup);

        // A null result becomes no waiting instruction, an empty instruction list and a null
        // index.
        WorkInstruction waitingWorkInstruction = retVal != null ? retVal.getFirst() : null;
        List<WorkInstruction> cheWorkInstructions = retVal != null ? retVal.getSecond() : Collections.<WorkInstruction>emptyList();
        Integer firstWaitingIndex = retVal != null ? retVal.getThird() : null;

        // These asserts only run with assertions enabled; when they are disabled, a null result
        // still ends at the empty-list check below.
        assert cheWorkInstructions != null;
        assert firstWaitingIndex != null;

        // The group's first instruction is the one every later ordering decision is based on.
        if (cheWorkInstructions.isEmpty()) {
            throw new IllegalArgumentException(String.format("Trying to add %s which has no WI to an equipment queue", Ecn4Util.concatenateLogStrings(inEquipmentGroup)));
        }

        if (waitingWorkInstruction != null) {
            WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
            // Compares the group's first instruction with the first waiting one to decide which
            // insertion path to use.
            boolean isAfter = workInstructionHandler.isAfter(cheWorkInstructions.get(0), waitingWorkInstruction);
            if (isAfter) { // behind the first waiting WI: add as waiting without trying to swap
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Adding %s to EQ as waiting because %s is behind the 1st waiting CHE %s", Ecn4Util.concatenateLogStrings(inEquipmentGroup), cheWorkInstructions.get(0).toLogString(), waitingWorkInstruction.toLogString()));
                }
                addJobToWaitingPositionInQueue(inEquipmentQueue, inEquipmentGroup, cheWorkInstructions.get(0));
            } else {
                // Not behind the first waiting instruction, so the group goes in at the first
                // waiting index.
                addToPositionInQueue(inEquipmentQueue, inEquipmentGroup, firstWaitingIndex, true);
            }
        } else { // no WIs waiting in queue
            // With nobody waiting, the group is placed at the first waiting index as returned by
            // getQueueData.
            addToPositionInQueue(inEquipmentQueue, inEquipmentGroup, firstWaitingIndex, true);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Prior to refine, queue is %s", inEquipmentQueue.toLogString()));
        }

        // Refinement runs after every insertion so the new group can take part in swaps straight
        // away.
        this.updateQueueIntegrity(inEquipmentQueue);

        // Pairing comes after refinement, so it sees the reordered queue.
        pairWithExistingChe(inEquipmentQueue, inEquipmentGroup, inContext);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("....Finished Adding %s to %s", Ecn4Util.concatenateLogStrings(inEquipmentGroup), inEquipmentQueue.toLogString()));
        }
    }


    /**
     * Stops early on an empty queue, on a queue where nobody waits, or when earlier work blocks
     * re-evaluation; otherwise it swaps jobs forward.
     */
    @Override
    public void updateQueueIntegrity(@NotNull IEquipmentQueue inEquipmentQueue) {
        if (inEquipmentQueue.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot refine an empty queue %s", inEquipmentQueue));
            }
            return;
        }

        // Must run first so getCheQueueData works only on straddles that carry work.
        filterOutNonLadenStraddles(inEquipmentQueue);

        // The result holds the swappable jobs, the first waiting instruction and its index; a null
        // result reads as nothing waiting.
        TripleValue<List<WorkInstruction>, WorkInstruction, Integer> retVal = getCheQueueData(inEquipmentQueue);

        List<WorkInstruction> swappableJobs = retVal != null ? retVal.getFirst() : Collections.<WorkInstruction>emptyList();
        WorkInstruction firstWaitingWorkInstruction = retVal != null ? retVal.getSecond() : null;
        Integer firstWaitingIndex = retVal != null ? retVal.getThird() : null;

        if (firstWaitingWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot refine a queue where nobody is waiting %s", inEquipmentQueue));
            }
            return;
        }

        assert swappableJobs != null;
        assert firstWaitingIndex != null;

        IEcn4Context context = getContext();

        // Short-circuit: the undispatched-instruction check only runs when no other unfinished
        // work queue comes first.
        if (isOtherUnfinishedWorkQueuesBeforeMe(firstWaitingWorkInstruction, context) ||
                isOtherUnDispatchedWorkInstructionsBeforeMe(firstWaitingWorkInstruction, swappableJobs, context)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Other Work Queues or undispatched WIs prevent queue re-evaluation %s", inEquipmentQueue));
            }
            return;
        }

        if (!swappableJobs.isEmpty()) {
            // Passes the position just before the first waiting one, so a first waiting index of 3
            // gives 2.
            performRollOverSwaps(swappableJobs, inEquipmentQueue, firstWaitingIndex - 1, context);
        }
    }


    /**
     * Throws if the carrier has no work instructions, then moves a carrier with an UNKNOWN lane to
     * WATERSIDE. Carriers that already have a lane keep it.
     */
    @Override
    protected void preProcessAddingSingleCheToQueue(@NotNull Che inChe, @NotNull List<WorkInstruction> inListWIs) {
        if (inListWIs.isEmpty()) {
            throw new IllegalArgumentException(String.format("Trying to add %s which has no WI to an equipment queue", inChe.toLogString()));
        }
        if (CheLane.UNKNOWN.equals(inChe.getCheLaneEnum()))
            //first che can have its lane assigned to WATERSIDE.
        {
            CheECState cheECState = inChe.getECState();
            // The lane is stored as the enum ordinal widened to long, so reordering the CheLane
            // constants would change the stored value.
            cheECState.setCheLane((long) CheLane.WATERSIDE.ordinal());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Set %s to lane WATERSIDE prior to queue entry", inChe.toLogString()));
            }
        }
    }

    /**
     * Reads GEN_SWT as a percentage, then accepts the first container if its weight lies within
     * that percentage of the next container's weight.
     */
    @SuppressWarnings("OverlyComplexMethod")
    private boolean areWithinWeightTolerance(@NotNull Container inFirstCntr, @NotNull Container inNextCntr) {
        IEcn4Context context = getContext();
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);
        // The parameter is read inside a read action; any exception it records is rethrown at the
        // line after execute.
        AbstractAction<Double> readAction = new AbstractReadAction<Double>(context) {
            @Override
            protected void run(@NotNull ActionResult<Double> inResult) {
                Integer genSwt = sharedParameterHandler.getEcParameter(EcParameter.GEN_SWT);
                // The cast applies before division, so a GEN_SWT of 15 gives 0.15, not 0; a
                // missing value gives 0, which demands an exact weight match.
                inResult.setResultValue(genSwt != null ? (double) genSwt / 100 : 0);
            }
        };
        ActionResult<Double> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        double weightTolerancePercentage = actionResult.getResultValue();
        double firstCntrWeight = inFirstCntr.getWeight();
        double nextCntrWeight = inNextCntr.getWeight();
        LOGGER.info("Weight Tolerance Percentage: " + weightTolerancePercentage);
        LOGGER.info("Out of Sequence cntr " + inFirstCntr.getEquipmentId() + " weight: " + inFirstCntr.getWeight().toString());
        LOGGER.info("Original (Next in Sequ) cntr " + inNextCntr.getEquipmentId() + " weight: " + inNextCntr.getWeight().toString());
        // Worked example: next weight 20000 at 0.10 gives 2000, a range of 18000 to 22000, so
        // 21500 passes and 23000 fails.
        double weightTolerance = nextCntrWeight * weightTolerancePercentage;

        // This check runs before the empty-status check, so an empty container with a non-positive
        // weight still fails.
        if (firstCntrWeight <= 0 || nextCntrWeight <= 0) {
            LOGGER.info("Extension: Cannot add che to Truck queue, container weight is unknown");
            return false;
        }

        // An empty Q status on either side approves the pair without comparing weights.
        if (inFirstCntr.getQStatus() == 'E' || inNextCntr.getQStatus() == 'E')
        // If one of the container Q status is empty then do not compare the weights
        {
            return true;
        }

        double weightMax = nextCntrWeight + weightTolerance;
        double weightMin = nextCntrWeight - weightTolerance;

        LOGGER.info("Weight Max: " + weightMax);
        LOGGER.info("Weight Min: " + weightMin);
        if (firstCntrWeight >= weightMin && firstCntrWeight <= weightMax) {
            LOGGER.info("Extension: Weight check Successful");
        } else {
            LOGGER.info("Extension: Weight check Failed");
        }

        // Both bounds are inclusive, so a weight of exactly 18000 or 22000 in the example passes.
        return (firstCntrWeight >= weightMin
                && firstCntrWeight <= weightMax);
    }

    /**
     * Requires both stow factors to be present, non-empty and exactly equal. Two nulls or two
     * empty strings do not match.
     */
    @SuppressWarnings("MagicCharacter")
    private boolean areMatchingStowFactors(@Nullable String inFirstStowFactor, @Nullable String inSecondStowFactor) {
        if (inFirstStowFactor == null || inSecondStowFactor == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Null stow factor value detected.");
            }
            return false;
        }
        if (inFirstStowFactor.isEmpty() || inSecondStowFactor.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Empty stow factor value detected.");
            }
            return false;
        }

        // String.equals is case-sensitive, so values that differ only in letter case count as a
        // mismatch.
        if (!inFirstStowFactor.equals(inSecondStowFactor)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Mismatched stow factors (%s : %s)", inFirstStowFactor, inSecondStowFactor));
            }
            return false;
        }

        return true;
    }


    /**
     * Compares only the first two characters of each slot, so slots "12A04" and "12B06" match; a
     * slot shorter than two characters makes substring throw.
     */
    private boolean arePlannedtoSameLoc(@NotNull WorkInstruction inFirstWI, @NotNull WorkInstruction inNextWI) {
        String locId1 = inFirstWI.getLocSlot().substring(0, 2);
        String locId2 = inNextWI.getLocSlot().substring(0, 2);
        LOGGER.info("location1 : " + locId1);
        LOGGER.info("location2 : " + locId2);
        if (locId1.compareTo(locId2) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks run as an else-if chain, so the first failure decides and later checks are skipped.
     * The weight check, which reads a parameter, only runs when all earlier checks pass.
     */
    @SuppressWarnings({"BooleanVariableAlwaysNegated", "BoundedWildcard"})
    private boolean verifyWIsCanSwap(@NotNull Che inEquipment, @NotNull WorkInstruction inCheWI, @NotNull WorkInstruction inFirstWI) {
        boolean result = true;

        // Queues are compared by reference with !=, not with equals.
        if (inCheWI.getQueue() != inFirstWI.getQueue()) {
            result = false;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Extension: Cannot add che %s to Truck queue: incoming WI belongs to different workqueue %s ", inEquipment.toLogString(), inCheWI.getQueue().toLogString()));
            }
        }
        else if (!arePlannedtoSameLoc(inCheWI, inFirstWI)) {
            result = false;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Extension: Cannot add che %s to Truck queue: incoming WI planned to different bay location %s ", inEquipment.toLogString(), inCheWI.getLocSlot()));
            }
        } else if ((inCheWI.getIsLocked()) || (inFirstWI.getIsLocked())) {
            result = false;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Extension: Cannot add che %s to Truck queue: one of WI is locked ", inEquipment.toLogString()));
            }
        } else if (!areMatchingStowFactors(inCheWI.getContainer().getN4StowFactor(), inFirstWI.getContainer().getN4StowFactor())) {// mismatched stow factors
            LOGGER.info("Out of Seq container Stow factor : " + inCheWI.getContainer().getUserN());
            LOGGER.info("Original(next in sequence) container Stow factor : " + inFirstWI.getContainer().getUserN());
            result = false;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Extension: Cannot add che %s to Truck queue: Stow factor is different ", inEquipment.toLogString()));
            }
        } else if (!areWithinWeightTolerance(inCheWI.getContainer(), inFirstWI.getContainer())) {// WIs are not within the weight tolerance
            result = false;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Extension: Cannot add che %s to Truck queue: WIs weight difference is not within range", inEquipment.toLogString()));
            }
        }

        // The outcome is logged at info level whichever way it goes, together with the end marker.
        if (result)
            LOGGER.info("Swap Extension validations Successful");
        else
            LOGGER.info("Swap Extension validations Failed");
        LOGGER.info("Call to Extension for Vessel Load Sequence Swapping END ");


        return result;
    }


    /**
     * Matches a swap candidate's set size to the carrier's package size by counting the active
     * instructions on the candidate's assignment.
     */
    @Override
    protected boolean validateSwapCandidateSameSetSizeAsChe(int inPackageSize, @NotNull WorkInstruction inSwappableJob) {

        // a twinned job only matches a package of two
        if (inSwappableJob.isTwinned() && inPackageSize != 2) {
            return false;
        }

        WorkExecution workExecution = inSwappableJob.getWorkExecution();
        WorkAssignment workAssignment = workExecution.getCheWorkAssignment();

        // A job with no carrier assignment counts as a set of one.
        if (workAssignment == null) {
            return (inPackageSize == 1);
        }
        IEcn4Context context = getContext();

        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        List<WorkInstruction> workInstructions = workInstructionHandler.getRelatedActiveWorkInstructions(Arrays.asList(workAssignment));
        // For example, an assignment with two related active instructions matches a package size
        // of 2 and nothing else.
        return workInstructions.size() == inPackageSize;
    }

    /**
     * Runs the base check first, then this class's rules; the sequence test below decides whether
     * the detailed checks run at all.
     */
    @Override
    protected boolean validateWorkInstructionsCanSwapWithInQueue(@NotNull WorkInstruction inCheWI, @NotNull WorkInstruction inSwapToCandidateWorkInstruction, @NotNull Che inEquipment) {
        LOGGER.info("Call to Extension for Vessel Load Sequence Swapping START");
        if (!super.validateWorkInstructionsCanSwapWithInQueue(inCheWI, inSwapToCandidateWorkInstruction, inEquipment)) {
            return false;
        }

        IEcn4Context context = getContext();
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);

        // Sequence must be allowed
        if (!sharedParameterHandler.getEcParameterAsBoolean(EcParameter.QRE_SEQ)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resequencing straddles at quay is not permitted (ORESEQ=N)");
            }
            return false;
        }

        boolean result = true;
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        LOGGER.info("Out of Seq straddle container: " + inCheWI.getContainer().getEquipmentId());
        LOGGER.info("Original(next in sequence) straddle container: " + inSwapToCandidateWorkInstruction.getContainer().getEquipmentId());
        // A carrier instruction already at or ahead of the candidate, for example sequence 5
        // against 7, is approved without further checks; 9 against 7 goes through full
        // verification.
        if (inCheWI.getSequence() <= inSwapToCandidateWorkInstruction.getSequence())
            return result;

        // Checking whether the WIs can swap
        result = verifyWIsCanSwap(inEquipment, inCheWI, inSwapToCandidateWorkInstruction);
        // Checking if both containers of a twin instance can be swapped

        AbstractAction<WorkInstruction> readTwinCheAction = new AbstractReadAction<WorkInstruction>(context) {
            @Override
            protected void run(@NotNull ActionResult<WorkInstruction> inResult) {
                WorkInstruction currentWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(inCheWI);
                WorkInstruction retWorkInstruction = workInstructionHandler.getTwinCompanionForCarry(currentWorkInstruction, context);
                inResult.setResultValue(DomainObjectHandler.replicate(retWorkInstruction, 0));
            }
        };
        ActionResult<WorkInstruction> twinCheResult = readTwinCheAction.execute();
        twinCheResult.throwExceptionIfExists();
        WorkInstruction twinCheWI = twinCheResult.getResultValue();
        // The companion pair is only checked when the main pair passed and a companion exists; the
        // candidate's companion is looked up from the candidate as passed in.
        if (result && twinCheWI != null) {
            AbstractAction<WorkInstruction> readTwinNextAction = new AbstractReadAction<WorkInstruction>(context) {
                @Override
                protected void run(@NotNull ActionResult<WorkInstruction> inResult) {
                    WorkInstruction retWorkInstruction = workInstructionHandler.getTwinCompanionForCarry(inSwapToCandidateWorkInstruction, context);
                    inResult.setResultValue(DomainObjectHandler.replicate(retWorkInstruction, 0));
                }
            };
            ActionResult<WorkInstruction> twinNextResult = readTwinNextAction.execute();
            twinNextResult.throwExceptionIfExists();
            WorkInstruction twinNextWI = twinNextResult.getResultValue();

            // The twin result overrides the main result, so both pairs must pass for a twinned
            // swap.
            result = verifyWIsCanSwap(inEquipment, twinCheWI, twinNextWI);
            return result;
        }

        return result;
    }

    /**
     * Removes every queued carrier that is not a straddle or that carries no work instructions.
     */
    private void filterOutNonLadenStraddles(@NotNull IEquipmentQueue inEquipmentQueue) {
        IEcn4Context context = getContext();
        // Removes non-straddles and straddles that carry no WIs from the queue.
        final CheHandler cheHandler = new CheHandler(context);
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult)

            {
                // Keys are collected first and removed only after the walk, so the queue is not
                // changed while it is being iterated.
                List<CheNaturalKey> removeChes = new ArrayList<>();
                for (List<Che> cheGroup : inEquipmentQueue) {
                    for (Che che : cheGroup) {
                        if (!CheKind.isStrad(che.getCheKind())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Removing %s from %s because it is not a tt", che.toLogString(), inEquipmentQueue.toLogString()));
                            }
                            removeChes.add(che.getNaturalKey());
                        } else {
                            List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(che);
                            if (cheWorkInstructions.isEmpty()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("Removing %s from %s because it does not have any carried WIs", che.toLogString(), inEquipmentQueue.toLogString()));
                                }
                                removeChes.add(che.getNaturalKey());
                            }
                        }
                    }
                }

                // Removal runs from the last collected key back to the first, and each key is
                // resolved to its carrier again inside the same action.
                ListIterator<CheNaturalKey> iterator = removeChes.listIterator(removeChes.size());
                while (iterator.hasPrevious()) {
                    CheNaturalKey cheToRemoveKey = iterator.previous();
                    Che cheToRemove = cheHandler.getCheByNaturalKey(cheToRemoveKey);
                    assert cheToRemove != null;
                    inEquipmentQueue.remove(cheToRemove);
                }
            }
        };

        // Failures inside the action are only seen here, where they are rethrown to the caller.
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Removes, in place, every instruction the handler reports as already dispatched to a
     * straddle; the caller's list must support removal.
     */
    @Override
    protected void filterOutDispatchedInstructions(@NotNull List<WorkInstruction> inOutWorkInstructions, @NotNull WorkInstructionHandler inWorkInstructionHandler) {
        // A ListIterator allows removal during the walk without skipping the element that follows.
        ListIterator<WorkInstruction> it = inOutWorkInstructions.listIterator();
        while (it.hasNext()) {
            WorkInstruction workInstruction = it.next();
            if (inWorkInstructionHandler.isAlreadyDispatchedToStraddle(workInstruction)) {
                it.remove();
            }
        }
    }

    /**
     * Returns the fully qualified class name, the same string toLogString returns.
     */
    @Override
    @NotNull
    public String getName() {
        return LoadSequenceStraddleQueuingStrategy.class.getName();
    }


    @Override
    @NotNull
    public String toLogString() {
        return LoadSequenceStraddleQueuingStrategy.class.getName();
    }

    /**
     * A single static logger is shared by all instances; most messages are guarded by level
     * checks, but the swap diagnostics log at info without a guard.
     */
    private static final Logger LOGGER = Logger.getLogger(LoadSequenceStraddleQueuingStrategy.class);
}
