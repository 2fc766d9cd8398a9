package com.talbero.ecn4.model.impl;
import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909L);
	private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
	private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");
	@Test
	public void testCheLiftCapacityTBDDispatchWithEDO() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

				IEcn4Context context = inBootstrap.getContext();

				// 1. Prepare FORKs for test: set style to FORK, set status to WORKING
				prepareForks(context, CHE_150_NK);
				prepareTBD(context);

				prepareDeliveryWI(context);

				// 2. Map the delivery work instruction's container onto the TBD unit
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
				TestCase.assertNotNull(workInstruction);

				// Links the delivery instruction's container to the TBD unit so dispatch evaluates
				// the TBD unit's attributes.
				mapWorkInstructionToTbdUnit(workInstruction, _tbdUnitNaturalKey1, context);

				// 3. Dispatch succeeds and yields a work assignment
				assertMoreThanWeightDiffAllowed(context);
			}

			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					// The CHE must not be an ASC, otherwise dispatch would go through the AEMS
					// order processor instead of the plain dispatcher path.
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					// Status must be WORKING before dispatch, and the kind is converted to FORK
					// last so the update above applies to the CHE as loaded.
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					// Limits the CHE's maximum weight so the lift-capacity check has a low ceiling
					// to compare against the TBD unit.
					DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 200L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) throws Ecn4Exception {
				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(WI_1_KEY_HOLDER);
				Dispatcher dispatcher = new Dispatcher(inContext);
				// The instruction list holds one key; the null argument and false flags keep
				// dispatch to the simplest single-move path.
				WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);

				TestCase.assertNotNull(workAssignment);
			}

			private void prepareDeliveryWI(IEcn4Context inContext) {
				Map<MetafieldId, Object> wiValues = new HashMap<>();
				wiValues.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
				wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
				wiValues.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1");
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DomainModelTestUtil.update(workInstruction, wiValues, inContext);
				// The move stage is set to PLANNED so the instruction counts as dispatchable.
				workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
			}

			private void prepareTBD(IEcn4Context inContext) {
				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, "MSC");
				// An empty serial range leaves the TBD unit unrestricted to specific container
				// serials.
				map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
				// The minimum safe weight is set above the 200 set as the CHE maximum in
				// prepareForks, yet dispatch is still expected to succeed.
				map.put(TbdUnitBizMetafield.TBDU_MIN_SAFE_WEIGHT_KG, 20001.0d);

				DomainModelTestUtil.update(_tbdUnitNaturalKey1, map, inContext);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testCheUnitWeightDifferenceAllowed() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				// 1. Prepare FORKs for test: set style to FORK, set status to WORKING
				prepareForks(context, CHE_150_NK, CHE_151_NK, CHE_720_NK);
				// 2. Create work instructions and containers
				// 3. Set WI and Container 4 to 3001 kg
				// 4. Set WI and Container 5 to 2000 kg
				// 5. Dispatch fails due to weight difference threshold exceeded
	        	assertMoreThanWeightDiffAllowed(context);

				// 6. Create work instructions and containers
				// 7. Set WI and Container 6 to 3000 kg
				// 8. Set WI and Container 7 to 2000 kg
				// 9. Succeed due to weight difference not exceeded
				assertEqualsToWeightDiffAllowed(context);

				// 10. Create work instructions and containers
				// 11. Set WI and Container 8 to 2999 kg
				// 12. Set WI and Container 9 to 2000 kg
				// 13. Succeed due to weight difference threshold not exceeded
				assertLessThanWeightDiffAllowed(context);
			}

			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					// An allowance of 10 is set on every CHE here; the threshold in the failure
					// message (about 1000 kg) is derived from it, so changing this value shifts
					// where the three boundary cases fall.
					DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE, 10L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// First boundary case: the two containers differ by 1001 kg, one above the threshold,
			// so dispatch to CHE_150_NK must throw.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) {
				// Each call creates a work instruction whose key matches one of the static key
				// holders, so the key numbers here and in those constants must stay in step.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9904L,
					4L,
					1L,
					ContainerNaturalKey.get("TEST0000004"),
					"338C15.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9905L,
					5L,
					1L,
					ContainerNaturalKey.get("TEST0000005"),
					"338C14.A");
				// HashMap gives no key order, so the message check relies on the dispatcher
				// listing containers in its own order, not in insertion order.
				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_4, 3001L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_5, 2000L);
				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);
				try {
					// Reaching the next line means dispatch accepted a pair over the threshold,
					// which is the failure this case guards against.
					dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);
					TestCase.fail("CHE max unit wait difference allowed is failed");
				}
				catch (Ecn4Exception e) {
					// The expected text pins the exact arithmetic: 3001 - 2000 = 1001 kg is over a
					// threshold reported as just under 1000 kg, so any change to weights,
					// allowance or rounding in the dispatcher breaks this string match.
					assertContains("Unable to dispatch Containers TEST0000004, TEST0000005 because weight difference 1001 kg exceeds weight difference threshold (999.99999999999977 \u00b1 1.7E-13) kg", e.getMessage());
				}
			}

			// Second boundary case: a difference of exactly 3000 - 2000 = 1000 kg must still
			// dispatch, so the comparison must treat equality as allowed.
			private void assertEqualsToWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9906L,
					6L,
					1L,
					ContainerNaturalKey.get("TEST0000006"),
					"338C13.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9907L,
					7L,
					1L,
					ContainerNaturalKey.get("TEST0000007"),
					"338C12.A");
				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_6, 3000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_7, 2000L);
				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);
				try {
					// A different CHE is used for each case so an assignment left by an earlier
					// case cannot block this dispatch.
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_151_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max unit wait difference allowed is failed");
				}
			}

			// Third boundary case: 2999 - 2000 = 999 kg is below the threshold and must dispatch.
			private void assertLessThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9908L,
					8L,
					1L,
					ContainerNaturalKey.get("TEST0000008"),
					"338C11.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9909L,
					9L,
					1L,
					ContainerNaturalKey.get("TEST0000009"),
					"338C10.A");
				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_8, 2999L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_9, 2000L);
				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);
				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_720_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max unit wait difference allowed is failed");
				}
			}

			// Writes each weight onto the container of its work instruction; the dispatcher reads
			// container weight, so the instruction must already exist with a container attached.
			private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {

				for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {
					IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
					Long containerWeight = keyWeightSet.getValue();
					WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						workInstructionIKeyHolder.getKey(),
						inContext);
					TestCase.assertNotNull(instruction);
					Container container = instruction.getContainer();
					TestCase.assertNotNull(container);
					DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
				}
			}
		};
		template.initAndExecute();
	}

	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Dispatching an ASC to a container pair on an external truck is expected to fail
	 * without creating any work assignment.
	 */
    @Test(enabled = false)
    public void xtestDispatchAscToPairOnExternalTruckFailure() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
              throws Exception {
                // detach container 1 from the truck
                IEcn4Context context = inBootstrap.getContext();
                Map<MetafieldId, Object> containerValues1 = new HashMap<>();
                // Clearing chassis and truck position first detaches container 1, so the later
                // truck association starts from a known state.
                containerValues1.put(ContainerArgoBizMetafield.CHASSIS, null);
                containerValues1.put(ContainerArgoBizMetafield.POSITION_ON_TRUCK, null);
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, containerValues1, context);
                    
                // position container 2 in the yard
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "M27F35.A", context);

                // prepare the move of container 1 with work instruction 1
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "M27F35.A", WI_1_KEY_HOLDER, "L27A01.A", context);

                // The work instruction has gate truck info
                DomainModelTestUtil.update(WI_1_KEY_HOLDER,
                  Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                    WorkInstructionMoveKind.DLVR.toString()), context);
                // Position "0" on the instruction must match the container's POSITION_ON_TRUCK
                // below for the truck pairing to line up.
                DomainModelTestUtil.update(WI_1_KEY_HOLDER,
                  Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "0"), context);
                DomainModelTestUtil.update(WI_1_KEY_HOLDER,
                  Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"), context);

                // Associate container 1 with the truck
                Map<MetafieldId, Object> containerValues2 = new HashMap<>();
                containerValues2.put(ContainerArgoBizMetafield.CHASSIS, null);
                containerValues2.put(ContainerArgoBizMetafield.POSITION_ON_TRUCK, "0");
                // The truck license must equal the one on the work instruction so both refer to
                // the same external truck.
                containerValues2.put(ContainerArgoBizMetafield.TRUCK_LICENSE, "TRKLIC1");
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, containerValues2, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "L27A01.A", context);

                // set the fetch state of the work instruction
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);

                // dispatch the ASC and capture the error message
                String errMsg = null;
                try {
                    handleASCDispatchToSet(context);
                  } catch (Throwable t) {
                      errMsg = t.getMessage();
                  }

                // Assert that the error indicates the correct problem
                TestCase.assertNotNull(errMsg);
                TestCase.assertTrue(errMsg.contains("Error preparing work assignment to dispatch"));

                // assert no work assignment was created
                IDomainObjectMapper<WorkAssignment> mapper = DomainModelTestUtil.getMapper(context, WorkAssignment.class);
                // A failed dispatch must leave no work assignment behind, so the mapper must be
                // empty.
                TestCase.assertEquals(0, mapper.getSize());

            }
        };
        cacheTemplate.initAndExecute();
    }

}
