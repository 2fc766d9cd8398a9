/*
 * Keeps an equipment queue of terminal trucks (CheKind.isTT) that carry containers, ordered by
 * their work instructions. addToQueue checks a group of one or two trucks and drops trucks whose
 * current work assignment handles a non-container unit. It then places the group either in the
 * waiting section or by sequence, using the inherited helpers, and then calls updateQueueIntegrity
 * and pairWithExistingChe. updateQueueIntegrity first removes trucks that are not TTs or that
 * carry no work instructions. It then runs roll-over swaps before the first waiting job, but only
 * when no other work queue or undispatched work instruction comes before it. The swap-validation
 * override narrows which pairs of work instructions may trade places.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FIFOTruckPowQueuingStrategy extends AbstractEquipmentQueuingStrategy {

    @Override
    public void init() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("initialized FIFOTruckPowQueuingStrategy...");
        }
    }

    @Override
    public void addToQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inEquipmentGroup) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Adding %s to %s ....", Ecn4Util.concatenateLogStrings(inEquipmentGroup), inEquipmentQueue.toLogString()));
        }

        // Empty or oversized groups are rejected before any filtering, so a valid call always
        // starts with one or two trucks.
        if (inEquipmentGroup.isEmpty()) {
            throw new IllegalArgumentException(String.format("Attempt to add empty equipment group to Truck queue %s", inEquipmentQueue.toString()));
        }

        if (inEquipmentGroup.size() > 2) {
            throw new IllegalArgumentException(String.format("Attempt to add equipment group with size > 2 to Truck queue %s", inEquipmentQueue.toString()));
        }

        IEcn4Context context = getContext();

        // An explicit iterator is used so trucks can be removed from the caller's list during the
        // loop. A non-truck anywhere in the group ends the whole add with only a warning, and any
        // trucks already removed stay removed from that list.
        for (Iterator<Che> cheIterator = inEquipmentGroup.iterator(); cheIterator.hasNext(); ) {
            Che che = cheIterator.next();
            if (!CheKind.isTT(che.getCheKind())) {
                LOGGER.warn(String.format("Cannot add %s to Truck queue: not a truck", che.toLogString()));
                return;
            }

            WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);

            // One non-container unit is enough to drop the truck. The break stops scanning units
            // once the truck is gone.
            for (IUnit unit : workAssignment.getHandledUnits(context)) {
                if (!unit.isAContainer()) {
                    cheIterator.remove();
                    break;
                }
            }
        }

        // If filtering removed every truck, nothing is queued and the integrity update is skipped.
        if (inEquipmentGroup.isEmpty()){
            return;
        }

        TripleValue<WorkInstruction, List<WorkInstruction>, Integer> retVal = getQueueData(inEquipmentQueue, inEquipmentGroup);

        // getQueueData yields the first waiting work instruction, the group's work instructions
        // and the index of the first waiting entry. With assertions disabled, a null result gives
        // an empty list and the exception below.
        WorkInstruction waitingWorkInstruction = (retVal != null) ? retVal.getFirst() : null;
        List<WorkInstruction> cheWorkInstructions = (retVal != null) ? retVal.getSecond() : Collections.<WorkInstruction>emptyList();

        Integer firstWaitingIndex = (retVal != null) ? retVal.getThird() : null;

        assert cheWorkInstructions != null;
        assert firstWaitingIndex != null;

        if (cheWorkInstructions.isEmpty()) { // few sanity checks
            throw new IllegalArgumentException(String.format("Trying to add %s which has no WI to an equipment queue", Ecn4Util.concatenateLogStrings(inEquipmentGroup)));
        }

        // Pre-processing of a single truck uses the work instructions it actually carries, as
        // CheHandler reports them, not the list from getQueueData.
        if (inEquipmentGroup.size() == 1) { //if just one CHE being added, then a pre-processing is done, else equipment added as is
            CheHandler cheHandler = new CheHandler(context);
            Che che = inEquipmentGroup.get(0);
            preProcessAddingSingleCheToQueue(che, cheHandler.getCheCarriedWorkInstructions(che));
        }

        if (waitingWorkInstruction != null) { //a CHE already waiting
            WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

            // Only the group's first work instruction is compared with the waiting one. If it is
            // sequenced after it, the group joins the waiting section. Otherwise it takes the same
            // sequence placement as when nobody is waiting.
            boolean isAfter = workInstructionHandler.isAfter(cheWorkInstructions.get(0), waitingWorkInstruction);
            if (isAfter) { //placed behind a WIs that is already waiting in queue
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Adding %s to EQ as waiting because %s is behind the 1st waiting CHE %s", Ecn4Util.concatenateLogStrings(inEquipmentGroup), cheWorkInstructions.get(0).toLogString(), waitingWorkInstruction.toLogString()));
                }
                addJobToWaitingPositionInQueue(inEquipmentQueue, inEquipmentGroup, cheWorkInstructions.get(0));
            } else {  //this CHE is in front of the first waiting WI in queue
                addToPositionInQueue(inEquipmentQueue, inEquipmentGroup, firstWaitingIndex, true);
            }
        } else {//place in position according to its WIs order
            addToPositionInQueue(inEquipmentQueue, inEquipmentGroup, firstWaitingIndex, true); //add in position according to sequence
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Prior to refine, queue is %s", inEquipmentQueue.toLogString()));
        }

        // Refinement runs after insertion so that filtering and swaps see the new group. Pairing
        // runs last so it works on the refined order.
        updateQueueIntegrity(inEquipmentQueue);
        pairWithExistingChe(inEquipmentQueue, inEquipmentGroup, context);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("....Finished Adding %s to %s", Ecn4Util.concatenateLogStrings(inEquipmentGroup), inEquipmentQueue.toLogString()));
        }
    }

    @Override
    public void updateQueueIntegrity(@NotNull IEquipmentQueue inEquipmentQueue) {
        if (inEquipmentQueue.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot refine an empty queue %s", inEquipmentQueue));
            }
            return;
        }

        // Filtering comes first so that getCheQueueData and the swaps only see laden trucks.
        filterOutNonLadenTrucks(inEquipmentQueue);

        TripleValue<List<WorkInstruction>, WorkInstruction, Integer> retVal = getCheQueueData(inEquipmentQueue);

        List<WorkInstruction> swappableJobs = (retVal != null) ? retVal.getFirst() : Collections.<WorkInstruction>emptyList();
        WorkInstruction firstWaitingWorkInstruction = (retVal != null) ? retVal.getSecond() : null;
        Integer firstWaitingIndex = (retVal != null) ? retVal.getThird() : null;

        // With no waiting work instruction there is no boundary for swaps, so the queue is left as
        // placed.
        if (firstWaitingWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot refine a queue where nobody is waiting %s", inEquipmentQueue));
            }

            return;
        }

        assert swappableJobs != null;
        assert firstWaitingIndex != null;

        IEcn4Context context = getContext();

        // Re-evaluation is blocked if another unfinished work queue or an undispatched work
        // instruction is ahead of the first waiting one. Because of short-circuiting, the second
        // check runs only when the first is false.
        if (isOtherUnfinishedWorkQueuesBeforeMe(firstWaitingWorkInstruction, context) || isOtherUnDispatchedWorkInstructionsBeforeMe(firstWaitingWorkInstruction, swappableJobs, context)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Other Work Queues or undispatched WIs prevent queue re-evaluation %s", inEquipmentQueue));
            }
            return;
        }

        if (!swappableJobs.isEmpty()) {
            // The swap bound is the index just before the first waiting entry. For example, a
            // first waiting index of 3 passes 2.
            performRollOverSwaps(swappableJobs, inEquipmentQueue, firstWaitingIndex - 1, context);
        }
    }

    /**
     * Removes non-TT trucks and trucks with no carried work instructions. The work is done inside
     * a read action so that the CHE and work-instruction lookups run through that action.
     */
    private void filterOutNonLadenTrucks(@NotNull final IEquipmentQueue inEquipmentQueue) {
        IEcn4Context context = getContext();

        final CheHandler cheHandler = new CheHandler(context);

        AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {

            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                // Natural keys are collected first and removed only after the loop, so the queue
                // is not changed while it is being iterated.
                List<CheNaturalKey> removeChes = new ArrayList<CheNaturalKey>();

                for (List<Che> cheGroup : inEquipmentQueue) {
                    for (Che che : cheGroup) {
                        if (!CheKind.isTT(che.getCheKind())) {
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

                // Keys are processed in reverse collection order, and each key is resolved back to
                // a Che through the handler before removal.
                ListIterator<CheNaturalKey> iterator = removeChes.listIterator(removeChes.size());

                while (iterator.hasPrevious()) {
                    CheNaturalKey cheToRemoveKey = iterator.previous();
                    Che cheToRemove = cheHandler.getCheByNaturalKey(cheToRemoveKey);

                    assert (cheToRemove != null);
                    inEquipmentQueue.remove(cheToRemove);
                }
            }
        };

        // The action result is checked at once, so a failure inside run propagates out of this
        // method and updateQueueIntegrity goes no further.
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Adds three conditions to the base-class swap checks: the lock check, the queue check, and
     * then equal container stow factors. Any failed condition rejects the swap. For example, two
     * unlocked work instructions whose containers share a stow factor may swap.
     */
    @Override
    protected boolean validateWorkInstructionsCanSwapWithInQueue(@NotNull WorkInstruction inCheWI, @NotNull WorkInstruction inSwapToCandidateWorkInstruction, @NotNull Che inEquipment) {
        if (!super.validateWorkInstructionsCanSwapWithInQueue(inCheWI, inSwapToCandidateWorkInstruction, inEquipment)) {
            return false;
        }

        if (!validateWIsAreNotLocked(inEquipment, inSwapToCandidateWorkInstruction, inCheWI)) {
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("%s with %s cannot swap with %s because one of the WIs is locked.",
                        inEquipment.getShortName(), inCheWI.toLogString(), inSwapToCandidateWorkInstruction.toLogString()));
            }
            return false;
        }
        if (!validateWIsAreNotInDifferentQueues(inEquipment, inSwapToCandidateWorkInstruction, inCheWI)) {
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("%s with %s cannot swap with %s because one of the WIs is locked.",
                        inEquipment.getShortName(), inCheWI.toLogString(), inSwapToCandidateWorkInstruction.toLogString()));
            }
            return false;
        }

        Container inContainer = inCheWI.getContainer();
        Container swapCandidateContainer = inSwapToCandidateWorkInstruction.getContainer();

        // This is the final rule: the two containers' N4 stow factors must be equal, and any
        // difference rejects the swap.
        return (inContainer.getN4StowFactor().equals(swapCandidateContainer.getN4StowFactor()));
    }

    @Override
    @NotNull
    public String getName() {
        // getName and toLogString both return the fully qualified class name.
        return FIFOTruckPowQueuingStrategy.class.getName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return FIFOTruckPowQueuingStrategy.class.getName();
    }

    private static final Logger LOGGER = Logger.getLogger(FIFOTruckPowQueuingStrategy.class);
}
