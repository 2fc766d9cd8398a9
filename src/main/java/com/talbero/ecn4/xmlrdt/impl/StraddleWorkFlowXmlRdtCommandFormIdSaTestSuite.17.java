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

/**
 * Test suite for XmlRdtCommandFormId against straddle carriers
 */
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Container id shared by prepareMove and the XPath check in assertReceiveJob, which expects
    // this same EQID; change both together.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    // Key of the work instruction that prepareMove creates and assertReceiveJob dispatches; a
    // negative id is accepted as a key here.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleWorkFlowAvoidSteppingTooFast() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                // The delay must be enabled before any job step form is sent, so that the first
                // premature request is already rejected.
                enableJobStepStateTransitionDelay(context);

                // Log in, request available and receive a job.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Each job step is tested as a pair: first sent at once, which must leave the form
                // and state unchanged, then sent again after waiting, which must advance them. The
                // order matters because each "NoDelay" call depends on the previous transition
                // having just happened.
                assertDriveEmptyToRowWithNoDelay(context);
                assertDriveEmptyToRowWithEnoughDelay(context);
                assertLiftContainerWithNoDelay(context);
                assertLiftContainerWithEnoughDelay(context);
                assertDriveLadenToRowWithNoDelay(context);
                assertDriveLadenToRowWithEnoughDelay(context);
                assertDropContainerWithNoDelay(context);
                assertDropContainerWithEnoughDelay(context);
            }

            // Turns on the form transition delay and sets the shared CHE_F1_D parameter to 3.
            // Every "NoDelay" step relies on this: without it the first request would already
            // advance the form and those asserts would fail.
            private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
                // Turn on the job step form transition delay and set its shared parameter value to 3
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED", Boolean.TRUE.toString());
                // The value 3 is the minimum gap the test steps must respect;
                // waitBeforeTransitioning has to wait at least that long or the "EnoughDelay"
                // steps will still see the old form.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.CHE_F1_D.getLiteral(), Integer.toString(3));
            }

            // Logs CHE 720 in; later messages use the same CHID, and CHE_720_NK must refer to this
            // CHE for the dispatch to reach it.
            private void assertLogin(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);

            }

            // The CHE must be available before dispatch, or no job form would follow.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Request to become available.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Dispatches the prepared work instruction to CHE 720, then polls with 2609 messages.
            // The first poll must return FORM_EMPTY_TO_ORIGIN and the second must name the
            // container, so the job is assigned before any step is sent.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Dispatch the work instruction to the CHE so we get a job
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Send a request that should yield a change of state
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // Sent right after the job arrives, so it falls inside the delay window. The response
            // must still be FORM_EMPTY_TO_ORIGIN, and the CHE's job step state must still read
            // EMPTY_TO_ROW.
            private void assertDriveEmptyToRowWithNoDelay(IEcn4Context inContext) throws Exception {

                // Send a request without waiting; it is too fast, so the state should not change and the same form comes back
                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // After waiting, the same drive request must be accepted, moving the form to
            // FORM_EMPTY_AT_ORIGIN and the state to EMPTY_AT_ROW.
            private void assertDriveEmptyToRowWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                // Send the request after waiting, so the state should move on to the next form.
                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The lift request comes right after the previous transition, so it is still too soon.
            // The form stays FORM_EMPTY_AT_ORIGIN and the state stays EMPTY_AT_ROW.
            private void assertLiftContainerWithNoDelay(IEcn4Context inContext) throws Exception {
                String liftContainerStr = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(liftContainerStr, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // A delayed lift at the origin slot 331A04.A moves the CHE laden toward the
            // destination: FORM_LADEN_TO_DEST with state LADEN_TO_ROW.
            private void assertLiftContainerWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String liftContainerStr = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(liftContainerStr, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The destination row 303A comes from the slot passed to prepareMove. A request sent
            // too soon leaves the form at FORM_LADEN_TO_DEST and the state at LADEN_TO_ROW.
            private void assertDriveLadenToRowWithNoDelay(IEcn4Context inContext) throws Exception {

                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // After waiting, the drive must reach FORM_LADEN_AT_DEST and LADEN_AT_ROW.
            private void assertDriveLadenToRowWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String driveToRowWithNoDelayStr = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(driveToRowWithNoDelayStr, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // A drop sent too soon is ignored. The form and state remain FORM_LADEN_AT_DEST and
            // LADEN_AT_ROW.
            private void assertDropContainerWithNoDelay(IEcn4Context inContext) throws Exception {

                String dropContainerStr = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(dropContainerStr, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // A delayed drop completes the job. The CHE returns to FORM_IDLE and its job step
            // state to IDLE.
            private void assertDropContainerWithEnoughDelay(IEcn4Context inContext) throws Exception {

                waitBeforeTransitioning();

                String dropContainerStr = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(dropContainerStr, "/message[@formId='FORM_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        // Runs execute inside the cache bootstrap for TestConfiguration.DEFAULT. All steps above
        // share one context, so state carries from one step to the next.
        template.initAndExecute();
    }
}
