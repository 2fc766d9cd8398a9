package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite
		extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * The cast fixes the key as the long value of this int literal. prepareMove and the dispatch
	 * both use this holder, so they refer to the same work instruction.
	 */
	private final IKeyHolder<WorkInstruction>  _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get((long) -1599022048);

	@Test
	public void testStraddleWorkFlowAvoidSteppingTooFast() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Stages the container at the origin slot and the work instruction to the
				// destination slot. The rows and slots sent in the later messages must match these
				// two positions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				enableJobStepStateTransitionDelay(context);
				doLogin(context);

				// The steps must run in this order. Each message names the form the CHE is on, and
				// each expected reply is the form reached by the previous step.
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRowWithNoDelay(context);
				assertLiftContainerWithNoDelay(context);
				assertDriveLadenToRowWithNoDelay(context);
				assertDropContainerWithNoDelay(context);
			}

			private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
				// The system property and the shared parameter are both set before login, so the
				// delay is in force from the first job-step transition.
				System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED",
						Boolean.TRUE.toString());
				// The value 3 sets the delay that the expected "Must wait 2 / 1 more seconds"
				// replies count down from. Changing it changes the number of rejected resends each
				// step must see.
				DomainObjectHandlerTestUtil.setSharedParameterValue(
						inContext,
						"ECPRM1",
						EcParameter.CHE_F1_D.getLiteral(),
						Integer.toString(3)
				);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// The message names FORM_UNAVAILABLE as the form it is sent from. Its reply is not
				// checked; the job dispatch that follows is what proves the CHE became available.
				final String _CHE_BECOME_AVAILABLE_SA = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(_CHE_BECOME_AVAILABLE_SA, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatches only this one work instruction to CHE 720. The two 2609 requests that
				// follow must then show the empty-to-origin form and the staged container.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// expect the CHE to be offered the job for the container
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// The same request is sent again to check the container on the offered job,
				// separately from the form check above.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);

			}

			private void assertDriveEmptyToRowWithNoDelay(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_SA = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// With the delay value 3 from line 52, the first resend is expected to report 2
				// seconds left, the next 1, and only the third to advance. The 3000 passed to each
				// retry bounds how long that expectation is retried.
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_SA,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_SA,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_SA,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Checks the stored job-step state as well as the reply, so a reply on the right
				// form with a state that was not moved on still fails.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainerWithNoDelay(IEcn4Context inContext)
					throws Exception {
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Same three-step countdown as the arrival step: the delay restarts after each
				// job-step change, so every transition is rejected twice before it is accepted.
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_LADEN_TO_DEST']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRowWithNoDelay(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_DEST = "" +
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_DEST,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_DEST,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_DEST,
						"/message[@formId='FORM_LADEN_AT_DEST']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainerWithNoDelay(IEcn4Context inContext)
					throws Exception {
				// Reuses the lift message's variable name, but this is the drop message, action
				// 'D', sent at the destination row.
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_IDLE']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Dropping the container ends the job, so the CHE must be back at IDLE with the
				// idle form.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

		};

		template.initAndExecute();
	}

	public void testStraddleWorkFlowAllowSteppingTooFastByHavingNoFormID() {

		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				// Enabled here as in the first test, so that the only difference between the two
				// tests is the missing formId.
				enableJobStepStateTransitionDelay(context);
				doLogin(context);

				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRowWithNoFormID(context);
				assertLiftContainerWithNoFormID(context);
				assertDriveLadenToRowWithNoFormID(context);
				assertDropContainerWithNoFormID(context);
			}

			private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
				System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED",
						Boolean.TRUE.toString());
				DomainObjectHandlerTestUtil.setSharedParameterValue(
						inContext,
						"ECPRM1",
						EcParameter.CHE_F1_D.getLiteral(),
						Integer.toString(3)
				);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String _CHE_BECOME_AVAILABLE_SA = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(_CHE_BECOME_AVAILABLE_SA, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// expect the CHE to be offered the job for the container
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);

			}

			private void assertDriveEmptyToRowWithNoFormID(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_SA = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// A single request-response check with no retry: the next form must come back on
				// the first send, even though the delay from line 180 is on.
				assertMessageRequestResponseXPath(_CHE_ARRIVE_AT_SA,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainerWithNoFormID(IEcn4Context inContext)
					throws Exception {
				// Only this step waits before sending, because the previous reply came back
				// straight after the job-step change and the delay from line 180 is still on. The
				// other no-form-ID steps pass without a wait, so the test expects messages without
				// a formId to skip the "too fast" rejection.
				waitBeforeTransitioning();
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRowWithNoFormID(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_DEST = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(_CHE_ARRIVE_AT_DEST,
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainerWithNoFormID(IEcn4Context inContext)
					throws Exception {
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

		};

		template.initAndExecute();
	}

}
