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
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
@SuppressWarnings({"InnerClassMayBeStatic", "AnonymousInnerClass"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
    // Negative keys are used as the work-instruction identifiers. The test later checks -500 for
    // the cab and -501 for the tail.
    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

    /**
     * Twin inbound move on one UTR:
     * <p/>
     * CAB00000001 (slot 3): B20A.1 -> A09A.1
     * TAIL0000001 (slot 1): B20B.1 -> A03A.1
     * <p/>
     * After the truck confirms the first lane, the second unit keeps its position until the first move completes.
     */
    @Test(enabled = true)
    @SuppressWarnings({"AnonymousInnerClass"})
    public void testInBoundToCARMGSecondUnitPositionRemainsSameWhenTTConfirms1stLane() throws Exception {

        // The test runs against the PEELPORT_CARMG configuration through its own bootstrap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                // do not generate chassis event for not generating Vessel Load/Discharge Events
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                //The start of the tail can be in  pickable
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "1");
                IEcn4Context context = inBootstrap.getContext();

                setUpUTR(context);
                putContainersOntoUTRInRightSlots(context);

                // Before any lane is confirmed, the truck's poll has to show the cab container as
                // the current unit.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']",
                        context);

                //Now confirm lane
                driveTruckLadenToRow("AL09", context);

                // After the first lane confirmation, the cab container is still the unit the truck
                // is handling.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']",
                        context);

                //Validating that CHE is confirming lane
                final String validLane = "09";
                final String position = "AL" + validLane;
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, context);
                // With the lane confirmed, the cab unit is reported at the lane position AL09 and
                // its instruction is back to PLANNED, waiting for the drop.
                verifyContainerPositionAndWiPlanForInbound(true, position, container, -500L, WorkExecutionMoveStage.PLANNED, context);
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_tailContainerNaturalKey, context);
                // The tail unit must still show its pickup position B20B.1 and remain
                // CARRY_UNDERWAY. This is the behaviour under test: it must not follow the cab
                // unit to the confirmed lane.
                verifyContainerPositionAndWiPlanForInbound(true, "B20B.1" , container, -501L, WorkExecutionMoveStage.CARRY_UNDERWAY, context);

                //On completing first unit of twin, CHE will confirm the lane on which tail needs to be moved.
                completeInboundMove(CAB_1_KEY_HOLDER, context);

                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        context);
                // The poll must now list the tail container, which shows the tail became the
                // active unit once the cab move completed.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//container[@EQID='" + _tailContainerNaturalKey.toString() + "']",
                        context);

                driveTruckLadenToRow("AL03", context);
                // This reuses the tail container object that was fetched earlier. Only after its
                // own lane confirmation does the tail move to AL03 and return to PLANNED.
                verifyContainerPositionAndWiPlanForInbound(true, "AL03", container, -501L, WorkExecutionMoveStage.PLANNED, context);

                completeInboundMove(TAIL_2_KEY_HOLDER, context);

                // Both twin moves are done, so the truck should fall back to the idle form.
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_IDLE"), context);
            }

            // Declares AL as a yard block of type 19, creates the two moves with their from and to
            // positions, and links them as a twin. The cab work instruction is -500 to A09A.1 and
            // the tail is -501 to A03A.1. Both instructions are dispatched to CHE 701.
            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", "A09A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "B20B.1", "A03A.1");
                // The moves must exist before prepareTwinWorkInstructions pairs them, and both
                // must be paired before they are dispatched.
                prepareMoves(Arrays.asList(move1, move2), inContext);
                WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, "A09A.1", TAIL_2_KEY_HOLDER, "A03A.1", inContext);

                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);

            }

            // Drives CHE 701 through the two-step lane confirmation in block AL. First it sends
            // block AL from the laden-to-destination form, which must open the lane-confirmation
            // form. Then it sends the full lane, such as AL09, which must open the
            // laden-at-destination form. Each step is followed by a poll that must report "No
            // Error". At the end the CHE's job step has to be AT_ROW_TO_DROP_CNTR, or the test
            // fails.
            private void driveTruckLadenToRow(String inTPSlot, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='AL'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//displayMsg[contains(.,'" + "No Error" + "')]", inContext);

                String inputMsg1 = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='" + inTPSlot + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//displayMsg[contains(.,'" + "No Error" + "')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void putContainersOntoUTRInRightSlots(@NotNull IEcn4Context inContext) throws Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
                subjectNode.addString("eventChe", CHE_701_NK.toString());
                // The slot numbers here must match the twin plan: the cab unit goes to slot 3 and
                // the tail unit to slot 1, as in the scenario javadoc.
                subjectNode.addString("eventSlotOnCarriage", "3");
                subjectsNode.addChildNode(subjectNode);
                BentoNode subjectNode1 = new BentoNode("eventSubject");
                subjectNode1.addString("eventEquipment", _tailContainerNaturalKey.toString());
                subjectNode1.addString("eventChe", CHE_701_NK.toString());
                subjectNode1.addString("eventSlotOnCarriage", "1");
                subjectsNode.addChildNode(subjectNode1);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // Processes a single vesselDischarge event whose two subjects put the cab unit in
                // slot 3 and the tail unit in slot 1 of CHE 701's carriage.
                bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                // Waits four seconds after the discharge event, so that the truck's form state can
                // settle before the next poll asserts on it.
                Thread.sleep(4 * 1000);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);
            }

            private final String _toPosOne = "A03A.1";
            private final String _toPosTwo = "A09A.1";
        };

        template.initAndExecute();
    }
}
