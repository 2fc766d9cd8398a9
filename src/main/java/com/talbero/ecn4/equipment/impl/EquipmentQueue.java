/*
 * Keeps the ordered queue of equipment groups for one point of work, where each group is a list of
 * Che handled as one entry, and pairWithExistingEntry can grow a single-member group to two.
 * Groups are added by index or appended, removed by index or by a single Che, and read through
 * peek, subList and iteration. On every insert, all Che of the group get one relative queue
 * position lying between the neighbouring groups' positions. Every removal resets that position to
 * 0.0, and each change is saved through the context's CheECState mapper. Most accessors pass
 * through the access protector first, and a lock provider keyed by the point of work is exposed to
 * callers.
 */
package com.talbero.ecn4.equipment.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.LockKind;
import com.talbero.ecn4.core.impl.AccessProtector;
import com.talbero.ecn4.core.impl.LockProvider;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.util.AccessProtectorDelegate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.constants.CheLane;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Basic minimal implementation of equipment queue for PoW.
 */
public final class EquipmentQueue implements IEquipmentQueue {

    /**
     * normal constructor
     *
     * @param inPointOfWork given PoW
     * @param inContext     IO operations object owner
     */
    public EquipmentQueue(final PointOfWork inPointOfWork, @NotNull final IEcn4Context inContext) {
        AppSettings appSettings = inContext.getAppSettings();
        // The lock is of kind EquipmentQueue and scoped to this point of work's key, so each point
        // of work has its own lock provider.
        _lockProvider = new LockProvider(appSettings, LockKind.EquipmentQueue, inPointOfWork.getKey());
        _name = inPointOfWork.toLogString();
        // The protector wraps this queue itself, and the read and write methods below check
        // through it before touching the list.
        _protectorDelegate = new AccessProtectorDelegate(new AccessProtector(this));
        _context = inContext;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<Che> getNextEquipment() {
        // Takes the head group out and resets its Che state through remove(0); an empty queue
        // yields an empty list instead of the IndexOutOfBoundsException that remove(0) would
        // raise.
        return isEmpty() ? Collections.<Che>emptyList() : remove(0);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<Che> viewNextEquipment() {
        // Returns the stored head group without removing it, so changes to the returned list
        // change the queue.
        return isEmpty() ? Collections.<Che>emptyList() : peek(0);
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<Che> viewLastEquipment() {
        // Same as viewNextEquipment but for the tail group at index size() - 1.
        return isEmpty() ? Collections.<Che>emptyList() : peek(size() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(@NotNull final List<Che> inEquipmentGroup) {
        // Appending uses the current size as the index, so add below gives the group the previous
        // tail's position plus 1.0 and clears the waiting-for-insert flag.
        add(_equipmentQueue.size(), inEquipmentGroup, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(final int inIndex, @NotNull final List<Che> inEquipmentGroup, boolean inWaitingForInsert) {
        // The access check comes before any argument test or list change.
        _protectorDelegate.protectWriteAccess();

        // A negative index is only logged at debug level and ignored; the caller gets no error.
        if (inIndex < 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Failed to add %s to %d position in EquipmentQueue(%s)",
                        Ecn4Util.concatenateLogStrings(inEquipmentGroup),
                        inIndex,
                        _name
                )
                );
            }
            return;
        }
        // todo: this operation is too heavy and repeats for each item in inEquipmentGroup.
        int existingChePos = -1;
        // Rejects the whole group if any member matches, by key, a Che already anywhere in the
        // queue, and nothing is written in that case; existingChePos counts groups, so the log
        // reports the group index of the clash.
        for (List<Che> cheGroup : _equipmentQueue) {
            existingChePos++;
            for (Che che : cheGroup) {

                for (Che givenChe : inEquipmentGroup) {
                    if (givenChe.equalsByKey(che)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Failed to add %s to %d position because it is already " +
                                    "in the EquipmentQueue(%s) at position %d",
                                    givenChe.toLogString(),
                                    inIndex,
                                    _name,
                                    existingChePos
                            )

                            );
                        }
                        return;
                    }
                }
            }
        }

        // index 0 is the queue head, which has no previous group, so counting starts from 0

        // first find the relative position of the previous group
        float previousCheRelativeQCPosition;
        // Only an index from 1 to size has a group before it, and that group's first Che stands
        // for the group because all members share one position.
        if (inIndex > 0 && inIndex <= _equipmentQueue.size()) {
            List<Che> previousCheGroupAtIndex = _equipmentQueue.get(inIndex - 1);
            CheECState previousCheAtIndexECState = previousCheGroupAtIndex.get(0).getCheECState();
            previousCheRelativeQCPosition = previousCheAtIndexECState.getRelativeQueuePositionForQC();
        } else {
            previousCheRelativeQCPosition = 0.0f;
        }

        float newCheRelativeQCPosition;
        // Example with groups at 1.0 and 2.0: inserting at index 1 gives (1.0 + 2.0) / 2 = 1.5, at
        // index 2 gives 2.0 + 1.0 = 3.0, and at index 0 gives (0.0 + 1.0) / 2 = 0.5; in an empty
        // queue index 0 gives 0.0 + 1.0 = 1.0.
        if (inIndex == _equipmentQueue.size()) {
            // at the end of the queue there is no following group, so step one past the previous one
            newCheRelativeQCPosition = previousCheRelativeQCPosition + 1.0f;
        } else {
            List<Che> existingCheGroupAtIndex = _equipmentQueue.get(inIndex);
            CheECState existingCheAtIndexECState = existingCheGroupAtIndex.get(0).getCheECState();
            float existingCheRelativeQCPosition = existingCheAtIndexECState.getRelativeQueuePositionForQC();
            // Halving the gap keeps the order without rewriting the stored positions of any other
            // group.
            newCheRelativeQCPosition = (previousCheRelativeQCPosition + existingCheRelativeQCPosition) / 2;
        }

        // Every member gets the same position and flag, and each state is persisted before the
        // group enters the list.
        for (Che che : inEquipmentGroup) {
            CheECState cheECState = che.getECState();
            cheECState.setWaitingForTruckInsert(inWaitingForInsert);
            cheECState.setRelativeQueuePositionForQC(newCheRelativeQCPosition);
            _context.getCheECStateMapper().update(cheECState);
        }
        // LinkedList.add(index, element) shifts later groups back by one, while their stored
        // positions stay as they were.
        _equipmentQueue.add(inIndex, inEquipmentGroup);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<Che> remove(final int inIndex) {
        _protectorDelegate.protectWriteAccess();

        // An index outside 0 to size - 1 makes LinkedList throw IndexOutOfBoundsException before
        // any Che state is touched.
        List<Che> retCheGroup = _equipmentQueue.remove(inIndex);
        // Removed Che leave the queue with the waiting flag cleared and position 0.0, stored
        // through the mapper.
        for (Che che : retCheGroup) {
            CheECState cheECState = che.getECState();
            cheECState.setWaitingForTruckInsert(false);
            cheECState.setRelativeQueuePositionForQC(0.0f);
            _context.getCheECStateMapper().update(cheECState);
        }

        return retCheGroup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(@NotNull final Che inChe) {
        _protectorDelegate.protectWriteAccess();
        // Both loops run backwards so that removing by index does not shift the elements still to
        // be visited; every matching Che in every group is removed, not just the first.
        for (int cheListIndex = size() - 1; cheListIndex >= 0; cheListIndex--) {
            List<Che> cheGroupInQueue = _equipmentQueue.get(cheListIndex);
            for (int cheIndex = cheGroupInQueue.size() - 1; cheIndex >= 0; cheIndex--) {
                Che che = cheGroupInQueue.get(cheIndex);
                if (inChe.equalsByKey(che)) {
                    cheGroupInQueue.remove(cheIndex);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s was removed from EquipmentQueue(%s)", inChe.toLogString(), _name));
                    }
                    CheECState cheECState = che.getECState();
                    cheECState.setWaitingForTruckInsert(false);
                    cheECState.setRelativeQueuePositionForQC(0.0f);
                    _context.getCheECStateMapper().update(cheECState);
                }
            }
            // A group left with no members is dropped from the queue rather than kept as an empty
            // entry.
            if (cheGroupInQueue.isEmpty()) {
                _equipmentQueue.remove(cheGroupInQueue);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<Che> peek() {
        return peek(0);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<Che> peek(final int inIndex) {
        // Returns the stored group list itself, not a copy; LinkedList.get walks from the nearer
        // end, so middle indexes cost linear time.
        _protectorDelegate.protectReadAccess();
        return _equipmentQueue.get(inIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf(@NotNull final Che inChe) {
        _protectorDelegate.protectReadAccess();
        // idx counts groups, so the result is the index of the group holding a Che equal by key,
        // or -1 if there is none, which is the same index peek and remove accept.
        int idx = 0;
        for (List<Che> cheGroup : _equipmentQueue) {

            for (final Che che : cheGroup) {

                if (inChe.equalsByKey(che)) {
                    return idx;
                }
            }
            idx++;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<List<Che>> subList(final int inFromIndex, final int inToIndex) {
        _protectorDelegate.protectReadAccess();
        // The copy fixes which groups are seen even if the queue later changes, but the group
        // lists inside are still shared with the queue; bounds follow List.subList, so from > to
        // or to > size throws.
        ImmutableList<List<Che>> chePairs = ImmutableList.copyOf(_equipmentQueue);
        return chePairs.subList(inFromIndex, inToIndex);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Iterator<List<Che>> iterator() {
        _protectorDelegate.protectReadAccess();
        // Callers cannot remove through this iterator, and changing the queue while iterating
        // makes the LinkedList iterator throw ConcurrentModificationException on its next step.
        return Iterators.unmodifiableIterator(_equipmentQueue.iterator());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        _protectorDelegate.protectReadAccess();
        return _equipmentQueue.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        _protectorDelegate.protectReadAccess();
        return _equipmentQueue.size();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public ILockProvider getLockProvider() {
        return _lockProvider;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String toLogString() {
        // Example for one paired group: EquipmentQueue{(A1-L-w-1.500,B2-W- -1.500)}, where each
        // entry is short name, lane letter, w when waiting for truck insert, and the position to
        // three decimals.
        final StringBuilder stringBuilder = new StringBuilder("EquipmentQueue{");
        char shortCheLane;
        for (List<Che> equipmentGroup : _equipmentQueue) {
            stringBuilder.append("(");
            for (Che che : equipmentGroup) {
                CheLane cheLane = che.getCheLaneEnum();
                if (CheLane.LANDSIDE.equals(cheLane)) {
                    shortCheLane = 'L';
                } else if (CheLane.WATERSIDE.equals(cheLane)) {
                    shortCheLane = 'W';
                } else {
                    shortCheLane = ' ';
                }

                CheECState cheECState = che.getCheECState();
                stringBuilder.append(String.format("%s-%c-%c-%.3f,",
                        che.getShortName(),
                        shortCheLane,
                        cheECState.getWaitingForTruckInsert() ? 'w' : ' ',
                        cheECState.getRelativeQueuePositionForQC()
                ));
            }
            // Drops the comma after the group's last entry before closing the group.
            stringBuilder.setLength(stringBuilder.length() - 1);
            stringBuilder.append("),");
        }
        // Drops the comma that follows the last group.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.append("}").toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("EquipmentQueue{");
        // The separator is empty for the first group and ';' after it, so groups are joined with
        // no leading or trailing separator.
        String separator = "";
        for (List<Che> cheGroup : _equipmentQueue) {
            stringBuilder.append(separator).append(Ecn4Util.concatenateLogStrings(cheGroup));
            separator = ";";
        }
        return stringBuilder.append("}").toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pairWithExistingEntry(final Che inExistingChe, final Che inCheToAdd) {
        _protectorDelegate.protectWriteAccess();
        // Each null case is logged as an error and reported as false rather than thrown.
        if (inCheToAdd == null && inExistingChe == null) {
            LOGGER.error(String.format("pairWithExistingEntry: both arguments null"));
            return false;
        }
        if (inCheToAdd == null) {
            LOGGER.error(String.format("Tried to pair null che with %s in Equipment Queue", inExistingChe.toLogString()));
            return false;
        }
        if (inExistingChe == null) {
            LOGGER.error(String.format("Tried to pair %s with null che in Equipment Queue", inCheToAdd.toLogString()));
            return false;
        }
        // The existing Che must already be queued, and its group index is then used to fetch that
        // group.
        int indexExisting = indexOf(inExistingChe);
        if (indexExisting < 0) {
            LOGGER.error(String.format("Tried to pair %s with %s, which is not present in Equipment Queue",
                    inCheToAdd.toLogString(),
                    inExistingChe.toLogString()
            ));
            return false;
        }
        List<Che> cheGroup = _equipmentQueue.get(indexExisting);
        assert cheGroup != null;
        // Only a single-member group can be paired, so pairing through this method yields at most
        // two Che per group.
        if (cheGroup.size() > 1) {
            LOGGER.error(String.format("Tried to pair %s with %s, which is already paired in Equipment Queue",
                    inCheToAdd.toLogString(),
                    inExistingChe.toLogString()
            ));
            return false;
        }
        // The new Che joins the existing group in place, after the existing Che, without the
        // duplicate-key check or the state update that add performs.
        cheGroup.add(inCheToAdd);
        return true;
    }

    /**
     * Outer list order is queue order with index 0 as the head; each inner list is one group whose
     * members share a relative position.
     */
    @NotNull
    private final List<List<Che>> _equipmentQueue = new LinkedList<List<Che>>(); // LinkedList for get/remove/add
    @NotNull
    private final ILockProvider _lockProvider;
    @NotNull
    private final AccessProtectorDelegate _protectorDelegate;
    /**
     * Point-of-work log string used in debug messages.
     */
    @NotNull
    private final String _name;
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(EquipmentQueue.class);
    /**
     * Supplies the CheECState mapper that persists every state change.
     */
    @NotNull
    private final IEcn4Context _context;
}
