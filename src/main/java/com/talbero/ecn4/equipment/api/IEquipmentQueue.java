package com.talbero.ecn4.equipment.api;

import com.talbero.ecn4.core.api.ILockable;
import com.talbero.ecn4.model.impl.Che;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Entries are groups of ches, kept in queue order; iteration goes from front to back.
 */
public interface IEquipmentQueue extends ILockable, Iterable<List<Che>> {
	/**
	 * Removes and returns the front group, while the view methods return it without removing it.
	 */
	@NotNull
	List<Che> getNextEquipment();

	/**
	 * On an empty queue this returns an empty list instead of throwing.
	 */
	@NotNull
	List<Che> viewNextEquipment();

	@NotNull
	List<Che> viewLastEquipment();

	/**
	 * Adds the supplied ches to the end of the queue.
	 */
	void add(@NotNull final List<Che> inCheGroup);

	/**
	 * Adds a new (twin) che group to a specific position in the queue.
	 */
	void add(final int inQueuePosition, @NotNull final List<Che> inCheGroup,
			final boolean inRespectTwinReservation);

	/**
	 * Unlike the view methods, peeking throws IndexOutOfBoundsException on an empty queue or an
	 * out-of-range position.
	 */
	@NotNull
	List<Che> peek();

	@NotNull
	List<Che> peek(final int inQueuePosition);

	/**
	 * Returns -1 when the che is in no group.
	 */
	int indexOf(@NotNull Che inChe);

	int size();

	boolean isEmpty();

	/**
	 * Attempts to remove a queue entry on a specific position in the queue.
	 * If inPosition is not found within range of the queue, nothing will be removed (no exception is thrown).
	 * Otherwise returns removed entry.
	 * @param inPosition
	 * @return either removed entry, or null if not found
	 */
	@Nullable
	List<Che> remove(final int inPosition);

	/**
	 * Try to remove the Che from the queue, no exception will throw even if inChe is not found in queue.
	 * @param inChe
	 */
	void remove(@NotNull Che inChe);

	/**
	 * Add a Che to the Che Group of an existing Che who is in the queue.
	 * @param inCheInQueue
	 * @param inChe
	 * @return true if inChe has been added to the queue
	 */
	boolean pairWithExistingEntry(final Che inCheInQueue, final Che inChe);

	@NotNull
	List<List<Che>> subList(final int inFromIndex, final int inToIndex);

	@NotNull
	String toLogString();
}
