package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

// Dispatch tests: rail cone compatibility on discharge and CHE lift-over height validation.
@Test(groups = {"core"})
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");

	private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);

	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");

	@Test
	public void testDispatchWithoutRailConeCompatibilityDischargeCase() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// ARRANGE
				IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
				prepareData(context);
				// The rail work queue is looked up by this fixed key. It must exist in
				// TestConfiguration.DEFAULT, or the assertion that follows fails before any row is
				// tested.
				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
				TestCase.assertNotNull(railQueue);

				Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
				cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
				// Container 3 is only placed on slot Indigo.1B1 of MYTRAIN1. No work instruction
				// is built for it, so it occupies that slot but is never dispatched.
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
				DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues3, context);

				Map<MetafieldId, Object> cntrPosValues3 = new HashMap<>();
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, cntrPosValues3, context);

				Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
				cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
				// Container 2 and container 1 set their location through
				// ContainerPositionBizMetafield keys inside DomainModelTestUtil.update. Container
				// 3 uses ContainerSparcsBizMetafield for the same fields. All three are then
				// positioned again through updateContainerPosition.
				cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
				DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues2, context);

				Map<MetafieldId, Object> cntrPosValues2 = new HashMap<>();
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, cntrPosValues2, context);

				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				// Both work instructions get move number 2.0, the RDSC move kind, the same chassis
				// and the rail queue. They differ only in container and key holder, so the table
				// compares the two containers under identical move settings.
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
				wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, wiValues2, context);

				// prepareMove runs after the work instruction fields are set. The instruction is
				// read back and checked for null so that a failed setup stops the test here,
				// before any dispatch row runs.
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "Indigo.1B2", WI_2_KEY_HOLDER, "303A16.A", context);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), context);
				TestCase.assertNotNull(wi2);

				Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
				cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
				cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
				DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues1, context);

				Map<MetafieldId, Object> cntrPosValues1 = new HashMap<>();
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, cntrPosValues1, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<>();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
				wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, wiValues1, context);

				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "Indigo.1T1", WI_1_KEY_HOLDER, "303A16.A", context);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
				TestCase.assertNotNull(wi1);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				// testAccept receives a list with just one point of work, the rail point of work
				// K32.
				List<PointOfWork> pointOfWorkList = new ArrayList<>();
				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
				pointOfWorkList.add(railPOW);

				// The filter is handed its context before init() is called. The same filter
				// instance is then reused by every row of the table.
				DefaultJobListFilter filter = new DefaultJobListFilter();
				filter.setContext(context);
				filter.init();

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);

				// Each row is {field name, container, work instruction, RL_CONES value, carrier
				// incompatibility reason, expected accept}. The container 1 rows (40ST on
				// Indigo.1T1, wi1) expect acceptance for every cone setting and reason, and the
				// container 2 rows (20ST on Indigo.1B2, wi2) expect rejection for every one. So
				// the outcome tracks which container and instruction are used, not the reason
				// value or the RL_CONES flag.
				Object[][] testValues = {
						//fieldName       Cntr       WI    rlCones                            carrierIncompatibilityReason         shouldSucceed
						{"_carrierIncompatibilityReason",container1, wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container1, wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container1, wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container1, wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
						{"_carrierIncompatibilityReason",container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false},
						{"_carrierIncompatibilityReason",container2, wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
						{"_carrierIncompatibilityReason",container2, wi2, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false},
				};

				// RL_CNTZDCH is set to "0" once, before the loop, so every row runs with the same
				// value of it and only RL_CONES changes from row to row.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZDCH.getLiteral(), "0");
				for(Object[] testValue : testValues) {
					String fieldName = (String) testValue[0];
					Container container = (Container) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					String rlCones = (String) testValue[3];
					long carrierIncompatibilityReason = (long) testValue[4];
					boolean shouldSucceed = (boolean) testValue[5];
					// RL_CONES is rewritten on every pass. Rows must not depend on the value left
					// behind by the row before them.
					DomainObjectHandlerTestUtil.setSharedParameterValue(context,"ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
					// The reason is written by field name and cast to long because the table
					// stores each reason as (long) toSerialValue(). It is set on the container
					// just before testAccept, so each row sees only its own reason value.
					Ecn4Util.setValue(container, fieldName, carrierIncompatibilityReason);
					// assertEquals gets the actual result first and the expected value second. A
					// failure message will show the two values in swapped roles.
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, filter, context), shouldSucceed);
				}
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testDispatchContainerMaxTierValidationScenario1() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context inContext = inBootstrap.getContext();
				Dispatcher dispatcher = new Dispatcher(inContext);
				// In all three max-tier scenarios the STRAD CHE "723" is prepared with 750L. Each
				// scenario expects dispatch to fail on lift-over height, so the containers placed
				// around the source slot are what push the required height past this CHE's limit.
				Che che = prepareChe(inContext, "723", 750L, CheKind.STRAD);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B08.B", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "328B08.C", inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B12.A", inContext);
				// The move number is set to 1.0 after prepareMove, so the value given here is the
				// one that dispatch reads.
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);

				try {
					// Dispatch must throw Ecn4Exception. If it returns normally, fail() runs and
					// the test stops with the lift-over message.
					dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false, Arrays.asList(new IKeyHolder[]{WI_2_KEY_HOLDER}), null, Boolean.FALSE);
					TestCase.fail("CHE Lift Over validation is failed");
				} catch (Ecn4Exception e) {
					// The lift-over text is checked on the cause's message, not on the exception's
					// own message, so the exception must be thrown with a cause attached.
					assertContains("CHE lift Over height", e.getCause().getMessage());
					assertContains("is too short to fetch this container", e.getCause().getMessage());
				}
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testDispatchContainerMaxTierValidationScenario2() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context inContext = inBootstrap.getContext();
				Che che = prepareChe(inContext, "723", 750L, CheKind.STRAD);
				Dispatcher dispatcher = new Dispatcher(inContext);

				// Scenario 2 fills rows 02, 04 and 08 of block 328B with new containers and puts
				// containers 1 and 2 at 06.A and 06.B. The move then takes container 2 from the
				// top of the 06 stack. The new containers' keys 9951L to 9958L must not clash with
				// keys already in the test data.
				WorkFlowTestUtil.createNewContainer(inContext, 9951L, ContainerNaturalKey.get("CONTAINER00001"), "328B02.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9952L, ContainerNaturalKey.get("CONTAINER00002"), "328B02.B");
				WorkFlowTestUtil.createNewContainer(inContext, 9953L, ContainerNaturalKey.get("CONTAINER00003"), "328B02.C");
				WorkFlowTestUtil.createNewContainer(inContext, 9954L, ContainerNaturalKey.get("CONTAINER00004"), "328B04.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9955L, ContainerNaturalKey.get("CONTAINER00005"), "328B04.B");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B06.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B06.B", inContext);
				WorkFlowTestUtil.createNewContainer(inContext, 9956L, ContainerNaturalKey.get("CONTAINER00006"), "328B08.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9957L, ContainerNaturalKey.get("CONTAINER00007"), "328B08.B");
				WorkFlowTestUtil.createNewContainer(inContext, 9958L, ContainerNaturalKey.get("CONTAINER00008"), "328B08.C");

				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B06.B", WI_2_KEY_HOLDER, "328B12.A", inContext);
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);

				try {
					dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false, Arrays.asList(new IKeyHolder[]{WI_2_KEY_HOLDER}), null, Boolean.FALSE);
					TestCase.fail("CHE Lift Over validation is failed");
				} catch (Ecn4Exception e) {
					assertContains("CHE lift Over height", e.getCause().getMessage());
					assertContains("is too short to fetch this container", e.getCause().getMessage());
				}
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testDispatchContainerMaxTierValidationScenario3() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context inContext = inBootstrap.getContext();
				Che che = prepareChe(inContext, "723", 750L, CheKind.STRAD);
				Dispatcher dispatcher = new Dispatcher(inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B02.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B02.B", inContext);
				// Scenario 3 moves container 2 from 328B02.B to 328B06.c, across the stacked 04
				// row. The destination slot is written with a lower-case tier letter, while the
				// other scenarios use upper case.
				WorkFlowTestUtil.createNewContainer(inContext, 9951L, ContainerNaturalKey.get("CONTAINER00001"), "328B04.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9952L, ContainerNaturalKey.get("CONTAINER00002"), "328B04.B");
				WorkFlowTestUtil.createNewContainer(inContext, 9953L, ContainerNaturalKey.get("CONTAINER00003"), "328B06.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9954L, ContainerNaturalKey.get("CONTAINER00004"), "328B06.B");

				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B02.B", WI_2_KEY_HOLDER, "328B06.c", inContext);
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);

				try {
					dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false, Arrays.asList(new IKeyHolder[]{WI_2_KEY_HOLDER}), null, Boolean.FALSE);
					TestCase.fail("CHE Lift Over validation is failed");
				} catch (Ecn4Exception e) {
					assertContains("CHE lift Over height", e.getCause().getMessage());
					assertContains("is too short to fetch this container", e.getCause().getMessage());
				}
			}
		};

		template.initAndExecute();
	}
}
