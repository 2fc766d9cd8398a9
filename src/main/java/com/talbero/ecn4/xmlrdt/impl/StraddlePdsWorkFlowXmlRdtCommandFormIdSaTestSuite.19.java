package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Straddle carrier work flow in which the container is dropped at an unexpected but valid location.
	 */
	@Test
	public void testStraddleWorkDropToUnexpectedLocation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// prepareMove test data
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

				// The steps run in workflow order: each message assumes the form state left by the
				// one before. Reordering them changes the expected formId responses.
				doLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftSingleContainer(context);
				assertDriveLadenToRow(context);
				assertDropToUnexpectedButValidLocation(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// FORM_UNAVAILABLE with AVAL='A' makes CHE 720 available, so a work instruction
				// can be dispatched to it next.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				// test fetch WI
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				// dispatch WI to CHE 720
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Only WI1 is dispatched here. The null third argument is passed through exactly
				// as the dispatcher receives it.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// send/receive
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				// The second 2609 request asserts that the response names container TEST0000001,
				// which is the first container prepared for this move.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);

			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				// Action B reports the CHE at row 331A, the row of the pickup slot 331A04.A, while
				// it is still empty.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);
			}

			private void assertLiftSingleContainer(IEcn4Context inContext) throws Exception {
				// Action L lifts at the pickup slot 331A04.A. No formId is given on the request,
				// and the response must move the form to FORM_LADEN_TO_DEST.
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);

				WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction1);
				TestCase.assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
				TestCase.assertFalse(workInstruction1.getTwinIntendedCarry());
				TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction2);
				TestCase.assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
				TestCase.assertFalse(workInstruction2.getTwinIntendedCarry());
				// The lift must drop WI2 from CHE 720's work assignment while WI1 stays on it, so
				// the straddle carries one container and makes no twin carry.
				TestCase.assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				// Row 303A matches the planned destination slot 303A16.A, so the response must be
				// FORM_LADEN_AT_DEST before the drop.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);
			}

			private void assertDropToUnexpectedButValidLocation(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331C08.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				// The container is read before the drop and checked again afterwards on the same
				// object, so the later assertion depends on that object showing the move.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				// container should still be at 331A04.A
				TestCase.assertEquals("331A04.A", container1.getLocSlot());

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				// container should have moved to 331C08.A
				TestCase.assertEquals("331C08.A", container1.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the drop, the CHE's job step state must be back to IDLE, matching the
				// FORM_IDLE response.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};

		template.initAndExecute();
	}


}
