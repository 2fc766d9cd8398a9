/*
 * Tests the work-execution-by-work-assignment index inside a CacheTemplate run that supplies a
 * bootstrapped context. Each test registers work assignments and executions through
 * DomainModelTestUtil and builds a fresh indexer through its Builder. It then checks, after every
 * step, which execution keys each assignment key returns. The first test drives the index through
 * insert, update and remove domain-model events, and the second calls add and remove directly.
 * Both read the index only through getDomainObjectKeys in assertIndex and assertIndexEmpty.
 */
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

@Test(groups = "core")
public class WorkExecutionByWorkAssignmentIndexerSaTestSuite extends Ecn4TestCase {

	@Test
	public void testDomainModelEvent() {
		
		CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				// The assignments, the executions and the indexer all share this one context, so
				// the indexer's mapper sees the objects created here.
				final IEcn4Context context = inBootstrap.getContext();
				
				final WorkAssignment waChe1 = createWA(context, WA_KEY_CHE_1);
				final WorkAssignment waChe2 = createWA(context, WA_KEY_CHE_2);
				final WorkAssignment waItv1 = createWA(context, WA_KEY_ITV_1);
				final WorkAssignment waItv2 = createWA(context, WA_KEY_ITV_2);
				
				// Three reference shapes: weChe uses CHE assignment 1 only, weItv uses ITV
				// assignment 2 only, and weCheItv uses both 1 and 2. Assignments 3 and 4 start
				// unused so later updates can move executions onto them.
				final WorkExecution weChe = createWE(context, WE_KEY_CHE, WA_KEY_CHE_1, null);
				final WorkExecution weItv = createWE(context, WE_KEY_ITV, null, WA_KEY_ITV_1);
				final WorkExecution weCheItv = createWE(context, WE_KEY_CHE_AND_ITV, WA_KEY_CHE_1, WA_KEY_ITV_1);
				
				
				// The indexer starts empty even though the executions already exist in the mapper,
				// as the next assertion checks; entries here come from the events sent below.
				WorkExecutionByWorkAssignmentIndexer indexer = (WorkExecutionByWorkAssignmentIndexer) new WorkExecutionByWorkAssignmentIndexer.Builder().build(context);
				assertIndexEmpty(indexer, waChe1, waChe2, waItv1, waItv2);
				
				// Add a che WE
				indexer.domainModelChanged(new DomainModelEvent(weChe, DomainModelEvent.DomainModelEventType.INSERT, Updater.ECN4));
				assertIndex(indexer, waChe1, weChe);
				assertIndexEmpty(indexer, waChe2, waItv1, waItv2);
				
				// Add an itv WE
				indexer.domainModelChanged(new DomainModelEvent(weItv, DomainModelEvent.DomainModelEventType.INSERT, Updater.ECN4));
				assertIndex(indexer, waChe1, weChe);
				assertIndex(indexer, waItv1, weItv);
				assertIndexEmpty(indexer, waChe2, waItv2);
				
				// Add a che-itv WE
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.INSERT, Updater.ECN4));
				// weCheItv now appears under both key 1 and key 2, next to the single-reference
				// executions.
				assertIndex(indexer, waChe1, weChe, weCheItv);
				assertIndex(indexer, waItv1, weItv, weCheItv);
				assertIndexEmpty(indexer, waChe2, waItv2);
				
				// Update a che WE and switch which che WorkAssignment it uses
				DomainModelTestUtil.update(weChe, Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, WA_KEY_CHE_2), context);
				indexer.domainModelChanged(new DomainModelEvent(weChe, DomainModelEvent.DomainModelEventType.UPDATE, Updater.ECN4));
				assertIndex(indexer, waChe1, weCheItv);
				assertIndex(indexer, waChe2, weChe);
				assertIndex(indexer, waItv1, weItv, weCheItv);
				assertIndexEmpty(indexer, waItv2);
				
				// Update a che-itv WE and switch which che WorkAssignment it uses
				DomainModelTestUtil.update(weCheItv, Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, WA_KEY_CHE_2), context);
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.UPDATE, Updater.ECN4));
				// Key 1 is now empty because no execution still uses CHE assignment 1, while
				// weCheItv keeps its ITV key 2 untouched.
				assertIndex(indexer, waChe2, weChe, weCheItv);
				assertIndex(indexer, waItv1, weItv, weCheItv);
				assertIndexEmpty(indexer, waChe1, waItv2);
				
				// Update a che-itv WE and switch which itv WorkAssignment it uses
				DomainModelTestUtil.update(weCheItv, Collections.singletonMap(WorkExecutionBizMetafield.ITV_WORK_ASSIGNMENT_PKEY, WA_KEY_ITV_2), context);
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.UPDATE, Updater.ECN4));
				// Switching only the ITV reference from 2 to 4 moves weCheItv between ITV keys and
				// leaves its CHE entry under key 3 in place.
				assertIndex(indexer, waChe2, weChe, weCheItv);
				assertIndex(indexer, waItv1, weItv);
				assertIndex(indexer, waItv2, weCheItv);
				assertIndexEmpty(indexer, waChe1);
				
				// Remove che-itv WE
				indexer.domainModelChanged(new DomainModelEvent(weCheItv, DomainModelEvent.DomainModelEventType.REMOVE, Updater.ECN4));
				assertIndex(indexer, waChe2, weChe);
				assertIndex(indexer, waItv1, weItv);
				assertIndexEmpty(indexer, waChe1, waItv2);
				
				// Remove itv WE
				indexer.domainModelChanged(new DomainModelEvent(weItv, DomainModelEvent.DomainModelEventType.REMOVE, Updater.ECN4));
				assertIndex(indexer, waChe2, weChe);
				assertIndexEmpty(indexer, waChe1, waItv1, waItv2);
				
				// Remove che WE
				indexer.domainModelChanged(new DomainModelEvent(weChe, DomainModelEvent.DomainModelEventType.REMOVE, Updater.ECN4));
				// After every execution is removed, all four assignment keys are empty again.
				assertIndexEmpty(indexer, waChe1, waChe2, waItv1, waItv2);
				
			}

		};
		
		template.initAndExecute();
	}
	
	@Test
	public void testAddRemoveAndIndex() {
		
		// Same add and remove sequence as the event test but without updates, calling add and
		// remove on the indexer directly.
		CacheTemplate template = new CacheTemplate() {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();
				
				final WorkAssignment waChe = createWA(context, WA_KEY_CHE_1);
				final WorkAssignment waItv = createWA(context, WA_KEY_ITV_1);
				
				final WorkExecution weChe = createWE(context, WE_KEY_CHE, WA_KEY_CHE_1, null);
				final WorkExecution weItv = createWE(context, WE_KEY_ITV, null, WA_KEY_ITV_1);
				final WorkExecution weCheItv = createWE(context, WE_KEY_CHE_AND_ITV, WA_KEY_CHE_1, WA_KEY_ITV_1);
				
				WorkExecutionByWorkAssignmentIndexer indexer = (WorkExecutionByWorkAssignmentIndexer) new WorkExecutionByWorkAssignmentIndexer.Builder().build(context);
				assertIndexEmpty(indexer, waChe, waItv);
				
				// Add a che WE
				indexer.add(weChe);
				assertIndex(indexer, waChe, weChe);
				assertIndexEmpty(indexer, waItv);
				
				// Add an itv WE
				indexer.add(weItv);
				assertIndex(indexer, waChe, weChe);
				assertIndex(indexer, waItv, weItv);
				
				// Add a che-itv WE
				indexer.add(weCheItv);
				assertIndex(indexer, waChe, weChe, weCheItv);
				assertIndex(indexer, waItv, weItv, weCheItv);
				
				// Remove a che-itv WE
				indexer.remove(weCheItv);
				assertIndex(indexer, waChe, weChe);
				assertIndex(indexer, waItv, weItv);
				
				// Remove an itv WE
				indexer.remove(weItv);
				assertIndex(indexer, waChe, weChe);
				assertIndexEmpty(indexer, waItv);
				
				// Remove a che WE
				indexer.remove(weChe);
				assertIndexEmpty(indexer, waChe, waItv);
			}

		};
		
		template.initAndExecute();
	}
	
	/**
	 * Fails on the first assignment whose key still maps to any execution; with no assignments
	 * passed it checks nothing.
	 */
	private static void assertIndexEmpty(@NotNull WorkExecutionByWorkAssignmentIndexer inIndexer, @NotNull WorkAssignment... inWorkAssignments) {
		for(WorkAssignment wa : inWorkAssignments) {
			assertTrue(inIndexer.getDomainObjectKeys(wa.getKey()).isEmpty());
		}
	}
	
	/**
	 * The size check catches extra entries and the loop catches missing ones. For distinct
	 * executions the index must therefore hold exactly the keys passed, and passing none requires
	 * an empty result.
	 */
	private static void assertIndex(@NotNull WorkExecutionByWorkAssignmentIndexer inIndexer, @NotNull WorkAssignment inWa, WorkExecution... inWorkExecutions) {
		Collection<Long> weKeys = inIndexer.getDomainObjectKeys(inWa.getKey());
		assertEquals(inWorkExecutions.length, weKeys.size());
		for(WorkExecution we : inWorkExecutions) {
			assertTrue(weKeys.contains(we.getKey()));
		}
	}
	
	/**
	 * Registers a work assignment with primary key inKey through DomainModelTestUtil and returns
	 * it; the other shared fields get fixed values.
	 */
	private WorkAssignment createWA(@NotNull IEcn4Context inContext, long inKey) {
		final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
		
		map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
		map.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 109L);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "");
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		WorkAssignment domainObject = DomainModelTestUtil.addToMapper(map, WorkAssignment.class, Updater.ECN4, inContext);
		return domainObject;
	}
	
	/**
	 * A null CHE or ITV key is stored as given, producing an execution without that assignment,
	 * which the key extractor then skips.
	 */
	private WorkExecution createWE(@NotNull IEcn4Context inContext, long inKey, @Nullable Long inCheWaKey, @Nullable Long inItvWaKey) {
		final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
		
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
	 * Assignment keys are 1 to 4 and execution keys are 1001 to 1003. CHE_1 and ITV_1 are in use
	 * from the start, while CHE_2 and ITV_2 only become targets of the update steps.
	 */
	private static final Long WA_KEY_CHE_1 = 1L;
	private static final Long WA_KEY_ITV_1 = 2L;
	private static final Long WA_KEY_CHE_2 = 3L;
	private static final Long WA_KEY_ITV_2 = 4L;
	private static final Long WE_KEY_CHE = 1001L;
	private static final Long WE_KEY_ITV = 1002L;
	private static final Long WE_KEY_CHE_AND_ITV = 1003L;
}
