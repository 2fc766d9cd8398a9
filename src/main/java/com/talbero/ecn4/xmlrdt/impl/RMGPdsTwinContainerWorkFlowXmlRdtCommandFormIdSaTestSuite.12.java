package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This test suite validates PDS rehandle workflows on a twin-capable lift.
 */
@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends
		AbstractXmlRdtCommandFormIdTest {

	/**
	 * Natural keys are shared by both work flows; each test builds a fresh CacheTemplate, so
	 * reusing them does not carry state between tests.
	 */
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey
			.get("TEST0000001");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey
			.get("TEST0000002");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey
			.get("TEST0000003");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey
			.get("TEST0000004");

	/**
	 * Fixed work instruction keys let both work flows create and look up the same two load
	 * instructions.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder
			.get(-1599022048L);

	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder
			.get(-203975136L);

	/**
	 * Work flow 1
	 *      1. Prepare two vessel load moves for TEST0000001 and TEST0000002 and move TEST0000003 to 329A04.A.
	 *      2. Assert the container plan of TEST0000003.
	 *      3. Prepare lift 721 and its joblist; verify all three containers are listed.
	 *      4. Verify the containers are dispatched to the lift.
	 *      5. Lift from 330A04.A (FWD) and 329A04.A (AFT), complete the rehandle and assert the new positions.
	 *      6. Dispatch truck 720, drive it empty to the row and place the container on it.
	 */
	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow1() {
		// The whole work flow runs inside the template, so every step shares one bootstrap
		// context, and initAndExecute must be called for any of it to run.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Prepare two vessel load moves for TEST0000001 (05082)
				// and TEST0000002 (05083) at 330A04.A and 331A04.A.
				prepareTwoLoadMovesVesselLoad(context, "330A04.A", //
						"331A04.A", "05082", "05083", //
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, //
						WORK_INSTRUCTION_KEY_HOLDER_1, //
						WORK_INSTRUCTION_KEY_HOLDER_2);
				// Move container TEST0000003 to the 329A04.A slot.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "329A04.A",
						context);
				// This check runs before the lift is prepared, so it asserts the plan state of
				// TEST0000003 as set up in the yard, independent of any lift action.
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
				// Prepare lift 721
				prepareChe(context, true, CheKind.RTG, "721");
				// The lift is looked up by its natural key after prepareChe; the assertNotNull
				// guards the getShortName call, which needs a non-null result.
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				// Assert the JOB LIST
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist[@totalCnt='3']", context);

				// Each container is checked with a separate request because each XPath matches one
				// EQID; the totalCnt check above counts all three jobs.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000001']",
						context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000002']",
						context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='721'/>"
								+ "</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000003']",
						context);

				//To verify both containers are dispatched
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				//To verify which container user liftup from where
				assertLiftOneIntendedOtherNotIntendedContainers(context);

				//To verify the User scan cntr
				assertCompleteRehandle(context);

				// Setup Dispatch for Rehandle
				prepareTrucks(context, "720");

				//At this point, above preparation is done and the user is ready to do
				//operation of receiving rehandled cntr on trk and dropping it off at the yard

				//Receive job on trk,
				assertReceiveJobOnTruck(context);

				//Drive trk empty to 332A04.A / 331A04.A
				assertDriveEmptyToRow(context, "332A04.A", "331A04.A");

				//At this point user manually places container on the trk
				placeContainerOnTruck(context);
			}

			private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
				// Scanning cntr
				String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" + "      <position PPOS='332A02.A'/>" + "    </container> " +
						"    <container EQID='TEST0000003'>" + "      <position PPOS='333A02.A'/>" + "    </container> " +
						"  </che>" + "</message>";
				// The completion request is accepted only if the reply switches the lift to the
				// dispatch form; a FORM_REHANDLE reply means the scan was rejected.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				//Recheck job list 721 joblist
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]",
						inContext);
				// Job order matters: after completing the rehandle, job 1 still holds TEST0000001
				// and job 2 now holds TEST0000002, so the rehandled TEST0000003 has left the work.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[2][container[@EQID='TEST0000002']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//displayMsg[text()=\"No Error\"]",
						inContext);

				//Now FWD & AFT containers are moved to its destinated locations
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(fwdContainer);
				String fwdContainerLocSlot = fwdContainer.getPosition().getLocSlot();
				// These slots must equal the PPOS values sent in the completion message; changing
				// one without the other breaks the test.
				TestCase.assertEquals("332A02.A", fwdContainerLocSlot);
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(aftContainer);
				String aftContainerLocSlot = aftContainer.getPosition().getLocSlot();
				TestCase.assertEquals("333A02.A", aftContainerLocSlot);
			}

			private void assertLiftOneIntendedOtherNotIntendedContainers(IEcn4Context inContext) throws Exception {
				// SPOS='2' with two positions is a twin lift: 330A04.A carries a planned load
				// (TEST0000001), while 329A04.A holds TEST0000003, which has no work instruction,
				// so the reply is expected to open the rehandle form rather than a normal pickup.
				String inputMsg = "<message type='2635' MSID='8'>" + "  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='330A04.A' JPOS='FWD' />" +
						"    <position PPOS='329A04.A' JPOS='AFT' />" + "  </che>" +
						"</message>";
				//To assert the lift leads to the rehandle form
				assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_REHANDLE']", inContext);
				//To assert work & job count
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//work[@count='2']", inContext);
				//To assert job-1 holds TEST0000001
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]", inContext);
				//To assert job-2 holds TEST0000003
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[2][container[@EQID='TEST0000003']]", inContext);
				//To assert lifted rehandle
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//displayMsg[contains(.,'Lifted rehandle(s)')]",
						inContext);
				//To assert the target of job-1
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][@target='TEST0000002 TEST0000001']", inContext);
			}
		};
		// Nothing runs until this call; the anonymous template only defines the steps.
		template.initAndExecute();
	}

	/**
	 * Work flow 2
	 *      1. Prepare two vessel load moves for TEST0000001 and TEST0000002 and create TEST0000004 at 332A04.A.
	 *      2. Prepare lift 721 and its joblist; verify the listed containers.
	 *      3. Verify the containers are dispatched to the lift.
	 *      4. Lift from 332A04.A (FWD) and 331A04.A (AFT), complete the rehandle and assert the new positions.
	 *      5. Dispatch truck 720, drive it empty to the row and place the container on it.
	 */
	@Test
	public void testRMGPdsRehandleNoWIJobListWorkFlow2() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Prepare two vessel load moves for TEST0000001 (05082)
				// and TEST0000002 (05083) at 330A04.A and 331A04.A.
				prepareTwoLoadMovesVesselLoad(context, "330A04.A", //
						"331A04.A", "05082", "05083", //
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, //
						WORK_INSTRUCTION_KEY_HOLDER_1, //
						WORK_INSTRUCTION_KEY_HOLDER_2);

				//create container TEST0000004 at the 332A04.A slot
				WorkFlowTestUtil.createNewContainer(context, 9904L, CONTAINER_NATURAL_KEY_4, "332A04.A");
				// Prepare lift 721
				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				// Assert the JOB LIST
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist[@totalCnt='3']", context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000001']",
						context);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000002']",
						context);

				// TEST0000003 is never positioned in this work flow, yet it is still expected in
				// the joblist of 721, so it must come from state shared with
				// prepareTwoLoadMovesVesselLoad or prepareChe.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"/message/che/joblist/job/container[@EQID='TEST0000003']",
						context);

				//To verify both containers are dispatched
				verifyBothcontainerAreDispatched(context, "TEST0000002");

				//To verify which container user liftup from where
				assertLiftOneIntendedOtherNotIntendedContainers(context);

				//To verify the User scan cntr
				assertCompleteRehandle(context);

				// Setup Dispatch for Rehandle
				prepareTrucks(context, "720");

				//At this point, above preparation is done and the user is ready to do
				//operation of receiving rehandled cntr on trk and dropping it off at the yard

				//Receive job on trk,
				assertReceiveJobOnTruck(context);

				//Drive trk empty to 329A04.A / 328A04.A
				assertDriveEmptyToRow(context, "329A04.A", "328A04.A");

				//At this point user manually places container on the trk
				placeContainerOnTruck(context);
			}

			private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
				// Scanning cntr
				String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000002'>" + "      <position PPOS='329A04.A'/>" +
						"    </container> " +
						"    <container EQID='TEST0000004'>" + "      <position PPOS='328A04.A'/>" + "    </container> " +
						"  </che>" + "</message>";
				// The completion message lists TEST0000002 first and TEST0000004 second, and that
				// order becomes FWD and AFT in the checks below.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				//Recheck job list 721 joblist
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[1][container[@EQID='TEST0000001']]",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"/message/che/work/job[2][container[@EQID='TEST0000002']]",
						inContext);
				// A "No Error" display message confirms the completion left no pending error on
				// the lift.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//displayMsg[text()=\"No Error\"]",
						inContext);

				//Now FWD & AFT containers are moved to its destinated locations
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(fwdContainer);
				String fwdContainerLocSlot = fwdContainer.getPosition().getLocSlot();
				// TEST0000002 is the FWD box here because the completion message listed it first;
				// the asserted slot must match the PPOS sent in that message.
				TestCase.assertEquals("329A04.A", fwdContainerLocSlot); //FWD
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
				TestCase.assertNotNull(aftContainer);
				String aftContainerLocSlot = aftContainer.getPosition().getLocSlot();
				TestCase.assertEquals("328A04.A", aftContainerLocSlot); //AFT
			}

			/**
			 * Lifts from 332A04.A (FWD) and 331A04.A (AFT) and asserts the resulting work.
			 * @param inContext
			 * @throws Exception
			 */
			private void assertLiftOneIntendedOtherNotIntendedContainers(IEcn4Context inContext) throws Exception {
				// Here both lifted slots differ from the first work flow: 332A04.A holds
				// TEST0000004, which has no work instruction, and 331A04.A holds the planned
				// TEST0000002, so FWD is the unplanned box and AFT is the planned one.
				String inputMsg = "<message type='2635' MSID='8'>" + "  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='332A04.A' JPOS='FWD' />" +
						"    <position PPOS='331A04.A' JPOS='AFT' />" + "  </che>" +
						"</message>";
				//To assert the lift leads to the rehandle form
				assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_REHANDLE']", inContext);
				//To assert work & job count
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//work[@count='2']", inContext);
				//To assert TEST0000002 is in the work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//container[@EQID='TEST0000002']", inContext);
				//To assert TEST0000004 is in the work
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>",
						"//container[@EQID='TEST0000004']", inContext);
			}
		};
		// Nothing runs until this call; the anonymous template only defines the steps.
		template.initAndExecute();
	}
}
