package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWorkHandler;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.constants.CheLane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEquipmentQueuingStrategy implements IEquipmentQueuingStrategy {
    @NotNull
    private Locale _locale;

    @NotNull
    private IEcn4Context _context;

    @Override
    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }

    @Nullable
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return toLogString();
    }

    /**
     * Removes every {@link WorkInstruction} from the list inOutWorkInstructions that is already dispatched to an ITV.
     * @param inOutWorkInstructions {@link List<WorkInstruction>} from which the dispatched ones will be removed.
     * @param inWorkInstructionHandler Handler to be used for interrogating the work instruction status
     */
    protected void filterOutDispatchedInstructions(@NotNull List<WorkInstruction> inOutWorkInstructions,  @NotNull WorkInstructionHandler inWorkInstructionHandler) {
        for (ListIterator<WorkInstruction> it = inOutWorkInstructions.listIterator(); it.hasNext();) {
            WorkInstruction workInstruction = it.next();
            if (inWorkInstructionHandler.isAlreadyDispatchedToITV(workInstruction)) {
                it.remove();
            }
        }
    }

    /**
     * Collects the carried {@link WorkInstruction}s of the given che group and determines where the group stands
     * in the given equipment queue.
     *
     * @return TripleValue<WorkInstruction, List<WorkInstruction>, Integer> -  (First) The work instruction of the first
     * waiting che group, or null.
     * (Second) The carried work instructions of all ches in the given group.
     * (Third) The first waiting index in the given equipment queue.
     */
    public TripleValue<WorkInstruction, List<WorkInstruction>, Integer> getQueueData(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inCheGroup) {
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);
        List<WorkInstruction> theCheWorkInstructions = new LinkedList<WorkInstruction>();

        for (Che che : inCheGroup) {
            Che currentInEquipment = cheHandler.getRequiredCurrentVersion(che);
            List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(currentInEquipment);
            if (cheWorkInstructions.isEmpty()) {
                LOGGER.error(String.format("%s has no work instruction", che.toLogString()));
                // Any che without carried WIs aborts the whole lookup with a null WI, empty list
                // and index 0.
                return new TripleValue<WorkInstruction, List<WorkInstruction>, Integer>(null, Collections.<WorkInstruction>emptyList(), 0);
            }

            theCheWorkInstructions.addAll(cheWorkInstructions);
        }

        // Only the first WI of the first che is used to pick the work queue; all ches in the group
        // are assumed to share it.
        WorkQueue workQueue     = theCheWorkInstructions.get(0).getQueue();
        if( workQueue == null ){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s for %s has no work queue", theCheWorkInstructions.get(0).toLogString(), inCheGroup.get(0).toLogString()));
            }
            return new TripleValue<WorkInstruction, List<WorkInstruction>, Integer>(null, Collections.<WorkInstruction>emptyList(), 0);
        }

        int firstWaitingIndex                   = getFirstWaitingIndex(inEquipmentQueue, workQueue);
        WorkInstruction waitingWorkInstruction  = getFirstWaitingWorkInstruction(firstWaitingIndex, inEquipmentQueue);
        return new TripleValue<WorkInstruction, List<WorkInstruction>, Integer>(waitingWorkInstruction, theCheWorkInstructions, firstWaitingIndex);
    }

    /**
     * This AbstractEquipmentQueuingStrategy method uses as a basis the {@link WorkQueue} etc to determine what the first
     * waiting index will be.
     * @param inEquipmentQueue  Equipment queue Recalculate the waiting index
     * @param inWorkQueue WorkQueue associated with the CHEs
     * @return Waiting Index
     */
    protected int getFirstWaitingIndex(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull WorkQueue inWorkQueue) {
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);
        int index = 0;
        int lastIndexInOurQueue = -1;
        for (List<Che> cheGroup : inEquipmentQueue) {
            // Index counts groups starting at 1 so that returning it places the new group behind
            // the current one.
            index++;
            for (Che existingChe : cheGroup) {
                List<WorkInstruction> existingCheWIs = cheHandler.getCheCarriedWorkInstructions(existingChe);
                if (existingCheWIs.isEmpty()) {
                    LOGGER.warn(String.format("%s has no work instruction", existingChe.toLogString()));
                    continue;
                }
                WorkQueue workQueue = existingCheWIs.get(0).getQueue();
                if (!inWorkQueue.equalsByKey(workQueue)) {
                    if (workQueue == null) {
                        LOGGER.error(String.format("%s is not part of a work queue, cannot find where to insert che in equipment queue", existingCheWIs));
                        // A che without a work queue is passed over as if it belonged in front of
                        // us, so the insert point moves behind it.
                        lastIndexInOurQueue = index;
                        continue;
                    }
                    // If the work queues are different then check whether the work queue of this entry is before or after
                    // our queue.  An entry after our queue keeps the insert position at the front if none was found yet;
                    // an entry before our queue moves the insert position behind it.

                    if (inWorkQueue.getObjectOrder() < workQueue.getObjectOrder()) {
                        if (lastIndexInOurQueue == -1) {
                            lastIndexInOurQueue = 0;
                        }
                        continue;
                    }
                    lastIndexInOurQueue = index;
                    continue;
                }
                lastIndexInOurQueue = index;
                CheECState existingCheECState = existingChe.getCheECState();
                if (existingCheECState.getWaitingForTruckInsert()) {
                    //The new CHE becomes tied to the 'found' waiting truck index
                    return index-1;
                }
            }
        }
        // With no matching or earlier queue found, the new group goes to the end, at index equal
        // to the number of groups.
        if(lastIndexInOurQueue != -1){
            return lastIndexInOurQueue;
        }
        return index;
    }

    @Nullable
    protected WorkInstruction getFirstWaitingWorkInstruction(int inFirstWaitingIndex, @NotNull IEquipmentQueue inEquipmentQueue){
        // Take the work instruction of the first CHE in the group at the given index.
        if (inFirstWaitingIndex >= 0 && inFirstWaitingIndex < inEquipmentQueue.size()) {
            List<Che> cheGroup = inEquipmentQueue.peek(inFirstWaitingIndex);

            Che firstWaitingChe = cheGroup.get(0);
            WorkInstruction firstWaitingCheWorkInstruction = getCheWorkInstruction(firstWaitingChe);

            return firstWaitingCheWorkInstruction;
        }
        return null;
    }

    protected boolean isOtherUnfinishedWorkQueuesBeforeMe(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inIEcn4Context) {
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inIEcn4Context);

        final PointOfWorkHandler pointOfWorkHandler = new PointOfWorkHandler(inIEcn4Context);
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inIEcn4Context) {
            @Override
            protected void run(@NotNull ActionResult<Boolean> inResult) {
                WorkInstruction workInstruction = workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                WorkQueue workQueue = workInstruction.getQueue();
                if (workQueue == null) {
                    inResult.setResultValue(Boolean.FALSE);
                    LOGGER.error(String.format("%s has no work queue", workInstruction.toErrorString()));
                    return;
                }

                // Check whether an incomplete work queue precedes the WI's work queue at its point of work
                inResult.setResultValue(pointOfWorkHandler.isQueueIncompleteBeforeMe(workQueue, inIEcn4Context));
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return Boolean.TRUE.equals(actionResult.getResultValue());
    }

    /**
     * We remove WIs from our list of swappable jobs if an existing non-waiting CHE in the same work queue
     * has a higher sequenced WI than the candidate.
     * @param inEquipmentQueue - that holds the truck WIs
     * @param inWorkInstructions - swappable jobs, reduced in place
     */
    private void removeWIsJustAboutToSwap(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<WorkInstruction> inWorkInstructions) {
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);
        int removeIndex = 0;
        // Walks the equipment queue and the swap candidates in step: each group that is fully
        // examined advances to the next candidate, so group i is compared with candidate i.
        for (int index = 0; index < inEquipmentQueue.size(); index++) {
            // Once every candidate has been compared there is nothing left to remove.
            if (removeIndex >= inWorkInstructions.size()) {
                break;
            }
            Boolean gotoNextGroup = false;
            List<Che> cheGroup = inEquipmentQueue.peek(index);

            for (Che existingTruck : cheGroup) {

                CheECState existingTruckECState = existingTruck.getCheECState();
                // Waiting trucks and those after-invalid groups do not advance removeIndex, so the
                // same candidate is compared with the next group.
                if (existingTruckECState.getWaitingForTruckInsert()) {
                    gotoNextGroup = true;
                    break;
                }
                // Get the WI for this truck and compare to our swappable jobs
                List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(existingTruck);
                if (cheWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("%s is on equipment queue with null WIs", existingTruck.toLogString()));
                    gotoNextGroup = true;
                    break;
                }
                WorkInstruction existingTruckWorkInstruction = cheWorkInstructions.get(0);
                // Twin CHE which has only one WI assigned is skipped
                if (cheWorkInstructions.size() == 1 && existingTruckWorkInstruction.isTwinned()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Not considering %s as it is part of a twin which is partially loaded",
                                existingTruckWorkInstruction.toLogString()));
                    }
                    gotoNextGroup = true;
                    break;
                }

                WorkInstruction removeCandidate = inWorkInstructions.get(removeIndex);
                WorkQueue existingTruckWorkQueue    = existingTruckWorkInstruction.getQueue();
                WorkQueue removeCandidateWorkQueue  = removeCandidate.getQueue();
                // A truck with no work queue is still compared by sequence; only a known different
                // queue skips the comparison.
                if( existingTruckWorkQueue != null && !existingTruckWorkQueue.equalsByKey(removeCandidateWorkQueue) ){
                    if (LOGGER.isDebugEnabled()){
                        LOGGER.debug(String.format("Do not remove %s as a swap candidate because existing job %s is in a different work queue.",
                                removeCandidate.toLogString(),
                                existingTruckWorkInstruction.toLogString()));
                    }
                    continue;
                }

                int compare = WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY.compare(existingTruckWorkInstruction, removeCandidate);
                // Only a strict result of 1 removes the candidate; removing shifts the list so
                // removeIndex then refers to the next candidate.
                if (compare == 1) {
                    inWorkInstructions.remove(removeCandidate);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Removing %s as a swap candidate because existing job %s in EQ has higher sequence number", removeCandidate.toLogString(), existingTruckWorkInstruction.toLogString()));
                    }
                    gotoNextGroup = true;
                    break;
                }
            }
            if (gotoNextGroup) {
                continue;
            }
            // If we manage to get here without getting interrupted we go the next removeIndex;
            removeIndex++;
        }
    }

    /**
     * Moves waiting che groups that can swap forward in the equipment queue, one at a time, and
     * recurses until no further group can swap.
     * @param inSwappableJobs - list of jobs that are available to be swapped with the last squared queue position
     * @param inEquipmentQueue - from which the code considers pulling out a group and adding elsewhere
     * @param inFirstWaitingIndex - index in queue that the last squared queue swap has completed to
     * @param inContext
     */
    protected void performRollOverSwaps(@NotNull List<WorkInstruction> inSwappableJobs, @NotNull IEquipmentQueue inEquipmentQueue,
                                        int inFirstWaitingIndex, @NotNull IEcn4Context inContext) {
        List<WorkInstruction> cheWorkInstructions = new ArrayList<WorkInstruction>();
        int cheIndex = getCheGroupIndexToSwapWith(inSwappableJobs, inEquipmentQueue, cheWorkInstructions, inContext);
        if (cheIndex == -1) {
            return;
        }

        List<Che> cheGroup = inEquipmentQueue.peek(cheIndex);
        // The group is read before removal so it can be reinserted; removal shifts later indexes
        // down by one.
        inEquipmentQueue.remove(cheIndex);
        // Reinserted as not waiting just behind the last swapped position, then the search repeats
        // from there until no group can swap.
        addToPositionInQueue(inEquipmentQueue, cheGroup, inFirstWaitingIndex + 1, false);
        performRollOverSwaps(inSwappableJobs, inEquipmentQueue, inFirstWaitingIndex + 1, inContext);
    }

    protected void pairWithExistingChe(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inEquipmentGroup, @NotNull IEcn4Context inContext) {
        // Only a single-che group is paired; groups already holding two ches are left alone.
        if (inEquipmentGroup.size() != 1) {
            return;
        }
        Che che = inEquipmentGroup.get(0);
        Che tandemPair = searchForTandemPair(che, inEquipmentQueue);
        if (tandemPair == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Truck %s added to EQ as a single Che; no tandem pair detected", che.toLogString()));
            }
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Truck %s detected as tandem pair for %s, which will be added to equipment group in EQ", tandemPair.toLogString(), che.toLogString()));
        }
        // The che is taken out of its own queue entry before joining the partner's entry so it is
        // not listed twice.
        inEquipmentQueue.remove(che);
        CheECState cheECState           = che.getECState();
        CheECState existingCheECState   = tandemPair.getECState();
        // The joining che copies the partner's waiting flag and queue position so the pair move
        // together in the queue.
        boolean waitingForInsert        = existingCheECState.getWaitingForTruckInsert();
        float relPos                    = existingCheECState.getRelativeQueuePositionForQC();
        cheECState.setWaitingForTruckInsert(waitingForInsert);
        //Che that is entering into paired with existing CHE in the queue. It needs to have the same queue
        // positioning relative to the QC that the other one has.
        cheECState.setRelativeQueuePositionForQC(relPos);
        // The state is persisted before the queue is changed.
        inContext.getCheECStateMapper().update(cheECState);
        inEquipmentQueue.pairWithExistingEntry(tandemPair, che);
    }

    /**
     *  Look for a single {@link Che} ahead in the queue with the same Work Queue and a CheLane different from the given {@link Che}
     */
    @Nullable
    protected Che searchForTandemPair(@NotNull final Che inChe, @NotNull final IEquipmentQueue inEquipmentQueue) {
        CheLane cheLane = inChe.getCheLaneEnum();
        assert (cheLane != null);
        // A che with unknown lane cannot be matched to an opposite lane, so no pair is looked for.
        if (CheLane.UNKNOWN.equals(cheLane)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has unknown che lane no tandem pair.", inChe.toLogString()));
            }
            return null;
        }
        IEcn4Context context = getContext();

        final CheHandler cheHandler = new CheHandler(context);

        AbstractAction<Che> readAction = new AbstractReadAction<Che>(context) {
            @Override
            protected void run(@NotNull ActionResult<Che> inResult) {
                Che che = cheHandler.getRequiredCurrentVersion(inChe);
                List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(che);
                if (cheWorkInstructions.isEmpty()) {
                    LOGGER.error(String.format("%s has no work instruction", che.toLogString()));
                    inResult.setResultValue(null);
                    return;
                }
                WorkQueue cheWorkQueue = cheWorkInstructions.get(0).getQueue();

                if( cheWorkQueue == null ){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s for %s has no work queue", Ecn4Util.concatenateLogStrings(cheWorkInstructions), che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                Che foundChe = null;

                // Loop through the equipment in the queue ahead of our Che to find a partner
                for (List<Che> cheGroup : inEquipmentQueue) {
                    if (LOGGER.isTraceEnabled()){
                        LOGGER.trace(String.format("Looking for partner for %s with %s....", che.toLogString(), Ecn4Util.concatenateLogStrings(cheGroup)));
                    }
                    // if the equipment group is empty we got a serious problem
                    if (cheGroup.isEmpty()) {
                        LOGGER.error(String.format("searchForTandemPair for %s: equipment group is empty", che.toLogString()));
                        continue;
                    }
                    // if there's only one item in the equipment group, then we got a possibility...
                    if (cheGroup.size() > 1) {
                        if (LOGGER.isTraceEnabled()){
                            LOGGER.trace(String.format("%s has greater than one entry therefor skipping", Ecn4Util.concatenateLogStrings(cheGroup)));
                        }
                        foundChe = null;
                        continue;
                    }

                    // Let's get the only equipment in the queue...
                    Che existingTruckinQueue = cheGroup.get(0);

                    // Is the equipment group the same as our Che, if so don't process
                    if(existingTruckinQueue.equalsByKey(inChe)) {
                        if (LOGGER.isTraceEnabled()){
                            LOGGER.trace(String.format("The Existing truck has been found in the che group jump out %s", inChe.toLogString()));
                        }
                        break;
                    }

                    // Let's retrieve the latest version...
                    Che existingTruck           = cheHandler.getRequiredCurrentVersion(existingTruckinQueue);
                    List<WorkInstruction> existingTruckWIs = cheHandler.getCheCarriedWorkInstructions(existingTruck);
                    if (existingTruckWIs.isEmpty()) {
                        LOGGER.error(String.format("%s has no work instruction", existingTruck.toLogString()));
                        continue;
                    }

                    WorkQueue  existingCheWQ    = existingTruckWIs.get(0).getQueue();
                    // If the work queues are different, then we got to move to the next pair and see...
                    if( !cheWorkQueue.equalsByKey( existingCheWQ ) ){
                        if (LOGGER.isTraceEnabled()){
                            LOGGER.trace(String.format("%s %s mismatches %s therefor skipping", existingTruck.toLogString(),
                                (existingCheWQ != null ? existingCheWQ.toLogString() : ""),
                                cheWorkQueue.toLogString()) );
                        }
                        foundChe = null;
                        continue;
                    }
                    CheLane existingCheLane = existingTruck.getCheLaneEnum();
                    // An existing che with unknown lane is never a partner and resets the
                    // candidate below.
                    if (!CheLane.UNKNOWN.equals(existingCheLane) && !cheLane.equals(existingCheLane)) {
                        if (LOGGER.isTraceEnabled()){
                            LOGGER.trace(String.format("%s in lane %s mismatches %s so setting theFoundChe to be %s",
                                existingTruck.toLogString(), existingCheLane, cheLane, existingTruck.toLogString()));
                        }
                        foundChe = existingTruck;
                        continue;
                    }
                    if (LOGGER.isTraceEnabled()){
                        LOGGER.trace(String.format("No lane match in %s resetting foundChe %s", Ecn4Util.concatenateLogStrings(cheGroup), existingTruck.toLogString()));
                    }
                    foundChe = null;
                }
                inResult.setResultValue(foundChe);
            }
        };
        ActionResult<Che> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }



    /**
     * Each work instruction list provided by CHE's will be checked for contiguousness, this means that if <b>swappableJobs</b>
     * contain jobs sequenced between the work instructions of the provided CHE, then it is wrong.
     * It is assumed that a return of -1 means that the equipment entry cannot be swapped upwards.
     *
     * @param inOutSwappableJobs - which are all the work instructions from the queues for CHEs in the equipment queue
     * that are not yet queued for dispatch.
     * @param inEquipmentQueue
     * @param inOutCheWorkInstructions  OUT PARAMETER: filled with the replicated work instructions of the found CHE group.
     * @param inContext IEcn4Context
     * @return -1 if no CHE suitable for swapping has been found. Otherwise the index of the first waiting CHE group
     * whose work instructions can be swapped with the first jobs in swappableJobs.
     */
    private int getCheGroupIndexToSwapWith(@NotNull List<WorkInstruction> inOutSwappableJobs, @NotNull IEquipmentQueue inEquipmentQueue,
                                           @NotNull List<WorkInstruction> inOutCheWorkInstructions, @NotNull IEcn4Context inContext) {
        final CheHandler cheHandler                     = new CheHandler(inContext);

        AbstractAction<DoubleValue<Integer, List<WorkInstruction>>> readAction =
                new AbstractReadAction<DoubleValue<Integer, List<WorkInstruction>>>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<DoubleValue<Integer, List<WorkInstruction>>> inResult) {
                        int cheGroupIndex                               = -1;
                        for (List<Che> cheGroup : inEquipmentQueue) {
                            cheGroupIndex++;
                            boolean tryNextGroup= false;

                            List<WorkInstruction> theCheWorkInstructions = new LinkedList<WorkInstruction>();

                            // Every che of the group must be waiting and able to swap
                            for (Che che : cheGroup) {
                                CheECState cheECState = che.getCheECState();
                                if( !cheECState.getWaitingForTruckInsert() ){
                                    tryNextGroup= true;
                                    break;
                                }

                                Che currentInEquipment = cheHandler.getRequiredCurrentVersion(che);
                                List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(currentInEquipment);
                                boolean cheWIsAreNotContiguous = getAreCheWIsNotContigious(cheWorkInstructions, inOutSwappableJobs);
                                if(cheWIsAreNotContiguous){
                                    LOGGER.warn(String.format("Detected non contigious load moves %s on %s", Ecn4Util.concatenateLogStrings(cheWorkInstructions), che.toLogString()));
                                    // Every WI after the first is dropped from the che list and
                                    // from the swappable jobs, so only the lowest sequenced WI
                                    // takes part in the swap; the che list was sorted by sequence
                                    // in the contiguity check.
                                    List<WorkInstruction> wisToRemove = new ArrayList<WorkInstruction>( cheWorkInstructions.subList(1, cheWorkInstructions.size()) );
                                    for(WorkInstruction wiToRemove : wisToRemove){
                                        for( Iterator<WorkInstruction> swappableJobsIterator = inOutSwappableJobs.iterator(); swappableJobsIterator.hasNext(); ){
                                            WorkInstruction swappableJob= swappableJobsIterator.next();
                                            if( swappableJob.equalsByKey(wiToRemove)){
                                                swappableJobsIterator.remove();
                                            }
                                        }
                                        // This mutates the list returned by the che handler, so
                                        // the caller must not rely on it staying the full carried
                                        // set.
                                        cheWorkInstructions.remove( wiToRemove );
                                    }
                                }

                                if (isCheUnableToSwapWith(che, cheWorkInstructions, inOutSwappableJobs)) {
                                    tryNextGroup= true;
                                    break;
                                }
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("Found waiting %s able to swap ahead in equipment queue", che.toLogString()));
                                }
                                theCheWorkInstructions.addAll(cheWorkInstructions);
                            }

                            if( tryNextGroup ){
                                continue;
                            }

                            // At this point we have detected a CHE group whose WIs have swappable moves.
                            // Each of its WIs takes the head of the swappable jobs and is then removed from them.
                            for(WorkInstruction cheWorkInstruction : theCheWorkInstructions){
                                int existingJobPos = getIndexOfCheJob(cheWorkInstruction, inOutSwappableJobs);
                                // Position 0 needs no reordering and -1 means the che WI is not a
                                // swappable job; in both cases the head is still removed below, so
                                // each che WI always consumes exactly one job.
                                if (existingJobPos > 0) {
                                    // remove from this position in the list
                                    WorkInstruction swappedWi = inOutSwappableJobs.remove(0);

                                    //put at head of list
                                    inOutSwappableJobs.add(0, cheWorkInstruction);

                                    // put the former head of the list where the che job was
                                    inOutSwappableJobs.remove(existingJobPos);
                                    inOutSwappableJobs.add(existingJobPos, swappedWi);
                                }
                                inOutSwappableJobs.remove( 0 ); // Remove the head of the list as it has been allocated to a CHE...
                            }

                            // The index is the group's position counting from zero, including
                            // groups skipped above.
                            inResult.setResultValue(new DoubleValue<Integer, List<WorkInstruction>>(cheGroupIndex, theCheWorkInstructions.isEmpty() ? Collections.EMPTY_LIST : DomainObjectHandler.<WorkInstruction>replicate(theCheWorkInstructions, 0) ));
                            return;
                        }
                        if (LOGGER.isDebugEnabled()){
                            LOGGER.debug("No rollover Swaps were foound");
                        }
                        inResult.setResultValue(new DoubleValue<Integer, List<WorkInstruction>>(-1, Collections.EMPTY_LIST));
                    }

                    private boolean getAreCheWIsNotContigious(@NotNull List<WorkInstruction> inCheWorkInstructions, @NotNull List<WorkInstruction> inSwappableJobList){
                        // Tests the outer swappable jobs rather than the parameter; both refer to
                        // the same list when called from run.
                        if( inOutSwappableJobs.isEmpty() ){
                            return false;
                        }
                        if( inCheWorkInstructions.size() < 2 ){
                            return false;
                        }
                        //work instructions have to be contiguous or we cannot swap.
                        Collections.sort(inCheWorkInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER);

                        WorkInstruction previousWorkInstruction = null;
                        for(WorkInstruction cheWorkInstruction : inCheWorkInstructions){
                            if( previousWorkInstruction == null ){
                                previousWorkInstruction = cheWorkInstruction;
                                continue;
                            }
                            // A swappable job sequenced between two consecutive CHE work instructions breaks contiguity.
                            long lower = previousWorkInstruction.getSequence();
                            long upper = cheWorkInstruction.getSequence();
                            for (WorkInstruction swappableWorkInstriction : inSwappableJobList) {
                                long swappableSequence = swappableWorkInstriction.getSequence();
                                if (lower < swappableSequence && swappableSequence < upper) {
                                    return true;
                                }
                            }
                            previousWorkInstruction = cheWorkInstruction;
                        }
                        return false;
                    }

                    private int getIndexOfCheJob(@NotNull WorkInstruction inCheWorkInstruction, @NotNull List<WorkInstruction> inSwappableJobsList) {
                        int retIndex = -1;
                        for(WorkInstruction swappablejob : inSwappableJobsList){
                            retIndex++;
                            if (swappablejob.equalsByKey(inCheWorkInstruction)) {
                                return retIndex;
                            }
                        }
                        return -1;
                    }
                };
        ActionResult<DoubleValue<Integer, List<WorkInstruction>>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        // A null result or null parts are treated as no swappable group, returning -1.
        actionResult.throwExceptionIfExists();
        DoubleValue<Integer, List<WorkInstruction>> retVal = actionResult.getResultValue();
        if (retVal == null) {
            return -1;
        }
        List<WorkInstruction> cheWorkInstructions = retVal.getSecond();
        if(cheWorkInstructions != null){
            for(WorkInstruction workInstruction : cheWorkInstructions){
                inOutCheWorkInstructions.add(workInstruction);
            }
        }
        Integer retInt = retVal.getFirst();
        if(retInt != null){
            return retInt;
        }
        return -1;
    }

    @NotNull
    private List<WorkInstruction> getExistingWIsOnEquipmentQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull CheHandler inCheHandler) {
        List<WorkInstruction> retInstructions = new ArrayList<WorkInstruction>();
        for (List<Che> cheGroup : inEquipmentQueue) {
            for (Che existingTruck : cheGroup) {
                // Stop at the first truck waiting for its insertion position
                CheECState cheEcState       = existingTruck.getCheECState();
                if( cheEcState.getWaitingForTruckInsert() ){
                    return retInstructions;
                }
                List<WorkInstruction> existingWorkInstructions = inCheHandler.getCheCarriedWorkInstructions(existingTruck);
                retInstructions.addAll(existingWorkInstructions);
            }
        }
        return retInstructions;
    }

    /**
     * Returns the index of the first group holding a waiting truck, or -1 if none waits.
     */
    private int getFirstWaitingIndex(@NotNull IEquipmentQueue inEquipmentQueue) {
        int index = -1;
        for (List<Che> cheGroup : inEquipmentQueue) {
            index++;
            for (Che existingTruck : cheGroup) {
                CheECState existingTruckECState = existingTruck.getCheECState();
                if (existingTruckECState.getWaitingForTruckInsert()) {
                    return index;
                }
            }
        }
        return -1;
    }

    private int getWaitingJobPosInWaitingJobs(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull WorkInstruction inCheWorkInstruction) {
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);

        int index;
        // Finds the first waiting truck in the same work queue whose WI is not ordered before the
        // given WI; the new group is inserted there so waiting trucks stay in sequence order.
        for (index = 0; index < inEquipmentQueue.size(); index++) {
            List<Che> cheGroup = inEquipmentQueue.peek(index);
            for (Che existingTruck : cheGroup) {
                Che currentExistingTruck = cheHandler.getRequiredCurrentVersion(existingTruck);
                CheECState existingTruckECState = currentExistingTruck.getCheECState();
                if (!existingTruckECState.getWaitingForTruckInsert() ) {
                    continue;
                }
                WorkInstruction existingTruckWorkWorkInstruction = getCheWorkInstruction(currentExistingTruck);
                if (existingTruckWorkWorkInstruction == null) {
                    LOGGER.error(String.format("%s has no work instruction", currentExistingTruck.toLogString()));
                    continue;
                }

                WorkQueue inCheWorkQueue    = inCheWorkInstruction.getQueue();
                WorkQueue existingQueue     = existingTruckWorkWorkInstruction.getQueue();
                // If either queue is unknown the trucks are still compared by sequence.
                if( inCheWorkQueue != null && existingQueue != null ){
                    if( !inCheWorkQueue.equalsByKey(existingQueue) ){
                        continue;
                    }
                }
                int compare = WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY.compare(inCheWorkInstruction, existingTruckWorkWorkInstruction);
                if (compare == 1) {
                    continue;
                }
                return index;
            }
        }
        // With no such waiting truck the index equals the queue size, so the group is appended.
        return index;
    }

    protected void addToPositionInQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inEquipmentGroup, int inIndex, boolean inWaitingForTruckInsert) {
        inEquipmentQueue.add(inIndex, inEquipmentGroup, inWaitingForTruckInsert);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s %s and added to %s with index %d", Ecn4Util.concatenateLogStrings(inEquipmentGroup), (inWaitingForTruckInsert ? "waiting" : "not waiting"), inEquipmentQueue, inIndex));
        }
    }

    protected void addJobToWaitingPositionInQueue(IEquipmentQueue inEquipmentQueue, List<Che> inEquipmentGroup, WorkInstruction inCheWorkInstruction) {
        int waitingPosition = getWaitingJobPosInWaitingJobs(inEquipmentQueue, inCheWorkInstruction);
        addToPositionInQueue(inEquipmentQueue, inEquipmentGroup, waitingPosition, true);
    }

    private boolean validateWorkInstructionsAreInSameCheLane(@NotNull WorkInstruction inCheWorkInstruction, @NotNull WorkInstruction inSwappableJob) {
        CheLane cheLane = getCheLaneForWI(inCheWorkInstruction);
        CheLane swappableLane = getCheLaneForWI(inSwappableJob);
        return cheLane.equals(swappableLane);
    }

    @NotNull
    protected CheLane getCheLaneForWI(@NotNull WorkInstruction inWI) {
        // Only tandem WIs have a lane; any other WI gives UNKNOWN, which matches only another
        // UNKNOWN in the lane check.
        if (inWI.getIsTandemWithNext() || inWI.getIsTandemWithPrevious()) {
            if (inWI.getIsWaterSide()) {
                return CheLane.WATERSIDE;
            }
            return CheLane.LANDSIDE;
        }
        return CheLane.UNKNOWN;
    }

    /**
     * Determines the first waiting entry of the given equipment queue and the swappable jobs of the work queues of
     * the waiting CHEs.
     *
     * @param inEquipmentQueue The group of Ches, from which the first waiting one is taken.
     * @return
     *          {@link TripleValue<List<WorkInstruction>, WorkInstruction, Integer>} -
     *          (First) Replicated list of swappable {@link WorkInstruction}s.
     *          (Second) Replicated first waiting {@link WorkInstruction}.
     *          (Third) Integer value referring to the (first) waiting index of the incoming {@link EquipmentQueue}.
     */
    @Nullable
    protected TripleValue<List<WorkInstruction>, WorkInstruction, Integer> getCheQueueData(@NotNull final IEquipmentQueue inEquipmentQueue) {
        final IEcn4Context context = getContext();
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        AbstractAction<TripleValue<List<WorkInstruction>, WorkInstruction, Integer>> readAction = new AbstractReadAction<TripleValue<List<WorkInstruction>, WorkInstruction, Integer>>(context) {
            @Override
            protected void run(@NotNull ActionResult<TripleValue<List<WorkInstruction>, WorkInstruction, Integer>> inResult) {
                int firstWaitingIndex = getFirstWaitingIndex(inEquipmentQueue);

                WorkInstruction waitingWorkInstruction = getFirstWaitingWorkInstruction(firstWaitingIndex, inEquipmentQueue);
                if (waitingWorkInstruction == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%d in queue %s has no work instruction", firstWaitingIndex, inEquipmentQueue.toLogString()));
                    }
                    // With no waiting WI the result has an empty job list, a null WI and index 0.
                    inResult.setResultValue(new TripleValue<List<WorkInstruction>, WorkInstruction, Integer>(Collections.<WorkInstruction>emptyList(), null, 0));
                    return;
                }

                List<WorkInstruction> uncompletedWorkInstructionsForQueue = new ArrayList<WorkInstruction>();

                List<WorkQueue> waitingQueues = getWaitingQueues(inEquipmentQueue);
                for (WorkQueue workQueue : waitingQueues) {
                    List<WorkInstruction> waitingWorkInstructions = workInstructionHandler.getUncompletedWorkInstructionsForQueue(workQueue, context);
                    uncompletedWorkInstructionsForQueue.addAll(waitingWorkInstructions);
                }

                // These WIs are associated to the WorkQueue of a waiting CHE and are not presently matching any of those in the queue.
                List<WorkInstruction> swappableJobs = getSwappableJobCandidates(inEquipmentQueue, uncompletedWorkInstructionsForQueue);

                // Results are replicated before leaving the read action so callers do not hold the
                // action's instances.
                inResult.setResultValue(new TripleValue<List<WorkInstruction>, WorkInstruction, Integer>(swappableJobs.isEmpty() ? Collections.EMPTY_LIST : DomainObjectHandler.<WorkInstruction>replicate(swappableJobs, 0), DomainObjectHandler.replicate(waitingWorkInstruction, 0), firstWaitingIndex));
            }
        };
        ActionResult<TripleValue<List<WorkInstruction>, WorkInstruction, Integer>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @NotNull
    private List<WorkQueue> getWaitingQueues(@NotNull IEquipmentQueue inEquipmentQueue) {
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);

        List<WorkQueue> workQueues = new ArrayList<WorkQueue>();

        for (List<Che> cheGroup : inEquipmentQueue) {
            for (Che che : cheGroup) {
                CheECState cheECState = che.getCheECState();
                if (!cheECState.getWaitingForTruckInsert()) {
                    continue;
                }
                List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(che);
                for (WorkInstruction workInstruction : cheWorkInstructions) {
                    WorkQueue workQueue = workInstruction.getQueue();
                    if (workQueue == null) {
                        LOGGER.error(String.format("%s has no work queue", workInstruction));
                        continue;
                    }
                    boolean addElement = true;
                    // Queues are compared by key so each waiting queue is read once even when
                    // several trucks share it.
                    for (WorkQueue existingWorkQueues : workQueues) {
                        if (existingWorkQueues.equalsByKey(workQueue)) {
                            addElement = false;
                        }
                    }
                    if (!addElement) {
                        continue;
                    }
                    workQueues.add(workQueue);
                }
            }
        }
        return workQueues;
    }

    /**
     * Retrieves the swappable {@link WorkInstruction}s from inUnCompletedWorkInstructionsForQueue. Any that are carried
     * by the non-waiting CHEs at the front of inEquipmentQueue are removed, as are those just about to swap.
     *
     * @param inEquipmentQueue      All of the equipment that is already in the queue.
     * @param inUnCompletedWorkInstructionsForQueue     List of {@link WorkInstruction}s that are not yet completed for the waiting work queues
     *
     * @return  The list of work instructions for swapping the incoming.
     */
    @NotNull
    private List<WorkInstruction> getSwappableJobCandidates(@NotNull IEquipmentQueue inEquipmentQueue, List<WorkInstruction> inUnCompletedWorkInstructionsForQueue) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Finding Swappable Job Candidates in %s", inEquipmentQueue));
        }
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);

        List<WorkInstruction> existingWIsOnEquipmentQueue = getExistingWIsOnEquipmentQueue(inEquipmentQueue, cheHandler);

        // Works on a copy so the caller's list of uncompleted WIs is left unchanged.
        final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>(inUnCompletedWorkInstructionsForQueue);
        for (ListIterator<WorkInstruction> it = workInstructions.listIterator(); it.hasNext(); ) {
            WorkInstruction workInstruction = it.next();
            for (WorkInstruction existingWorkInstruction : existingWIsOnEquipmentQueue) {
                if (workInstruction.equalsByKey(existingWorkInstruction)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s Is not a valid swap candidate because it is already present in the equipment queue", workInstruction.toLogString()));
                    }
                    it.remove();
                    break;
                }
            }
        }
        // Must run after the equipment WIs are filtered, as it pairs candidates by position with
        // the queue groups.
        removeWIsJustAboutToSwap(inEquipmentQueue, workInstructions);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Uncompleted work instructions for queue %s", Ecn4Util.concatenateLogStrings(inUnCompletedWorkInstructionsForQueue)));
            LOGGER.trace(String.format("Swappable job candidates %s ", Ecn4Util.concatenateLogStrings(workInstructions)));
        }
        return workInstructions;
    }

    /**
     *  Retrieves the first carried {@link WorkInstruction} of the given {@link Che}.
     *
     * @param inEquipment An incoming {@link Che} for which the carried instructions are to be retrieved.
     * @return The first carried {@link WorkInstruction}, or null if there isn't any.
     */
    @Nullable
    protected WorkInstruction getCheWorkInstruction(@NotNull Che inEquipment) {
        IEcn4Context context = getContext();
        CheHandler cheHandler = new CheHandler(context);
        List<WorkInstruction> cheWorkInstructions = cheHandler.getCheCarriedWorkInstructions(inEquipment);

        if (cheWorkInstructions.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s has null work instructions", inEquipment.toLogString(), inEquipment.toLogString()));
            }
            return null;
        }
        return cheWorkInstructions.get(0);
    }

    protected boolean isOtherUnDispatchedWorkInstructionsBeforeMe(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final List<WorkInstruction> inSwappableJobs, @NotNull final IEcn4Context inIEcn4Context) {
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inIEcn4Context);
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inIEcn4Context) {
            @Override
            protected void run(@NotNull ActionResult<Boolean> inResult) {
                WorkInstruction workInstruction = workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                WorkQueue workQueue = workInstruction.getQueue();
                if (workQueue == null) {
                    inResult.setResultValue(Boolean.FALSE);
                    LOGGER.error(String.format("%s has no work queue", workInstruction.toErrorString()));
                    return;
                }
                List<WorkInstruction> uncompletedWorkInstructions = workInstructionHandler.getUncompletedWorkInstructionsForQueue(workQueue, inIEcn4Context);
                filterOutDispatchedInstructions(uncompletedWorkInstructions, workInstructionHandler);
                if (uncompletedWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("%s's queue %s has no uncompleted WIs", workInstruction.toErrorString(), workQueue.toErrorString()));
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                // ...are there any remaining undispatched WIs sequenced before me
                WorkInstruction firstUncompletedWorkInstruction = uncompletedWorkInstructions.get(0);
                // A result of 1 means the first undispatched WI already orders after this WI, so
                // nothing precedes it.
                int compare = WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY.compare(firstUncompletedWorkInstruction, workInstruction);
                if (compare == 1) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No WIs before %s either because it is 1st or there are none greater.", workInstruction.toLogString()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                if (inSwappableJobs.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("WIs before %s and no swappable jobs", workInstruction.toLogString()));
                    }
                    inResult.setResultValue(Boolean.TRUE);
                    return;
                }

                // The WIs before me do not count if the first of them is the first swappable job
                WorkInstruction firstSwappableJob = inSwappableJobs.get(0);
                // The WIs ahead do not block when the earliest of them is the next swappable job,
                // as this WI can take its place.
                if (firstSwappableJob.equalsByKey(firstUncompletedWorkInstruction)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no WIs before %s because the 1st wi before me is swappable with me.", workInstruction.toLogString()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("WIs before %s - and not swappable.", workInstruction.toLogString()));
                    }
                    inResult.setResultValue(Boolean.TRUE);
                }
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return Boolean.TRUE.equals(actionResult.getResultValue());
    }

    /**
     * Neither {@link Che} {@link WorkInstruction} are allowed to be locked.
     *
     * @param inEquipment A {@link Che} that will be added to the given {@link EquipmentQueue}.
     * @param inNextWorkInstruction THis instance's contextual {@link WorkInstruction}.
     * @param inCheWorkInstruction The added {@link EquipmentQueue}'s first {@link WorkInstruction}.
     *
     * @return boolean - 'True" if both work instructions are not locked, "False" otherwise.
     */
    static protected boolean validateWIsAreNotLocked(@NotNull Che inEquipment,
                                                     @NotNull WorkInstruction inNextWorkInstruction,
                                                     @NotNull WorkInstruction inCheWorkInstruction) {
        // This only logs; matching WIs do not by themselves make the check fail.
        if (inNextWorkInstruction.equalsByKey(inCheWorkInstruction)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s is next in sequence to %s", inEquipment.getShortName(), inCheWorkInstruction.toLogString(), inNextWorkInstruction.toLogString()));
            }
        }
        if (inCheWorkInstruction.getIsLocked()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s is locked", inEquipment.toLogString(), inCheWorkInstruction.toLogString()));
            }
            return false;
        }
        if (inNextWorkInstruction.getIsLocked()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s is locked", inEquipment.toLogString(), inNextWorkInstruction.toLogString()));
            }
            return false;
        }
        return true;
    }

    /**
     *  Assert that the input {@link WorkInstruction}s both belong to the same {@link WorkQueue}
     *
     * @param inEquipment A {@link Che} that will be added to the given {@link EquipmentQueue}.
     * @param inNextWorkInstruction This instance's contextual {@link WorkInstruction}.
     * @param inCheWorkInstruction The added {@link EquipmentQueue}'s first {@link WorkInstruction}.
     *
     * @return boolean {@link True} if both work instructions are for the same {@link WorkQueue}
     */
    static protected boolean validateWIsAreNotInDifferentQueues(
            @NotNull Che inEquipment,
            @NotNull WorkInstruction inNextWorkInstruction, @NotNull WorkInstruction inCheWorkInstruction) {
        WorkQueue nextWorkQueue = inNextWorkInstruction.getQueue();
        if (nextWorkQueue == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s has no work queue", inEquipment.getShortName(), inNextWorkInstruction.toLogString()));
            }
            return false;
        }
        WorkQueue cheQueue = inCheWorkInstruction.getQueue();
        if (cheQueue == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s has no work queue", inEquipment.getShortName(), inCheWorkInstruction.toLogString()));
            }
            return false;
        }
        if (!cheQueue.equalsByKey(nextWorkQueue)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot add %s to Che queue: %s and %s are in different work queues", inEquipment.getShortName(), inCheWorkInstruction.toLogString(), inNextWorkInstruction.toLogString()));
            }
            return false;
        }
        return true;
    }

    /**
     *
     * @param inPackageSize - number of work instructions the CHE carries
     * @param inSwappableJob {@link WorkInstruction} instance that is swappable
     * @return boolean {@link True} if the WI's associated ITV work assignment has a size same as inPackageSize
     */
    protected boolean validateSwapCandidateSameSetSizeAsChe(int inPackageSize, @NotNull WorkInstruction inSwappableJob) {
        // A twin job can only be taken by a che carrying exactly two WIs.
        if( inSwappableJob.isTwinned() && inPackageSize != 2 ){
            return false;
        }
        WorkExecution workExecution     = inSwappableJob.getWorkExecution();
        WorkAssignment workAssignment   = workExecution.getItvWorkAssignment();
        // Without an ITV work assignment the job counts as a single move, so it only fits a one-WI
        // che.
        if( workAssignment == null ){
            return (inPackageSize == 1);
        }

        IEcn4Context context                                = getContext();
        WorkInstructionHandler workInstructionHandler      = new WorkInstructionHandler(context);
        List<WorkInstruction> workInstructions              = workInstructionHandler.getRelatedActiveWorkInstructions(Arrays.asList(workAssignment));

        // The package must match the number of active WIs in the job's ITV assignment, e.g. a twin
        // assignment of 2 fits only a che carrying 2.
        return workInstructions.size() == inPackageSize;
    }

    /**
     * Determines if given input {@link WorkInstruction}s can swap, dependent on the GEN_SLQ parameter.
     *
     * @param inCheWI        The {@link WorkInstruction} instance with which the "swap-to" is to be associated.
     * @param inSwapToCandidateWorkInstruction {@link WorkInstruction} which may be swapped with the above.
     * @param inEquipment    The {@link Che} instance which represents a prospective element in the Equipment Queue.
     * @return boolean "True" if can be swapped
     */
    protected boolean validateWorkInstructionsCanSwapWithInQueue(
            @NotNull WorkInstruction inCheWI,
            @NotNull WorkInstruction inSwapToCandidateWorkInstruction,
            @NotNull Che inEquipment) {
        LOGGER.info("Screen For Vessel Load Sequence Swapping");
        IEcn4Context context = getContext();
        final SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(@NotNull ActionResult<Boolean> inResult) {
                inResult.setResultValue(sharedParameterHandler.getEcParameterAsBoolean(EcParameter.GEN_SLQ));
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        // A null parameter value allows the swap; only an explicit false forbids it.
        if( Boolean.FALSE.equals(actionResult.getResultValue()) ){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s with %s cannot swap with %s because GENSLQ does not allow it", inEquipment.getShortName(), inCheWI.toLogString(), inSwapToCandidateWorkInstruction.toLogString()));
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the CHE work instructions position by position with the swappable jobs to see whether the CHE
     * has the same WIs at the head of the swappable jobs.
     *
     * @param inCheWorkInstructions - CHE that is known to swap ahead of the its insertion position
     * @param inSwappableJobs - Jobs in the workInstruction
     * @return enum representing the swap decision
     */
    private SelfSwapDecision isCheAbleToSwapWithItself(@NotNull List<WorkInstruction> inCheWorkInstructions, @NotNull  List<WorkInstruction> inSwappableJobs) {
        int swappableJobIndex   = -1;
        boolean oneMatch        = false;
        boolean oneMissedMatch  = false;
        for (WorkInstruction cheWorkInstruction : inCheWorkInstructions) {
            swappableJobIndex++;
            // Pairs che WI i with swappable job i; the caller first ensures there are at least as
            // many jobs as che WIs.
            WorkInstruction swappableJob = inSwappableJobs.get(swappableJobIndex);

            if( cheWorkInstruction.equalsByKey(swappableJob) ){
                oneMatch= true;
            }else{
                oneMissedMatch =true;
            }
        }
        // A partial match, e.g. che [A,B] against jobs [A,C], would leave the che half swapped, so
        // it is refused.
        if( oneMatch && oneMissedMatch ){
            return SelfSwapDecision.MUST_NOT_SWAP_WITH_ITSELF;
        }
        if( oneMatch ){
            return SelfSwapDecision.CAN_SWAP_WITH_ITSELF;
        }
        return SelfSwapDecision.CAN_NOT_SWAP_WITH_ITSELF_BUT_LOOK_FOR_OTHER_SWAPS;
    }

    /**
     * Verify single Che Swap
     * @param inEquipment {@link Che} instance that is considered for rolled-over swapping.
     * @param inCheWorkInstructions
     * @param inSwappableJobs
     */
    protected boolean isCheUnableToSwapWith(@NotNull Che inEquipment, @NotNull List<WorkInstruction> inCheWorkInstructions, @NotNull List<WorkInstruction> inSwappableJobs) {
        // The CHE cannot swap if it has more WIs than there are swappable jobs
        if (inCheWorkInstructions.size() > inSwappableJobs.size()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("There are more che WIs %s than swappable jobs %s",
                        Ecn4Util.concatenateLogStrings(inCheWorkInstructions), Ecn4Util.concatenateLogStrings(inSwappableJobs)));
            }
            return true;
        }

        // This evaluation determines whether the CHE can be permitted to swap with itself.
        SelfSwapDecision selfSwapDecision = isCheAbleToSwapWithItself(inCheWorkInstructions, inSwappableJobs);
        if( SelfSwapDecision.MUST_NOT_SWAP_WITH_ITSELF.equals(selfSwapDecision) ){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("By Default, %s must not swap with itself to become not waiting ", Ecn4Util.concatenateLogStrings(inCheWorkInstructions)));
            }
            return true;
        }
        if( SelfSwapDecision.CAN_SWAP_WITH_ITSELF.equals(selfSwapDecision) ){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("By Default, %s can swap with itself to become not waiting ", Ecn4Util.concatenateLogStrings(inCheWorkInstructions)));
            }
            return false;
        }

        // Reached only when no che WI matched its job position, so every WI is checked as a swap
        // with a different job.
        int swappableJobIndex = -1;
        for (WorkInstruction cheWorkInstruction : inCheWorkInstructions) {
            swappableJobIndex++;
            WorkInstruction swappableJob = inSwappableJobs.get(swappableJobIndex);

            if (cheWorkInstruction.equalsByKey(swappableJob)){
                if (LOGGER.isDebugEnabled()){
                    LOGGER.debug(String.format("By Default, %s can swap with itself to become not waiting ", cheWorkInstruction.toLogString()));
                }
                continue;
            }

            // Is the swappable Job individual or twin same as what the Che needs
            if (!validateSwapCandidateSameSetSizeAsChe(inCheWorkInstructions.size(), swappableJob)) {
                return true;
            }

            // Determine if the CHE WI and SwapToCandidate can SWAP
            if (!validateWorkInstructionsCanSwapWithInQueue(cheWorkInstruction, swappableJob, inEquipment)) {
                return true;
            }

            // Are the WI in the same CHE Swap Lane
            if (!validateWorkInstructionsAreInSameCheLane(cheWorkInstruction, swappableJob)) {
                return true;
            }
        }

        // An empty che WI list is unable to swap; otherwise every pair passed all checks.
        return swappableJobIndex < 0;
    }

    protected void preProcessAddingSingleCheToQueue(@NotNull Che inChe, @NotNull List<WorkInstruction> inListWIs) {
        if (inListWIs.isEmpty()) {
            throw new IllegalArgumentException(String.format("Trying to add %s which has no WI to an equipment queue", inChe.toLogString()));
        }
        IEcn4Context context = getContext();

        for (WorkInstruction wi : inListWIs) {
            // The lane is set from the first tandem WI only; once set the che lane is no longer
            // UNKNOWN and later WIs leave it unchanged.
            if (CheLane.UNKNOWN.equals(inChe.getCheLaneEnum())) {
                CheECState cheECState = inChe.getECState();
                CheLane wiCheLane = getCheLaneForWI(wi);
                if (CheLane.WATERSIDE.equals(wiCheLane)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Before adding %s to the queue, set its lane to be waterside", inChe.toLogString()));
                    }
                    // The lane is stored as the enum ordinal, so the CheLane order must not
                    // change.
                    cheECState.setCheLane((long)CheLane.WATERSIDE.ordinal());
                    context.getCheECStateMapper().update(cheECState);
                } else if (CheLane.LANDSIDE.equals(wiCheLane)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Before adding %s to the queue, set its lane to be landside", inChe.toLogString()));
                    }
                    cheECState.setCheLane((long)CheLane.LANDSIDE.ordinal());
                    context.getCheECStateMapper().update(cheECState);
                } else {
                    if (LOGGER.isDebugEnabled()){
                        LOGGER.debug(String.format("The che lane for %s was %s therefore not setting the che lane", wi.toLogString(), wiCheLane));
                    }
                }
            }
        }
    }

    private enum SelfSwapDecision {
        MUST_NOT_SWAP_WITH_ITSELF,
        CAN_SWAP_WITH_ITSELF,
        CAN_NOT_SWAP_WITH_ITSELF_BUT_LOOK_FOR_OTHER_SWAPS
    }

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(AbstractEquipmentQueuingStrategy.class);
}
