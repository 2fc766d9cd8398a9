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

	// The container and work instruction keys are shared by both flows, and the EQID checked in
	// the job form must match this container id.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testStraddleWorkFlow2635() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Places the container at the origin slot and builds the work instruction to the
				// destination slot. Every later step relies on these two slots, so they must stay
				// in line with the PPOS values below.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
				doLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertReceivePositionUpdateEnRoute(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftContainer(context);
				assertReceivePositionUpdateEnRouteForLadenToRow(context);
				assertReceivePositionUpdateToRow(context);
				assertDropContainer(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				// The work instruction must exist before dispatch, or the dispatch has nothing to
				// send and the form checks below fail.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				// The dispatch only queues the job. A 2609 request from CHE 720 is needed to fetch
				// the form that shows it.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// A second identical 2609 request must return the same job, so fetching the form
				// does not consume the assignment.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
				String replacementXPath = "message/che/work/job/@age";
				//Should not change state
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				// 311A is not the origin row 331A, so the form stays FORM_EMPTY_TO_ORIGIN.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
				// The full origin slot is reported here, and it must match the slot given to
				// prepareMove for the state to become EMPTY_AT_ROW.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				// The form alone does not prove the state change, so the job step state is also
				// read from the CHE.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The form already reads FORM_LADEN_TO_DEST, but the state stays LADEN_TO_ROW
				// because the destination 303A16.A lies in a different row from the origin
				// 331A04.C.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
				// Positions 301A and 302A lie between the origin and destination rows, so neither
				// may advance the job.
				String inputMsg1 = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg1, expectedOutMsg, inContext);
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che1.getCheECState().getJobStepStateEnum());
				// Type 2630 is sent here instead of 2635 to check that both position message types
				// leave an in-transit laden job unchanged.
				String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, expectedOutMsg, inContext);
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che2.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				// Row 303A is the row of the destination slot 303A16.A, so reaching it moves the
				// job to laden at the destination.
				String expectedOutMsg = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The slot is checked before the drop so the test proves that the lift alone
				// leaves the container recorded at its origin slot, and only the drop moves it.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				String expectedOutMsg = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				// The same Container instance read before the drop is checked again here, so the
				// drop must update the cached object in place rather than replace it.
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}

	// Runs the complete job inside one row, from login to drop, against the same container and
	// work instruction keys as the cross-row flow.
	public void testStraddleWorkFlowWithinSameRow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "291A01.A", _workInstructionKeyHolder1, "291A11.A", context);
				// This flow uses its own login check with a full response match instead of the
				// shared doLogin.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Unavail' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Switching to available is not expected yet. Login leaves the CHE in
				// FORM_UNAVAILABLE with status Unavail.
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				// A 2609 refresh after login must return exactly the same message, so the login
				// state persists between requests.
				assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", outputMsg);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// This differs from the login response only in formId and status='Working'. The
				// pool list is expected to be unchanged.
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				// The refresh must repeat the available response word for word.
				assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", outputMsg);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				// Same-row flow: the first position report is already the origin slot, with no
				// en-route step before it.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='291A01.A'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='291A01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Origin 291A01.A and destination 291A11.A share row 291A, so lifting skips the
				// laden-to-row step and goes straight to FORM_LADEN_AT_DEST.
				String expectedOutMsg = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// This contrasts with the cross-row flow, where a lift leaves the state at
				// LADEN_TO_ROW.
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// After the drop the CHE has no further work, so it returns to FORM_IDLE and the
				// IDLE state.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='291A11.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("291A01.A", container.getLocSlot());
				String expectedOutMsg = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				TestCase.assertEquals("291A11.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}

}
