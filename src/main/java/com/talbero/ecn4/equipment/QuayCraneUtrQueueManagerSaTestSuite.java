/*
 * Tests the equipment queue that belongs to a point of work, first when it is empty and then
 * through ordered insert, pop, append and pairing steps. Each test runs inside a CacheTemplate,
 * gets the context from the bootstrap and does its queue work inside an AbstractWriteAction whose
 * ActionResult is checked with throwExceptionIfExists. Expected contents are kept as a parallel
 * list of che groups and compared with assertQueue, which matches ches by key. Test ches therefore
 * only need the distinct keys that createChes gives them.
 */
package com.talbero.ecn4.equipment;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.api.IEquipmentQueueManager;
import com.talbero.ecn4.equipment.impl.EquipmentQueue;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public final class QuayCraneUtrQueueManagerSaTestSuite extends Ecn4TestCase {
	@Test
	public void testEmptyQueue() {
		new CacheTemplate() {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context ecn4Context = inBootstrap.getContext();
				final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getFirstDomainObject(PointOfWork.class,
						ecn4Context);
				// Built directly rather than obtained from the queue manager, so the test works on
				// a fresh queue of its own.
				final EquipmentQueue equipmentQueue = new EquipmentQueue(pointOfWork, ecn4Context);
				AbstractAction<Void> action = new AbstractWriteAction<Void>(equipmentQueue) {
					@Override
					protected void run(final ActionResult<Void> inResult) {
						// With no groups passed, assertQueue only checks that the size is zero and
						// that isEmpty is true.
						assertQueue(equipmentQueue);
						assert equipmentQueue.viewNextEquipment().isEmpty();
						try {
							// On an empty queue the view methods must return empty lists, while
							// every peek must throw IndexOutOfBoundsException: with no index, with
							// index 0 and with index size + 2, which is 2 here.
							equipmentQueue.peek();
							TestCase.fail("Empty queue must fail when peeking next equipment");
						} catch (final IndexOutOfBoundsException iobe) {
							// expected exception
						}

						assert equipmentQueue.viewLastEquipment().isEmpty();
						try {
							equipmentQueue.peek(0);
							TestCase.fail("Empty queue must fail when peeking last equipment");
						} catch (final IndexOutOfBoundsException iobe) {
							// expected exception
						}

						try {
							equipmentQueue.peek(equipmentQueue.size() + 2);
							TestCase.fail("Empty queue must fail when peeking out if the queue");
						} catch (final IndexOutOfBoundsException iobe) {
							// expected exception
						}
					}
				};
				// throwExceptionIfExists makes a failure held in the ActionResult fail the test.
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	@Test
	public void testQuayCraneQueuingStrategy() {
		new CacheTemplate() {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context ecn4Context = inBootstrap.getContext();
				// The outer action is built on the context, while the queue work runs in a nested
				// action built on the queue itself.
				AbstractAction<Void> action = new AbstractWriteAction<Void>(ecn4Context) {
					@Override
					protected void run(final ActionResult<Void> inResult) {
						final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getFirstDomainObject(
								PointOfWork.class, ecn4Context);
						TestCase.assertNotNull(pointOfWork);
						final IEquipmentQueueManager equipmentQueueManager = ecn4Context.getEquipmentQueueManager();
						final IEquipmentQueue equipmentQueue = equipmentQueueManager.getQueue(pointOfWork, ecn4Context);
						TestCase.assertNotNull(equipmentQueue);
						AbstractAction<Void> equipmentQueueWriteAction = new AbstractWriteAction<Void>(equipmentQueue) {
							@Override
							protected void run(final ActionResult<Void> inEquipmentQueueResult) {
								// Asking the manager again for the same point of work must give
								// back the very same queue instance.
								TestCase.assertSame("equipment queue should be the same", equipmentQueue,
										equipmentQueueManager.getQueue(pointOfWork, ecn4Context));

								assertQueue(equipmentQueue);

								Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, ecn4Context);
								TestCase.assertNotNull(che);
								// Ten copies of the first che, keyed 1 to 10, so ches.get(i) has
								// key i + 1.
								List<Che> ches = createChes(che, 10);

								TestCase.assertEquals("Che is not in the queue yet", -1,
										equipmentQueue.indexOf(ches.get(1)));
								List<List<Che>> groupListToAssert = new LinkedList<>();
								// Appends three single-che groups with keys 1, 2 and 3 in order,
								// so key 2 ends up at index 1 and key 4 is not yet queued.
								for (Che newChe : ches.subList(0, 3)) {
									List<Che> cheGroup = new LinkedList<>();
									cheGroup.add(newChe);
									equipmentQueue.add(cheGroup);
									groupListToAssert.add(cheGroup);
								}

								assertQueue(equipmentQueue, groupListToAssert.get(0), groupListToAssert.get(1),
										groupListToAssert.get(2));
								TestCase.assertEquals(-1, equipmentQueue.indexOf(ches.get(3)));
								TestCase.assertEquals("Che is in the middle of the queue (0 based)", 1,
										equipmentQueue.indexOf(ches.get(1)));

								List<Che> cheGroup = new LinkedList<>();
								cheGroup.add(ches.get(3));
								// Inserting at position 0 puts key 4 in front, so the expected
								// order becomes 4, 1, 2, 3, and index 3 of groupListToAssert holds
								// the key-4 group.
								equipmentQueue.add(0, cheGroup, false);
								groupListToAssert.add(cheGroup);
								assertQueue(equipmentQueue, groupListToAssert.get(3), groupListToAssert.get(0),
										groupListToAssert.get(1), groupListToAssert.get(2));

								// getNextEquipment removes the front group and returns it, unlike
								// viewNextEquipment and peek, leaving 1, 2, 3.
								cheGroup = equipmentQueue.getNextEquipment();
								TestCase.assertEquals("New che popped from the front of the queue", ches.get(3).getKey(),
										cheGroup.get(0).getKey());
								assertQueue(equipmentQueue, groupListToAssert.get(0), groupListToAssert.get(1),
										groupListToAssert.get(2));

								try {
									// With three groups, position 4 is past the end and must
									// throw, while position 3, equal to size, appends and gives 1,
									// 2, 3, 4.
									equipmentQueue.add(equipmentQueue.size() + 1, groupListToAssert.get(3), false);
									TestCase.fail("Add equipment after end of the queue is not allowed");
								} catch (IndexOutOfBoundsException iobe) {
									//expected exception
								}

								equipmentQueue.add(equipmentQueue.size(), groupListToAssert.get(3), false);
								assertQueue(equipmentQueue, groupListToAssert.get(0), groupListToAssert.get(1),
										groupListToAssert.get(2), groupListToAssert.get(3));

								cheGroup = new LinkedList<>();
								cheGroup.add(ches.get(4));
								groupListToAssert.add(cheGroup);
								// Inserting at index 1 shifts the later groups back, so the
								// expected order is 1, 5, 2, 3, 4.
								equipmentQueue.add(1, groupListToAssert.get(4), false);
								assertQueue(equipmentQueue, groupListToAssert.get(0), groupListToAssert.get(4),
										groupListToAssert.get(1), groupListToAssert.get(2), groupListToAssert.get(3));

								cheGroup = groupListToAssert.get(2);
								// Pairs key 6 into the group whose first che has key 3. The
								// expected group gets the same che appended, so assertQueue then
								// expects a two-che group in that order.
								boolean pairedSuccessfully = equipmentQueue.pairWithExistingEntry(cheGroup.get(0),
										ches.get(5));
								assert pairedSuccessfully;
								cheGroup.add(ches.get(5));
								assertQueue(equipmentQueue, groupListToAssert.get(0), groupListToAssert.get(4),
										groupListToAssert.get(1), groupListToAssert.get(2), groupListToAssert.get(3));

								// A second pairing with the same queued che, this time key 7, must
								// be refused and return false.
								pairedSuccessfully = equipmentQueue.pairWithExistingEntry(cheGroup.get(0),
										ches.get(6));
								assert !pairedSuccessfully;
							}
						};

						ActionResult<Void> actionResult = equipmentQueueWriteAction.execute();
						actionResult.throwExceptionIfExists();
					}
				};

				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		}.initAndExecute();
	}

	/**
	 * Checks the size first, then the front group through viewNextEquipment and peek(), then the
	 * back group through viewLastEquipment and peek(length - 1), then every group in iteration
	 * order. The earlier size check keeps idx within the array.
	 */
	private static void assertQueue(@NotNull IEquipmentQueue inEquipmentQueue,
	                                @NotNull List<Che>... inCheGroups) {
		assertEquals(inCheGroups.length, inEquipmentQueue.size());

		if (inCheGroups.length == 0) {
			assertTrue(inEquipmentQueue.isEmpty());
			return;
		}

		List<Che> givenCheGroup = inCheGroups[0];
		List<Che> queueCheGroup = inEquipmentQueue.viewNextEquipment();
		assertCheGroupsEqual(givenCheGroup, queueCheGroup);
		queueCheGroup = inEquipmentQueue.peek();
		assertCheGroupsEqual(givenCheGroup, queueCheGroup);

		givenCheGroup = inCheGroups[inCheGroups.length - 1];
		queueCheGroup = inEquipmentQueue.viewLastEquipment();
		assert !queueCheGroup.isEmpty();
		assertCheGroupsEqual(givenCheGroup, queueCheGroup);
		queueCheGroup = inEquipmentQueue.peek(inCheGroups.length - 1);
		assertCheGroupsEqual(givenCheGroup, queueCheGroup);

		int idx = 0;
		for (List<Che> curCheGroup : inEquipmentQueue) {
			givenCheGroup = inCheGroups[idx++];
			assertCheGroupsEqual(givenCheGroup, curCheGroup);
		}
	}

	/**
	 * Groups match when they have the same length and the ches at each position have equal keys,
	 * so order within a group matters but the instances may differ.
	 */
	private static void assertCheGroupsEqual(@NotNull List<Che> inCheGroup1,
	                                         @NotNull List<Che> inCheGroup2) {
		assertEquals(inCheGroup1.size(), inCheGroup2.size());
		for (int cheIndex = 0; cheIndex < inCheGroup1.size(); cheIndex++) {
			Che theChe1 = inCheGroup1.get(cheIndex);
			Che theChe2 = inCheGroup2.get(cheIndex);
			assertEquals(theChe1.getKey(), theChe2.getKey());
		}
	}

	/**
	 * Each copy comes from replicate(0) on the template and then has its _key field set to a value
	 * from 1 to inNumberOfChes. With 10 the keys run from 1 to 10, and the key is the only thing
	 * that tells the copies apart.
	 */
	private List<Che> createChes(@NotNull Che inCheToReplicate, int inNumberOfChes) {
		List<Che> ches = new LinkedList<>();
		for (int i = 1; i <= inNumberOfChes; ++i) {
			Che che = (Che) inCheToReplicate.replicate(0);
			Ecn4Util.setValue(che, "_key", (long)i);
			ches.add(che);
		}

		return ches;
	}
}
