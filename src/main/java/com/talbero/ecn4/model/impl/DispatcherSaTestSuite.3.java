package com.talbero.ecn4.model.impl;
import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test runs inside a CacheTemplate, so the CHEs, containers and work instructions it builds
 * exist only within that template's execute call.
 */
@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * These containers get no work instruction of their own. The auto-rehandle test moves them to
	 * ".B" slots beside the ".A" slots of the dispatched containers, and the expected message
	 * names TEST0000001 as the rehandle container for TEST0000004.
	 */
	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");

	/**
	 * These key values match the first argument given to
	 * WorkFlowTestUtil.createContainerAndWorkInstruction, so each holder finds the work
	 * instruction created in its scenario.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909L);



	/**
	 * Checks the boundary of the lift capacity against the summed weight of all containers in one
	 * dispatched assignment: one over, equal, and one under.
	 */
	@Test
	public void testCheLiftCapacityDispatch() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				// All three CHEs get the same maximum weight, so the three scenarios differ only
				// in container weights. Each scenario uses a different CHE, so an assignment made
				// by one does not affect the next.
				prepareForks(context, CHE_150_NK, CHE_151_NK, CHE_720_NK);

				//Test assignment dispatch when weight of all wis in assignment is more than CHE's maximum weight by 1
				assertMoreThanWeightDiffAllowed(context);

				//Test assignment dispatch when weight of all wis in assignment equals to CHE's maximum weight
				assertEqualsToWeightDiffAllowed(context);

				//Test assignment dispatch when weight of all wis in assignment less than CHE's maximum weight
				assertLessThanWeightDiffAllowed(context);
			}

			// Makes each CHE a working, manned fork with a fixed maximum weight. The asserts stop
			// the test if a CHE is automated equipment or an ASC, because dispatch to those would
			// go through the AEMS order processor instead.
			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					// The status is set before the weight update and the kind conversion, so the
					// CHE is in working state before dispatch.
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					// The value set here is 400, while the expected messages report a capacity of
					// 40000 kg. The container weights below are chosen around 40000.
					DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 400L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// 20001 + 20000 = 40001, one over the 40000 limit, so dispatch must throw
			// Ecn4Exception. Returning normally fails the test.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, ContainerNaturalKey.get("TEST0000005"), "338C14.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_4, 20001L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_5, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);
					TestCase.fail("CHE max capacity is failed");
				} catch (Ecn4Exception e) {
					// The check is a substring match on the whole exception text, so the container
					// order and number format in this message must match what Dispatcher produces.
					DispatcherSaTestSuite.assertContains("Unable to lift Container(s) TEST0000004, TEST0000005 because weight 40001 kg exceeds CHE weight capacity 40000 kg", e.toString());
				}
			}

			// 20000 + 20000 = 40000, exactly the limit. An equal weight must be accepted, so any
			// Ecn4Exception fails the test.
			private void assertEqualsToWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9907L, 7L, 1L, ContainerNaturalKey.get("TEST0000007"), "338C12.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_6, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_7, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_151_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// 20000 + 19999 = 39999, under the limit, so dispatch must return an assignment.
			private void assertLessThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9908L, 8L, 1L, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9909L, 9L, 1L, ContainerNaturalKey.get("TEST0000009"), "338C10.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_8, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_9, 19999L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_720_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// Looks up each work instruction by its key and writes the mapped weight onto its
			// container. It asserts that both the work instruction and its container exist, so a
			// key that does not match a created instruction fails here rather than in dispatch.
			private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {
				for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {
					IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
					Long containerWeight = keyWeightSet.getValue();

					WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(),
							inContext);
					TestCase.assertNotNull(instruction);

					Container container = instruction.getContainer();
					TestCase.assertNotNull(container);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Same boundary checks as the lift-capacity test, but the weight under test is that of the
	 * rehandle container. The dispatched containers themselves weigh 40000 or less in total, so
	 * only the rehandle weight can trigger the rejection.
	 */
	@Test
	public void testCheLiftCapacityOnDispatchAutoRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				prepareForks(context, CHE_150_NK, CHE_151_NK, CHE_720_NK);

				//Test assignment dispatch when weight of the rehandle container is more than CHE's maximum weight by 1
				assertMoreThanWeightDiffAllowed(context);

				//Test assignment dispatch when weight of the rehandle container equals to CHE's maximum weight
				assertEqualsToWeightDiffAllowed(context);

				//Test assignment dispatch when weight of the rehandle container is less than CHE's maximum weight
				assertLessThanWeightDiffAllowed(context);
			}

			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 400L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// TEST0000001 weighs 40001, one over the limit, while the two dispatched containers
			// total exactly 40000. The failure must therefore come from the rehandle check, and
			// the message must name TEST0000004 and TEST0000001.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) {
				// The rehandle container is positioned and weighted before the work instructions
				// are created, so it is already in place when dispatch works out rehandles.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "338C15.B", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 40001L), inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, ContainerNaturalKey.get("TEST0000005"), "338C14.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_4, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_5, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);
					TestCase.fail("CHE max capacity is failed");
				} catch (Ecn4Exception e) {
					DispatcherSaTestSuite.assertContains("Cannot lift Container TEST0000004, because its calculated rehandle Container TEST0000001 weight 40001 kg exceeds CHE weight capacity 40000 kg", e.toString());
				}
			}

			// The rehandle container weighs exactly 40000 and the assignment totals 40000, so both
			// checks are at the limit and dispatch must succeed.
			private void assertEqualsToWeightDiffAllowed(IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "338C13.B", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 40000L), inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9907L, 7L, 1L, ContainerNaturalKey.get("TEST0000007"), "338C12.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_6, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_7, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_151_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// The rehandle container weighs 39999 and the assignment totals 39999, both one under
			// the limit.
			private void assertLessThanWeightDiffAllowed(IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "338C11.B", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_3_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 39999L), inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9908L, 8L, 1L, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9909L, 9L, 1L, ContainerNaturalKey.get("TEST0000009"), "338C10.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_8, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_9, 19999L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_720_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {
				for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {
					IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
					Long containerWeight = keyWeightSet.getValue();

					WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(),
							inContext);
					TestCase.assertNotNull(instruction);

					Container container = instruction.getContainer();
					TestCase.assertNotNull(container);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
				}
			}
		};
		template.initAndExecute();
	}
}
