/*
 * Runs end-to-end XML message scenarios in which truck 724 carries yard containers while lift
 * machines 720 and 721 set containers onto it and lift them off. After each message the tests
 * check the reply form, display text, broadcasts and JobStepStatus values. Most tests build a
 * CacheTemplate whose execute override does the same setup: it prepares three container moves,
 * configures and logs in the truck, drives the truck to the origin row, and readies the lift
 * machines. It then walks a fixed chain of steps. Each step expects the state left by the one
 * before, so reordering calls breaks later assertions. The container keys and work instruction key
 * holders are final instance fields that every template reads.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Arrays;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level group puts every test method here into xmlrdt2, so group-filtered runs include
 * or exclude them together.
 */
@Test(groups={"xmlrdt2"})
public class TruckWorkFlowRefIDLiftedXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    // Two containers are set on truck 724, with refID suffixes ...1 and ...3. Machine 721 then
    // picks the job for TEST0000001 and lifts naming suffix ...3. The test expects the lift to go
    // straight to FORM_DISPATCH_LIFTED without any confirmation form.
    @Test
    public void testConfirmContainerFromTruckWorkFlow() {
        // Each test subclasses CacheTemplate anonymously. Its own private placeContainerOn724 and
        // liftContainerFrom724 let each scenario send a different refID, while the shared steps
        // stay on the outer class.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // The override holds the whole scenario, and the template is started with
            // TestConfiguration.DEFAULT by initAndExecute below.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // This one context is handed to every helper, so all messages, domain lookups and
                // state checks in the scenario see the same data.
                IEcn4Context context = inBootstrap.getContext();

                // Each call pairs a container key with a from slot, its work instruction key
                // holder and a to slot. For container 1 the slots are 303A01.A and 331A01.A. The
                // job pushed to the truck shows these as refIDs Y.MAIN:AG.303.01.A and
                // Y.MAIN:AG.331.01.A, which the later drive steps send.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                // The truck must be logged in and made available before
                // assertReceiveJobOnTruck724. That method expects the pushed job to carry status
                // Working and the userID 1234 that the login message supplied.
                prepareTruck(context, "724");

                // The truck first receives the job, then drives empty to the origin row. This
                // leaves it at AT_ROW_TO_COLLECT_CNTR before any lift machine acts.
                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                // The lift machines are readied only after the truck waits at the origin row, and
                // each must end on FORM_JOB_LIST so the following pick action has a job list to
                // act on.
                prepareRMGs(new String[]{null, "724", null}, context);

                // The chain is: 720 picks TEST0000001 and sets it at suffix ...1, picks
                // TEST0000002 and sets it at suffix ...3, the truck drives laden, then 721 picks
                // TEST0000001 and lifts at suffix ...3.
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                pickLiftJob2OnRmgChe720(context);
                placeContainer2On724(context);
                // Driving laden moves the truck to AT_ROW_TO_DROP_CNTR, the state every lift step
                // in these scenarios runs against.
                assertDriveLadenToRow(context);
                pickLiftJobOnRmgChe721(context);
                liftContainerFrom724(context);
                //-----End of the test-----
            }

            // 720 sends a Set naming refID E.MAIN:724...1. The method expects 720 back on its job
            // list, a FORM_TRUCK_LADEN_TO_DEST broadcast for 724, and the truck at
            // TO_ROW_TO_DROP_CNTR.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                // Only the refID ties the Set to truck 724. The message carries no CHID or TKPS
                // attribute on the position.
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // A type 2609 message naming only CHE 720 is sent, and its reply must contain 'No
                // Error', so the Set left no error display on the lift machine.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The truck is loaded after the broadcast check. Its state is read at the end of
                // the method, after the two 2609 requests for CHE 724 have also gone through.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The broadcast is asserted again with the key read back from the loaded Che
                // rather than the CHE_724_NK constant.
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The reply for CHE 724 must show FORM_TRUCK_LADEN_TO_DEST, matching the broadcast
                // checked just above.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                // TO_ROW_TO_DROP_CNTR is the state the later B action in assertDriveLadenToRow
                // moves on from to AT_ROW_TO_DROP_CNTR.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // 721 lifts naming suffix ...3, the refID placeContainer2On724 used for TEST0000002.
            // This happens even though 721 picked the job for TEST0000001 beforehand.
            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='Lift'>" +
                    "    <position PPOS='' refID='E.MAIN:724...3' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                // The lift is accepted straight to FORM_DISPATCH_LIFTED. Compare
                // testAmbiguousLiftFromTruckOnJobListWorkFlow, where a suffix that no Set used
                // brings up the confirm form instead.
                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_DISPATCH_LIFTED']",
                    inContext);
            }
        };
        // Nothing above runs against the system until the template is started here.
        template.initAndExecute();
    }

    // The setup matches the first test, but 721 makes no pick before lifting. Its lift names
    // suffix ...2, which neither Set used. The test expects a confirm form listing both containers
    // on the truck.
    @Test
    public void testAmbiguousLiftFromTruckOnJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                pickLiftJob2OnRmgChe720(context);
                placeContainer2On724(context);
                assertDriveLadenToRow(context);
                // Without pickLiftJobOnRmgChe721, machine 721 still sits on its job list from
                // prepareRMGs when it sends the Lift.
                liftContainerFrom724(context);
                //-----End of the test-----
            }

            // This is the same Set at suffix ...1 as in the other scenarios. The second container
            // is added by the outer placeContainer2On724 at suffix ...3.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The lift names suffix ...2, and the Set steps in this test used only ...1 and ...3.
            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='Lift'>" +
                    "    <position PPOS='' refID='E.MAIN:724...2' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                //Assert the confirm container form is shown
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                //Assert the user is asked to confirm the container to lift, and that the
                // option-list has 2 entries offering both containers on the truck.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Please confirm container to be lifted')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message[che/option-list/@count='2']", inContext);
                // Each of the two containers set on the truck must appear by EQID. TEST0000003 had
                // a move prepared but was never set on the truck, and it is not asserted.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);

                // After the confirm prompt the truck broadcast is FORM_TRUCK_LADEN_AT_DEST, not
                // FORM_TRUCK_IDLE as after a completed lift.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_AT_DEST"), inContext);
            }
        };
        template.initAndExecute();
    }

    // Only TEST0000001 is set on the truck. After the laden drive, 721 lifts at suffix ...1 with
    // no pick action first. The test expects the lift to finish, the truck to be broadcast as
    // FORM_TRUCK_IDLE, and 721 to drop the container at the destination row.
    @Test
    public void testLiftFromJobListContainerLiftFreesTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                // With a single container on the truck there is no second candidate, so the lift
                // at suffix ...1 is expected to resolve without a confirm form.
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                liftContainerFrom724(context);
                // The drop must come after a successful lift, because assertDropContainer expects
                // 721 to be carrying TEST0000001 and to end IDLE.
                assertDropContainer(context);
                //-----End of the test-----
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // This is the same refID as the Set, so the lift names the only container on the
            // truck.
            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='Lift'>" +
                    "    <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_DISPATCH_LIFTED']",
                    inContext);

                // The reply to 721's next 2609 request names the lifted container, which confirms
                // which one the refID resolved to.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Once its only container is lifted, the truck is broadcast as FORM_TRUCK_IDLE.
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_IDLE"), inContext);
            }
        };
        template.initAndExecute();
    }

    // The flow matches the previous test, but this lift step checks only the dispatch form and the
    // 'Lifted TEST0000001' text. It does not assert the truck broadcast.
    @Test
    public void testSingleContainerSetLiftWorkFlow1() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                pickLiftJobOnRmgChe720(context);
                // The Set and the Lift both use refID E.MAIN:724...1 with no extra position
                // attributes.
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                liftContainerFrom724(context);
                assertDropContainer(context);
                //-----End of the test-----
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='Lift'>" +
                    "    <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_DISPATCH_LIFTED']",
                    inContext);

                // The drop step that follows depends on this lift having succeeded for
                // TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

            }
        };
        template.initAndExecute();
    }

    // The Set names refID E.MAIN:999...2 and gives the truck through CHID='724' and TKPS='1'. The
    // Lift repeats that refID without those attributes, which brings up the confirm form. The
    // container is then chosen with assertConfirmContainer and dropped.
    @Test
    public void testSingleContainerSetLiftWorkFlow2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                liftContainerFrom724(context);
                // The confirm step is needed here, because this lift stops at
                // FORM_CONFIRM_CONTAINER and 721 does not hold the container until the choice is
                // sent.
                assertConfirmContainer(context);
                assertDropContainer(context);
                //-----End of the test-----
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                // The refID names 999 rather than 724. The truck comes from the CHID and TKPS
                // attributes, and the assertions that follow still expect truck 724 to be laden.
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:999...2' CHID='724' TKPS='1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                // Without the CHID and TKPS attributes the same refID does not settle the
                // container, so the reply below is the confirm form rather than a direct lift.
                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='Lift'>" +
                    "    <position PPOS='' refID='E.MAIN:999...2' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_CONFIRM_CONTAINER']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Please confirm container to be lifted')]", inContext);
            }
        };
        template.initAndExecute();
    }

    // Both messages carry CHID and TKPS as empty strings next to refID E.MAIN:724...1. The test
    // expects the same direct FORM_DISPATCH_LIFTED result as when the attributes are absent.
    @Test
    public void testSingleContainerSetLiftWorkFlow3() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                liftContainerFrom724(context);
                assertConfirmContainer(context);
                assertDropContainer(context);
                //-----End of the test-----
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                // Empty CHID and TKPS attributes are sent explicitly. The Set is still expected to
                // reach truck 724 through the refID alone.
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:724...1' CHID='' TKPS='' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='Lift'>" +
                    "    <position PPOS='' refID='E.MAIN:724...1' CHID='' TKPS='' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_DISPATCH_LIFTED']",
                    inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);
            }
        };
        template.initAndExecute();
    }

    // After a normal Set and laden drive, 721 sends a Lift whose refID is the unknown value
    // XXXXXXXX. The test expects the confirm form, and the scenario ends there.
    @Test
    public void testSingleContainerLiftFailure1() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                liftContainerFrom724(context);
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The unknown refID on a Lift is met with FORM_CONFIRM_CONTAINER, not an error
            // display, unlike the same refID on a Set.
            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='721' action='Lift'>" +
                                "    <position PPOS='' refID='XXXXXXXX' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_CONFIRM_CONTAINER']",
                    inContext);
            }
        };
        template.initAndExecute();
    }

    // The same unknown refID as in testSingleContainerLiftFailure1 is used, but on 720's Set. The
    // scenario stops at that rejection.
    @Test
    public void testSingleContainerSetFailure1() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(new String[]{null, "724", null}, context);

                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='' refID='XXXXXXXX' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // An unknown refID is rejected with display message 101
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message/che/displayMsg[@msgID='101']",
                        inContext);
            }
        };
        template.initAndExecute();
    }


    // Only TEST0000001 gets a move, and the lift machines are made FORK. 720 picks and sets the
    // container, the truck drives laden, then the truck itself reports the container lifted. 720
    // picks the job again and cancels it, returning to its job list.
    @Test
    public void testForkLiftWorkFlowForCancelledJob() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                prepareTruck(context, "724");

                assertReceiveJobOnTruck724(context);
                assertDrive724EmptyToRow(context);
                // prepareForkLift runs the same steps as prepareRMGs, but stores CheKind.FORK
                // instead of CheKind.RMG.
                prepareForkLift(new String[]{null, "724", null}, context);

                pickLiftJobOnForkChe720(context);

                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                // The truck reports the lift here instead of a lift machine sending a Lift
                // message. This leaves the truck IDLE and work instruction 1 at CARRY_COMPLETE.
                truck724SignalsContainerLifted(context);

                // The second pick happens after the truck has reported the lift. The cancel that
                // follows must start from the FORM_DISPATCH form this pick returns.
                pickLiftJobOnForkChe720(context);
                assertCancelJob(context);
                //-----End of the test-----
            }

            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "      <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void liftContainerFrom724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='721' action='Lift'>" +
                                "    <position PPOS='' refID='E.MAIN:724...1' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);
            }
        };
        template.initAndExecute();
    }

    // The truck sends action ecn4web:signalLifted from FORM_TRUCK_LADEN_AT_DEST, naming
    // TEST0000001. The reply must be FORM_TRUCK_IDLE, the truck state IDLE, and work instruction 1
    // at move stage CARRY_COMPLETE.
    private void truck724SignalsContainerLifted(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='724' action='ecn4web:signalLifted'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_IDLE']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]", inContext);


        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        // Holder 1 is the key prepareMove bound to TEST0000001, so this reads the work instruction
        // for the container the truck just reported.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());
    }


    // For 720 and then 721, the method sets kind FORK and mode REQUIRE_HANDLER, clears _powRef and
    // zeroes _pow. It then logs the machine in, makes it available and asks for its job list. Each
    // machine must end on FORM_JOB_LIST for the pick actions that follow.
    private void prepareForkLift(@NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
        String[] eqids = {"720", "721"};

        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);

            // Kind and mode are stored as enum ordinals widened to long, so the enum's declaration
            // order decides the stored value.
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.FORK.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0L);

            // Login, availability and the job list request must run in this order. joblistRMG
            // sends from FORM_IDLE and expects FORM_JOB_LIST back.
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(liftChe.getShortName(), inContext);
            joblistRMG(liftChe.getShortName(), inTransports, inContext);
        }
    }

    // 720 sends action A from FORM_JOB_LIST naming TEST0000001 and must reach FORM_DISPATCH with
    // no error text. The fork test calls it twice, once before the set and once before the cancel.
    private void pickLiftJobOnForkChe720(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // Action X is sent from FORM_DISPATCH and must return 720 to FORM_JOB_LIST. The next replies
    // must report a job list totalCnt of 3, with TEST0000001 as the second job and no transport
    // attribute on that job's second position.
    private void assertCancelJob(IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='X'>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='3']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[2]/container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[2]/position[2][not(@transport)]", inContext);
    }


    // The truck is expected to receive the dispatched job twice: as a push with ack N and MSID -1,
    // and as the reply to a 2609 request with ack Y and the request's MSID 8. Afterwards the truck
    // must be at TO_ROW_TO_COLLECT_CNTR.
    private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {
        // The job's from and to positions match the prepareMove call for container 1. The list
        // count of 6 matches the six pow entries listed under it.
        final String outputMsgPush =
            "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
            "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
            "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // This differs from the push form only in ack and MSID, apart from whitespace before the
        // closing tags.
        final String outputMsgPing =
            "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
            "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
            "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // Only work instruction 1 is passed, matching work count='1' in both expected forms, so
        // the truck is expected to get a single job here.
        assertFormAfterDispatch(
                CHE_724_NK,
                Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}),
                outputMsgPush,
                "<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                outputMsgPing,
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // The truck sends action B with the origin refID from its job. It must reach
    // FORM_TRUCK_EMPTY_AT_ORIGIN and AT_ROW_TO_COLLECT_CNTR, the state the lift machines then work
    // against.
    private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='' refID='Y.MAIN:AG.303.01.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // This runs the same checks as the Set helpers in the tests, but 720 sets the second container
    // at suffix ...3. The truck is expected to stay at TO_ROW_TO_DROP_CNTR with two containers
    // aboard.
    private void placeContainer2On724(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
            "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='Set'>" +
            "      <position PPOS='' refID='E.MAIN:724...3' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // 720 sends action A from FORM_JOB_LIST naming TEST0000001 and must reach FORM_DISPATCH. This
    // requires 720 to be on its job list, as prepareRMGs or a prior Set leaves it.
    private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // The second pick for TEST0000002 is only valid after the first Set has returned 720 to
    // FORM_JOB_LIST.
    private void pickLiftJob2OnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // 721 sends action A naming TEST0000001 from FORM_JOB_LIST and must reach FORM_DISPATCH before
    // it lifts.
    private void pickLiftJobOnRmgChe721(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // The truck sends action B with the destination refID Y.MAIN:AG.331.01.A, the 'to' position of
    // container 1's job. It must reach FORM_TRUCK_LADEN_AT_DEST and AT_ROW_TO_DROP_CNTR.
    private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='' refID='Y.MAIN:AG.331.01.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // 721 answers the confirm form with a type 2631 message naming TEST0000001 and JPOS CTR. It
    // must move on to FORM_DISPATCH_LIFTED with the 'Lifted TEST0000001' text.
    private void assertConfirmContainer(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = 
            "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
            "  <che CHID='721' >" +
            "    <container EQID='TEST0000001' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH_LIFTED']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);
    }

    // 721 sends a type 2635 Set at the destination refID. It must return to FORM_JOB_LIST and end
    // IDLE. Container 1's slot must become 331A01.A, the to slot given to prepareMove.
    private void assertDropContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg =
            "<message type='2635' MSID='8'>" +
            "  <che CHID='721' action='Set'>" +
            "    <position PPOS='' refID='Y.MAIN:AG.331.01.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A01.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    // For example, with inEqid "724" the truck gets kind TRUCK and mode TRUCK, then is logged in
    // and made available with a chassis attached. The expected job form later shows equipType and
    // OPMD as TRUCK.
    private void prepareTruck(@NotNull IEcn4Context inContext, String inEqid) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
        assertNotNull(che);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }

    // The login message uses AVAL L, user 1234 and pool UNASSIGNED. Only a non-null reply is
    // required; its form is not checked. The 1234 reappears as userID in the truck's expected job
    // forms.
    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        final String inputMsg =
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + inEqid + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // The truck leaves FORM_TRUCK_UNAVAILABLE with AVAL A and TRAL='Y'. As with login, only a
    // non-null reply is asserted.
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        final String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // For 720 and then 721, the method sets kind RMG and mode REQUIRE_HANDLER, clears _powRef and
    // zeroes _pow. It then logs the machine in, makes it available and asks for its job list. With
    // the array {null, "724", null} it performs two iterations, one per machine.
    private void prepareRMGs(@NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
        String[] eqids = {"720", "721"};

        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);

            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0L);

            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(liftChe.getShortName(), inContext);
            joblistRMG(liftChe.getShortName(), inTransports, inContext);
        }
    }

    // This delegates to loginEquipment, so the lift machines get the same login as the truck. Note
    // that the context comes first here.
    private void loginRMG(@NotNull IEcn4Context inContext, @NotNull String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    // The lift machine leaves FORM_UNAVAILABLE rather than the truck's FORM_TRUCK_UNAVAILABLE, and
    // sends no TRAL attribute.
    private void becomeAvailableRMG(@NotNull String inCheId, @NotNull IEcn4Context inContext) {
        final String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // A type 2724 message with an empty joblist element is sent from FORM_IDLE, and the reply must
    // be FORM_JOB_LIST, the starting form for every pick action.
    private void joblistRMG(@NotNull String inCheID, @NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);
    }

    // These three container keys are shared by every template. The first two are the EQIDs the job
    // list, confirm and drop steps name.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // Each holder pairs by index with the container key in the same position of the prepareMove
    // calls. Holder 1 is the one assertReceiveJobOnTruck724 and truck724SignalsContainerLifted
    // look up.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
}
