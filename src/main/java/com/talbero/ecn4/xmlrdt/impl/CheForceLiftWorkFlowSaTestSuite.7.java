package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test (groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testStraddleForceLiftDifferentWIThanDispatchedErrorCondition() {
        // The whole workflow runs inside one cache bootstrap so every step sees the state left by
        // the previous one; the order of calls in execute is the order of the workflow.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // The second move is prepared but never dispatched; it exists only as the target
                // of the rejected force lift.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "305A01.A", _workInstructionKeyHolder2, "313A10.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Force lift comes after dispatch on purpose; with a job already assigned, the
                // request for the other work instruction must be refused and the original job must
                // still run to completion in the steps below.
                forceLift(context);

                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only the first work instruction is dispatched, making TEST0000001 the che's
                // current job.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Each 2609 message polls the che's current form; the three polls check the form,
                // the container shown and that no error is displayed.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);
            }

            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                // The processor receives both the natural key and the numeric key, narrowed to a
                // short.
                requestNode.addShort("cheId", che.getKey().shortValue());
                // Deliberately the second work instruction, not the one dispatched in
                // assertReceiveJob; this mismatch is the error condition under test.
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder2.getKey().toString());
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                // The rejection names both containers: the che stays committed to the dispatched
                // TEST0000001 move, so the force lift of TEST0000002 must fail rather than replace
                // it.
                BentoMessageAssert.assertErrorResponse(responseNode, "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000002.");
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
                    "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Unavail' locale='en_US'>" +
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
                // Only the form id is checked; outputMsg shows the full expected reply but is not
                // compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                    "  </che>" +
                    "</message>";

                // Becoming available with no job yet yields the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                // check the che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // The che counts as working once available, even while its job step is idle.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che>" +
                    "</message>";
                // Only the request is sent; the empty-to-row step is not checked here, the
                // following lift step verifies the resulting state.
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='L'>" +
                    "    <position PPOS='331A04.C' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
                // A successful lift moves the che straight to the laden-to-destination form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // The che's job step must reflect the lift, not only the form returned to the
                // device.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                // The container carried is still the dispatched one, confirming the rejected force
                // lift did not swap it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The drop slot 313A16.A differs from the planned destination 303A16.A; the container
            // is still expected to end up wherever the driver reports dropping it, and the che
            // returns to idle.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='313A16.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                // first, test container location before the drop
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the drop so the later slot assertion proves the drop moved the
                // container, not that it was prepared there.
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // Completing the drop returns the che to the idle form because no further work is
                // dispatched.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]",
                    inContext);

                // The same container object fetched before the drop now reports the new slot, so
                // the drop updates the cached domain object in place rather than leaving a stale
                // copy.
                TestCase.assertEquals("313A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }
}
