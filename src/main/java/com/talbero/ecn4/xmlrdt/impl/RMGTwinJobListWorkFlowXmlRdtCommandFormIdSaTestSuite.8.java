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
	 * Key 3 is the work instruction key prepared with the shared load moves, so it has no number
	 * in the 9997–9999 range. Keys 4 to 6 must match the ids passed to
	 * createContainerAndWorkInstruction.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

	@Test
	public void testMultipleRehandlesWhileOnTwinRmgDispatchCase8() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				// Containers 4 to 6 are stacked on top of the two load slots, at tiers .2 and .3
				// of rows 105 and 107. They are paired below as twins so that several rehandles
				// happen in a row.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
				// Twin pairs 3/4 and 5/6 are given other twin moves elsewhere. This makes each of
				// them a rehandle candidate in its own right.
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);
				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// The blockers come up one at a time, each as the next after the previous one is
				// set down: 5, then 3, then 6, then 4. Changing the stacking above changes this
				// expected order.
				assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
				assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
				assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");
				// The positions here are the ones sent in the rehandle messages. MC10118.1 is used
				// both for this step and for the final step.
				assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
				assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
				// Empty arguments place the lifted load container on truck 720 with no given slot.
				// This ends the job, so the next test starts clean.
				placeContainerOnTruck("", "", context);
			}

			// Answers the job-list prompt by picking the container, then checks that the reply
			// switches to FORM_AUTO_REHANDLE. The selected container is still covered, so the
			// first blocking container is offered for a rehandle.
			private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='" + inSelContainer + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
				// The job target must keep pointing at the two load containers for the whole
				// rehandle sequence. Rehandling changes which container is lifted, not the job
				// being worked.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
			}

			// Confirms one rehandle of inRehandledContainerId to inRehandlePos. The reply stays on
			// FORM_AUTO_REHANDLE and names inNextRehandledContainerId as the next blocker. The
			// container's stored slot must then equal the position that was sent.
			private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos,
					String inNextRehandledContainerId) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='" + inRehandledContainerId + "'>" +
						"      <position PPOS='" + inRehandlePos + "'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);
			}

			// Confirms the last rehandle. The reply returns to FORM_DISPATCH, both twin load
			// containers reappear, and CHE 721 is WORKING in LADEN_TO_ROW. A step still left in a
			// rehandle state would fail here.
			private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='" + inRehandledContainerId + "'>" +
						"      <position PPOS='" + inRehandlePos + "'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals(inRehandlePos, locSlot);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase1() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// Only container 3 covers the first load slot. The test cancels at the first
				// rehandle prompt and expects to fall back to FORM_DISPATCH with no repositioning
				// done.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				assertDispatchJob(context, "TEST0000002");
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase2() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				// The same as use case 1, except the blocker is on the second load slot, row 107.
				// The cancel path must hold whichever twin is covered.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				assertDispatchJob(context, "TEST0000002");
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase3() throws IOException {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareChe(context, true, CheKind.RTG);
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				joblistRMG(liftChe.getShortName(), context);

				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

				// Container 4 sits on top of container 3. Selecting TEST0000001 rehandles 4 first
				// and then offers 3, and the cancel happens at that second prompt.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10517.3");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);

				assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
				// In this test the job target lists TEST0000001 before TEST0000002. The
				// two-container rehandle helpers used here therefore take the target as an
				// argument instead of a fixed value.
				assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
				assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");
				assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
				placeContainerOnTruck("", "", context);
			}

		};
		template.initAndExecute();
	}

}
