package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.WorkAssignmentByCheIndexer;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Dispatcher tests: work instructions are dispatched to trucks and straddle carriers
 * after moves and equipment are prepared, and each dispatch is checked for success
 * or failure.
 */
@Test(groups = {"core"})
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	// Natural keys of the two test containers; the tests expect them to exist in the loaded cache
	// data.
	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
	
	// Fixed keys of work instructions expected in the cache data; WI 2 is fetched and asserted
	// non-null before it is changed.
	private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048l);
	private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136l);

	// How many work instructions are planned for the first test and whether they share a
	// container.
	private enum plannedWorkInstructions
	{
		SingleWI,
		TwoWISameUnit,
		TwoWIDifferentUnit
	}

	@Test
	public void testDispatchFailOfUnitWith2WorkInstructions()
	{
		CheNaturalKey truck1 = CheNaturalKey.get("720");
		CheNaturalKey truck2 = CheNaturalKey.get("721");
		CheNaturalKey strad1 = CheNaturalKey.get("724");
		CheNaturalKey strad2 = CheNaturalKey.get("725");

		// Each row is the planned layout, equipment for the first dispatch, equipment for the
		// second dispatch, and whether the second dispatch must succeed. Per the table, a second
		// WI of the same unit fails on the same truck but succeeds on a straddle, and two units
		// fail on the same straddle but succeed on the same truck.
		Object[][] testValues = {
				{plannedWorkInstructions.SingleWI, 			truck1, 	truck1, 	Boolean.TRUE},	
				{plannedWorkInstructions.SingleWI, 			truck1, 	strad2, 	Boolean.TRUE},
				{plannedWorkInstructions.SingleWI, 			truck1, 	truck2, 	Boolean.TRUE},
				
				{plannedWorkInstructions.TwoWISameUnit, 	truck1, 	truck1, 	Boolean.FALSE},
				{plannedWorkInstructions.TwoWISameUnit, 	truck1, 	strad1, 	Boolean.TRUE},
				
				{plannedWorkInstructions.TwoWIDifferentUnit,truck1, 	truck1, 	Boolean.TRUE},
				{plannedWorkInstructions.TwoWIDifferentUnit,strad1, 	strad1, 	Boolean.FALSE},
				{plannedWorkInstructions.TwoWIDifferentUnit,truck1, 	strad2, 	Boolean.TRUE},

		};
		
		for (Object[] testValue : testValues)
		{
			final plannedWorkInstructions plannedType = (plannedWorkInstructions)testValue[0];
			final CheNaturalKey dispatchedEqui1 = (CheNaturalKey)testValue[1];
			final CheNaturalKey dispatchedEqui2 = (CheNaturalKey)testValue[2];
			final Boolean shouldSucced = (Boolean)testValue[3];
			
			// A fresh template per row, so every case starts from the HAS_OLD_WORK_ASSIGNMENTS
			// data rather than the state left by the previous row.
			CacheTemplate template = new CacheTemplate(TestConfiguration.HAS_OLD_WORK_ASSIGNMENTS)
			{
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception
				{
					IEcn4Context context = inBootstrap.getContext();
					prepareMoves(plannedType, context);
					prepareEquipment(context);

					dispatchWIs(plannedType, dispatchedEqui1, dispatchedEqui2, shouldSucced, context);
				}

				private void dispatchWIs(plannedWorkInstructions inPlannedType, 
										CheNaturalKey  inDispatchedEqui1,
										CheNaturalKey  inDispatchedEqui2, 
										Boolean inShouldSucced,
										IEcn4Context inContext)
				throws Ecn4Exception
				{
					WorkAssignment workAssignment;
					Dispatcher dispatcher = new Dispatcher(inContext);
					// First dispatch always targets WI 1 and its result is not checked; it only
					// establishes the state the second dispatch is judged against.
					workAssignment = dispatcher.dispatchWorkInstructions(inDispatchedEqui1, true, 
							Arrays.asList(new IKeyHolder[]{WI_1_KEY_HOLDER}), null, Boolean.FALSE);

					// In the SingleWI case the second dispatch reuses WI 1, so the row tests
					// dispatching the same work instruction again to the second equipment.
					IKeyHolder<WorkInstruction> wi2Key = plannedWorkInstructions.SingleWI.equals(inPlannedType)? WI_1_KEY_HOLDER:WI_2_KEY_HOLDER;
					if (Boolean.TRUE.equals(inShouldSucced)) 
					{
						workAssignment = dispatcher.dispatchWorkInstructions(inDispatchedEqui2, true, 
								Arrays.asList(new IKeyHolder[]{wi2Key}), null, Boolean.FALSE);
						TestCase.assertNotNull(workAssignment);
					}
					else
					{
						// Cleared before the attempt so the finally block sees null unless the
						// expected failure instead returned an assignment; failure is accepted
						// either as an exception or as a null result.
						workAssignment = null;
						try
						{
							workAssignment = dispatcher.dispatchWorkInstructions(inDispatchedEqui2, true, 
											Arrays.asList(new IKeyHolder[]{wi2Key}), null, Boolean.FALSE);
						}
						catch (Ecn4Exception exception)
						{
							TestCase.assertNotNull(exception);
						}
						finally
						{
							TestCase.assertNull(workAssignment);
						}
					}
				}

				private void prepareMoves(plannedWorkInstructions inPlannedType, IEcn4Context inContext)
				{
					WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "R01-73", inContext);
					DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

					// SingleWI needs only WI 1; everything below sets up the second work
					// instruction.
					if (plannedWorkInstructions.SingleWI.equals(inPlannedType)) return;
					
					WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
					TestCase.assertNotNull(workInstruction);


					WorkFlowTestUtil.prepareMove (CONTAINER_2_NATURAL_KEY, "R01-73", WI_2_KEY_HOLDER, "331A04.A", inContext);

					// TwoWISameUnit points WI 2 at container 1, so both instructions move the same
					// unit; otherwise WI 2 keeps container 2.
					ContainerNaturalKey containerKey = plannedWorkInstructions.TwoWISameUnit.equals(inPlannedType)? 
																				CONTAINER_1_NATURAL_KEY:CONTAINER_2_NATURAL_KEY; 
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerKey, inContext);
					assert container != null;
					Map<MetafieldId, Object> values = new HashMap<>();
					values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
					values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
					values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
					// Move number 2.0 orders WI 2 after WI 1, which was given 1.0 above.
					values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
					DomainModelTestUtil.update(workInstruction, values, inContext);

				}

				private void prepareEquipment(IEcn4Context inContext)
				{
					CheNaturalKey[] truckIDs = {truck1, truck2};
					for (CheNaturalKey eqid : truckIDs)
					{
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
						TestCase.assertNotNull(che);
						// Kind and operating mode are stored as longs holding the enum ordinal, so
						// reordering CheKind or CheOperatingMode changes what is written here.
						Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
						Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					}
					CheNaturalKey[] straddleIDs = {strad1, strad2};
					for (CheNaturalKey eqid : straddleIDs)
					{
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
						TestCase.assertNotNull(che);
						Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
						// Straddles are given the TRUCK operating mode as well; only their kind
						// differs from the trucks.
						Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					}
				}
			};
			template.initAndExecute();
		}
	}

	@Test
	public void testBadWorkAssignmentFail()
	{
		CheNaturalKey truck1 = CheNaturalKey.get("720");
		CheNaturalKey strad1 = CheNaturalKey.get("724");
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				prepareMoves(context);
				prepareEquipment(context);

				// WI 1 is dispatched to the straddle and then corrupted; the following dispatch of
				// WI 2 to the truck must still return an assignment.
				prepareBadDispatch(strad1, WI_1_KEY_HOLDER, context);
				testSuccessfulDispatch(truck1, WI_2_KEY_HOLDER, context);
			}

			private void testSuccessfulDispatch(CheNaturalKey inTruck1, IKeyHolder<WorkInstruction> inWi2NaturalKey, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				workAssignment = dispatcher.dispatchWorkInstructions(inTruck1, true, Arrays.asList(new IKeyHolder[]{inWi2NaturalKey}), null, false);
				TestCase.assertNotNull(workAssignment);

			}

			private void prepareBadDispatch(CheNaturalKey inStrad1, IKeyHolder<WorkInstruction> inWi1KeyHolder, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				workAssignment = dispatcher.dispatchWorkInstructions(inStrad1, true, Arrays.asList(new IKeyHolder[]{inWi1KeyHolder}), null, false);

				//bad update which would cause bad dispatch
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "303A01.A", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, 
						Long.valueOf(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal())), inContext);
			}

			private void prepareMoves(IEcn4Context inContext)
			{
				// Both moves are created first; WI 2 is then repointed at container 1 below, so
				// both instructions refer to the same unit.
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "303A01.A", inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "331A02.C", WI_2_KEY_HOLDER, "303A03.A", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
				assert container != null;
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
				// Sequence 1 and move number 2.0 place WI 2 after WI 1 for the same container.
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);

			}

			private void prepareEquipment(IEcn4Context inContext)
			{
				CheNaturalKey[] truckIDs = {truck1};
				for (CheNaturalKey eqid : truckIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				}
				CheNaturalKey[] straddleIDs = {strad1};
				for (CheNaturalKey eqid : straddleIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				}
			}
		};
		template.initAndExecute();
	}


	@Test
	public void testBadWorkAssignment2Fail()
	{
		CheNaturalKey truck1 = CheNaturalKey.get("720");
		
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				prepareMoves(context);
				prepareEquipment(context);

				// Unlike the previous test, the corrupted assignment and the later successful
				// dispatch use the same truck, so the truck must accept WI 2 while holding the bad
				// assignment.
				prepareBadDispatch(truck1, WI_1_KEY_HOLDER, context);
				testSuccessfulDispatch(truck1, WI_2_KEY_HOLDER, context);
			}

			private void testSuccessfulDispatch(CheNaturalKey inTruck1, IKeyHolder<WorkInstruction> inWi2NaturalKey, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				workAssignment = dispatcher.dispatchWorkInstructions(inTruck1, true, Arrays.asList(new IKeyHolder[]{inWi2NaturalKey}), null, false);
				TestCase.assertNotNull(workAssignment);
			}

			private void prepareBadDispatch(CheNaturalKey inStrad1, IKeyHolder<WorkInstruction> inWi1KeyHolder, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				workAssignment = dispatcher.dispatchWorkInstructions(inStrad1, true, Arrays.asList(new IKeyHolder[]{inWi1KeyHolder}), null, false);

				// The indexer lookups only assert that the assignment-by-CHE index exists before
				// and after the bad update; their results are not otherwise used.
				WorkAssignmentByCheIndexer waIndexer = (WorkAssignmentByCheIndexer) inContext.getIndexer("WorkAssignmentByCheIndexer");
				TestCase.assertNotNull(waIndexer);
				//bad update which would cause bad dispatch
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "303A01.A", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				waIndexer = (WorkAssignmentByCheIndexer) inContext.getIndexer("WorkAssignmentByCheIndexer");
				TestCase.assertNotNull(waIndexer);
				DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, 
						Long.valueOf(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal())), inContext);
				inContext.getIndexer("WorkAssignmentByCheIndexer");
			}

			private void prepareMoves(IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "303A01.A", inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "331A02.C", WI_2_KEY_HOLDER, "303A03.A", inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
				assert container != null;
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);

			}

			private void prepareEquipment(IEcn4Context inContext)
			{
				CheNaturalKey[] truckIDs = {truck1};
				for (CheNaturalKey eqid : truckIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				}
			}
		};
		
		template.initAndExecute();
	}
}
