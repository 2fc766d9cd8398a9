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
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This suite covers an RMG twin lift and drop through CHE 721 with truck 720 across two pairs of
 * vessel load moves.
 */
@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136l);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080l);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904l);


	@Test
	public void testRMGPdsSwapCase1OnLiftJobListWorkFlow() {
		// All setup and messages run inside this template. initAndExecute below starts it, so
		// nothing runs until that call.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//Preparing the session and CHE
				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
				// This uses work instruction key 9904 and CONTAINER_NATURAL_KEY_4, the same values
				// as WORK_INSTRUCTION_KEY_HOLDER_4 in the next call, so the fourth move refers to
				// this container and work instruction.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "331A02.A");

				prepareTwoLoadMovesVesselLoad(context, "334A02.A", "335A02.A", "05084", "05085", CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4, WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);

				joblistRMG(liftChe.getShortName(), context);
				// All four moves must appear in the job list before any truck is prepared.
				// Dispatching happens only after this.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//joblist[@totalCnt='4']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000003']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000004']", context);

				prepareTrucks(context, "720");
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context, "331A04.A", "332A04.A");
				//Even if only one load is dispatched, but both containers are in reserved state.
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				assertPdsLiftContainer(context);
				assertDropContainer(context, "338A02.A", "337A02.A", "334A02.A", "335A02.A", CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4);

				//Even if only one load is dispatched, but both containers are in reserved state.
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				placeContainerOnTruck("", "", context);
			}

			// This checks that the CHE shows the first pair as twin work, then submits a twin lift
			// with SPOS 2 and expects FORM_DISPATCH_LIFTED.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
				// validate CHE submits lift of 2 containers
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='334A02.A' JPOS='FWD' />" +
						"    <position PPOS='335A02.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				// The lift names slots 334A02.A and 335A02.A, which belong to the second pair of
				// moves, although the truck was driven to 331A04.A and 332A04.A. FWD and AFT fix
				// which container goes to which drop slot later.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// After the lift the CHE still reports two jobs, now for TEST0000003 and
				// TEST0000004 at their lift slots.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//work[@count='2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000004']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='334A02.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='335A02.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'Lifted')]", inContext);


			}

			// This drops the two lifted containers as a twin, FWD then AFT. It checks their slots
			// before and after and requires the reply form to be FORM_JOB_LIST.
			private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull String inAftContainerDropPos, @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId) throws Exception {
				String inputMsg  = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='"+inFwdContainerDropPos+"' JPOS='FWD' />" +
						"    <position PPOS='"+inAftContainerDropPos+"' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
				TestCase.assertNotNull(fwdContainer);
				// Both containers must still be at their lift slots before the drop message is
				// sent. Otherwise the slot change checked after the drop proves nothing.
				TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());

				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
				TestCase.assertNotNull(aftContainer);
				TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());

				// After drop type 2635 joblist is called instead of displayMsg
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// fwdContainer and aftContainer were fetched before the drop. These checks pass
				// only if the drop updates those same instances, so fetching them again afterwards
				// would hide a failure.
				TestCase.assertEquals(inFwdContainerDropPos, fwdContainer.getLocSlot());
				TestCase.assertEquals(inAftContainerDropPos, aftContainer.getLocSlot());

				// Once the dropped pair is done, the job list offers the first pair again at
				// 331A04.A and 332A04.A.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//position[@PPOS='332A04.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				// After the twin drop the CHE's job step must be back to IDLE. A leftover state
				// would mean the drop did not finish.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};

		template.initAndExecute();
	}
}
