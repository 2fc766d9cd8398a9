package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Although named after the work instruction indexer, every test here drives a
 * WorkExecutionByWorkAssignmentIndexer.
 */
@Test(groups = "core")
public class WorkInstructionByWorkExecutionIndexerSaTestSuite extends Ecn4TestCase {

	/**
	 * Test that adding a {@link WorkExecution} to the cache results in that object being properly indexed by its
	 * {@link WorkAssignment}s.
	 */
	@Test
	public void testDomainModelEvent() {
		// The template supplies a bootstrapped cache context; the test body runs inside execute.
		CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				WorkAssignment waChe1 = createWA(context, WA_KEY_CHE_1);
				WorkAssignment waChe2 = createWA(context, WA_KEY_CHE_2);
				WorkAssignment waItv1 = createWA(context, WA_KEY_ITV_1);
				WorkAssignment waItv2 = createWA(context, WA_KEY_ITV_2);

				// A null CHE or ITV key means the execution has no assignment on that side, so it
				// must be indexed under only the other one.
				WorkExecution weChe = createWE(context, WE_KEY_CHE, WA_KEY_CHE_1, null);//on CHE only
				WorkExecution weItv = createWE(context, WE_KEY_ITV, null, WA_KEY_ITV_1);//on ITV only
				WorkExecution weCheItv = createWE(context, WE_KEY_CHE_AND_ITV, WA_KEY_CHE_1, WA_KEY_ITV_1);//on CHE and ITV

				// The cast is needed because Builder.build returns the IIndexer interface, while
				// the assertions call indexer-specific lookups.
				final WorkExecutionByWorkAssignmentIndexer indexer = (WorkExecutionByWorkAssignmentIndexer)
						new WorkExecutionByWorkAssignmentIndexer.Builder().build(context);

				// A fresh indexer starts empty even though the executions are already in the
				// mapper; only events add entries here.
				assertIndexEmpty(indexer, waChe1, waChe2, waItv1, waItv2);

				//Add CHE work execution, it should be indexed to waChe
				indexer.domainModelChanged(new DomainModelEvent(weChe, DomainModelEvent.DomainModelEventType.INSERT,
						Updater.ECN4));
				assertIndex(indexer, waChe1, weChe);
				assertIndexEmpty(indexer, waChe2, waItv1, waItv2);

				//Add ITV work execution, it should be indexed to waItv
				indexer.domainModelChanged(new DomainModelEvent(weItv, DomainModelEvent.DomainModelEventType.INSERT,
						Updater.ECN4));
				assertIndex(indexer, waChe1, weChe);
				assertIndex(indexer, waItv1, weItv);
				assertIndexEmpty(indexer, waChe2, waItv2);

				//Add CHE and ITV work execution, it should be indexed to waChe1 and waItv1
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.INSERT,
						Updater.ECN4));
				assertIndex(indexer, waChe1, weChe, weCheItv);
				assertIndex(indexer, waItv1, weItv, weCheItv);
				assertIndexEmpty(indexer, waChe2, waItv2);

				//Update weChe waChe from waChe1 to waChe2, it should be indexed to waChe2
				DomainModelTestUtil.update(weChe, Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, WA_KEY_CHE_2), context);
				indexer.domainModelChanged(new DomainModelEvent(weChe, DomainModelEvent.DomainModelEventType.UPDATE,
						Updater.ECN4));
				// Only the CHE side moved; weCheItv stays under waChe1 and waItv1 because it was
				// not changed.
				assertIndex(indexer, waChe1, weCheItv);
				assertIndex(indexer, waChe2, weChe);
				//CHE and ITV work execution wasn't changed
				assertIndex(indexer, waItv1, weItv, weCheItv);
				assertIndexEmpty(indexer, waItv2);

				//Update weCheItv waChe from waChe1 to waChe2, it should be indexed to waChe2 and waItv1
				DomainModelTestUtil.update(weCheItv, Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, WA_KEY_CHE_2), context);
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.UPDATE,
						Updater.ECN4));
				assertIndex(indexer, waChe2, weChe, weCheItv);
				assertIndex(indexer, waItv1, weItv, weCheItv);
				assertIndexEmpty(indexer, waChe1, waItv2);

				//Update weCheItv waItv from waItv1 to waItv2, it should be indexed to waChe2 and waItv2
				DomainModelTestUtil.update(weCheItv, Collections.singletonMap(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, WA_KEY_ITV_2), context);
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.UPDATE,
						Updater.ECN4));
				assertIndex(indexer, waChe2, weChe, weCheItv);
				assertIndex(indexer, waItv1, weItv); //weCheItv is no longer indexed to waItv1
				assertIndex(indexer, waItv2, weCheItv); //weCheItv is now indexed to waItv2
				assertIndexEmpty(indexer, waChe1);

				//Remove weCheItv, it should be removed from waChe2 and waItv2 indices
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.REMOVE,
						Updater.ECN4));
				assertIndex(indexer, waChe2, weChe);
				assertIndex(indexer, waItv1, weItv);
				assertIndexEmpty(indexer, waChe1, waItv2);

				//Remove weItv, it should be removed from waItv1 index
				indexer.domainModelChanged(new DomainModelEvent(weItv, DomainModelEvent.DomainModelEventType.REMOVE,
						Updater.ECN4));
				assertIndex(indexer, waChe2, weChe);
				assertIndexEmpty(indexer, waChe1, waItv1, waItv2);

				//Remove weChe, it should be removed from its index
				indexer.domainModelChanged(new DomainModelEvent(weChe, DomainModelEvent.DomainModelEventType.REMOVE,
						Updater.ECN4));
				// After all removals no assignment keeps an empty-but-present entry visible as a
				// key.
				assertIndexEmpty(indexer, waChe1, waChe2, waItv1, waItv2);
			}

		};
		// Sets up the cache and runs execute; failures in assertions surface from this call.
		template.initAndExecute();
	}

	/**
	 * Test that calling {@link WorkExecutionByWorkAssignmentIndexer#add(Object)} and
	 * {@link WorkExecutionByWorkAssignmentIndexer#remove(Object)} updates the index.
	 */
	@Test
	public void testAddRemoveAndIndex() {
		// Same setup as the event test, but the index is changed with add and remove directly.
		CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				WorkAssignment waChe = createWA(context, WA_KEY_CHE_1);
				WorkAssignment waItv = createWA(context, WA_KEY_ITV_1);

				WorkExecution weChe = createWE(context, WE_KEY_CHE, WA_KEY_CHE_1, null);//on CHE only
				WorkExecution weItv = createWE(context, WE_KEY_ITV, null, WA_KEY_ITV_1);//on ITV only
				WorkExecution weCheItv = createWE(context, WE_KEY_CHE_AND_ITV, WA_KEY_CHE_1, WA_KEY_ITV_1);//on CHE and ITV

				final WorkExecutionByWorkAssignmentIndexer indexer = (WorkExecutionByWorkAssignmentIndexer)
						new WorkExecutionByWorkAssignmentIndexer.Builder().build(context);

				// Nothing is indexed until add is called, even though the executions exist in the
				// mapper.
				assertIndexEmpty(indexer, waChe, waItv);

				//Add CHE work execution, it should be indexed to waChe
				indexer.add(weChe);
				assertIndex(indexer, waChe, weChe);
				assertIndexEmpty(indexer, waItv);

				//Add ITV work execution, it should be indexed to waItv
				indexer.add(weItv);
				assertIndex(indexer, waChe, weChe);
				assertIndex(indexer, waItv, weItv);

				//Add CHE and ITV work execution, it should be indexed to waChe and waItv
				indexer.add(weCheItv);
				assertIndex(indexer, waChe, weChe, weCheItv);
				assertIndex(indexer, waItv, weItv, weCheItv);

				//Remove CHE and ITV work execution, it should be removed from waChe and waItv
				indexer.remove(weCheItv);
				assertIndex(indexer, waChe, weChe);
				assertIndex(indexer, waItv, weItv);

				//Remove ITV work execution, it should be removed from waItv
				indexer.remove(weItv);
				assertIndex(indexer, waChe, weChe);
				assertIndexEmpty(indexer, waItv);

				//Remove CHE work execution, it should be removed from waChe
				indexer.remove(weChe);
				assertIndexEmpty(indexer, waChe, waItv);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Assert that the given {@link WorkExecution}s are the only Domain Object indexed to {@code inWa}.
	 *
	 * @param inIndexer
	 *          the {@link WorkExecutionByWorkAssignmentIndexer} to use
	 * @param inWa
	 *          the {@link WorkAssignment} to query
	 * @param inWorkExecutions
	 *          the expected {@link WorkExecution}s
	 */
	private static void assertIndex(@NotNull WorkExecutionByWorkAssignmentIndexer inIndexer,
	                                @NotNull WorkAssignment inWa, WorkExecution... inWorkExecutions) {
		// Lookup is by the assignment's key and returns execution keys, not objects.
		Collection<Long> weKeys = inIndexer.getDomainObjectKeys(inWa.getKey());
		// The size check plus containment check makes this an exact-set match; duplicates in the
		// expected list would fail.
		assertEquals(inWorkExecutions.length, weKeys.size());
		for (WorkExecution we : inWorkExecutions) {
			assertTrue(weKeys.contains(we.getKey()));
		}
	}

	/**
	 * Assert that {@code inIndexer} has an empty index for the given {@link WorkAssignment}s.
	 */
	private static void assertIndexEmpty(@NotNull WorkExecutionByWorkAssignmentIndexer inIndexer,
	                                     @NotNull WorkAssignment... inWorkAssignments) {
		for (WorkAssignment wa : inWorkAssignments) {
			// An assignment with no executions must yield an empty collection, not null.
			assertTrue(inIndexer.getDomainObjectKeys(wa.getKey()).isEmpty());
		}
	}

	/**
	 * Builds a minimal work assignment with only shared fields and adds it to the mapper; inKey
	 * becomes its P_KEY, which the index uses.
	 */
	private WorkAssignment createWA(@NotNull IEcn4Context inContext, long inKey) {
		Map<MetafieldId, Object> map = new HashMap<>();

		map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
		map.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 109L);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

		WorkAssignment domainObject = DomainModelTestUtil.addToMapper(map, WorkAssignment.class, Updater.ECN4, inContext);

		return domainObject;
	}

	/**
	 * Builds a work execution whose CHE and ITV assignment keys drive the by-assignment index;
	 * null leaves that side unassigned.
	 */
	private WorkExecution createWE(@NotNull IEcn4Context inContext, long inKey, @Nullable Long inCheWaKey, @Nullable Long inItvWaKey) {
		Map<MetafieldId, Object> map = new HashMap<>();

		map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
		map.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 108L);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		map.put(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, inCheWaKey);
		map.put(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, inItvWaKey);

		WorkExecution domainObject = DomainModelTestUtil.addToMapper(map, WorkExecution.class, Updater.ECN4, inContext);

		return domainObject;
	}

	/**
	 * Builds a work execution exactly as createWE does, with the same table id.
	 */
	private WorkExecution createWI(@NotNull IEcn4Context inContext, long inKey, @Nullable Long inCheWaKey, @Nullable Long inItvWaKey) {
		Map<MetafieldId, Object> map = new HashMap<>();

		map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
		map.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 108L);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		map.put(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, inCheWaKey);
		map.put(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, inItvWaKey);

		WorkExecution domainObject = DomainModelTestUtil.addToMapper(map, WorkExecution.class, Updater.ECN4, inContext);

		return domainObject;
	}

	/**
	 * Assignment keys 1 to 4 and execution keys 1001 to 1003 do not overlap, so a wrong-type key
	 * in the index shows up as a mismatch.
	 */
	private static final Long WA_KEY_CHE_1 = 1L;
	private static final Long WA_KEY_ITV_1 = 2L;
	private static final Long WA_KEY_CHE_2 = 3L;
	private static final Long WA_KEY_ITV_2 = 4L;

	private static final Long WE_KEY_CHE = 1001L;
	private static final Long WE_KEY_ITV = 1002L;
	private static final Long WE_KEY_CHE_AND_ITV = 1003L;
}
