/*
 * Runs TestNG scenarios that drive a truck (CHE 720) and a lifting machine (CHE 721) through their
 * job forms by sending XML messages and checking each response with an XPath expression. Each test
 * passes an anonymous CacheTemplate to initAndExecute. Its execute method plans one or two
 * container moves, logs trucks in and makes them available, then walks truck 720 toward a cancel
 * and checks both the returned form and the truck's job-step state in the domain model. Helpers
 * declared inside an anonymous template hide the class-level helpers of the same name for that
 * test only. The steps must run in the order written, because each message names the form that the
 * previous step left the truck on. The container keys and work instruction key holders are kept in
 * final fields that every template reads.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Arrays;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Helpers such as assertMessageRequestResponseXPath, assertFormAfterDispatchXpath and sendRequest
 * are not declared here and are not statically imported, so they come from
 * AbstractXmlRdtCommandFormIdTest. Every request built in this class uses MSID '8'.
 */
@SuppressWarnings({"HardCodedStringLiteral", "JavaDoc"})
@Test(groups = {"xmlrdt"})
public class TruckCancelAndCancelJobSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Cancels a two-container job while truck 720 is still on FORM_TRUCK_EMPTY_TO_ORIGIN, before
    // it reaches the origin row, and expects it to return straight to idle.
    @Test
    public void testTwoCntrTruckCancelFromEmptyToWorkFlow() {
        // The template's execute runs only when initAndExecute is called at the end of the test.
        // Any exception it throws fails the test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Plans a move of container TEST0000001 from 331A04.C to 303A14.A under work
                // instruction 1. The EQID values in later XPath checks depend on these container
                // keys.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                // Five trucks are logged in and made available, but the dispatch below names 720
                // explicitly, so only 720 receives the job.
                prepareTrucks(context, "720", "723", "714", "743", "722");
                assertReceiveJobOn720(context);
                assertCancelJob(context);
            }

            // Both work instructions are dispatched to 720 together, which gives it one
            // two-container job. The truck must answer with FORM_TRUCK_EMPTY_TO_ORIGIN and be in
            // TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The cancel message names the form the truck is currently on. It carries action 'X'
            // with no workinstruction element, so it targets the truck's job as a whole rather
            // than a single instruction.
            private void assertCancelJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='X'>  " +
                        "</che></message>";

                // With no container on the truck yet, the expected outcome is FORM_TRUCK_IDLE in
                // the response and IDLE as the stored job-step state.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();

    }

    // Same cancel as the previous test, but issued after the truck has reported arriving at the
    // origin row. The cancel message must therefore name FORM_TRUCK_EMPTY_AT_ORIGIN.
    @Test
    public void testTwoCntrTruckCancelFromEmptyAtWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                // Must follow assertReceiveJobOn720, because the arrival message is only valid
                // from FORM_TRUCK_EMPTY_TO_ORIGIN.
                assertDrive720EmptyToRow(context);
                assertCancelJob(context);

            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Reports 720 at 331A04.C, the from position of the first planned move. The response
            // must move it to FORM_TRUCK_EMPTY_AT_ORIGIN and the state to AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='B'>    " +
                        "<position PPOS='331A04.C'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                // Each type 2609 request for CHE 720 asks again for the truck's current message.
                // Here the two requests confirm that both planned containers are still listed
                // after the arrival.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Cancels from FORM_TRUCK_EMPTY_AT_ORIGIN. Nothing has been lifted onto 720 yet, so
            // the expected result is again FORM_TRUCK_IDLE and IDLE.
            private void assertCancelJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='X'>  " +
                        "</che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();

    }

    // Cancels after CHE 721 has placed the first container on 720. A truck that already carries a
    // container must not go idle; it is sent on toward the destination instead.
    @Test
    public void testTwoCntrTruckCancelWhileLadenWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // Sets up 721 with the two from positions of the planned moves. Both transport
                // entries name 720 as the carrying truck.
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},new String[]{"720","720"},context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                // Runs after the class-level placeContainerOn720, which leaves 720 on
                // FORM_TRUCK_EMPTY_AT_ORIGIN. That is why the cancel below names this form.
                assertCancelJob(context);

            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='B'>    " +
                        "<position PPOS='331A04.C'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Same cancel message as in the earlier tests, but container TEST0000001 is now on the
            // truck, so the outcome changes.
            private void assertCancelJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='X'>  " +
                        "</che></message>";

                // Expected result: FORM_TRUCK_LADEN_TO_DEST, TEST0000001 still listed, and the
                // state TO_ROW_TO_DROP_CNTR instead of IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();

    }

    // Loads both containers, drives 720 laden to the destination row, then cancels each work
    // instruction on its own by WIID. This checks that the truck goes idle only after the second
    // one is removed.
    @Test
    public void testTwoCntrTruckXpsClientCancelWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},new String[]{"720","720"},context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                // The inner helper lifts TEST0000002. The lift of TEST0000001 used the class-level
                // helper, because this template declares no pickLiftJobOnRmgChe721 of its own.
                pick2ndLiftJobOnRmgChe721(context);
                place2ndContainerOn720(context);
                // Called only once both containers are on the truck and the form has become
                // FORM_TRUCK_LADEN_TO_DEST.
                assertDriveLadenToRow(context);
                // The two per-instruction cancels must run in this order. The first expects the
                // truck to stay at the destination, and the second expects it to become idle.
                simulateXpsClientResetFirstWIToOrigin(context);
                simulateXpsClientResetSecondtWIToOrigin(context);

            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='B'>    " +
                        "<position PPOS='331A04.C'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Lifting the second container from the job list of CHE 721 must bring that machine
            // back to FORM_DISPATCH and list TEST0000002 in its current message.
            private void pick2ndLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  " +
                        "<che CHID='721' action='A'>    " +
                        "<container EQID='TEST0000002'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                //TODO When xps client is the other che - Add an assertion about the response for FORM_LIFTJOB_4_SA_FROM_OTHER_CHE
            }

            // Places TEST0000002 on 720 at JPOS 'AFT'; the first container went to 'FWD'. The
            // request carries no formId.
            private void place2ndContainerOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>  " +
                        "<che CHID='721' action='C'>    " +
                        "<container EQID='TEST0000002'>      " +
                        "<position PPOS='NO_SLOT' CHID='720' JPOS='AFT' " + " />    " +
                        "</container>  " +
                        "</che></message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                // Placing the second container is a step CHE 721 performs. The laden form must
                // also reach 720 as a broadcast for StateId FORM_TRUCK_LADEN_TO_DEST, checked
                // against CHE_720_NK.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // PPOS '303A' is a prefix shared by both destinations, 303A14.A and 303A16.A. The
            // truck must move to FORM_TRUCK_LADEN_AT_DEST with the state AT_ROW_TO_DROP_CNTR.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  " +
                        "<che CHID='720' action='B'>    " +
                        "<position PPOS='303A'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Cancels only work instruction 1 by putting its key into WIID. One instruction still
            // remains, so the truck must stay on FORM_TRUCK_LADEN_AT_DEST.
            private void simulateXpsClientResetFirstWIToOrigin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>  " +
                        "<che CHID='720' action='X'>    " +
                        "<workinstruction WIID='" + _workInstructionKeyHolder1.getKey() + "'/>  " +
                        "</che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                // After the partial cancel, the truck's current message must hold a work element
                // with count 1 and still list TEST0000002.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Removes the last remaining work instruction, 2. With nothing left, the truck must go
            // to FORM_TRUCK_IDLE and IDLE. Run before the first cancel, this step would leave an
            // instruction behind, and the idle check would not hold.
            private void simulateXpsClientResetSecondtWIToOrigin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST'  MSID='8'>  " +
                        "<che CHID='720' action='X'>    " +
                        "<workinstruction WIID='" + _workInstructionKeyHolder2.getKey() + "'/>  " +
                        "</che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }


    // Only the first container has been placed on 720, and only the second, not yet lifted
    // instruction is cancelled. The truck should then continue laden with the single container.
    @Test
    public void testTwoCntrTruckXpsClientCancelSingleWhileLadenWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                // Only truck 720 is prepared here, so it is the only truck that can take the
                // dispatch.
                prepareTrucks(context,"720");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},new String[]{"720","720"},context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                // placeContainerOn720 is the class-level helper, which expects
                // FORM_TRUCK_EMPTY_AT_ORIGIN afterwards. The inner cancel below therefore names
                // that form.
                simulateXpsClientResetSecondtWIToOrigin(context);

            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // This version checks the message fields in more detail: the second container, its
            // from position 331A06.C and the first container's destination 303A14.A must all
            // appear.
            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='B'>    " +
                        "<position PPOS='331A04.C'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='331A06.C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='303A14.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Hides the class-level helper for this test. It sends the same lift request for
            // TEST0000001 but only checks that some response document came back, without checking
            // which form.
            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  " +
                        "<che CHID='721' action='A'>    " +
                        "<container EQID='TEST0000001'/>  " +
                        "</che></message>";
                //TODO assert receive message from xps client about the jobgone event
                //And assert the state of truck 720 also indicates that the truck abandoned the job.
                Document outputMessage = sendRequest(inputMsg, inContext);
                // A null response fails the test. Which form CHE 721 is on afterwards is not
                // checked here.
                assertNotNull(outputMessage);

                //TODO When xps client is the other che - Add an assertion about the response for FORM_LIFTJOB_4_SA_FROM_OTHER_CHE
            }

            // Cancels instruction 2 while TEST0000001 is already on the truck. The remaining
            // single-container job must continue as FORM_TRUCK_LADEN_TO_DEST with the state
            // TO_ROW_TO_DROP_CNTR.
            private void simulateXpsClientResetSecondtWIToOrigin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN'  MSID='8'>  " +
                        "<che CHID='720' action='X'>    " +
                        "<workinstruction WIID='" + _workInstructionKeyHolder2.getKey() + "'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                // The carried container is expected at position '720', the truck itself, and the
                // 303A14.A check confirms it still goes to its planned destination.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='720']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Plans one container and loads it on 720. It then deletes the work instruction and work
    // execution behind the truck's back and waits for the truck to go idle with its work
    // assignment rejected.
    @Test
    public void testRevertPlanUponTruckLadenToDestWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Stores "0" for the shared EcParameter GEN_CHS under the "ECPRM1" value before
                // any move is planned. The steps that follow run with this setting in place.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context,
                        "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                // Only one move is planned here, so a single placed container is enough to make
                // the truck laden.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context,"720");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},new String[]{"720","720"},context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                // The Che object is kept in a final local so that the anonymous read action and
                // the event check below can use it.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                // The current work assignment is read inside an AbstractReadAction. run places the
                // value in the ActionResult, and it is taken back out after execute returns.
                ActionResult<WorkAssignment> actionResult = new AbstractReadAction<WorkAssignment>(
                        context) {
                    protected void run(ActionResult inResult) throws Throwable {
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                        inResult.setResultValue(workAssignment);
                    }
                }.execute();
                // The same WorkAssignment object is polled later for its status. It must not be
                // finalized yet, or a later REJECTED status could not be put down to the deletion.
                final WorkAssignment workAssignment = actionResult.getResultValue();
                assertFalse(workAssignment.isFinalized());

                // Must run after the container has been placed, so the truck is in
                // TO_ROW_TO_DROP_CNTR when its plan disappears.
                deleteWorkInstructionAndWorkExecution(inBootstrap);//Simulate the interchange reverting the plan.

                // Ecn4Util.waitForEvent is given the check together with 250 and 3000. The boolean
                // it returns becomes the test's verdict.
                boolean workAssignmentRejectedEvent = Ecn4Util.waitForEvent(new IEventCheck() {
                    public boolean eventOccured() {
                        try {
                        // Both conditions must hold at once: truck state IDLE and assignment
                        // status REJECTED. If either getter throws, the check returns false
                        // instead of ending the wait.
                        return JobStepStatus.IDLE.equals(che.getCheECState().getJobStepStateEnum()) && WorkAssignmentStatus.REJECTED.equals(workAssignment.getStatusEnum());
                        }catch (Exception exp){
                            return false;
                        }
                    }
                }, 250, 3000);
                // On failure, the message shows the job-step state and assignment status read
                // right after the wait, not the values seen by the check.
                assertTrue(String.format("Truck Jobstep state and its Workassignment Status IDLE and " +
                        "REJECTED. But Its %s and %s", che.getCheECState().getJobStepStateEnum(),workAssignment.getStatusEnum()),workAssignmentRejectedEvent);
            }

            // Removes the plan for work instruction 1 through the bootstrap's object data source
            // listener, so the change arrives the same way an outside delete would.
            private void deleteWorkInstructionAndWorkExecution(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(workInstruction);
                // The work execution is taken from the instruction before either object is
                // deleted, while the link between them can still be read.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertNotNull(workExecution);

                QueuingDataSourceListener objectDataSourceListener = inBootstrap.getObjectDataSourceListener();

                // Each domain object is first turned into its Xps form with toXpsObject. The
                // instruction is deleted before the execution.
                DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workInstruction, context), objectDataSourceListener, context);
                DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workExecution, context), objectDataSourceListener, context);
            }

            // Hides the class-level helper. With only one planned container, placing it at FWD
            // must turn the truck to FORM_TRUCK_LADEN_TO_DEST and TO_ROW_TO_DROP_CNTR, where the
            // class-level helper would expect EMPTY_AT_ORIGIN.
            private void placeContainerOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>  " +
                        "<che CHID='721' action='C'>    " +
                        "<container EQID='TEST0000001'>      " +
                        "<position PPOS='NO_SLOT' CHID='720' JPOS='FWD' " + " />    " +
                        "</container>  " +
                        "</che></message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                // Here the laden form is checked through a fresh type 2609 request for 720, not
                // through a broadcast check.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Dispatches only work instruction 1 to 720, to match the single planned move.
            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // This single-container version checks only TEST0000001 after the arrival at 331A04.C.
            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  " +
                        "<che CHID='720' action='B'>    " +
                        "<position PPOS='331A04.C'/>  " +
                        "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();

    }

    /**
     * Prepares a bunch of trucks to move the container into the area.
     *
     * @param inTruckIDs trucks that needs to be prepared.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        // For each truck id, in order: set the kind and operating mode, log in, then become
        // available. Each truck must already exist as a Che, or assertNotNull fails.
        for (String eqid : inTruckIDs) {
            Che truckChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                CheNaturalKey.get(eqid), inContext);
            assertNotNull(truckChe);
            // Both values are stored by field name as the enum ordinal widened to long. For
            // example, if TRUCK is the first constant of CheKind, the value stored is 0L.
            Ecn4Util.setValue(truckChe, "_cheKind", (long)CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(truckChe, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
            // Login has to come before the availability message, which is sent from the
            // unavailable form.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

  // Turns CHE 721 into an RMG that requires a handler, logs it in, makes it available and fetches
  // its job list. joblistRMG reads inFromPos[0] and inFromPos[1], so fewer than two entries throw
  // ArrayIndexOutOfBoundsException.
  private void prepareLiftRmgChe721(@NotNull String[] inFromPos, @NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            CheNaturalKey.get("721"), inContext);
    assertNotNull(liftChe);
    Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
    // Uses the Che's short name as the CHID in all later 721 messages. It is the same name the
    // lift helpers hard-code as '721'.
    loginRMG(inContext, liftChe.getShortName());
    becomeAvailableRMG(inContext, liftChe.getShortName());
    joblistRMG(liftChe.getShortName(), inFromPos, inTransports, inContext);
}

    // Logs the RMG in through the same login message that trucks use.
    private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    // Sent from FORM_UNAVAILABLE with AVAL 'A' and pool UNASSIGNED. Only a non-null response is
    // required; the form it returns is not checked.
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  " +
            "<che CHID='" +inCheId+ "'>    " +
            "<user AVAL='A' PGRM='CHE' LOGN='1234'>      " +
            "<pool name='UNASSIGNED'/>    " +
            "</user>  </che></message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Selects TEST0000001 from the job list of CHE 721. This must follow joblistRMG, because the
    // action is sent from FORM_JOB_LIST.
    private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  " +
                    "<che CHID='721' action='A'>    " +
                    "<container EQID='TEST0000001'/>  " +
                    "</che></message>";
            //TODO assert receive message from xps client about the jobgone event
            // And assert the state of truck 720 also indicates that the truck abandoned the job.
          assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        // Confirms through a type 2609 request for 721 that its current message now refers to
        // TEST0000001.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        //TODO When xps client is the other che - Add an assertion about the response for FORM_LIFTJOB_4_SA_FROM_OTHER_CHE
    }

    // Two containers are planned to 720, so placing only the first at FWD must leave the truck on
    // FORM_TRUCK_EMPTY_AT_ORIGIN with the state AT_ROW_TO_COLLECT_CNTR, waiting for the second.
    private void placeContainerOn720(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>  " +
                "<che CHID='721' action='C'>    " +
                "<container EQID='TEST0000001'>      " +
                "<position PPOS='NO_SLOT' CHID='720' JPOS='FWD' " + " />    " +
                "</container>  " +
                "</che></message>";

            assertMessageRequestResponseXPath(inputMsg,
                    "/message[@formId='FORM_JOB_LIST']", inContext);
        // After 721 answers with FORM_JOB_LIST, a type 2609 request for 720 reads the truck's own
        // form, which must not have changed to laden.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        // Both containers must still appear: the one already on board and the one still to be
        // collected.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Logs in any CHE by id with AVAL 'L', LOGN '1234' and pool UNASSIGNED. Only a non-null
    // response is checked.
    private void loginEquipment(@NotNull String inEqid,IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  " +
                "<che CHID='" +inEqid+ "'>    " +
                "<user AVAL='L' PGRM='CHE' LOGN='1234'>      " +
                "<pool name='UNASSIGNED'/>    " +
                "</user>  </che></message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    // The truck variant of becoming available. It starts from FORM_TRUCK_UNAVAILABLE and sets
    // TRAL='Y' on the che element.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid,IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  " +
                "<che CHID='" + inEqid +"' TRAL='Y'>    " +
                "<user AVAL='A' PGRM='CHE' LOGN='1234'>      " +
                "<pool name='UNASSIGNED'/>    " +
                "</user>  </che></message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    // Requests the job list of the given CHE from FORM_IDLE with a type 2724 message. It then
    // checks that both the direct reply and a following type 2609 request return FORM_JOB_LIST.
    private void joblistRMG(@NotNull String inCheID, @NotNull String[] inFromPos, @NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
        //get joblist STATE: FORM_IDLE FOR RMG
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  " +
                "<che CHID='" + inCheID + "'>    <joblist/>  " + "</che></message>";

        //Assert the receive joblist
        getAreaType(inFromPos[0]);
        // getAreaType is called for both from positions and its results are not kept. It runs
        // before the job-list request.
        getAreaType(inFromPos[1]);
        // The job list is requested after 721 has become available; the prepareLiftRmgChe721
        // helper keeps that order.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // The same type 2609 request, which the code names clientPing, confirms that the machine
        // stays on FORM_JOB_LIST after the reply.
        String clientPing = "<message type='2609'  MSID='8'>  <che CHID='" + inCheID + "'/></message>";
        assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    // The EQIDs TEST0000001 and TEST0000002 are hard-coded in many XPath checks above, so changing
    // these keys means changing those strings too.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Key holders for the two planned work instructions. The first pairs with container 1 and the
    // second with container 2 in every prepareMove call, and their keys are inserted as WIID in
    // the per-instruction cancels.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

}
