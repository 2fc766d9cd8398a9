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
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	/**
	 * Fixed keys let the test fetch the exact work instructions created by
	 * prepareTwoLoadMovesVesselLoad; key 1 is the forward move and key 2 the aft move.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testRMGPdsRehandleSuspendedWIFromJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				// prepare the crane
				prepareChe(context, true, CheKind.RTG, "721");

				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);

				prepareTwoLoadMovesVesselLoad(context,
						"330A04.A", "331A04.A", "05082", "05083",
						CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
						WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

				/**
				 * get the fwd WI and suspend it
				 */
				WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(fwdWorkInstruction);
				// Suspending both instructions before any message is sent is what makes the later
				// lift a rehandle of undispatched work; the job list and lift expectations depend
				// on this state.
				DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, (char) 'B'), context);

				/**
				 * get the aft WI and suspend it
				 */
				WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
				TestCase.assertNotNull(aftWorkInstruction);
				DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, (char) 'B'), context);

				// The three steps share one che and its state, so they must run in this order: job
				// list, then lift, then drop.
				assertJobList(context);
				assertPDSLiftContainerWithoutBeingDispatched(context);
				assertDropContainer(context);

			}

			/**
			 * Requests the job list and checks that the che stays idle and working.
			 */
			private void assertJobList(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='721'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);

				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}


			/**
			 * Lifts both containers from their slots without them being dispatched.
			 */
			private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='L' SPOS='2'>" +
						"    <position PPOS='330A04.A' JPOS='FWD' />" +
						"    <position PPOS='331A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				/**
				 * WHICH CONTAINER TO LIFT: answer
				 */
				final String inputMsg2 = "" +
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='721'>" +
						"    <container EQID='TEST0000001' JPOS='FWD' />" +
						"    <container EQID='TEST0000002' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// Both work instructions were suspended beforehand, so confirming the pair leads
				// to the rehandle-without-slot form rather than a normal dispatch.
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE_NO_SLOT']", inContext);

				/**
				 * Check the work, the aft container and both lift positions in the response
				 */
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//work[@count='2']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//position[@PPOS='330A04.A']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//position[@PPOS='331A04.A']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);


			}


			/**
			 * Drops both containers into new slots and checks their locations.
			 */
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// Built before the slot checks but sent only after them, so the pre-drop locations
				// are asserted against unchanged state; sending it first would make the 330/331
				// checks fail.
				final String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='333A04.A' JPOS='FWD' />" +
						"    <position PPOS='334A04.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";


				/**
				 * Check that the fwd container is in 330A04.A
				 */
				Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(fwdContainer);
				// Precondition for the drop step: after the lift, each container still reports its
				// original slot, so the lift alone must not move it.
				TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());

				/**
				 * Check that the aft container is in 331A04.A
				 */
				Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(aftContainer);
				TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());


				/**
				 * Request to drop, answered with the job list
				 */
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				/**
				 * Assert that the containers were dropped into the new slots
				 */
				TestCase.assertEquals("333A04.A", fwdContainer.getLocSlot());
				TestCase.assertEquals("334A04.A", aftContainer.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				// After the drop the che returns to idle, the same step state asserted after the
				// job list request.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}


		};

		template.initAndExecute();
	}


}
