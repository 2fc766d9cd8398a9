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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * XML RDT straddle workflow tests using PDS.
 *
 */
@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    /**
     * 1 - Log in
     * 2 - Request job
     * 3 - Drive empty to row
     * 4 - Lift container
     * 5 - Drive laden to row
     * 6 - Drop in the yard
     * ASSERT: drop ok
     */
    @Test
    public void testStraddleVesselLoadDropInYardWorkFlow() {
        // Each test builds its own anonymous template so its helper methods can differ while
        // sharing the container and work instruction keys of this class.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data must be prepared before login and dispatch, since dispatch and every later
                // form assume the work instruction and container already exist.
                prepareData(context);

                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Switches straddle 720 from unavailable to available; only a non-null reply is
            // checked here.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatch happens after the straddle reports available; a straddle that has not
                // become available would not be offered the job.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder1), null);

                // request che and verify response
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                // A second request is sent rather than reusing the first response, so each XPath
                // is checked against its own fresh reply.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                // Put is empty at this point because no drop has happened yet; it is only checked
                // against 720 after the drop.
                TestCase.assertEquals("", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Driving empty to the source row must leave the straddle empty at row before the
                // lift form will accept action 'L'.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Although the drop below goes into the yard, the state reads LADEN_TO_SHIP
                // because the work instruction was made a vessel load in prepareData.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                // PPOS UNASSIGNED is accepted for the laden drive, so arriving at destination does
                // not need a real row.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // container is still in its original slot before the drop
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the drop so the later slot assertion proves the drop moved the
                // container, not that it was already there.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // drop in a yard slot
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // verify container drop position
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container2);
                // The drop PPOS is taken as the new slot: 331A04.A before, 303A16.A after, even
                // though the driven-to row in the previous step was UNASSIGNED.
                TestCase.assertEquals("303A16.A", container2.getLocSlot());


                // verify work instruction history ches
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The move stage is still PLANNED after the drop because this work instruction is
                // a vessel load and the yard drop is only an intermediate step.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                // Fetch, carry and put are all the same straddle here, matching the assertions
                // after dispatch where fetch and carry were 720 and put was still empty.
                WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);
            }

            private void prepareData(IEcn4Context inContext) {
                // move container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "05082", inContext);

                // set prioritization value to 'D'
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                // make the work instruction a vessel load
                Map<MetafieldId, Object> keyValues = new HashMap<MetafieldId, Object>();
                // These three fields together turn the move into a vessel load; the LADEN_TO_SHIP
                // and LADEN_AT_SHIP states asserted later depend on them.
                keyValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                keyValues.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                keyValues.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, keyValues, inContext);
            }

        };
        // Runs execute against a freshly initialised cache for each test, so the two tests do not
        // share straddle or container state.
        template.initAndExecute();
    }

    /*
    * 1 - Log in
    * 2 - Request job
    * 3 - Drive empty to row
    * 4 - Lift invalid container location (X incorrect position)
    * 5 - Confirm container (action=’L’)
    * 6 - Drive laden to row
    * 7 - Drop success
    * ASSERT: drop ok
    */
    @Test
    public void testStraddleWorkUnexpectedLiftInvalidLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // move container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "303A16.A", context);

                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftAtInvalidLocation(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // The reply is not checked in this test; the following job request fails if the
                // straddle did not become available.
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder1), null);

                // request che and verify response
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Here the empty drive gives only a row, 331A, with no slot, and the form still
            // advances to empty at origin.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);


                // Exactly one job must remain on the straddle after reaching the row.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);
            }

            // The message has no formId and an unknown PPOS, so the lift cannot be matched to a
            // slot and the straddle is sent to the confirm-container form instead of failing.
            private void assertLiftAtInvalidLocation(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='rubbish' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Please confirm container to be lifted')]", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Confirming by EQID with action 'L' completes the lift that the invalid position
            // could not, moving the straddle to the laden-to-destination form.
            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                // The container must still carry JPOS CTR after confirmation, the position given
                // in the confirm message.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }


            // The drop slot 331C01.A differs from the planned destination 303A16.A given to
            // prepareMove, and the container still ends up in the slot it was dropped in.
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // container is still in its original slot before the drop
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // drop
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);

                // validate container slot and che state
                TestCase.assertEquals("331C01.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

}
