package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

	/**
	 * These keys must match the ids passed to createContainerAndWorkInstruction (9997 to 9999) so
	 * prepareTwinWorkInstructions pairs the work instructions just created.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

	@Test
	public void testMultipleRehandlesWhileOnTwinRmgDispatchCase37() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// First Join RMG
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Moving TEST0000003 into tier .2 of the first twin row puts it in the stack of
				// that row, where the rehandle cases below reach it.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);


				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				// Manually prepare the twin work instruction
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
				                                             WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);


				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);


				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

				// Manually prepare the twin work instruction
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1",
				                                             WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

				// Await truck and drive to the first containers
				prepareTrucks(context, "720");

				assertReceiveJobOnTruck(context);

				// assert drive
				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");


				/* case 37 */
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				// Dropping TEST0000005 at MC10117.1 should bring forward TEST0000003 as the next
				// blocking container. That sets up the cancel steps below.
				assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");


				// TEST0000003 is cancelled while it sits at MC10517.2, and TEST0000006 becomes the
				// next rehandle candidate. The twin target stays "TEST0000002 TEST0000001"
				// throughout.
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");


				// Cancel the rehandle of TEST0000006 and continue with TEST0000004
				assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004",
				                              "TEST0000002 TEST0000001");

				// Completing this rehandle is the last step that should return the flow to
				// FORM_DISPATCH rather than FORM_AUTO_REHANDLE.
				assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

				// Empty ids are passed here; the call is only reached once the rehandles above
				// have left the CHE working toward the row.
				placeContainerOnTruck("", "", context);

			}

			/**
			 * @param inContext               context
			 * @param inSelContainer          container
			 * @param inRehandleContainerId   rehandle container
			 */
			 
			private void assertAutoReHandleFirstContainer(final IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				// Action 'A' on FORM_JOB_LIST selects the container; the 'C' messages below
				// confirm a drop with a PPOS.
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
					+ "  <che CHID='721' action='A'>"
					+ "    <container EQID='" + inSelContainer + "'/>"
					+ "  </che>"
					+ "</message>";
					// Selecting a buried container with action 'A' should open the rehandle form,
					// not a pick, because other containers sit above it.
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
					final String checkQueryWhenPickComplete = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";
					assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//displayMsg[contains(.,'No Error')]", inContext);
					assertMessageRequestResponseXPath(checkQueryWhenPickComplete,
													  "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
					// The job target must name both twin containers, so the twin pairing has to
					// survive the switch into rehandling.
					assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "/message/che/work/job[@target='TEST0000002 TEST0000001']",
													  inContext);

			}


			/**
			 * @param inContext 				context
			 * @param inRehandledContainerId 	rehandled Container
			 * @param inRehandlePos           	rehandle position
			 * @param inNextRehandledContainerId next rehandle
			 */
			 
			private void assertAutoReHandleSecondContainer(final IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos,
					String inNextRehandledContainerId) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
					+ "  <che CHID='721' action='C'>" + "    <container EQID='"
					+ inRehandledContainerId + "'>"
					+ "      <position PPOS='" + inRehandlePos + "'/>" + "    </container> "
					+ "  </che>"
					+ "</message>";

				// A completed rehandle stays on FORM_AUTO_REHANDLE while blocking containers
				// remain. Only the final one in assertCompleteRehandle switches to FORM_DISPATCH.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				final String checkQueryWhenPickComplete = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";
				// The follow-up 2609 query for CHE 721 must already list the next rehandle
				// container, which proves the queue advanced.
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//displayMsg[text()=\"No Error\"]",  inContext);
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
				// Assertions for container drop
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);

				// Reaching the rehandle form only shows the request was accepted; this check
				// proves the drop really moved the container to the requested slot.
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);

			}

			/**
			 * @param inContext              context
			 * @param inRehandledContainerId rehandle container
			 * @param inRehandlePos          rehanlde  position
			 */
			 
			private void assertCompleteRehandle(final IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
					+ "  <che CHID='721' action='C'>" + "    <container EQID='"
					+ inRehandledContainerId + "'>"
					+ "      <position PPOS='" + inRehandlePos + "'/>" + "    </container> "
					+ "  </che>"
					+ "</message>";

				// The response must leave the rehandle form. A FORM_AUTO_REHANDLE reply here would
				// mean another blocking container was still queued.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				final String checkQueryWhenPickComplete = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/>" + "</message>";

				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath(checkQueryWhenPickComplete, "//displayMsg[text()=\"No Error\"]", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);

				/* Check the container was dropped at the rehandle position */
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the final rehandle the CHE must still be WORKING and at LADEN_TO_ROW, so
				// the twin job continues instead of being dropped.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}
}
