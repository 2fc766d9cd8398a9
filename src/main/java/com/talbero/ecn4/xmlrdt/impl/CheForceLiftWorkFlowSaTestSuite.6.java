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

/**
 *
 * tests for FORCE lifting the Container
 *
 */

@Test(groups = {"xmlrdt"})
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


    @Test
    public void testStraddleForceLiftDispatchedWI() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context ecn4Context = inBootstrap.getContext();
                // Places TEST0000001 at 331A04.C with work instruction _workInstructionKeyHolder1
                // targeting 303A16.A; the drive and drop messages below use these same positions.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", ecn4Context);

                // The steps form one CHE state sequence, login, available, job, empty at row,
                // force lift, laden, drop, and each assumes the state the step before it left, so
                // they must stay in this order.
                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                // Force lift replaces the lift message the CHE would normally send at the origin
                // row; the following checks confirm the state machine moved on as if the lift had
                // happened.
                forceLift(ecn4Context);
                assertLiftedContainer(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                assertDropContainer(ecn4Context);
            }

            // Dispatches the prepared work instruction to CHE 720 and checks that a 2609 poll
            // shows the empty-to-origin form for TEST0000001 without error.
            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The work instruction is dispatched to CHE 720 before polling so the 2609
                // response offers that job on FORM_EMPTY_TO_ORIGIN.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                String xml = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(xml, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(xml, "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Reports arrival at the origin slot with action 'B' and expects FORM_EMPTY_AT_ORIGIN
            // and job step EMPTY_AT_ROW, the state force lift starts from.
            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {

                String xml = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

            }

            // Builds a ForceLiftRequest for CHE 720 and its single dispatched work instruction and
            // runs it through ForceLiftRequestProcessor directly, as a request from outside the
            // XML RDT flow would arrive.
            private void forceLift(final IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode node = new BentoNode("ForceLiftRequest");
                node.addString("cheNaturalKey", _che720NaturalKey.value());
                // The cheId is taken from the cached Che found by natural key, so this step only
                // works once login has created that CHE in the cache.
                node.addShort("cheId", che.getKey().shortValue());
                // The work instruction key must match the one dispatched in assertReceiveJob, or
                // the request refers to a job the CHE does not hold.
                node.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                node.addString("position", "FWD");


                IBentoRequestProcessor<BentoNodeEnvelope> processor = new ForceLiftRequestProcessor(inContext);
                BentoNodeEnvelope response = processor.process(BentoNodeEnvelope.fromMessage(node, 5));
                BentoNode responseMsg = response.getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseMsg.getName());
                // A success response is required; the steps after this one depend on the CHE being
                // in the laden state.
                BentoMessageAssert.assertSuccessResponse(responseMsg);
            }

            // Logs in user 1234 into pool UNASSIGNED; a fresh login lands on FORM_UNAVAILABLE
            // until the CHE is made available.
            private void assertLogin(final IEcn4Context inContext) throws Exception {

                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Marks the CHE available with AVAL='A' and checks it is idle, working, and holds the
            // login name and pool from the previous step.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String xml = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // No lift message is sent here; a 2609 poll alone must already return
            // FORM_LADEN_TO_DEST, which proves the force lift alone moved the CHE to the laden
            // stage.
            private void assertLiftedContainer(final IEcn4Context inContext) throws Exception {

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // Force lift moves the job step straight from EMPTY_AT_ROW to LADEN_TO_ROW,
                // skipping any lift form.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Reports arrival at destination row 303A, which is only the row part of the drop
            // slot, and expects LADEN_AT_ROW.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {


                String xml = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drops the container with action 'D' at the work instruction's slot and expects the
            // CHE to return to IDLE with the job finished.
            private void assertDropContainer(final IEcn4Context inContext) throws Exception {

                //the drop slot is from working instruction '303A16.A'
                String xml = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The container is read before the drop so the same object can be checked after
                // it; it must still be in its origin slot from prepareMove until the drop message
                // is processed.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(xml, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                // The same container object is checked again after the drop, so this passes only
                // if the drop updates that object's slot to the destination given in prepareMove.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Sets up the cache from the default test configuration and then runs execute with it.
        cacheTemplate.initAndExecute();
    }
}
