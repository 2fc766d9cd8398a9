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

/**
 * Both tests drive one straddle carrier, CHE 720, through a full job for container TEST0000001.
 * Each step's expected reply form is the formId of the next step's request, so the steps must run
 * in the order listed.
 */
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Natural key of the container that prepareMove places at 331A04.A. The XPath checks and the
	// confirm message refer to it as EQID 'TEST0000001', so those strings must change together
	// with this key.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	
	// Work instruction key passed to prepareMove, to the lookup in assertReceiveJob and to the
	// dispatcher. All three must use this same holder or the dispatched job will not match the
	// prepared move.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	
 	@Test
    public void testStraddleWorkLiftFromInvalidLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Sets the container at 331A04.A with a planned move to 303A16.A. This must happen
                // before login and dispatch, because assertReceiveJob requires the work
                // instruction to exist.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                // Login (AVAL 'L') and then availability (AVAL 'A') only send messages. No reply
                // is checked; they put the CHE into a state where dispatch and job requests are
                // accepted.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftAtInvalidLocation(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }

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

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Fails early if prepareMove did not create the work instruction, before dispatch
                // would hide the cause.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
                        getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Assigns the prepared instruction to CHE 720. Without this, the type 2609 job
                // request has no job to return and the FORM_EMPTY_TO_ORIGIN check fails.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                // The same request is sent a second time to check a different part of the reply:
                // the job must name this container, not just switch to the empty-to-origin form.
                xPathSegment = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // action 'B' with PPOS '331A' reports arrival at the origin row, the row part of
                // 331A04.A, which moves the form to FORM_EMPTY_AT_ORIGIN.
                String xPathSegment = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // Confirming the container with EQID and JPOS 'CTR' ends the unresolved lift, so
                // the flow moves on to the laden drive.
                String xPathSegment = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertLiftAtInvalidLocation(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='rubbish' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The lift position cannot be resolved, so the server asks for the container
                // instead of accepting the lift.
                String xPathSegment = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                // '303A' is the row of the planned destination 303A16.A.
                String xPathSegment = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                // The drop (action 'D') is at 331C01.A, not the planned 303A16.A. The assertions
                // after the exchange expect the container at the reported slot.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Until the drop, the container is still recorded at its origin slot. The lift and
                // laden drive do not change getLocSlot.
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                String xPathSegment = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                // container1 was read before the request, and this assertion expects it to show
                // the new slot afterwards. A lookup that returned a detached copy would fail here.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A completed single-container job leaves the CHE with job step status IDLE,
                // matching the FORM_IDLE reply.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

 	@Test
    public void testStraddleWorkLiftFromEmptyLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Same preparation as the first test. The later assertions depend on the origin
                // slot 331A04.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftAtInvalidLocation(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }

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

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
                        getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                xPathSegment = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertLiftAtInvalidLocation(IEcn4Context inContext) throws Exception {
                // PPOS '331A04.B' differs from the container's slot only in the last part, so the
                // lift cannot be matched to the container and confirmation is requested.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_CONFIRM_CONTAINER']";

                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathSegment = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);
            }

            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Confirms the lift at 331A04.B did not move the container record away from
                // 331A04.A.
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                String xPathSegment = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPathSegment, inContext);

                // After the drop, the slot is the reported 331C01.A, regardless of the position
                // given at lift.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // initAndExecute runs execute with a bootstrap built from TestConfiguration.DEFAULT. Any
        // exception from a step propagates and fails the test.
        template.initAndExecute();
    }
}
