package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testStraddleWorkFlowSwapJob() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Container 1 starts at 331A04.A with a planned move to 303A16.A; the test later
				// proves it never leaves 331A04.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				// The second work instruction supplies the 305A16.A destination that container 3
				// ends up in after the swap.
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder3, "305A16.A", context);

				// Login and availability must come first; the CHE cannot take a dispatched job
				// before it is available.
				assertLogin(context);
				assertBecomeAvailable(context);

				assertReceiveJob(context);

				// Container 3 is placed in the slot next to container 1 (331A04.B) after dispatch,
				// so the lift at that slot picks up a different container than the one planned.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", context);
				// Confirms container 3 is planned before the swap; the rest of the flow depends on
				// it being movable to 305A16.A.
				assertContainerPlan(_containerNaturalKey3, true, context);

				assertDriveEmptyToRow(context);
				// Lifting at 331A04.B rather than 331A04.A is what turns this job into a swap.
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The dispatch goes straight to CHE 720; the two polls that follow read the form
				// and the container it produced.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// Both polls send the same type 2609 message and check different parts of the
				// reply: the form id, then the container assigned.
				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "" +
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "" +
						"//container[@EQID='TEST0000001']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The form id alone is not enough; the CHE's job step state must advance as well.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the lift the job step is LADEN_TO_ROW, while the form shown is
				// FORM_LADEN_TO_DEST.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='305A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='305A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				// Capture both containers before the drop so the later assertions compare the same
				// objects; the pre-drop slots show that only the lift step has run so far.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				TestCase.assertEquals("331A04.A", container1.getLocSlot());

				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container3);
				TestCase.assertEquals("331A04.B", container3.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "" +
						"/message[@formId='FORM_IDLE']", inContext);

				TestCase.assertEquals("331A04.A", container1.getLocSlot());
				// The drop at 305A16.A moves container 3, not container 1: the swap replaced the
				// planned container, so container 1 stays at its original slot.
				TestCase.assertEquals("305A16.A", container3.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// FORM_IDLE and the IDLE job step state together show that the job finished after
				// the swap.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testTwoStraddleWorkFlowSwapJob() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder3, "305A16.A", context);

				// Each CHE has to log in and become available before any dispatch, in the same
				// order as in the single CHE test.
				login("720", context);
				becomeAvailable("720", context);

				login("721", context);
				becomeAvailable("721", context);

				// Only CHE 720 has a job when container 3 is moved next to container 1; CHE 721 is
				// given container 3's instruction afterwards.
				assertReceiveJob720(context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", context);
				assertContainerPlan(_containerNaturalKey3, true, context);

				// Dispatching work instruction 3 to another CHE after the swap setup tests how the
				// two jobs interact when both aim at neighbouring slots.
				receiveJob721(context);

				assertDriveEmptyToRow(context);
			}

			private void login(String inCheId, IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inCheId+ "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void becomeAvailable(String inCheId, IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId+ "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob720(IEcn4Context inContext) throws Exception {

				// This test dispatches through DispatchRequestProcessor, while the single CHE test
				// uses DispatcherDelegate.
				DispatchRequestProcessor dispatchRequestProcessor =
						new DispatchRequestProcessor(inContext);

				CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

				dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
			}

			private void receiveJob721(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor =
						new DispatchRequestProcessor(inContext);

				CheNaturalKey cheNaturalKey = CheNaturalKey.get("721");

				dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder3), null);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				// With two CHEs logged in, the reply is not read directly; the new form for 720 is
				// checked as a broadcast message instead.
				sendRequest(inputMsg, inContext);

				assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_EMPTY_AT_ORIGIN"), inContext);
			}
		};

		template.initAndExecute();
	}

}
