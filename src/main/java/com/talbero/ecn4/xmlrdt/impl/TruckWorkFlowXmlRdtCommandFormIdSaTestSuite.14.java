package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Exercises a truck (CHE 720) that logs out while carrying a container and logs back in under a
 * different user; the laden state and the job step must survive each logout so the new login
 * resumes the same move.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testLogoutWhileLaden() {
        final CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Steps are order dependent: each helper sends a form ID that is valid only in the
                // state left by the previous step, so reordering or skipping one makes the
                // expected response form fail to match.
                prepareChesAndMoves(context);
                assertTruckLogin("1234", context);
                assertTruckBecomeRequireTrailerYN(context);
                assertTruckBecomeAvailableFromTrailerSelection(context);
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);

                //LiftJob
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);
                //logout while laden, then login again
                assertTruckLogOutFromLandTo(context);
                assertTruckLogin("1111", context);
                // After a laden logout the new login still lands on FORM_TRUCK_UNAVAILABLE, but
                // going available must skip trailer selection and idle and return straight to the
                // laden form, because the container is still on the truck.
                assertTruckDirectlyBecomeLadenTo(context);

                assertTruckDriveLadenToRow(context);

                assertTruckLogOutFromLandAt(context);
                assertTruckLogin("3333", context);
                // This second logout happens at the destination, so the resumed state must be the
                // at-destination laden form, not the to-destination one restored after the first
                // logout.
                assertTruckDirectlyBecomeLadenAt(context);

                //SetJob
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void prepareChesAndMoves(@NotNull IEcn4Context inContext) throws Exception {
                // Each move pairs a container with a work instruction key, a source slot and a
                // destination slot; only the first container is carried through the flow, and the
                // second one only gives the RMG lift setup a second slot.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // The kind and operating mode are written as long ordinals through the field
                // names, so renaming those fields or reordering CheKind or CheOperatingMode breaks
                // this setup without a compile error.
                Ecn4Util.setValue(che, "_cheKind",           (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                prepareTrucks(inContext, "723", "714", "743", "722");
                // The lift RMG is primed with both source slots so that container 1 can be picked
                // from 331A04.C.
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, inContext);
                prepareSetRmgChe725(inContext);
            }

            // Every login is sent from CHE 720 with the UNASSIGNED pool and must answer with
            // FORM_TRUCK_UNAVAILABLE; the login ID given must then appear as the state machine's
            // user name, which shows that each re-login replaced the previous user.
            private void assertTruckLogin(@NotNull String inLoginId, IEcn4Context inContext) throws Exception {
                String loginMessage =
                          "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='" + inLoginId + "'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
                assertMessageRequestResponseXPath(loginMessage, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                String ackMessage =
                          "<message type='2609'  MSID='8'>" +
                          "  <che CHID='720'/>" +
                          "</message>";
                // Each request is followed by a 2609 acknowledgement from the same CHE; the test
                // expects 'No Error' before it goes on, so the next message is handled in a
                // settled state.
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
                TestCase.assertNotNull(xmlRdtManager);
                StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720_NK);
                TestCase.assertNotNull(stateMachine);
                IStateContext stateContext = stateMachine.getStateContext();
                TestCase.assertNotNull(stateContext);
                TestCase.assertEquals(inLoginId, (String) stateContext.getAttribute(StateAttributeKey.USER_NAME));
            }

            private void assertTruckLogOutFromLandTo(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_LOGIN']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertNotNull(cheECState);
                // Logout clears the login name to an empty string instead of leaving the previous
                // user, which is how the test tells that the logout took effect while the job was
                // still active.
                TestCase.assertEquals("", cheECState.getLoginName());
            }

            private void assertTruckLogOutFromLandAt(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_LOGIN']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Going available from unavailable on a fresh login first asks for a trailer choice;
            // the trailer flag must still be false here and becomes true only after TRAL='Y' is
            // sent on the selection form.
            private void assertTruckBecomeRequireTrailerYN(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(che.getCheECState().isTrailerAttached());
            }

            private void assertTruckBecomeAvailableFromTrailerSelection(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                        "  <che CHID='720' TRAL='Y'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(che.getCheECState().isTrailerAttached());
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
                String link =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(link, "/message[@formId='FORM_JOB_LIST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
                // Placing the container on the truck from the RMG's side is what moves 720 into
                // FORM_TRUCK_LADEN_TO_DEST; the truck sends nothing itself, so the new form
                // arrives only as a broadcast.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The broadcast to 720 must be acknowledged by 720 itself before its state is
                // read; the ack is the same message with the CHID swapped from the RMG to the
                // truck.
                assertMessageRequestResponseXPath(ackMessage.replace("721", "720"), "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Once the container is on the truck, the job step is TO_ROW_TO_DROP_CNTR, and the
                // work execution records 721 as the fetch CHE and 720 as the carry CHE.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void assertTruckDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String moveMessage =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='" + "303A" + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(moveMessage, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The TRAL='Y' attribute is sent again here; the trailer choice is repeated on the
            // unavailable form and not taken from the earlier session.
            private void assertTruckDirectlyBecomeLadenTo(@NotNull IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' TRAL='Y'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertTruckDirectlyBecomeLadenAt(@NotNull IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' TRAL='Y'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Putting the container down at its planned slot 303A14.A completes the move: the
            // truck is broadcast back to FORM_TRUCK_IDLE and all three CHE names are kept on the
            // work execution.
            private void placeContainerInYard(IEcn4Context inContext) throws Exception {
                String link =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='725' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(link, "/message[@formId='FORM_JOB_LIST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='725'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
                // After the put, 720 goes to IDLE with no new job, so one later job or broadcast
                // would also show up here.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath(ackMessage.replace("725", "720"), "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                String putChe = workExecution.getPutCheName();
                TestCase.assertEquals("725", putChe);
            }
        };

        // The whole scenario runs inside a freshly set up cache built from the default test
        // configuration, so all the CHE and move setup above lives only for this run.
        ct.initAndExecute();

    }

}
