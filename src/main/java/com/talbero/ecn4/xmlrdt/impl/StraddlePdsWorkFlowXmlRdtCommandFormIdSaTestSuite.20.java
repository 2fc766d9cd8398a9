package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);
    /**
     * D2A is built from the same key as D2, so both holders refer to the same work instruction;
     * the re-pairing below uses D2A as a second name for it.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2A = WorkInstructionKeyHolder.get(-1453920992L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 = WorkInstructionKeyHolder.get(-172339424L);
    /**
     * D3A is built from the same key as D3, so the twin preparation at line 91 and the lookup in
     * assertConfirmTwinContainer reach the same work instruction as D3.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3A = WorkInstructionKeyHolder.get(-172339424L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 = WorkInstructionKeyHolder.get(-672996064L);

    //////////////////////////////////////////////////////
    //  test out of sequence twins
    //////////////////////////////////////////////////////

    /**
     * A straddle is dispatched the D1/D2 twins; an out-of-sequence vessel discharge event then pairs D1 with D3.
     * After the twin pairs are re-prepared, the straddle lifts, confirms, carries and puts D1 and D3 as twins,
     * and D1 must end up with twin fetch, carry and put executed.
     */
    @Test
    public void testStraddleWorkFlowOutOfSequenceTwins() {
        // All steps run inside the template against the discharge test configuration; nothing runs
        // until initAndExecute is called.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);

                // The straddle has to be twin-lift capable, or the dispatch and lift steps would
                // not offer the containers as a twin pair.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);

                // D1/D2 and D3/D4 start as two separate twin pairs with sequence numbers 1 and 3;
                // the out-of-sequence event later crosses them.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD3, "303A16.C", _workInstructionKeyHolderD4, "303A15.C", context);
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3L, context);

                doLogin(context);
                // The steps run in order, and each one expects the form state left by the step
                // before it.
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);

                assertTwinDischargeOutOfSequence(context);

                // re-pair the twins: D1 with D3A, D2A with D4
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD3, 1L, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD3A, "303A16.C", context);

                // D2 and D4 are paired with the same sequence number, 3, that D3/D4 had, so the
                // displaced instructions stay paired with each other rather than being left
                // single.
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD2, _workInstructionKeyHolderD4, 3L, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD2A, "303A15.A", _workInstructionKeyHolderD4, "303A16.D", context);

                assertLiftTwinContainer(context);
                assertConfirmTwinContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteTwinContainer(context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // All three twin flags must be set on D1, which shows fetch, carry and put were
                // all done as a twin with D3 after the re-pairing.
                TestCase.assertTrue(workExecution.getTwinExecutedFetch());
                TestCase.assertTrue(workExecution.getTwinExecutedCarry());
                TestCase.assertTrue(workExecution.getTwinExecutedPut());
            }

            // FORM_UNAVAILABLE -- become available
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // dispatch the D1/D2 twins ==> FORM_EMPTY_TO_ORIGIN
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);


                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only D1 and D2 are dispatched; D3 reaches this straddle's assignment only
                // through the discharge event.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                String expectedXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(reqMsg, expectedXPath, inContext);
                // The same poll is sent again for each XPath, so each check is made against a
                // fresh response.
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000002']", inContext);

            }

            //  FORM_EMPTY_TO_ORIGIN --> I report bay K31 ==> FORM_EMPTY_AT_ORIGIN
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String expectedXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";

                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // After arriving at the origin, TEST0000001 must be forward and first in the job,
                // and TEST0000002 aft, matching the original D1/D2 pairing.
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);

            }

            private void assertTwinDischargeOutOfSequence(IEcn4Context inContext) throws Exception {
                // vesselDischarge event for TEST0000001 and TEST0000003 together
                BentoNode request = new BentoNode("EcEvent");
                request.addString("eventType", "vesselDischarge");
                request.addInstant("eventTime", new Date());
                request.addString("eventChe", "K31");
                BentoNode subjects = new BentoNode("eventSubjects");
                BentoNode subject = new BentoNode("eventSubject");
                subject.addString("eventEquipment", "TEST0000001");
                subject.addString("eventLane", "1");
                subjects.addChildNode(subject);
                BentoNode subject1 = new BentoNode("eventSubject");
                subject1.addString("eventEquipment", "TEST0000003");
                subject1.addString("eventLane", "1");
                subjects.addChildNode(subject1);
                request.addChildNode(subjects);

                IBentoRequestProcessor requestProcessor = new EcEventMessageProcessor(inContext);
                // The vessel discharge event goes straight through the event processor, not an XML
                // RDT form, which is how an out-of-sequence discharge is simulated while the
                // straddle is still at the origin.
                BentoNode response = requestProcessor.process(BentoNodeEnvelope.fromMessage(request, 20010)).getMessage();
                TestCase.assertEquals("response", response.getName());
                BentoMessageAssert.assertSuccessResponse(response);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The assignment is read once from D1 and reused by all three checks below, so
                // each check asks whether that one assignment holds a given instruction.
                final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                // containsWorkInstruction runs inside a read action so that it is evaluated within
                // the context's action framework.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
                    }
                };
                action.execute();

                WorkInstruction companionWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
                TestCase.assertNotNull(companionWorkInstruction);
                AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertTrue(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
                    }
                };
                action2.execute();

                WorkInstruction companionWorkInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                TestCase.assertNotNull(companionWorkInstruction2);
                AbstractAction<Void> action3 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // D2 must have left the assignment: the event paired D1 with D3, so the
                        // original twin D2 is dropped from this straddle's work.
                        TestCase.assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction2, inContext));
                    }
                };
                action3.execute();
            }

            // FORM_EMPTY_AT_ORIGIN --> I lift both twins with action L ==> FORM_CONFIRM_CONTAINER
            private void assertLiftTwinContainer(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='051682' JPOS='FWD' />" +          // Lift Front Twin On TOP
                        "    <position PPOS='051482' JPOS='AFT' />" +          // Lift Rear Twin
                        "  </che>" +
                        "</message>";

                Document response = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(response);

                // This string is never sent or compared; only the form id checked below is
                // asserted.
                String expectedMessage = "<message formId='FORM_CONFIRM_CONTAINER' ack='Y' MSID='-1'>\n" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='Y' status='Working' locale='en_US' userID='1234' SPOS='T'>\n" +
                        "    <option-list count='1' name='Container' type='TWIN' maxAllowed='1'>\n" +
                        "      <unit index='1'>\n" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='E' JPOS='FWD' PUTJPOS='FWD' />\n" +
                        "        <position PPOS='K31-1' refID='V.CHINA13:A.05.16.82' AREA='K31' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>\n" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                        "      </unit>\n" +
                        "      <unit index='1'>\n" +
                        "        <container EQID='TEST0000003' LNTH='20' QWGT='10400' MNRS='' QCAT='E' JPOS='AFT' PUTJPOS='AFT' />\n" +
                        "        <position PPOS='K31-1' refID='V.CHINA13:A.05.14.82' AREA='K31' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>\n" +
                        "        <position PPOS='303A16.C' refID='Y.MAIN:AG.303.16.C' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                        "      </unit>\n" +
                        "    </option-list>\n" +
                        "    <displayMsg msgID='521'>Please confirm container to be lifted</displayMsg>\n" +
                        "  </che>\n" +
                        "</message>";

                // only the form is checked, not the whole expected message
                String expectedXPath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                // The lift request is sent again here; the response from line 223 is only checked
                // for non-null.
                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000003']", inContext);
            }

            // confirm both twins ==> FORM_LADEN_TO_DEST + WI1(TWIN) & WI3(TWIN)
            private void assertConfirmTwinContainer(IEcn4Context inContext) throws Exception {
                //   if fwd, aft is different the work instruction should have twin execution data

                String inputMsg = "<message type='2631' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD'  />" +          // Fwd HCU
                        "    <container EQID='TEST0000003' JPOS='AFT' />" +          // Aft HCU
                        "  </che>" +
                        "</message>";

                // Confirming both containers with different JPOS values is what gives the
                // instructions twin execution data, checked below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000003']", inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // Either carry flag is accepted, so the check holds whichever position the confirm
                // assigns to D1.
                TestCase.assertTrue(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
                TestCase.assertTrue(workInstruction1.getTwinIntendedFetch());
                TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                // D3A shares D3's key, so this checks the instruction lifted as the aft twin.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3A.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertNotNull("WA should still have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
            }

            // Drive laden to row
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                String expectedXPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000003']", inContext);
            }

            // put both twins at 303A16.A / 303A16.C ==> FORM_IDLE
            private void assertCompleteTwinContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.C' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Checked before the put so that the equality check after it shows the slot was
                // changed by this request and was not already set.
                assertNotEquals("303A16.A", container1.getLocSlot());
                String expectedXPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                // container1 was fetched before the request, so this check passes only if the put
                // updates that same object.
                TestCase.assertEquals("303A16.A", container1.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The straddle must end idle, with no remaining twin work, once both containers
                // are put.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

}
