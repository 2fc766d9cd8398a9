package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);

	// An RMG twin pickup in which the containers the crane actually lifts are not the ones
	// dispatched. The lift becomes a rehandle of containers 3 and 4, and afterwards the original
	// twin load goes on to the truck.
	@Test
	public void testRMGPdsNoSwapOnLiftJobListWorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A", "05082", "05083",
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
				// Creates the container and work instruction for key 9904 before the second
				// vessel-load pair is prepared. WORK_INSTRUCTION_KEY_HOLDER_4 and
				// CONTAINER_NATURAL_KEY_4 refer to this same key and container.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
						CONTAINER_NATURAL_KEY_4, "331A02.A");
				// TEST0000003 and TEST0000004 sit at 334A02.A and 335A02.A. In the lift message
				// these positions are sent as the FWD/AFT pair, which turns the lift into a
				// rehandle instead of the planned load.
				prepareTwoLoadMovesVesselLoad(context, "334A02.A", "335A02.A", "05084", "05085",
						CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4,
						WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);
				prepareData(context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "330A04.A", "331A04.A");

				// The crane's job list is requested only after the truck is at the row. The list
				// must hold exactly the two dispatched load moves, in key order 1, 2. The second
				// pair, 3 and 4, does not show up as separate jobs.
				joblistRMG(liftChe.getShortName(), context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//joblist[@totalCnt='2']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/joblist/job[1]/container[@EQID='TEST0000001']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/joblist/job[2]/container[@EQID='TEST0000002']", context);

				verifyBothcontainerAreDispatched(context, "TEST0000002");
				assertPdsLiftContainer(context);
				assertCompleteRehandle(context);

				// After the truck is loaded, the job list for crane 721 must be empty (totalCnt
				// 0). Any leftover rehandle or load job fails this check.
				placeContainerOnTruck(context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//joblist[@totalCnt='0']", context);

			}

			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {
				// Both PPOS values from the caller go into one 'B' action for truck 720, so the
				// truck heads for a single row holding both containers. The test then expects the
				// form to switch to FORM_TRUCK_EMPTY_AT_ORIGIN.
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
						 + "  <che CHID='720' action='B'>"
						 + "    <position PPOS='"+inFirstContainerPos+"'/>"
						 + "    <position PPOS='"+inSecondContainerpos+"'/>"
						 + "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Gives work instructions 3 and 4 one shared QUEUE_REFERENCE, so both moves sit in the
			// same queue. The same map instance is applied to both, so the two always get an
			// identical value.
			private void prepareData(IEcn4Context inContext) {

				WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
				TestCase.assertNotNull(fwdWorkInstruction);
				WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), inContext);
				TestCase.assertNotNull(aftWorkInstruction);

				final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
				DomainModelTestUtil.update(fwdWorkInstruction, map, inContext);
				DomainModelTestUtil.update(aftWorkInstruction, map, inContext);
			}

			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				// Lift action 'L' with SPOS='2' names the positions of containers 3 and 4, not of
				// the dispatched 1 and 2. The reply is therefore expected to switch to
				// FORM_REHANDLE.
				String inputMsg =
						      "<message type='2635' MSID='8'>"
						 	+ "  <che CHID='721' action='L' SPOS='2'>"
						 	+ "    <position PPOS='334A02.A' JPOS='FWD' />"
						 	+ "    <position PPOS='335A02.A' JPOS='AFT' />"
						 	+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_REHANDLE']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//work[@count='2']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//container[@EQID='TEST0000003']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//container[@EQID='TEST0000004']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//displayMsg[contains(.,'Lifted rehandle(s)')]",
						inContext);
				// While the rehandle is open, both work jobs still target the dispatched pair,
				// listed with TEST0000002 before TEST0000001. A change in that order fails these
				// two checks.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[1][@target='TEST0000002 TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[2][@target='TEST0000002 TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//position[@PPOS='334A02.A']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//position[@PPOS='335A02.A']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
				// Action 'C' puts each rehandled container down at its own slot. TEST0000003 goes
				// to 328A02.A and TEST0000004 to 329A02.A. The location checks below expect
				// exactly these slots.
				String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'> "
					+ " <che CHID='721' action='C'>"
					+ "    <container EQID='TEST0000003'>"
					+ "      <position PPOS='328A02.A'/> "
					+ "   </container> "
					+ "    <container EQID='TEST0000004'>"
					+ "      <position PPOS='329A02.A'/> "
					+ "   </container> "
					+ "  </che></message>";
				// Once the rehandle is complete, the crane goes back to FORM_DISPATCH. Its jobs
				// must again hold the original load containers, TEST0000001 first and TEST0000002
				// second.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"/message/che/work/job[2][container[@EQID='TEST0000002']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
						"//displayMsg[text()=\"No Error\"]",
						inContext);
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(fwdContainer);
				String fwdContainerLocSlot = fwdContainer.getPosition().getLocSlot();
				TestCase.assertEquals("328A02.A", fwdContainerLocSlot);
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
				TestCase.assertNotNull(aftContainer);
				String aftContainerLocSlot = aftContainer.getPosition().getLocSlot();
				TestCase.assertEquals("329A02.A", aftContainerLocSlot);

			}

		};

		template.initAndExecute();

	}

	// A twin pickup from 330A04.A/331A04.A where the crane first reports a lift at other
	// positions, 330B01.A/331B01.A. It then confirms the expected containers and drops them at
	// 330C02.B/331C02.B.
	@Test
	public void testRMGPdsUnknownLiftJobListCase1WorkFlow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

				joblistRMG(liftChe.getShortName(), context);
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				// The reported lift positions differ from the planned ones. This sets up the
				// unknown-lift case that the confirm step below then resolves against the planned
				// slots.
				assertPdsLiftContainerForConfirmContainer(context, "330B01.A", "331B01.A", "330A04.A", "331A04.A" ,"721");
				assertPdsConfirmContainer(context, "330A04.A", "331A04.A","TEST0000001", "TEST0000002", "721");
				assertDropContainer(context, "330C02.B", "331C02.B","330A04.A", "331A04.A", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, true, false);

			}
		};

		template.initAndExecute();

	}

}
