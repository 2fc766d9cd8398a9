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

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG twin job-list auto-rehandle test cases, which set up cranes, containers and trucks,
 * then drive the XML-RDT messages and check the results.
 */
@Test (groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");

	// Key of the work instruction of container 3, which is paired below with the instruction of
	// container 4 as a twin move.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

	// Must match the work instruction id 9997 given when container 4 is created, otherwise the
	// twin pairing finds no instruction.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);//TEST0000004

	/**
	 * Test Case:
	 *
	 * 1. Prepare a twin RTG Che and its job list
	 * 2. Two load moves at MC10517.1 and MC10717.1, with containers 3, 4 and 5 stacked in the rows
	 * 3. Truck 720 receives the job, the Che drives empty to the row
	 * 4. Selecting TEST0000002 asks for auto rehandle of TEST0000005
	 * 5. TEST0000005 is rehandled to MC10117.1, TEST0000003 is next
	 * 6. Cancel the auto rehandle of TEST0000003, then back to dispatch
	 * 7. Place the containers on the truck
	 *
	 * @throws IOException
	 */
	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase13() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				// Both load moves use tier 1, so the containers placed at tiers 2 and 3 of the
				// same rows are the ones that need rehandling.
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
				//Update the container 3 position
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				//Check the plan
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
				// Work instruction 9997 belongs to container 4 at MC10717.2, one tier above the
				// second load position, so it blocks that row as container 3 blocks the first.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
				//Update the twin work instructions of ctr3 and ctr4
				WorkFlowTestUtil.prepareTwinWorkInstructions(
						WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1"
						, WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1"
						, context
				);
				//Created container and work_instruction for ctr5
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				// Container 5 at MC10517.3 is the top of the first stack, so it is the first one
				// the auto rehandle asks for.
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				//Drive empty to the row of both containers
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// Selecting TEST0000002 with action 'A' must open FORM_AUTO_REHANDLE because
				// TEST0000005 sits on top at MC10517.3, above container 3 at MC10517.2, so the top
				// container is offered first.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				// The rehandle of TEST0000005 is confirmed to MC10117.1; the next prompt must then
				// name TEST0000003, which is now the top of that stack above the load position.
				assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
				// Cancelling the rehandle of TEST0000003 is expected to keep the auto-rehandle
				// form, leave it at MC10517.2 and move on to TEST0000004, while the job target
				// stays 'TEST0000002 TEST0000001'.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
				// Once no container is left to rehandle, a further cancel must return to
				// FORM_DISPATCH, so every expected container, position and target is null here.
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				// Placing on the truck only works after dispatch is reached; the empty strings are
				// passed as they stand.
				placeContainerOnTruck("","", context);
			}

			// Sends the job-list selection and then polls with message 2609 for the same Che,
			// checking the form, a 'No Error' display, the container to rehandle and the twin
			// target.
			private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				final String inputMsg = ""
						+ "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
						+ "  <che CHID='721' action='A'>"
						+ "    <container EQID='" + inSelContainer + "'/>"
						+ "  </che>"
						+ "</message>";
				// The response form is checked before polling; the later 2609 polls only read the
				// state this message left behind.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId +"']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
			}

			// Confirms a rehandle to the given position, checks that the next container is offered
			// without error, and then reads the domain model to prove the container slot really
			// changed.
			private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
						+ "  <che CHID='721' action='C'>"
						+ "    <container EQID='" + inRehandledContainerId + "'>"
						+ "      <position PPOS='" + inRehandlePos + "'/>"
						+ "    </container> "
						+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);
				// The slot is read back from the stored position and not from the response, so a
				// reply that only looks right still fails here.
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);
			}

		};
		// Runs the set-up and steps above against the HPC test configuration.
		template.initAndExecute();
	}

    /**
     * Test Case:
     *
     * 1. Prepare a twin RTG Che and its job list
     * 2. Two load moves at MC10517.1 and MC10717.1, with containers 3, 4 and 5 stacked in the rows
     * 3. Truck 720 receives the job, the Che drives empty to the row
     * 4. Selecting TEST0000002 asks for auto rehandle of TEST0000005
     * 5. Cancel the auto rehandle of TEST0000005, then of TEST0000003, then back to dispatch
     * 6. Place the containers on the truck
     *
     * @throws IOException
     */
	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase14() throws IOException {

		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				joblistRMG(liftChe.getShortName(), context);
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
				//Update the container 3 position
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				//Check the plan
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				//Now created a container with position. and a input wi
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
				//Update the twin work instructions of ctr3 and ctr4
				WorkFlowTestUtil.prepareTwinWorkInstructions(
						WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1"
						, WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1"
						, context
				);
				//Created container and work_instruction for ctr5
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				//Drive empty to the row of both containers
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// Same set-up as use case 13, but here the first offered container, TEST0000005,
				// is cancelled and not moved.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				// After cancelling TEST0000005 it must stay at MC10517.3 and TEST0000003 is
				// offered next.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
				// Cancelling TEST0000003 leaves it at MC10517.2 and moves on to TEST0000004 in the
				// second row.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
				// With both rows cancelled the flow must fall back to FORM_DISPATCH.
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("","", context);
			}

			private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				final String inputMsg = ""
						+ "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
						+ "  <che CHID='721' action='A'>"
						+ "    <container EQID='" + inSelContainer + "'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId +"']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='721'/>"
						+ "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
			}

		};
		// Runs this use case against the HPC test configuration.
		template.initAndExecute();
	}

}
