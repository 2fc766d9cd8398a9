package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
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
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings("ConstantConditions")
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    private final ContainerNaturalKey _thirdContainerNaturalKey = ContainerNaturalKey.get("TEST0000003");

    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);
    private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");
    private static final ContainerNaturalKey CASSETTE_NATURAL_KEY2 = ContainerNaturalKey.get("CASS000002");

    /**
     * Tests blocking of the second truck's move to the same lane when both trucks carry a cassette.
     * The second truck is rejected while the lane is occupied and may move there once the first truck is loaded.
     */
    @Test(enabled = true)
    public void test2x20OutboundBlockingWithCassette() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTRs(context);

                // Each truck gets its own cassette key and natural key; reusing one would make
                // createNewContainerIfNotExist return the existing cassette and attach it to both
                // trucks.
                makeUtrHaveCassette(CHE_701_NK, -502L, CASSETTE_NATURAL_KEY, context);
                makeUtrHaveCassette(CHE_702_NK, -503L, CASSETTE_NATURAL_KEY2, context);

                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                // Runs while 701 still stands in _stopPosOne with no container; the rejection here
                // is the blocking under test and depends on 701 having confirmed that lane first.
                failTomoveUtr2EmptyAtOrigin(CHE_702_NK, _stopPosOne, context);
                // Loading 701 is what frees the lane; the final move of 702 to the same
                // _stopPosOne only succeeds after this step.
                putContainerOntoUTR(context);
                moveUtrEmptyAtOrigin(CHE_702_NK, _stopPosOne, context);
            }

            private void makeUtrHaveCassette(@NotNull CheNaturalKey inCheNaturalKey,
                                             @NotNull long inCassetteKey,
                                             @NotNull ContainerNaturalKey inCassetteNaturalKey,
                                             @NotNull IEcn4Context inContext) {

                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, inCassetteKey, inCassetteNaturalKey, XpsLogicalBlockPurpose.CITC.getName());
                Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCassetteNaturalKey, inContext);
                TestCase.assertNotNull(cassette);
                // The equipment type is written straight into the field, bypassing setters, so the
                // cassette is treated as a cassette without going through the normal creation
                // flow.
                Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');

                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(utr);

                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", inCassetteNaturalKey.toString());
                // The field holds a long, so the enum ordinal is widened; storing the enum itself
                // or an int would not match the field type.
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
            }

            private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {

                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

                // The same ping is sent three times, once per XPath assertion, so each send must
                // keep returning the lane confirmation form until the lane is confirmed below.
                String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

                // Passes CAB_1_KEY_HOLDER for both trucks, so the second call for 702 also
                // confirms against the cab work instruction rather than the one dispatched to 702.
                progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
            }

            @SuppressWarnings({"ConstantConditions"})
            private void putContainerOntoUTR(@NotNull IEcn4Context inContext) throws Exception {
                // CHID is fixed to 701 here, so this method only works for the truck that carries
                // the cab work instruction.
                String someMsg = "<message type='2609'  MSID='8'>  <che CHID='701'/></message>";
                // At this point 701 must already have confirmed its lane, which moves it to the
                // empty-at-origin form; called earlier, this assertion fails.
                assertMessageRequestResponseXPath(someMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                // SEND VESSEL DISCHARGE of the cab container onto CHE 701
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                // The event's own che is K31, while the subject's che is 701; the subject line is
                // what places the cab container on the truck.
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");

                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
                subjectNode.addString("eventChe", CHE_701_NK.toString());
                subjectsNode.addChildNode(subjectNode);

                requestNode.addChildNode(subjectsNode);

                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The reply is ignored; the outcome is checked through the broadcast and the move
                // stage that follow.
                bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                // CARRY_UNDERWAY shows the discharge completed and the truck is loaded, which is
                // the state that releases the lane for 702.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());

            }

            private void failTomoveUtr2EmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

                String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

                // Action B confirms the lane for this truck at the centre position, the same
                // request that succeeds for 701 and must be refused for 702.
                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>"
                                  + "  <che CHID='"
                                  + inCheNaturalKey + "' action='B'>" + "    <position PPOS='"
                                  + inParkPos + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" + "  </che></message>";

                // Only the message text is matched, so a change to the wording of the occupied
                // lane message breaks this check.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'is already occupied')]", inContext);
            }

            @SuppressWarnings({"ConstantConditions"})
            private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
                // Both parameters are set to 0 before any move is prepared so that the dispatches
                // below run under those settings.
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
                DomainModelTestUtil.updateEcParameter(EcParameter.TRK_SSQ, "0", inContext);

                // Block AL is the block the trucks are sent to; its type must be set before
                // prepareMoves plans moves into it.
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, _toPosOne,
                                                                                                   "B20A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, _toPosTwo,
                                                                                                   "B20B.1");
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_thirdContainerNaturalKey, inContext);
                TestCase.assertNotNull(container);
                // The third work instruction is read from the container rather than fixed by key,
                // so it must already exist in the loaded configuration.
                WorkInstruction thirdWI = getNextWorkInstruction(container, inContext);
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move3 = new TripleValue<>(thirdWI.getKeyHolder(), _toPosThree,
                                                                                                   "B20C.1");

                // All three moves are planned together before dispatch, so each work instruction
                // has its target before it is given to a truck.
                prepareMoves(Arrays.asList(move1, move2, move3), inContext);

                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER,
                                                                                                                CHE_701_NK,
                                                                                                                false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER,
                                                                                                                CHE_701_NK,
                                                                                                                false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch3 = new TripleValue<>(thirdWI.getKeyHolder(),
                                                                                                                CHE_702_NK,
                                                                                                                false);

                // The cab and tail instructions go to 701 in one call so that it carries both; 702
                // is dispatched separately with only the third instruction.
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                prepareAndDispatchUTRs(Arrays.asList(dispatch3), inContext);
            }

            // Reads the container's next work instruction inside a read action and returns a
            // replicated copy, so it can be used after the action has ended.
            private WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull IEcn4Context inContext) {

                final ContainerHandler containerHandler = new ContainerHandler(inContext);
                AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkInstruction> inResult) {
                        // Fetches the current version so the instruction is read from up-to-date
                        // state rather than from the copy passed in.
                        Container container = containerHandler.getRequiredCurrentVersion(inContainer);
                        WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(inContext);
                        inResult.setResultValue(DomainObjectHandler.replicate(nextWorkInstruction, 0));
                    }
                };
                ActionResult<WorkInstruction> result = action.execute();
                return result.getResultValue();
            }

            // These fields are initialised when the anonymous template is built, before
            // initAndExecute runs execute, so they are already set when used.
            private final String _toPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            private final String _toPosTwo = "B03B.1";
            private final String _toPosThree = "A03C.1";
        };
        template.initAndExecute();
    }
}
