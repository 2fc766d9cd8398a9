/*
 * Runs end-to-end XML message workflows in which crane 720 (set up as an RMG) or straddle 721
 * lifts and sets containers using a NO_SLOT or blank position against truck 724, and checks the
 * returned forms, job-step states and move stages after every step. Each test builds an anonymous
 * CacheTemplate whose execute method gets a bootstrap context; initAndExecute then runs setup
 * helpers that patch domain objects and log equipment in, followed by a fixed order of request and
 * assert steps. The order matters: the truck must hold the job and stand at its origin row before
 * the crane places onto it. The crane must be logged in, available and on its job list before it
 * picks a job.
 */
package com.talbero.ecn4.xmlrdt.impl;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class GeodeticPdsNOSLOTWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Single-container flow. Truck 724 receives work instruction 1, reaches the origin row, and
     * gets TEST0000001 from RMG 720 via a NO_SLOT place. It then drives laden to area 331A, where
     * straddle 721 lifts the container off the truck with a blank slot.
     */
    @Test
    public void testNOSLOTLIFTtest() {

        // The anonymous subclass supplies execute. Its private helpers shadow same-named outer
        // helpers, so assertDrive724EmptyToRow, placeContainerOn724 and assertDriveLadenToRow here
        // are the local versions, while the rest come from the outer class.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                // Every helper below takes this one context, so domain lookups, sent messages and
                // broadcast checks all work against the same cache state set up by the template.
                IEcn4Context context = inBootstrap.getContext();

                // Stages TEST0000001 to move from 303A01.A to 331A01.A under work instruction 1.
                // Only this instruction is dispatched to the truck in this test; the second move
                // below is staged but never dispatched here.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                // The no-argument prepareTruck turns 724 into a TRUCK-kind, TRUCK-mode CHE, logs
                // it in and makes it available with TRAL='Y'. It must run before dispatch so that
                // the truck can take the job in the next step.
                prepareTruck(context);
                // The outer assertReceiveJobOn724 dispatches work instruction 1 to 724 and
                // compares the full pushed and re-requested messages. It leaves the truck in
                // TO_ROW_TO_COLLECT_CNTR, which the next local step re-checks.
                assertReceiveJobOn724(context);
                assertDrive724EmptyToRow(context);
                // Readies 720 as an RMG, logs it in, makes it available and opens its job list.
                // The array is handed to joblistRMG, which builds its request without reading it,
                // so the null entry has no effect on the messages sent.
                prepareRMG(new String[] {"724", null}, context);
                // Crane 720 selects TEST0000001 from its job list. This must come before
                // placeContainerOn724, because the place message refers to the job the crane is
                // dispatched on.
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                // prepareStraddle's body always works on CHE 721 and builds no message from the
                // four position and area strings, so only the context affects what it does.
                prepareStraddle("303A02.A", "303A", "YardRow", "Y.MAIN:AG.303.02.A", context);
                // The straddle must be dispatched on TEST0000001 before the lift, because the
                // outer straddleNoLiftSlot sends its lift with formId FORM_DISPATCH.
                pickLiftJobOnStraddle(context);
                straddleNoLiftSlot(context);


            }

            // This local version sends no drive message. It checks that the truck still shows
            // FORM_TRUCK_EMPTY_TO_ORIGIN with a PLANNED move for TEST0000001 and remains in
            // TO_ROW_TO_COLLECT_CNTR, so the RMG place that follows is done while the truck has
            // not reported arrival.
            private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                // assert TruckingResponse can be requested again with the same response
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//work[@moveStage='PLANNED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]", inContext);

                // The in-memory CHE state is checked directly as well as through messages, because
                // the form and the job-step enum are kept separately and both must agree.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // RMG 720 sends action C for TEST0000001 with PPOS='NO_SLOT' and CHID='724' at JPOS
            // FWD, so the target is given as the truck rather than a yard slot. With one container
            // on the job, the truck should switch to laden.
            private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // The crane goes straight back to FORM_JOB_LIST after placing, because it has no
                // further step in this job once the container is on the truck.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                // The place by the crane must produce a broadcast to the truck. Without it, the
                // truck would keep showing its empty-to-origin form even though its state changed.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // assert TruckingResponse can be requested again with the same response
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//work[@moveStage='CARRY_UNDERWAY']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                // TO_ROW_TO_DROP_CNTR follows directly from the place. The truck never passed
                // AT_ROW_TO_COLLECT_CNTR in this test, because no arrival message was sent.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Truck 724 reports action B at PPOS='331A', an area rather than the full slot
            // 331A01.A. The reply should be the laden-at-destination form, with the move still
            // CARRY_UNDERWAY until the straddle lifts it.
            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@moveStage='CARRY_UNDERWAY']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                // AT_ROW_TO_DROP_CNTR is the state the outer straddleNoLiftSlot depends on,
                // because the straddle lifts the container from the truck at this row.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

        };
        // Starts the template. Assertion errors thrown inside execute reach the test method
        // through this call.
        template.initAndExecute();
    }

    /**
     * Two-container variant. The truck carries chassis TEST0000003 and receives work instructions
     * 1 and 2 together. RMG 720 places both containers in turn, and the truck only turns laden
     * after the second place.
     */
    public void testNOSLOTLIFTMultipleContainerstest() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Sets work instruction 3's CONTAINER_GKEY to 0 before TEST0000003 is turned into
                // a chassis. It is written as 0L so the map value is a Long rather than an
                // Integer.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                        0L), context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                // TEST0000003 becomes equipment type BC40 with Q type 'C', and prepareChassis
                // asserts isChassis() afterwards. The truck setup on the next line passes this ID
                // as the attached chassis.
                prepareChassis(_containerNaturalKey3.toString(), context);
                // The varargs list holds just "724", so only one truck is logged in and made
                // available, with TRAL set to the chassis ID rather than 'Y'.
                prepareTrucksWithChassisAttached(context, _containerNaturalKey3.toString(),  "724");
                // Dispatches both work instructions to 724 in one call. From here on the truck has
                // two containers to collect, which changes the states expected after the first
                // place.
                assertReceive2JobsOn724(context);
                // Unlike the single-container test, this local version sends the arrival message
                // at 303A01.A. The truck is therefore AT_ROW_TO_COLLECT_CNTR before the crane
                // places anything.
                assertDrive724EmptyToRow(context);
                // Two transport entries, one for each container the crane will place on 724.
                // joblistRMG sends the same empty joblist request whatever the array holds.
                prepareRMG(new String[] {"724", "724"}, context);
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                // The outer pick2LiftJobOnRmgChe720 dispatches the crane on TEST0000002. It does
                // not check TKPS, unlike the first pick, which expects TKPS 1.
                pick2LiftJobOnRmgChe720(context);
                place2ContainerOn724(context);
                assertDriveLadenToRow(context);
                // As in the single-container test, prepareStraddle's body always readies CHE 721
                // and builds no message from these position strings.
                prepareStraddle("724", "724", "ITV", "E.MAIN:724...", context);
                pickLiftJobOnStraddle(context);
                // Calls the local straddleNoLiftSlot of this anonymous class. It differs from the
                // outer one by omitting formId and by checking the truck's form instead of the
                // straddle's.
                straddleNoLiftSlot(context);
            }

            // Uses the XPath form of the dispatch assertion, which checks only the root formId
            // instead of comparing the full pushed message as the single-container test does.
            private void assertReceive2JobsOn724(@NotNull final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The truck reports arrival at slot 303A01.A, the from-position of the first
            // container. The form moves from empty-to-origin to empty-at-origin, and both
            // containers must still appear on it.
            private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='724' action='B'>" +
                    "    <position PPOS='303A01.A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // First of two NO_SLOT places. With TEST0000002 still to collect, the truck must stay
            // at empty-at-origin in AT_ROW_TO_COLLECT_CNTR instead of moving to
            // laden-to-destination.
            private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // Unlike the single-container version, the crane's own 2609 form is not re-checked
                // here, only the FORM_JOB_LIST reply to the place.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);


                // The broadcast must carry the empty-at-origin state again. This confirms the
                // truck was re-notified after the first container landed, but the state did not
                // advance.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.find("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                //After dropping one container still there is another container to drop
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Second NO_SLOT place, of TEST0000002 at JPOS FWD. Once both containers are on board,
            // the truck's broadcast switches to laden-to-destination and its job step to
            // TO_ROW_TO_DROP_CNTR.
            private void place2ContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000002'>" +
                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.find("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        "//container[@EQID='TEST0000002']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        // The move from AT_ROW_TO_COLLECT_CNTR straight to TO_ROW_TO_DROP_CNTR happens only on
        // this second place. The first place, with one container remaining, left the state
        // unchanged.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Same laden arrival at area 331A as in the single-container test. Here both container
            // IDs must still appear on the truck's form.
            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Local lift by straddle 721 with action L, SPOS 2, a blank PPOS, CHID 724, JPOS CTR
            // and geodetic data. Unlike the outer version, the message has no formId, and
            // afterwards it checks truck 724's form, which should still list TEST0000001.
            private void straddleNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='721' action='L' SPOS='2'>" +
                    "    <position PPOS='' CHID='724' JPOS='CTR'  >" +
                    "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                    "        Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";

                // FORM_DISPATCH_LIFTED is expected even though no slot is named. The straddle's
                // pending dispatch plus CHID 724 are what identify the lift.
                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>" ,
                    "//container[@EQID='TEST0000001']", inContext);

            }


        };
        template.initAndExecute();

    }


    /**
     * Same two-container flow as the previous test, except that the two NO_SLOT place messages
     * give explicit truck positions TKPS 1 and TKPS 2. The expected forms and states are the same.
     */
    public void testDropContainersWithTkpsAndLiftWithTkps() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                        0L), context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                prepareChassis(_containerNaturalKey3.toString(), context);
                prepareTrucksWithChassisAttached(context, _containerNaturalKey3.toString(), "724");
                assertReceive2JobsOn724(context);
                assertDrive724EmptyToRow(context);
                prepareRMG(new String[]{"724", "724"}, context);
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                pick2LiftJobOnRmgChe720(context);
                place2ContainerOn724(context);
                assertDriveLadenToRow(context);
                prepareStraddle("724", "724", "ITV", "E.MAIN:724...", context);
                pickLiftJobOnStraddle(context);
                straddleNoLiftSlot(context);
            }

            private void assertReceive2JobsOn724(@NotNull final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                    "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='724' action='B'>" +
                    "    <position PPOS='303A01.A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // TKPS='1' puts the first container in truck position 1. The expected outcome matches
            // the version without TKPS: the truck stays at origin, collecting.
            private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' TKPS='1' CHID='724' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_JOB_LIST']", inContext);


                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.find("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                //After dropping one container still there is another container to drop
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // TKPS='2' fills the second truck position. With both positions used, the truck moves
            // to laden-to-destination and TO_ROW_TO_DROP_CNTR.
            private void place2ContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='TEST0000002'>" +
                    "      <position PPOS='NO_SLOT' CHID='724' TKPS='2' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_JOB_LIST']", inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.find("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='724' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Identical to the previous test's local straddle lift. It relies on both containers
            // being on truck 724 in AT_ROW_TO_DROP_CNTR when it runs.
            private void straddleNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='721' action='L' SPOS='2'>" +
                    "    <position PPOS='' CHID='724' JPOS='CTR'  >" +
                    "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                    "        Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                    "  <che CHID='724'/>" +
                    "</message>" ,
                    "//container[@EQID='TEST0000001']", inContext);

            }



        };
        template.initAndExecute();

    }

    /**
     * Dispatches work instruction 1 to truck 724 and checks two full messages: the unsolicited
     * push and the reply to a 2609 re-request. The two must carry the same content.
     */
    private void assertReceiveJobOn724(@NotNull final IEcn4Context inContext) throws Exception {
        // assert the JobNotification is being pushed and also the same can be requested again with the same result
        String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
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
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                "               TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                "                JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Re-request reply: identical body, but ack='Y' and MSID='8', which echo the MSID of the
        // 2609 request passed below.
        String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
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
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                "               TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                "                JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Argument order: truck key, work instructions to dispatch, expected push, re-request
        // message, expected reply. Only work instruction 1 is dispatched, which matches work
        // count='1' in both expected bodies.
        assertFormAfterDispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1),
                outputMsgPush,
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                outputMsgPing, inContext);

        // After the push, the broadcast state recorded for 724 must be empty-to-origin, the same
        // form as the expected messages.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.find("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        // TO_ROW_TO_COLLECT_CNTR is the starting state the later arrival and place steps depend
        // on.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * RMG 720 selects TEST0000001 with action A on its job list, and the reply must be
     * FORM_DISPATCH. The follow-up 2609 checks require a PLANNED move, the container, truck
     * position TKPS 1 and no error.
     */
    private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);

        // check the CHE state
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//work[@moveStage='PLANNED']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000001']", inContext);

        // TKPS 1 is checked only on this first pick. It shows that the crane's dispatch already
        // points the container at the truck's first position before any place message is sent.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//position[@TKPS = '1' ]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[text()=\"No Error\"]", inContext);


    }


    /**
     * Second pick, of TEST0000002. It is only valid after the first container has been placed,
     * because the crane returns to FORM_JOB_LIST only after a place.
     */
    private void pick2LiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg ="<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//work[@moveStage='PLANNED']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']", inContext);


        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[text()=\"No Error\"]", inContext);


    }


    private void prepareChassis(
            @NotNull final String inEquipmentID,
            @NotNull final IEcn4Context inContext) {

        // Looks the container up by its ID, so the ID passed in must already exist in the test
        // data. The assertNotNull fails fast if it does not.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        // Two single-field updates are applied one after another. Both the equipment type BC40 and
        // the Q equipment type 'C' are set before isChassis() is asserted.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        // Asserts the container now counts as a chassis, so it can be attached to the truck
        // through TRAL.
        assertTrue(container.isChassis());
    }

    private void prepareTruck(
            @NotNull final IEcn4Context inContext) {
        // A one-entry list, so the loop below only ever prepares truck 724.
        final String[] eqids = {"724"};

        for (String eqid : eqids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Kind and operating mode are written as enum ordinals widened to long. Reordering the
            // constants in CheKind or CheOperatingMode would change the values stored here.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode",  (long) CheOperatingMode.TRUCK.ordinal());

            // Login comes before availability. The availability request is sent from
            // FORM_TRUCK_UNAVAILABLE, the form a logged-in truck is in.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    /**
     * Prepares each listed truck with the same chassis ID. With no truck IDs given, the loop does
     * nothing and no truck is logged in.
     */
    private void prepareTrucksWithChassisAttached(
            @NotNull final IEcn4Context inContext,
            @NotNull final String inChassis,
            final String... inTruckIDs
    ) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode",  (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipmentWithChassis(eqid, inChassis, inContext);
        }
    }

    private void becomeAvailableTruckEquipmentWithChassis(@NotNull final String inEqid,
                                                          final String inChassis,
                                                          @NotNull final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='" + inChassis + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        // Only a non-null reply is asserted, so an error form returned here would not fail the
        // test at this step.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Readies crane 720 as an RMG in REQUIRE_HANDLER mode. _powRef is set to null and _pow to 0,
     * then login, availability and the job list are run in that order.
     */
    private void prepareRMG(
            @NotNull final String[] inTransports,
            @NotNull final IEcn4Context inContext) throws Exception {

        // turn the crane to be in RMG kind
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(liftChe);
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // Both point-of-work fields are set, the reference to null and the key to 0, so neither
        // one keeps the crane's earlier point of work.
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        // The job list request must come last. Its reply is expected to be FORM_JOB_LIST, which
        // requires the crane to be logged in and available first.
        joblistRMG(inTransports, inContext);
    }

    /**
     * Always prepares CHE 721 as a STRAD kind in SELF_COMPLETE mode. The position, area, area-type
     * and ref-ID arguments are not read by the body.
     */
    private void prepareStraddle(
            @NotNull final String inFromPos,
            @NotNull final String inFromArea,
            @NotNull final String inAreaType,
            @NotNull final String inRefId,
            @NotNull final IEcn4Context inContext) throws Exception {

        // turn the crane to be in straddle kind
        final String[] eqids = {"721"};
        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0L);

            // Logs the straddle in through loginRMG, which only calls loginEquipment. The same
            // login message serves every CHE kind here.
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableStraddle(inContext, liftChe.getShortName());
            // The job list is opened with the straddle's short name, so the FORM_IDLE request goes
            // to 721.
            joblistStrad(liftChe.getShortName(), inContext);
        }
    }

    /**
     * Straddle 721 selects TEST0000001 with action A. The absolute XPath requires the container to
     * sit under /message/che/work/job, which is stricter than the // searches used elsewhere.
     */
    private void pickLiftJobOnStraddle(
            @NotNull final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // check the CHE state
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
                "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

    }

    /**
     * Outer straddle lift: a 2635 request from FORM_DISPATCH with action L, SPOS 2, blank PPOS,
     * CHID 724 and JPOS CTR. Geodetic data is included, but no bin mapping is registered in the
     * test that uses this helper.
     */
    private void straddleNoLiftSlot(
            @NotNull final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2635' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='' CHID='724' JPOS='CTR'  >" +
                "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                "        Height='260' Heading='245.5'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // After the lift, TEST0000001 must still be the straddle's job container, so the job stays
        // open until a later set.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
                "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

    }

    /**
     * Kept as a separate name so RMG and straddle setup read the same way. It only sends the
     * generic login message.
     */
    private void loginRMG(
            @NotNull final IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    /**
     * Availability for non-truck CHEs is sent from FORM_UNAVAILABLE with AVAL='A' and pool
     * UNASSIGNED. becomeAvailableStraddle sends exactly the same message.
     */
    private void becomeAvailableRMG(
            @NotNull final IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableStraddle(
            @NotNull final IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Logs in with AVAL='L', login ID 1234 and pool UNASSIGNED. Only a non-null reply is checked,
     * so a login refused by the server would surface later as a mismatch in a form.
     */
    private void loginEquipment(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Availability for trucks is sent from FORM_TRUCK_UNAVAILABLE, with TRAL='Y' in place of a
     * chassis ID.
     */
    private void becomeAvailableTruckEquipment(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Asks crane 720 for its job list with an empty joblist element from FORM_IDLE. It then
     * expects FORM_JOB_LIST and a 2609 reply without errors.
     */
    private void joblistRMG(
            @NotNull final String[] inTransports, @NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg ="<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//displayMsg[text()=\"No Error\"]", inContext);
    }

    /**
     * Same job list request, addressed to the given CHE. The follow-up 2609 check is addressed to
     * CHE 720.
     */
    private void joblistStrad(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
                "//displayMsg[text()=\"No Error\"]", inContext);
    }

    /**
     * Single-truck setup used by the geodetic tests. It gives the same kind, mode and login as the
     * no-argument prepareTruck, then makes the truck available through the chassis-attached
     * helper.
     */
    private void prepareTruck(@NotNull final IEcn4Context inContext, String inEqid) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
        assertNotNull(che);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode",  (long) CheOperatingMode.TRUCK.ordinal());

        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }

    /**
     * Sends TRAL='Y', the same availability message as becomeAvailableTruckEquipment.
     */
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull final String inEqid,
                                                              @NotNull final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Geodetic NO_SLOT set. The RMG lifts TEST0000001 at coordinates mapped to bin 331A04 and then
     * sets it with a blank PPOS onto truck 724 at TKPS 1. The job list becomes empty and the truck
     * turns laden, even though no job was dispatched to the truck first.
     */
    @Test
    public void testRMGGeodeticJobListNoSlotSetWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // prepareData must run first. It puts CHE 720 in pool UNASSIGNED, sets that point
                // of work to manual dispatch and stages the 331A04.A to 303A16.A move that the
                // crane's job list relies on.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // Registers the coordinate-to-bin mappings. Without them, the lift coordinates
                // below would not resolve to bin 331A04.
                prepareGeodeticData(context);
                // This anonymous class declares no prepareTruck, so the call goes to the outer
                // two-argument overload.
                prepareTruck(context,  "724");
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);

            }

            // Sends the login as its own message for 720, the same content as the outer
            // loginEquipment.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // log in CHE
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Unlike the outer availability helpers, this message has no pool element under user.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                org.jdom.Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Requests one job starting at TEST0000001 (size='1'). The checks expect a total count
            // of 1, both positions of the staged move, and crane state IDLE with status WORKING.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // WORKING status together with IDLE job step confirms login and availability took
                // effect before any job was chosen.
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Fixes the container's yard-in and yard-out times before the dispatch request. The
            // dispatched form is then expected to show one work item with both positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);

                // GregorianCalendar months are zero-based. Adding two days to the day-of-month
                // makes the yard-out time exactly two days after the yard-in time.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);
            }


            // Lift by geodetic position. Action 'Lift' with a blank PPOS and Latitude 128.3342,
            // Longitude 48.1234, Height 260, Heading 245.5 matches the first registered mapping,
            // bin 331A04, which is the from-slot 331A04.A of the dispatched move.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'  >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                        "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // After the lift the job stays at count 1 with both positions. Only the set below
                // closes it.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);


            }

            // Set with action 'Set', blank PPOS, TKPS 1 and CHID 724. Latitude 128.3352 matches
            // the second mapping, bin 303A16. The checks expect the job list to drop to zero while
            // the move becomes CARRY_UNDERWAY on the truck.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set'>" +
                    "    <position PPOS='' TKPS='1' CHID='724' JPOS='CTR' >" +
                    "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                    "           Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";

                // The crane returns to FORM_JOB_LIST because its part of the move ends when the
                // container is on the truck.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                // The work instruction is looked up by key rather than by container, so the move
                // stage is read from the same instruction the move was staged under.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // CARRY_UNDERWAY, not complete: putting the container on truck 724 hands the move
                // to the truck, which still has to carry it to 303A16.A.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                // The set must notify the truck with the laden-to-destination state, even though
                // the truck never received a dispatch in this test.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(truck);
                // Crane IDLE and truck TO_ROW_TO_DROP_CNTR together show that the set handed the
                // job from one CHE to the other.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());

            }

            // Setup shared by the geodetic tests. Dispatch mode is stored as a long ordinal of
            // PowDispatchMode, so reordering that enum would change the value written.
            private void prepareData(IEcn4Context inContext) {
                // Assign the CHE to the UNASSIGNED pool and set the UNASSIGNED point of work to manual dispatch
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);

                // The pool link is set to the pool's key, not the Pool object.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // Creates a CHE zone in the context before the move is staged below.
                DomainModelTestUtil.createNewCheZone(inContext);


                // Stages TEST0000001 from 331A04.A to 303A16.A under work instruction 1. These are
                // the slots whose bin prefixes the geodetic mappings use.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1,  "303A16.A", inContext);

                // Gives work instruction 1 prioritization value 'D' after the move is staged, so
                // the value applies to the staged instruction.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();

    }

    /**
     * NO_SLOT actions on an RMG with no job selected. After a normal dispatch and place, the crane
     * sends a NO_SLOT lift, is asked to confirm the container, confirms TEST0000001, and then a
     * NO_SLOT drop asks it to confirm the truck.
     */
    @Test
    public void testRMGGeodeticNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                // Resolved to the outer two-argument prepareTruck, because this anonymous class
                // declares none.
                prepareTruck(context, "724");
                // The local version dispatches work instruction 1 directly through
                // DispatcherDelegate. It checks forms with XPaths instead of full messages.
                assertReceiveJobOn724(context);
                assertDrive724EmptyToRow(context);
                // This anonymous class declares its own prepareRMG, so the outer two-argument
                // prepareRMG cannot be called by its simple name anywhere in this class.
                prepareRMG(context);
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                assertDriveLadenToRow(context);
                // Runs after the crane has already placed the container and the truck reached its
                // destination. The crane is back on its job list with nothing selected when it
                // sends the NO_SLOT lift.
                assertNoLiftSlot(context);
                assertConfirmContainer(context);
                assertNoSlotDropOnTruck(context);
            }

            // Local pick that only checks the FORM_DISPATCH reply, unlike the outer version, which
            // also checks TKPS.
            private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Same RMG setup as the outer prepareRMG, but it uses the local login and availability
            // messages and a job list check that skips the 2609 follow-up.
            private void prepareRMG(
                    @NotNull final IEcn4Context inContext) throws Exception {

                // turn the crane to be in RMG kind
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);

                loginRMG(inContext);
                assertBecomeAvailable(inContext);
                joblistRMG(inContext);
            }

            private void joblistRMG(
                    @NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void loginRMG(
                    @NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(
                    @NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // NO_SLOT lift with action L from FORM_JOB_LIST, with no container named. Since no job
            // is selected, the reply must be FORM_CONFIRM_CONTAINER with a prompt to confirm the
            // container to be lifted.
            private void assertNoLiftSlot(
                    @NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR' >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                        "           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }

            // Confirms TEST0000001 at JPOS CTR from FORM_CONFIRM_CONTAINER. The crane moves to
            // FORM_DISPATCH_LIFTED with text "Lifted TEST0000001" and one work item.
            private void assertConfirmContainer(
                    @NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()=\"Lifted TEST0000001\"]", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);
            }

            // NO_SLOT drop with action D and no truck named. The reply must be FORM_CONFIRM_TRUCK,
            // so the crane is asked which truck it is placing onto.
            private void assertNoSlotDropOnTruck(
                    @NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR' >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                        "           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
            }

            // Dispatches directly instead of through a message. The third argument is null, and
            // only work instruction 1 is given, which matches work count='1' below.
            private void assertReceiveJobOn724(
                    @NotNull final IEcn4Context inContext) throws Exception {
                // dispatch the work instruction to truck 724 directly
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1), null);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@moveStage='PLANNED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Arrival at 303A01.A. The XPath here starts with //message, which also matches the
            // root element that other helpers address with /message.
            private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='303A01.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@moveStage='PLANNED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // NO_SLOT place onto 724 for the single container. Besides the broadcast, the truck's
            // re-requested form must itself have root formId FORM_TRUCK_LADEN_TO_DEST.
            private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@moveStage='CARRY_UNDERWAY']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Laden arrival at area 331A. The expected AT_ROW_TO_DROP_CNTR holds because the truck
            // carries only this one container.
            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//work[@moveStage='CARRY_UNDERWAY']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                // No more containers to drop only one container to be dropped should be AT_ROW
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();

    }

    /**
     * Same geodetic NO_SLOT set as testRMGGeodeticJobListNoSlotSetWorkFlow, but truck 724 is moved
     * to pool K31 while crane 720 stays in UNASSIGNED. The assertions expect the same handover
     * outcome anyway.
     */
    @Test
    public void testRMGGeodeticJobListNoSlotSetTruckInDifferentPoolWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                // Truck setup logs 724 in with pool UNASSIGNED. The pool update below runs after
                // that, so it replaces the pool chosen at login.
                prepareTruck(context, "724");

                // move truck 724 into pool K31
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), context);
                assertNotNull(pool);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, context);
                assertNotNull(truck);
                // Sets the truck's POOL field to K31's key directly on the domain object, without
                // sending any message to the truck.
                DomainModelTestUtil.update(truck, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // log in CHE
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);

                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'  >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                        "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
            }

            // Set with CHID 724 and TKPS 1 at the 303A16 coordinates. The expected result is the
            // same as in the same-pool test: empty crane job list, CARRY_UNDERWAY move, and the
            // truck notified and in TO_ROW_TO_DROP_CNTR.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set'>" +
                    "    <position PPOS='' TKPS='1' CHID='724' JPOS='CTR'  >" +
                    "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                    "           Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(truck);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                // Assign the CHE to the UNASSIGNED pool and set the UNASSIGNED point of work to manual dispatch
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

            }

        };
        template.initAndExecute();

    }

    /**
     * The truck is dispatched work instruction 1 first, and only then does the crane work. The set
     * message names neither CHID nor a registered coordinate, but the truck is still expected to
     * receive the container.
     */
    @Test
    public void testRMGGeodeticJobListNoSlotConfirmTruckWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs before prepareTruck here, so the UNASSIGNED point of work is
                // already in manual mode when the truck's job form is built.
                prepareData(context);
                prepareTruck(context, "724");
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                // Dispatch to the truck happens before the crane logs in. When the crane later
                // reaches the job, work instruction 1 is already assigned to 724.
                assertReceiveJobOnTruck724(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);

            }

            private void assertReceiveJobOnTruck724(@NotNull final IEcn4Context inContext) throws Exception {
                // assert the JobNotification is being pushed and also the same can be requested again with the same result
                String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Same push versus re-request comparison as the outer assertReceiveJobOn724,
                // against the expected bodies built above.
                assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
                        outputMsgPush,
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        outputMsgPing, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // log in CHE
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);

                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'  >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                        "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
            }

            // Set with blank PPOS and TKPS 1 but no CHID. Latitude 119.2729 and Longitude 44.1299
            // match neither mapping registered by prepareGeodeticData, so no bin is found from
            // them. The truck that already holds the job is expected to end up laden.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set'>" +
                    "    <position PPOS='' TKPS='1' JPOS='CTR'  >" +
                    "      <geodeticData  Latitude='119.2729' Longitude='44.1299'" +
                    "           Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";

                // The job list total count is not checked here, unlike the other geodetic set
                // tests. Only the reply form and the states below are asserted.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                // The truck must be notified even though the set named no truck, because the job
                // was dispatched to 724 in assertReceiveJobOnTruck724.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(truck);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                // Assign the CHE to the UNASSIGNED pool and set the UNASSIGNED point of work to manual dispatch
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();

    }

    /**
     * Same geodetic set as testRMGGeodeticJobListNoSlotSetWorkFlow, with prepareTruck run before
     * the RMG setup. The drop step asserts no broadcast to the truck, only the final job-step
     * states.
     */
    @Test
    public void testRMGGeodeticJobListNoSlotSetNotWorkingWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)  {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareTruck(context, "724");
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // log in CHE
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"+
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                assertNotNull(container);

                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg ="<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'  >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                        "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
            }

            // Matches the first geodetic set (CHID 724, TKPS 1, 303A16 coordinates). Afterwards it
            // checks the empty job list, CARRY_UNDERWAY, crane IDLE and truck TO_ROW_TO_DROP_CNTR.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set'>" +
                    "    <position PPOS='' TKPS='1' CHID='724' JPOS='CTR'  >" +
                    "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                    "           Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);

                // check the CHE state
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(truck);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                // Assign the CHE to the UNASSIGNED pool and set the UNASSIGNED point of work to manual dispatch
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();

    }

    /**
     * Registers two mappings in the context's geodetic messenger. They differ only in latitude:
     * 128.3342 maps to bin 331A04 and 128.3352 to bin 303A16, each with Longitude 48.1234, Height
     * 260, Heading 245.5 and the "Wheeled" argument. A 2635 message must use these exact
     * coordinate strings for a blank PPOS to resolve to a bin.
     */
    private static void prepareGeodeticData(@NotNull final IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // The bin names are the slot names without the ".A" suffix, so 331A04 corresponds to the
        // staged from-slot 331A04.A.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331A04", "Wheeled", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Wheeled", false);

    }

    /**
     * Instance fields shared by every anonymous template through the outer instance. TEST0000001
     * and TEST0000002 are the moved containers; TEST0000003 becomes the chassis in the
     * two-container tests.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Work instruction key holders looked up by fixed keys. Holders 1 and 2 go with the two
     * container moves, and holder 3 has its container gkey set to 0 in the two-container tests.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    /**
     * Natural key of CHE 720, used only by the prepareData helpers to put the crane in pool
     * UNASSIGNED.
     */
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

}
