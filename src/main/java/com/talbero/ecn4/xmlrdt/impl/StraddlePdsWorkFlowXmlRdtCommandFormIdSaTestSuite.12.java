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
 * Straddle carrier work flow tests over XML RDT messages. A move is run with SPOS '4' and
 * with SPOS 'Unknown', checking each step's form and the resulting CHE and container state.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    // Runs one straddle carrier move from idle to drop with SPOS '4' on lift and drop. The steps
    // share one cache, so each step's expected form depends on the state the previous step left
    // behind.
    @Test
    public void testStraddleWorkFlowSPOS4()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Places TEST0000001 at 331A04.C and creates the work instruction for key
                // -1599022048 with destination 303A16.A. The lift position and the slots asserted
                // in the drop step must match these two values.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                doLogin(context);

                // The order is fixed: idle, job received, at row, lifted, at destination row,
                // dropped. Each step asserts both the returned form and the CHE job step state
                // that the next step starts from.
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateToRow(context);
                assertDropContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
            {
                // Sent with formId FORM_UNAVAILABLE, so CHE 720 is coming from the unavailable
                // form. AVAL='A' with the login asks for the available state, and the reply must
                // be FORM_IDLE.
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception
            {
                // The work instruction must exist in the cache before it is dispatched. A null
                // here means prepareMove did not load it.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                // Dispatch only assigns the instruction to CHE 720. The two 2609 requests below
                // read the resulting form back.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // The same 2609 request is sent twice: once to check the form and once to check
                // that the job carries container TEST0000001. Neither request alone checks both
                // the form and the container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception
            {
                // action 'B' with only a PPOS reports position without lifting. A PPOS equal to
                // the origin slot 331A04.C is what moves the step from EMPTY_TO to EMPTY_AT_ROW.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception
            {
                // action 'L' at the origin slot lifts the container. SPOS='4' is the spreader
                // position reported with the lift, and this test uses it on both lift and drop.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'  SPOS='4'>" +
                                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After a lift, the state is LADEN_TO_ROW, while the form returned is
                // FORM_LADEN_TO_DEST. The names differ, and the test depends on this pairing.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception
            {
                // PPOS '303A' gives only the row of the destination 303A16.A and no slot. That is
                // enough to reach LADEN_AT_ROW and FORM_LADEN_AT_DEST.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D' SPOS='4' >" +
                                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                // The container is fetched before the drop. The same reference is checked again
                // afterwards, so the assertion at 171 depends on the cached object being updated
                // in place by the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

                TestCase.assertNotNull(container);
                // Checks that the lift did not move the container's slot. It stays at the origin
                // until the drop completes.
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // The drop at 303A16.A completes the move, and the CHE returns to FORM_IDLE with
                // no further job.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Same flow as testStraddleWorkFlowSPOS4, except SPOS='Unknown' on lift and drop. Every form,
    // state and slot must come out the same as with SPOS '4'.
    @Test
    public void testStraddleWorkFlowSPOSUnknown()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Same setup as the SPOS '4' test. It relies on each CacheTemplate run starting
                // from its own initialised cache, since both tests reuse the same container and
                // instruction keys.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                doLogin(context);

                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateToRow(context);
                assertDropContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception
            {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception
            {
                // SPOS='Unknown' is the only difference from the SPOS '4' lift. The lift must
                // still give FORM_LADEN_TO_DEST and LADEN_TO_ROW.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'  SPOS='Unknown'>" +
                                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception
            {
                // SPOS='Unknown' is the only difference from the SPOS '4' drop. The container must
                // still end at 303A16.A, with the CHE back to IDLE.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D' SPOS='Unknown' >" +
                                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                // As in the SPOS '4' test, the container reference read before the drop is checked
                // again after it, at 317.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }
}
