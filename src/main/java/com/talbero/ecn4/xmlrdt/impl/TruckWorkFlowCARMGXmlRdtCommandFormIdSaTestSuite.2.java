package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@SuppressWarnings("MethodMayBeStatic")
@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final static CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");

    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500);



    @Test(enabled = true)
    public void testCarmgInboundMovesFromManualYardThrTtx() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The shared parameter is set to "0" before any moves are prepared, so every later
                // dispatch runs under that setting.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                handleSimpleSingleUTR(true, context);

            }

            private void handleSimpleSingleUTR(boolean inIsladen,
                                               IEcn4Context inContext) throws Exception {
                // Both blocks get the same block type before moves are planned, so the planned
                // positions resolve to that kind of block.
                WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // The laden move goes from row 5W03A.1 into block A01A.1; the empty move is the
                // same pair reversed.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen
                        ? new TripleValue<>(CAB_1_KEY_HOLDER, "5W03A.1", "A01A.1")
                        : new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "5W03A.1");
                prepareMoves(Arrays.asList(move), inContext);
                //Create and dispatch the UTRs
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
                prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

                // For a laden truck the first stop is the pickup row 5W with lane "01"; for an
                // empty truck it is the drop block AL with no lane, which leads to the
                // confirm-lane form.
                progressUpdate(CHE_701_NK, inIsladen ? "5W" : "AL", inIsladen ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", inIsladen, inIsladen ? "01" : "", inContext);
                assertStraddlePdsLift(inIsladen, inContext);
                straddlePDSCompletes(inIsladen, inContext);
                // The second update mirrors the first: the conditions are negated, so a laden run
                // first reports at 5W with lane "01" and then at AL with no lane.
                progressUpdate(CHE_701_NK, !inIsladen ? "5W" : "AL", !inIsladen ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", inIsladen, !inIsladen ? "01" : "", inContext);
                // A ping sent after the arrival must still return the confirm-lane form, showing a
                // repeated arrival does not advance the state.
                String verifyDuplicateArrivalMessage = "<message type='2609'  MSID='8'>  <che CHID='701'/></message>";
                assertMessageRequestResponseXPath(verifyDuplicateArrivalMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                // The AL01 slot is the "to" end for a laden move and the "from" end for an empty
                // one, matching the move direction set up in prepareMoves.
                assertMessageRequestResponseXPath(verifyDuplicateArrivalMessage, "//position[@type='" +(inIsladen?"to":"from")+"'][@PPOS='AL01']", inContext);
                assertMessageRequestResponseXPath(verifyDuplicateArrivalMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
                String validLane = "01";
                String position = "AL01";
                progressUpdateToTP(CHE_701_NK, "AL01", "AL01", "AL01", "AL", inIsladen, true, CAB_1_KEY_HOLDER, inContext);
                verifyContainerPositionAndWiPlanForInbound(inIsladen, "AL01", inContext);
                verifyCheJobStepStateForOutbound(inIsladen, "AL01", inContext);
                simulateCompleteJobForInbound(inIsladen, inContext);

            }

            private void prepareAndDispatchUTRs(
                    @NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch,
                    @NotNull IEcn4Context inContext
            ) throws SAXException, IOException, XpathException, Ecn4Exception {

                // The RMG and the straddle must be created and logged in before the UTR is
                // dispatched, because dispatch assigns their parts of the job.
                prepareRMG(inContext);
                prepareStraddle(inContext);

                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails
                        = inDispatch.get(0);
                // Only the first entry picks the UTR and the laden flag; every entry is dispatched
                // to that one truck.
                CheNaturalKey utrNK = firstDispatchDetails.getSecond();
                TestCase.assertNotNull(utrNK);
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
                TestCase.assertNotNull(utr);
                //Get the UTR in and Activated
                prepareUTR(utr, inContext);
                //Dispatch the UTR
                List<IKeyHolder<WorkInstruction>> wiKeys
                        = ImmutableList.copyOf(Iterables.transform(inDispatch,
                        new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>,
                                IKeyHolder<WorkInstruction>>() {
                            public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inDispatchEntry) {
                                return inDispatchEntry.getFirst();
                            }
                        }));
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);
                boolean isLaden = firstDispatchDetails.getThird();
                // Only a laden dispatch sends the truck to pick up at the wheeled row, so the
                // "from" checks apply only then.
                if (isLaden) {
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='from'][@PPOS='5W03A.1']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='from'][@AREA='TTX']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='from'][@AREA_TYPE='YardRowWheeled']", inContext);
                }
                //Check the status of the WI and then place the containers on it
                for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
                    IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
                    TestCase.assertNotNull(workInstructionIKey);
                    TestCase.assertNotNull(placeOnUtrLoop.getThird());
                    // Containers are placed only for a laden dispatch; an empty truck gets its
                    // container later in the job.
                    if (isLaden) {
                        placeContainerOntoUTR(workInstructionIKey, inContext);
                    }
                }
                // Whether laden or not, the truck must be told to drive empty to the origin after
                // dispatch.
                assertBroadcastMessageReceived(utrNK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            protected void placeContainerOntoUTR(IKeyHolder<WorkInstruction> inWorkInstructionIKey, IEcn4Context inContext) {
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKey.getKey(), inContext);
                // This only checks that the work instruction exists; it does not change where the
                // container is.
                assert wi != null;

            }

            private void progressUpdate(
                    @NotNull CheNaturalKey inCheNaturalKey,
                    @NotNull String inPosition,
                    @NotNull String inExistingForm,
                    boolean inIsLaden,
                    String inLane,
                    @NotNull IEcn4Context inContext) throws Exception {
                // formId is left out entirely when the existing form is blank, so the message is
                // read without a current form context.
                String inputMsg = "<message type='2630' "+(StringUtils.isNotBlank(inExistingForm)?"formId='"+ inExistingForm +"'":"")+" MSID='8'>  <che CHID='" + inCheNaturalKey + "' action='B'>"
                        + "    <position PPOS='" + inPosition + "' lane='" + inLane + "'/>  </che></message>";
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertNotNull(ecState);
                // The job step must already be drop (laden) or collect (empty) before the update
                // is sent, and it is checked again afterwards to prove the update did not move it.
                TestCase.assertEquals(inIsLaden ? "is Laden" : "is not laden", inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                // A non-empty lane means the truck is reporting at its lane, so the reply is the
                // empty-at-origin form; an empty lane gets the confirm-lane form, which asks the
                // driver to pick a lane.
                assertMessageRequestResponseXPath(inputMsg, !inLane.isEmpty() ? "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']" : "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);
                String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
                assertMessageRequestResponseXPath(pingMessage, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);
                // With a lane, the "from" position resolves to transfer slot TTX01; without one,
                // only a position starting with the reported PPOS is required, since the server
                // may append a slot suffix.
                assertMessageRequestResponseXPath(pingMessage, !inLane.isEmpty() ? "//position[@type='from'][@PPOS='TTX01']" : "//position/@PPOS[starts-with(., '"+inPosition+"')]", inContext);
                TestCase.assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                // The last yard position follows the same split: TTX01 once a lane is given,
                // otherwise the raw PPOS sent in the message.
                TestCase.assertEquals(!inLane.isEmpty() ? "TTX01" : inPosition, ecState.getLastYardPosition());
            }

            private void assertDriveTruckToDest(
                    boolean inIsladen,
                    @NotNull String inLane,
                    @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='" + CHE_701_NK
                        + "' action='B'>    <position PPOS='TTX' lane='" + inLane + "'/>  </che></message>";
                // Any form whose id contains AT_DEST is accepted as the arrival reply.
                assertMessageRequestResponseXPath(inputMsg, "/message[contains(@formId, 'AT_DEST')]", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='TTX01']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getCheECState();
                TestCase.assertEquals("TTX01", ecState.getLastYardPosition());
            }

            private void prepareStraddle(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                int numberStraddles = 1;
                // A single straddle is created from key 2000 with IDs in "S%03d" form, so it is
                // named S001.
                createChes(numberStraddles, inContext, 2000, "S%03d", CheKind.STRAD);
                loginStraddles(1, 1, inContext);
            }

            private void assertStraddlePdsLift(
                    boolean inIsladen,
                    @NotNull IEcn4Context inContext
            ) throws SAXException, IOException, XpathException {
                // "S%03d" with 1 gives "S001", the straddle made in prepareStraddle.
                String straddleName = String.format("S%03d", 1);
                assertStraddleDispatched(straddleName, inContext);
                //Select the loaded container
                assertMessageRequestResponseXPath(
                        getclientPingMessage(straddleName),
                        "//position[@type='from'][@PPOS='5W03A.1']", inContext);
                assertMessageRequestResponseXPath(
                        getclientPingMessage(straddleName),
                        "//position[@type='to'][@PPOS='TTX01']", inContext);
                String plannedStraddleID = String.format("S%03d", 1);
                // "TTX%02d" with 1 gives "TTX01", the transfer slot the straddle carries to or
                // from.
                String targetPosition = String.format("TTX%02d", 1);
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='" + plannedStraddleID
                        + "' action='L'>    <position PPOS='" +
                        (inIsladen ? "5W03A.1" : targetPosition) +
                        "' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//displayMsg[contains(.,'Lifted CAB00000001')]", inContext);
            }

            private void straddlePDSCompletes(boolean inIsladen, IEcn4Context inContext)
                    throws SAXException, IOException, XpathException {
                String plannedStraddleID = String.format("S%03d", 1);
                String targetPosition = String.format("TTX%02d", 1);
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='" + plannedStraddleID
                        + "' action='D'>"
                        + "    <position PPOS='" +
                        (inIsladen ? targetPosition
                                : "5W03A.1") +
                        "' JPOS='CTR'/>  "
                        + "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Either message is accepted, since after the drop the straddle may show a set-to
                // notice or the plain status.
                assertMessageRequestResponseXPath(getclientPingMessage("S001"), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
            }

            private void verifyCheJobStepStateForOutbound(boolean inIsladen, String inLocSlot, @NotNull IEcn4Context inContext)
                    throws SAXException, IOException, XpathException {
                // Only an empty-inbound run loads the container onto the truck here; the truck
                // must then head laden to 5W03A.1 in the wheeled row with a drop job step.
                if (!inIsladen) {
                    completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, inLocSlot, inContext);
                    assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='5W03A.1']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA='TTX']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA_TYPE='YardRowWheeled']", inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                    TestCase.assertNotNull(che);
                    CheECState ecState = che.getECState();
                    TestCase.assertNotNull(ecState);
                    TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
                }
            }
        };
        template.initAndExecute();
    }

}
