/*
 * Drives container-terminal truck and rail-mounted-gantry (RMG) workflows end to end through XML
 * RDT command messages and Bento requests. It then checks three things: the form ids in replies
 * and broadcasts, the job-step state on each Che domain object, and the twin fetch/carry/put flags
 * on work executions. Each test wraps its steps in a CacheTemplate whose execute method runs setup
 * first, then a fixed sequence in which every step relies on the truck and crane states left by
 * the one before. The steps share the final key fields at the bottom of the class, which name the
 * containers, work instructions, trucks, crane and work queue. Several anonymous templates declare
 * private helpers with the same names as outer ones. Inside such a template those local versions
 * win, so a call there can pick or place a different container than the outer helper would.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowTwinPlaceUnitXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    // Single truck 724 receives one yard job and gets its first box from RMG 720. RMG 720 then
    // loads a second box, TEST0000004, into the AFT slot. The truck must still show it is heading
    // to the drop row with a load.
    @Test
    public void testSingleDispatchPlace2Containers() {
        // The overridden execute method is the whole test body; initAndExecute at the end runs it
        // against a fresh DEFAULT cache configuration.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Creates the four yard moves the later steps depend on, including the extra
                // TEST0000004 instruction with gkey 9998.
                prepareWorkInstructions(context);
                // Truck 725 is logged in and made available even though this test only dispatches
                // to 724, so the system has two idle trucks to choose from.
                prepareTrucks(context, "724", "725");
                // Dispatches only work instruction 2 (TEST0000002) to 724 and leaves it in
                // TO_ROW_TO_COLLECT_CNTR, the state the drive step below requires.
                assertReceiveSingleJobOn724(context);
                assertDrive724EmptyToRow(context);
                // No local prepareRMGs exists in this template, so the outer one runs and brings
                // both 720 and 721 to the job list form.
                prepareRMGs(context);
                pickLiftJobOnRmgChe720(context);
                // Uses the outer pick and place helpers, so TEST0000002 goes into the FWD slot of
                // 724 before the second box is loaded.
                placeContainerOn724(context, "724", "E.MAIN:724...");
                // Must run after the first place, because the second place checks that 724 is
                // still TO_ROW_TO_DROP_CNTR with both slots in use.
                pick2ndLiftJobOnRmgChe720(context);
                place2ndContainerOn724(context);
            }

            // Has RMG 720 pick TEST0000004 from its job list. The first reply must switch the RMG
            // to FORM_DISPATCH, and a follow-up CHID-only query must report No Error.
            private void pick2ndLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000004'/>" +
                                "  </che>" +
                                "</message>";

                // A reply with any other formId fails here, which would mean the RMG did not
                // accept the pick.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // The follow-up query on 720 confirms the pick left no error message on the
                // device.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Has RMG 720 put TEST0000004 onto 724 at JPOS AFT. Then 720 must return to its job
            // list, and truck 724 must be pushed and report FORM_TRUCK_LADEN_TO_DEST.
            private void place2ndContainerOn724(IEcn4Context inContext) throws Exception {
                // PPOS NO_SLOT plus CHID 724 tells the handler the drop target is the truck rather
                // than a yard slot. AFT pairs this box with the FWD one already placed.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000004'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='AFT' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // After a place, the RMG is expected back on FORM_JOB_LIST, ready for its next
                // pick.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);

                // Asserts the truck was notified asynchronously, before the truck itself sends any
                // query.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // Re-reads 724 from the cache after the message flow, so the state check sees what
                // the handlers wrote rather than a stale object.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }
        };
        // Runs setup and execute; any assertion failure or exception inside execute fails the
        // TestNG method.
        template.initAndExecute();
    }

    /**
     * 2x20.0 truck with 1 40 container
     */
    @Test
    public void testTwinTruckSwapPlace40on2x20WorkFlow() {
        // Container 1 becomes 40 ft (40DR) and goes to truck 725, while 724 gets the two 20 ft
        // jobs 2 and 4. RMG 720 then lifts container 1 and places it FWD on 724. Truck 724 must
        // end laden to its destination, and 725 must be reported empty at its origin row.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareWorkInstructions(context);
                //get first wi container and update equipmentType
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                assertNotNull(container);
                // Changes the equipment type before any dispatch, so the job pushed to 725 carries
                // LNTH 40 and EQTP 40DR.
                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE,
                                (Object) "40DR"), context);

                prepareTrucks(context, "724", "725");
                // The outer helper dispatches work instructions 2 and 4 together, giving 724 a
                // work list of two 20 ft jobs.
                assertReceiveJobOn724(context);
                // The local 40 ft variant below is used, dispatching work instruction 1 to 725.
                assertReceive40JobOn725(context);
                assertDrive724EmptyToRow(context);
                assertDrive725EmptyToRow(context);
                // Resolves to the local prepareRMGs of this template. It repeats the outer setup
                // but calls the local joblistRMG with the context first.
                prepareRMGs(context);
                // The local pickLiftJobOnRmgChe720 picks TEST0000001, the 40 ft box, not the
                // TEST0000002 that the outer helper picks.
                pickLiftJobOnRmgChe720(context);
                place40ContainerOn724(context);
            }

            // Dispatches work instruction 1 to truck 725. The message pushed to 725 and the reply
            // to a later CHID-only query must match the two expected documents, and 725 must end
            // in TO_ROW_TO_COLLECT_CNTR.
            private void assertReceive40JobOn725(IEcn4Context inContext) throws Exception {
                // Expected unsolicited push: ack N with MSID -2, one planned single job for
                // TEST0000001 from 303A01.A to 331A01.A at JPOS CTR.
                String outputMsgPush =
                        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-2'>  " +
                                "<che CHID='725' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                                "        <container EQID='TEST0000001' LNTH='40' QWGT='30000' MNRS='' QCAT='E' EQTP='40DR' HGHT='2590' LOPR='MSK' TRKC=''" +
                                "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                                "       <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                                "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                                "      </job>" +
                                "    </work>" +
                                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                "  </che>" +
                                "</message>";
                // Expected reply to the follow-up query on 725. Apart from whitespace, it differs
                // from the push only in ack Y and MSID 8.
                String outputMsgPing =
                        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>  " +
                                "<che CHID='725' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK'  CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                                "        <container EQID='TEST0000001' LNTH='40' QWGT='30000' MNRS='' QCAT='E' EQTP='40DR' HGHT='2590' LOPR='MSK' TRKC=''" +
                                " ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                                "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                                "      </job>" +
                                "    </work>" +
                                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                "  </che>" +
                                "</message>";

                // Passes the helper the truck key, the work instructions to dispatch, the expected
                // pushed form, the follow-up request and its expected reply.
                assertFormAfterDispatch(
                        CHE_725_NK,
                        Arrays.asList(_workInstructionKeyHolder1),
                        outputMsgPush,
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        outputMsgPing, inContext);

                // Confirms dispatch moved 725 into the collect-at-row step before it is told to
                // drive.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Reports 725 arrived at 303A01.A, the from position of its job. The truck must show
            // FORM_TRUCK_EMPTY_AT_ORIGIN and enter AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive725EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='725' action='B'>" +
                                "    <position PPOS='303A01.A'/>" +
                                "  </che>" +
                                "</message>";

                // The request carries formId FORM_TRUCK_EMPTY_TO_ORIGIN, the form 725 was left on
                // by dispatch. The reply must advance it to the at-origin form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='725'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // For RMGs 720 and 721, forces kind RMG and mode REQUIRE_HANDLER and clears their
            // point of work, then logs in, makes available and opens the job list in that order.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[] {"720", "721"};

                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    // Enum ordinals are written as long values into the named Che fields; any
                    // reorder of CheKind or CheOperatingMode changes what is stored.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing both the point-of-work reference and id leaves the crane unattached
                    // before it logs in.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);
                    // Login must precede availability, and availability must precede the job list
                    // request; each message assumes the form the previous one produced.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                    joblistRMG(inContext, liftChe.getShortName());
                }
            }

            // Sends a job-list request from FORM_IDLE for the given crane, with the context first.
            // The reply must be FORM_JOB_LIST.
            private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // Overrides the outer helper within this template only: 720 picks TEST0000001, the box
            // dispatched to 725.
            private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // 40 container on one 2x20.0
            private void place40ContainerOn724(IEcn4Context inContext) throws Exception {
                // TEST0000001 is put on 724 at JPOS FWD with PPOS NO_SLOT, although it was
                // dispatched to 725. The assertions below expect 724 to take the load and 725 to
                // be reported still empty.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // The RMG must return to its job list after placing.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);

                // 724 must be pushed the laden-to-destination form, since it now holds the box.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                // A second query to 724 checks the form carries no error message.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                // 725 must be told by broadcast that it is empty at its origin after its box went
                // to the other truck.
                assertBroadcastMessageReceived(CHE_725_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);

                // 725 stays waiting at the row to collect, not idle and not laden.
                Che dispatchedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(dispatchedChe);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, dispatchedChe.getCheECState().getJobStepStateEnum());

            }

        };
        // Executes the 40 ft swap flow defined above.
        template.initAndExecute();
    }

    /**
     * 2x20.0 truck with 20 and 40 container
     */
    @Test
    public void testTwinTruckSwapPlace20of2x20on40WorkFlow() {
        // Uses the same setup as the 40 ft swap: 40 ft job to 725, 20 ft jobs to 724, both trucks
        // at their rows. RMG 720 then lifts 20 ft TEST0000002 and places it FWD on 725. Both
        // trucks must end empty at origin and AT_ROW_TO_COLLECT_CNTR.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareWorkInstructions(context);
                //get first wi container and update equipmentType
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                assertNotNull(container);
                // Container 1 becomes 40DR here too, so 725 is dispatched a 40 ft job while the
                // box actually placed on it is 20 ft.
                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE,
                                (Object) "40DR"), context);

                prepareTrucks(context, "724", "725");
                assertReceiveJobOn724(context);
                // Local duplicate of the 40 ft dispatch to 725, with identical expected messages.
                assertReceive40JobOn725(context);
                assertDrive724EmptyToRow(context);
                assertDrive725EmptyToRow(context);
                prepareRMGs(context);
                // The local pickLiftJobOnRmgChe720 of this template picks TEST0000002, the first
                // 20 ft job of 724.
                pickLiftJobOnRmgChe720(context);
                // Places that 20 ft box on 725 and checks that neither truck becomes laden.
                place20ContainerOn725(context);
            }

            // Same expectations as the 40 ft dispatch helper in the previous test: work
            // instruction 1 goes to 725, which ends TO_ROW_TO_COLLECT_CNTR.
            private void assertReceive40JobOn725(IEcn4Context inContext) throws Exception {
                String outputMsgPush =
                        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-2'>  " +
                                "<che CHID='725' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                                "        <container EQID='TEST0000001' LNTH='40' QWGT='30000' MNRS='' QCAT='E' EQTP='40DR' HGHT='2590' LOPR='MSK' TRKC=''" +
                                "              ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                                "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                                "      </job>" +
                                "    </work>" +
                                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                "  </che>" +
                                "</message>";
                String outputMsgPing =
                        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>  " +
                                "<che CHID='725' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                                "        <container EQID='TEST0000001' LNTH='40' QWGT='30000' MNRS='' QCAT='E' EQTP='40DR' HGHT='2590' LOPR='MSK' TRKC=''" +
                                "              ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                                "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                                "      </job>" +
                                "    </work>" +
                                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                "  </che>" +
                                "</message>";

                // The push and reply expected here are identical in content to those of the
                // previous test, so a change to the 725 job layout must be made in both.
                assertFormAfterDispatch(
                        CHE_725_NK,
                        Arrays.asList(_workInstructionKeyHolder1),
                        outputMsgPush,
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        outputMsgPing, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Local copy of the 725 drive step: arrives at 303A01.A and must land on
            // FORM_TRUCK_EMPTY_AT_ORIGIN with AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive725EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='725' action='B'>" +
                                "    <position PPOS='303A01.A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='725'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // Local copy of the RMG setup for 720 and 721; it calls the local joblistRMG below.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[] {"720", "721"};

                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                    joblistRMG(inContext, liftChe.getShortName());
                }
            }

            private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // Same container as the outer helper, but declared locally, so edits to the outer one
            // do not affect this test.
            private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // 20 container placed on truck 725
            private void place20ContainerOn725(IEcn4Context inContext) throws Exception {
                // TEST0000002, a 20 ft box dispatched to 724, is placed at JPOS FWD on truck 725,
                // which holds the 40 ft job.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='725' JPOS='FWD'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);

                // After the place, 725 must be re-sent its empty-at-origin form rather than a
                // laden form.
                assertBroadcastMessageReceived(CHE_725_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='725'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);

                // 724 also remains waiting at its row to collect.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // 724 gets its own empty-at-origin broadcast, and its forms are then queried
                // twice: once for the form id and once for the absence of errors.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // Final check that 725 never left the collect-at-row step.
                Che dispatchedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(dispatchedChe);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, dispatchedChe.getCheECState().getJobStepStateEnum());

            }

        };
        // Executes the 20-on-40 swap flow defined above.
        template.initAndExecute();
    }

    // enabled = false makes TestNG skip this method. It covers twin vessel discharge onto 724 with
    // hazards on container 1, a single RMG lift and a single drop.
    @Test(enabled = false)
    public void notAtestVesselTwinnedDischargeContainersNotToValidateYardTwinDispatch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                {
                    // Creates containers 3 and 4 with gkeys 4 and 5 at the given yard slots before
                    // they are turned into chassis.
                    WorkFlowTestUtil.createNewContainer(context, 4l, _containerNaturalKey3, "331A10.A");
                    WorkFlowTestUtil.createNewContainer(context, 5l, _containerNaturalKey4, "303A15.A");
                }

                {
                    // Containers 3 and 4 become chassis so the Bento discharge can name them as
                    // eventChassis.
                    prepareChassis("TEST0000003", context);
                    prepareChassis("TEST0000004", context);
                    // Sets crane K31 to optimized dispatch and ties its work shift and the
                    // yard-Admin queue together before discharge work is prepared.
                    prepareCrane(context, POW_K31_NK);
                    Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                    assertNotNull(container);
                    // Puts a single hazard code on container 1 through the local setHazards.
                    setHazards(context, container, "hazard1");
                }

                {
                    // Moves containers 1 and 2 onto the vessel, twins their work instructions and
                    // marks them discharge moves; dispatch below depends on this.
                    prepareTwinVesselDischarge(context);
                    prepareTrucks(context, "724");
                    prepareRMGs(context);
                    // Dispatches both twin instructions to 724 in one call.
                    assertReceiveTwinJobOnITV(CheNaturalKey.get("724"), context);
                    assertDriveEmptyToQuay(context, "724");
                    // Reports the crane put both boxes, with chassis 3 and 4, onto 724.
                    assertBentoDischarge(context);

                    // 724 must reach the laden-to-destination form after the discharge event.
                    assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);
                    assertArriveAtDestination(context, "724");
                    // Only TEST0000001 is lifted, at FWD.
                    assertRMGSingleLift720(context);
                    // Drops TEST0000001 at 331A10.A and expects 724 still laden.
                    completeMove(context);
                }
            }

            // Builds a one-entry map from HAZARDS to a single-element list and applies it to the
            // container.
            private void setHazards(@NotNull IEcn4Context inContext, @NotNull Container inContainer, @NotNull String inHazards) {
                Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
                updateValue.put(ContainerArgoBizMetafield.HAZARDS, Arrays.asList(inHazards));
                DomainModelTestUtil.update(inContainer, updateValue, inContext);
            }
        };
        template.initAndExecute();

    }

    // Truck 724 is loaded with TEST0000002 and arrives at its destination. Work instruction 2 is
    // then force-lifted onto 725. 724 must fall back to idle and 725 must become laden, heading to
    // the drop row.
    @Test
    public void testForceJobLadeninTruck() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareWorkInstructions(context);
                prepareTrucks(context, "724", "725");
                assertReceiveSingleJobOn724(context);
                assertDrive724EmptyToRow(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720(context);
                // Leaves 724 laden and TO_ROW_TO_DROP_CNTR, the state the force lift moves away
                // from it.
                placeContainerOn724(context, "724", "E.MAIN:724...");
                // 724 reaches FORM_TRUCK_LADEN_AT_DEST before the force lift, so the lift moves a
                // job from a truck already at its destination.
                assertArriveAtDestination(context, "724");

                // Issues the Bento force lift of work instruction 2 to 725 and requires a
                // successful ForceLiftResponse.
                forceLiftTruck725(context);


                // The state context for 724 is fetched once and then polled, because the state
                // change after the force lift is not assumed to be complete when the request
                // returns.
                IStateContext stateContext1 = XmlRdtHelper.getStateContext(CHE_724_NK, context);
                // Polls until 724 reports FORM_IDLE, using the timing arguments 500 and 5000.
                Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        StateId stateId = stateContext1.getCurrentState();
                        return StateId.get("FORM_IDLE").equals(stateId);
                    }
                }, 500, 5000);

                // Same wait for 725, this time for FORM_TRUCK_LADEN_TO_DEST.
                IStateContext stateContext2 = XmlRdtHelper.getStateContext(CHE_725_NK, context);
                Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        StateId stateId = stateContext2.getCurrentState();
                        return StateId.get("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
                    }
                }, 500, 5000);

                // Although the state context waits for FORM_IDLE, the query reply to 724 must
                // carry formId FORM_TRUCK_IDLE, with job step IDLE.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_IDLE']", context);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, context);
                assertNotNull(che1);
                assertEquals(JobStepStatus.IDLE, che1.getCheECState().getJobStepStateEnum());


                // 725 must show the laden form and be TO_ROW_TO_DROP_CNTR, as if it had been
                // loaded by the RMG.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='725'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", context);
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, context);
                assertNotNull(che2);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che2.getCheECState().getJobStepStateEnum());
            }

            // Force lift of the second work instruction onto che 725
            private void forceLiftTruck725(IEcn4Context inContext) {
                // The request names the target truck twice: by natural key string and as a short
                // id.
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", "725");
                requestNode.addShort("cheId", (short) 725);
                // The work instruction is identified by the key holder's string form, so the lift
                // moves the TEST0000002 job.
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder2.toString());
                requestNode.addString("position", "FWD");

                // Process request
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                // Wraps the node in an envelope and processes it synchronously; the response node
                // is read straight from the result.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                // A wrong response name fails before the success check, so an error reply of
                // another type is caught here.
                assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

        };
        template.initAndExecute();
    }

    // Runs a full twin vessel discharge onto truck 724, with chassis and explicit twin yard
    // instructions, then a twin RMG lift and a twin drop. Both work instructions must end with
    // twin fetch, carry and put all true.
    @Test
    public void testVesselYardTwinnedContainersDischargeTruckTwinFlagValidation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                {
                    // The IfNotExist variant reuses containers 3 and 4 when they are already in
                    // the cache.
                    WorkFlowTestUtil.createNewContainerIfNotExist(context, 13043014L, _containerNaturalKey3, "331A10.A");
                    WorkFlowTestUtil.createNewContainerIfNotExist(context, 5l, _containerNaturalKey4, "303A15.A");
                }

                {
                    // Chassis must exist before the discharge event names them.
                    prepareChassis("TEST0000003", context);
                    prepareChassis("TEST0000004", context);
                    // Pairs work instructions 1 and 2 as twins with yard destinations 331A10.A and
                    // 332A10.A, the slots completeDischargeMove later drops into.
                    WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "331A10.A",
                            _workInstructionKeyHolder2, "332A10.A", context);
                    prepareCrane(context, POW_K31_NK);
                    prepareTwinVesselDischarge(context);
                    prepareTrucks(context, "724");
                    prepareRMGs(context);
                    // Dispatches the twin pair to 724 and expects TO_SHIP_TO_COLLECT_CNTR, unlike
                    // the yard jobs, which start in TO_ROW_TO_COLLECT_CNTR.
                    assertReceiveTwinJobOnITV(CheNaturalKey.get("724"), context);
                    assertDriveEmptyToQuay(context, "724");
                    // The discharge event places both boxes on 724 with chassis 3 and 4.
                    assertBentoDischarge(context);
                    // The state context is captured as final so the anonymous event check can read
                    // it.
                    final IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_724_NK, context);
                    // Polls 724 until it reaches FORM_TRUCK_LADEN_TO_DEST, with the longer 30000
                    // argument used in the discharge tests.
                    Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            StateId stateId = stateContext.getCurrentState();
                            return StateId.get("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
                        }
                    }, 500, 30000);
                    assertArriveAtDestination(context, "724");
                    // RMG 720 lifts both boxes in one message, TEST0000001 at FWD and TEST0000002
                    // at AFT.
                    assertRMGLift720(context);
                    // Drops both boxes in one message; 724 must go idle and record 331A10.A as its
                    // last yard position.
                    completeDischargeMove(context);
                    // Checks the twin flags on both work instructions after the whole cycle.
                    validateTwinFetchCarryPutFlags(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                }
            }

            // For each work instruction key, loads the instruction and requires twin fetch, carry
            // and put to be true on its work execution.
            private void validateTwinFetchCarryPutFlags(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolders) {
                for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWorkInstructionKeyHolders) {
                    WorkInstruction workInstruction = getDomainObjectByKey(
                            WorkInstruction.class, workInstructionKeyHolder.getKey(), inContext);
                    assertNotNull(workInstruction);
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    // A null work execution here would throw a NullPointerException rather than
                    // fail the assertion cleanly.
                    assertTrue(workExecution.getTwinExecutedFetch());
                    assertTrue(workExecution.getTwinExecutedCarry());
                    assertTrue(workExecution.getTwinExecutedPut());

                }
            }
        };
        template.initAndExecute();
    }

    // Same twin discharge flow as the vessel-yard test, except the work instructions are not
    // explicitly paired for the yard. All three twin flags must still end true.
    @Test
    public void testVesselTwinnedContainersDischargeTruckTwinFlagValidation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                {
                    // Container 3 uses the IfNotExist variant, while container 4 is created
                    // unconditionally at 303A15.A.
                    WorkFlowTestUtil.createNewContainerIfNotExist(context, 13043014L, _containerNaturalKey3, "331A10.A");
                    WorkFlowTestUtil.createNewContainer(context, 5l, _containerNaturalKey4, "303A15.A");
                }

                {
                    prepareChassis("TEST0000003", context);
                    prepareChassis("TEST0000004", context);
                    prepareCrane(context, POW_K31_NK);
                    prepareTwinVesselDischarge(context);
                    prepareTrucks(context, "724");
                    prepareRMGs(context);
                    assertReceiveTwinJobOnITV(CheNaturalKey.get("724"), context);
                    assertDriveEmptyToQuay(context, "724");
                    assertBentoDischarge(context);
                    final IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_724_NK, context);
                    Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            StateId stateId = stateContext.getCurrentState();
                            return StateId.get("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
                        }
                    }, 500, 30000);
                    assertArriveAtDestination(context, "724");
                    assertRMGLift720(context);
                    completeDischargeMove(context);
                    // Despite its name, the local validator checks fetch, carry and put.
                    validateTwinFetchFlag(context, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                }
            }

            // Loads each listed work instruction and asserts all three twin-executed flags are
            // true.
            private void validateTwinFetchFlag(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolders) {
                for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWorkInstructionKeyHolders) {
                    WorkInstruction workInstruction = getDomainObjectByKey(
                            WorkInstruction.class, workInstructionKeyHolder.getKey(), inContext);
                    assertNotNull(workInstruction);
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    assertTrue(workExecution.getTwinExecutedFetch());
                    assertTrue(workExecution.getTwinExecutedCarry());
                    assertTrue(workExecution.getTwinExecutedPut());

                }
            }
        };
        template.initAndExecute();
    }


    // The twin pair is dispatched one instruction per truck: 1 to 724, 2 to 725. Each box is
    // discharged separately, then each is lifted and dropped singly. Only the fetch must count as
    // twin; carry and put must not.
    public void testVesselTwinnedContainersCarry2TrucksTwinCarryFlagValidation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                {
                    prepareCrane(context, POW_K31_NK);
                    prepareTwinVesselDischarge(context);
                    prepareTrucks(context, "724", "725");
                    prepareRMGs(context);
                    // Separate dispatch calls give each truck a single job, so the carry happens
                    // on two trucks.
                    assertReceiveJobOnITV(context, CHE_724_NK, _workInstructionKeyHolder1);
                    assertReceiveJobOnITV(context, CHE_725_NK, _workInstructionKeyHolder2);
                    assertDriveEmptyToQuay(context, "724");
                    assertDriveEmptyToQuay(context, "725");

                    // Discharges only container 1 onto 724; the wait below must finish before
                    // container 2 is discharged onto 725.
                    assertBentoDischargeOnTruck(context, _containerNaturalKey1.toString(), "724");
                    final IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_724_NK, context);
                    Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            StateId stateId = stateContext.getCurrentState();
                            return StateId.get("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
                        }
                    }, 500, 30000);
                    // Container 2 is discharged onto 725 after 724 is already laden.
                    assertBentoDischargeOnTruck(context, _containerNaturalKey2.toString(), "725");
                    final IStateContext stateContext1 = XmlRdtHelper.getStateContext(CHE_725_NK, context);
                    Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            StateId stateId = stateContext1.getCurrentState();
                            return StateId.get("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
                        }
                    }, 500, 30000);
                    assertArriveAtDestination(context, "724");
                    assertArriveAtDestination(context, "725");

                    //RMG twin lift of 2 twin containers of a single wi
                    assertRMGTwinLift(context, _containerNaturalKey1);

                    //RMG split twin container into single and drop
                    completeTwinDischargeMoveAsSingle(context, _containerNaturalKey1, "331A10.A");
                    // The second lift and drop reuse CHID 724 in the drop position, as
                    // completeTwinDischargeMoveAsSingle hard-codes it.
                    assertRMGTwinLift(context, _containerNaturalKey2);
                    completeTwinDischargeMoveAsSingle(context, _containerNaturalKey2, "332A10.A");

                    // Expected flags: twin fetch true, because both came off the vessel as twins;
                    // carry and put false, for two trucks and two drops.
                    validateTwin(context, _fetch, true, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                    validateTwin(context, _carry, false, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                    validateTwin(context, _put, false, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                }
            }

            // Looks up each work instruction and compares one twin flag, chosen by the selector
            // string, with the expected boolean. A selector other than F, C or P matches no case
            // and checks nothing.
            private void validateTwin(IEcn4Context inContext, String inFetchCarryPut, Boolean inAssertTrueOrFalse,
                                      IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolders) {
                for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWorkInstructionKeyHolders) {
                    WorkInstruction workInstruction = getDomainObjectByKey(
                            WorkInstruction.class, workInstructionKeyHolder.getKey(), inContext);
                    assertNotNull(workInstruction);
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    // The switch compares String values, and the field selectors work as case
                    // labels because they are final Strings with constant initializers.
                    switch (inFetchCarryPut) {
                        case _fetch:
                            assertEquals(inAssertTrueOrFalse, workExecution.getTwinExecutedFetch());
                            break;
                        case _carry:
                            assertEquals(inAssertTrueOrFalse, workExecution.getTwinExecutedCarry());
                            break;
                        case _put:
                            assertEquals(inAssertTrueOrFalse, workExecution.getTwinExecutedPut());
                            break;
                    }
                }
            }
        };
        template.initAndExecute();
    }

    // Both twin instructions ride together on 724, but the boxes are dropped one at a time. Twin
    // fetch and carry must be true and twin put false. The truck must end idle, with 332A10.A as
    // its last yard position.
    public void testVesselTwinnedContainersDischargePutSingleTruckTwinFlagValidation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                {
                    prepareCrane(context, POW_K31_NK);
                    prepareTwinVesselDischarge(context);
                    prepareTrucks(context, "724", "725");
                    prepareRMGs(context);
                    // Both work instructions go to 724 in one dispatch, so the carry is a twin
                    // carry.
                    assertReceiveTwinJobOnITV(CheNaturalKey.get("724"), context);
                    assertDriveEmptyToQuay(context, "724");
                    // Discharge event without chassis subjects, listing both boxes on 724.
                    assertBentoTwinDischargeOnTruck(context);
                    final IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_724_NK, context);
                    Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            StateId stateId = stateContext.getCurrentState();
                            return StateId.get("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
                        }
                    }, 500, 30000);
                    assertArriveAtDestination(context, "724");

                    //RMG twin lift of 2 twin containers of a single wi
                    assertRMGTwinLift(context, _containerNaturalKey1);

                    //RMG split twin container into single and drop
                    completeTwinDischargeMoveAsSingle(context, _containerNaturalKey1, "331A10.A");
                    // The second single lift can only follow the first drop; the first drop
                    // reports the RMG back on its job list.
                    assertRMGTwinLift(context, _containerNaturalKey2);

                    completeTwinDischargeMoveAsSingle(context, _containerNaturalKey2, "332A10.A");

                    // Requires the idle broadcast to 724, both boxes in their slots, and last yard
                    // position 332A10.A, the slot of the later single drop.
                    validateCheStatus(context);

                    // Fetch and carry true because the pair moved together up to the truck; put
                    // false because the drops were separate.
                    validateTwin(context, _fetch, true, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                    validateTwin(context, _carry, true, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                    validateTwin(context, _put, false, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
                }
            }

            // Same selector-based flag check as in the two-truck test, declared again in this
            // template.
            private void validateTwin(IEcn4Context inContext, String inFetchCarryPut, Boolean inAssertTrueOrFalse,
                                      IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolders) {
                for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWorkInstructionKeyHolders) {
                    WorkInstruction workInstruction = getDomainObjectByKey(
                            WorkInstruction.class, workInstructionKeyHolder.getKey(), inContext);
                    assertNotNull(workInstruction);
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    switch (inFetchCarryPut) {
                        case _fetch:
                            assertEquals(inAssertTrueOrFalse, workExecution.getTwinExecutedFetch());
                            break;
                        case _carry:
                            assertEquals(inAssertTrueOrFalse, workExecution.getTwinExecutedCarry());
                            break;
                        case _put:
                            assertEquals(inAssertTrueOrFalse, workExecution.getTwinExecutedPut());
                            break;
                    }
                }
            }
        };
        template.initAndExecute();
    }

    // Dispatches work instructions 2 and 4 together to 724 and checks both the pushed and the
    // queried form list two 20 ft jobs. The truck must end in TO_ROW_TO_COLLECT_CNTR.
    private void assertReceiveJobOn724(IEcn4Context inContext) throws Exception {
        // Unsolicited push with ack N and MSID -1: two planned jobs, TEST0000002 from 303A02.A and
        // TEST0000004 from 303A04.A, both to 331A row slots.
        final String outputMsgPush =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>  " +
                        "<che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                        "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
                        "JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                        "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
                        "JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // The reply to the 724 query differs from the push only in ack Y and MSID 8.
        final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>  " +
                        "<che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                        "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
                        "JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                        "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
                        "JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

        // The dispatch order, 2 then 4, matches the job order in both expected messages.
        assertFormAfterDispatch(
                CHE_724_NK,
                Arrays.asList(_workInstructionKeyHolder2, _workInstructionKeyHolder4),
                outputMsgPush,
                "<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                outputMsgPing, inContext);

        // Checks the truck's job step after dispatch rather than only the messages.
        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }


    // For each id, sets kind TRUCK and mode TRUCK, then logs in and makes the truck available. An
    // id with no Che fails the non-null assertion before any message is sent.
    private void prepareTrucks(IEcn4Context inContext, String... inEqids) {
        for (String eqid : inEqids) {
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Kind and mode are set before login so the login and availability handlers see a
            // truck.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // Sends the login message and then the availability message; both only require a
            // non-null reply.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Outer RMG setup for 720 and 721: kind RMG, REQUIRE_HANDLER, no point of work, then login,
    // availability and job list.
    private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = new String[] {"720", "721"};

        for (String eqid : eqids) {
            Che liftChe = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            // Ordinals are stored as long values, matching how prepareTrucks writes its fields.
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            // Both the point-of-work reference and its numeric id are cleared, so the crane logs
            // in unattached.
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0l);
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(inContext, liftChe.getShortName());
            // The outer joblistRMG takes the crane id first, unlike the local copies in the
            // anonymous templates.
            joblistRMG(liftChe.getShortName(), inContext);
        }
    }

    // Logs a crane in with the same message used for trucks.
    private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    // Sends an AVAL A message from FORM_UNAVAILABLE. Only a non-null reply is required, so the
    // resulting form is not checked.
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

        // The reply is parsed into a JDOM Document; null here means no response came back.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    // Sends an AVAL L login from FORM_LOGIN for the given id, into pool UNASSIGNED with login
    // 1234. The expected truck messages carry the same user id.
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

        // Only checks that a reply exists; login failure surfaces later, when form assertions
        // fail.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Same availability message as for cranes, but from FORM_TRUCK_UNAVAILABLE and with TRAL Y on
    // the che element.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg =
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

    // Requests the job list from FORM_IDLE and requires the reply form FORM_JOB_LIST, so the crane
    // is ready to pick.
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    // Prepare 4 containers
    private void prepareWorkInstructions(@NotNull IEcn4Context inContext) {
        {// extra container TEST0000004 at 303A04.A with its own work instruction
            // Creates container position, container, work execution and work instruction all with
            // gkey 9998. The instruction key matches _workInstructionKeyHolder4, so later lookups
            // through that holder reach it.
            Map<MetafieldId, Object> values;
            // The position must exist first, because the container references it through
            // CONTAINER_POSITION_GKEY.
            DomainModelTestUtil.createNewContainerPosition(inContext, 9998L,
                    Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303A04.A"));
            values = new HashMap<MetafieldId, Object>();
            values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
            values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
            DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
            // A work execution with the same gkey is created before the instruction, which then
            // refers to container 9998 through both gkey and pkey.
            DomainModelTestUtil.createNewWorkExecution(inContext, 9998L);
            values = new HashMap<MetafieldId, Object>();
            values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998L);
            values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998L);
            values.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
            values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1D);
            // Sequence 4 and move number 1 are set explicitly on the new instruction.
            DomainModelTestUtil.createNewWorkInstruction(inContext, 9998L, values);
        }

        {
            // Each prepareMove pairs a container, its from slot, a work instruction and its to
            // slot: container n moves from 303A0n.A to 331A0n.A.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", inContext);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", inContext);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", inContext);
            // The fourth move relies on container TEST0000004 and instruction 9998 created above.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "303A04.A", _workInstructionKeyHolder4, "331A04.A", inContext);
        }

    }

    // Readies the given point of work as a discharging crane. Its dispatch mode becomes OPTIMIZE
    // and its point-of-work field its own key. The crane Che with the same name gets vessel
    // TESTVSL, and the first work shift owned by the point of work is started now and linked to
    // the yard-Admin work queue.
    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
        PointOfWork pointOfWork = getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        // The dispatch mode is written as the enum ordinal cast to long.
        DomainModelTestUtil.update(pointOfWork,
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (Object) (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
        DomainModelTestUtil.update(pointOfWork,
                Collections.singletonMap(CheBizMetafield.POW,
                        (Object) pointOfWork.getKey()), inContext);

        // The crane Che is found by reusing the point-of-work name, K31 in these tests, as a Che
        // natural key.
        Che crane = getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);

        // TESTVSL matches the vessel the discharge positions are set to and the DCRR in the
        // expected truck messages.
        DomainModelTestUtil.update(crane, Collections.singletonMap(
                CheBizMetafield.VESSEL_CODE,
                (Object) "TESTVSL"), inContext);

        IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // Reads all work shifts inside a read action; the mapper is captured from the context
        // before the action is built.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };
        // The work queue must exist before any shift is linked to it.
        WorkQueue workQueue = getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
        assertNotNull(workQueue);

        // Runs the read action. throwExceptionIfExists rethrows any failure, so a null result list
        // means no failure occurred.
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();
        // A null or empty shift list leaves the queue without a first related shift.
        if (workShifts != null) {
            for (WorkShift shift : workShifts) {
                // Matches shifts by the key of their owning point of work, not by object identity.
                if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();
                    DomainModelTestUtil.update(shift,
                            Collections.singletonMap(WorkShiftBizMetafield.START_TIME,
                                    (Object) now), inContext);

                    // Sets the shift duration to 3600, right after the start time.
                    DomainModelTestUtil.update(shift,
                            Collections.singletonMap(WorkShiftBizMetafield.DURATION,
                                    (Object) 3600L), inContext);
                    // Makes the matched shift the queue's first related shift.
                    DomainModelTestUtil.update(workQueue,
                            Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
                                    (Object) shift.getKey()), inContext);
                    // Stops at the first matching shift, so other shifts of the same point of work
                    // keep their values.
                    break;
                }
            }
        }
    }

    // Turns work instructions 1 and 2 into a twin vessel discharge. It moves the containers to
    // vessel positions, twins and prioritizes the instructions, sets both positions to vessel
    // TESTVSL, and marks both moves DSCH.
    private void prepareTwinVesselDischarge(IEcn4Context inContext) {
        // Each position update is checked at once with assertContainerPlan, so a failed update
        // stops here rather than at dispatch.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "05082", inContext);
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "05083", inContext);
        assertContainerPlan(_containerNaturalKey2, true, inContext);

        // Pairs instructions 1 and 2 as discharge twins and gives both the same prioritization
        // value D.
        WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolder1, _workInstructionKeyHolder2, 1L, inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

        // The same map is reused for both positions; it holds identical entries each time, so the
        // second put calls change nothing.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        Container fwdContainer = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(fwdContainer);
        ContainerPosition fwdContainerPosition = fwdContainer.getContainerPosition();
        assertNotNull(fwdContainerPosition);
        // Location type V with id TESTVSL puts the forward box on the vessel.
        map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(fwdContainerPosition, map, inContext);

        Container aftContainer = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(aftContainer);
        ContainerPosition aftContainerPosition = aftContainer.getContainerPosition();
        assertNotNull(aftContainerPosition);
        // Repeats the vessel location for the aft box.
        map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(aftContainerPosition, map, inContext);

        Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
        // Both instructions become DSCH moves only after their positions are on the vessel.
        map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map2, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, map2, inContext);
    }

    // Reports the given truck at K31, the crane's position. The reply must be
    // FORM_TRUCK_EMPTY_AT_ORIGIN; unlike the yard drives, no job step is checked.
    private void assertDriveEmptyToQuay(IEcn4Context inContext, String inTruckId) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

    }

    // Builds a vesselDischarge event from crane K31 that puts TEST0000001 and TEST0000002 on truck
    // 724, each on its own chassis. The event processor must answer with a successful response.
    private void assertBentoDischarge(@NotNull IEcn4Context inContext) {
// Create request
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        {
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", "TEST0000001");
            subjectNode.addString("eventChe", "724");
            // Chassis TEST0000003 and TEST0000004 must already be chassis, which prepareChassis
            // ensures.
            subjectNode.addString("eventChassis", "TEST0000003");
            subjectsNode.addChildNode(subjectNode);
        }

        {
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", "TEST0000002");
            subjectNode.addString("eventChe", "724");
            subjectNode.addString("eventChassis", "TEST0000004");
            subjectsNode.addChildNode(subjectNode);
        }
        // Subjects are attached as children of a single eventSubjects node, which is added to the
        // request last.
        requestNode.addChildNode(subjectsNode);

        // Process request
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
        // Processed synchronously; the envelope wraps the request with id 20010.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        // TODO: add more assertions
    }

    // Sends action B at PPOS L27 from FORM_TRUCK_LADEN_TO_DEST and requires the reply
    // FORM_TRUCK_LADEN_AT_DEST for the given truck.
    private void assertArriveAtDestination(IEcn4Context inContext, String inTruckId) throws Exception {
        {
            // Arrive at destination without having driven
            String inputMsg =
                    "<message type='2630' MSID='8' formId='FORM_TRUCK_LADEN_TO_DEST'>" +
                            "  <che CHID='" + inTruckId + "' action='B'>" +
                            "    <position PPOS='L27'/>" +
                            "  </che>" +
                            "</message>";

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        }
    }

    // RMG 720 lifts both discharged boxes from 724 in one message, FWD then AFT. The RMG must
    // switch to FORM_DISPATCH without errors.
    private void assertRMGLift720(@NotNull IEcn4Context inContext) throws Exception {
        {
            // Main platform lift
            String inputMsg =
                    "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                            "  <che CHID='720' action='A'>" +
                            "    <container EQID='TEST0000001' JPOS='FWD'/>" +
                            "    <container EQID='TEST0000002' JPOS='AFT'/>" +
                            "  </che>" +
                            "</message>";

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>",
                    "//displayMsg[contains(.,'No Error')]", inContext);
        }
    }

    // RMG 720 lifts one container, given by its natural key, at JPOS CTR; the key's string form is
    // embedded as EQID.
    private void assertRMGTwinLift(@NotNull IEcn4Context inContext, @NotNull ContainerNaturalKey inContainerKey) throws Exception {
        {
            // Main platform lift
            String inputMsg =
                    "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                            "  <che CHID='720' action='A'>" +
                            "    <container EQID='" + inContainerKey + "' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>",
                    "//displayMsg[contains(.,'No Error')]", inContext);
        }
    }

    // RMG 720 lifts only TEST0000001 at FWD, leaving TEST0000002 on the truck.
    private void assertRMGSingleLift720(@NotNull IEcn4Context inContext) throws Exception {
        {
            // Main platform lift
            String inputMsg =
                    "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                            "  <che CHID='720' action='A'>" +
                            "    <container EQID='TEST0000001' JPOS='FWD'/>" +
                            "  </che>" +
                            "</message>";

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>",
                    "//displayMsg[contains(.,'No Error')]", inContext);
        }
    }

    // Turns a container into a chassis by setting equipment type 40CZ and equipment class C, then
    // requires isChassis to report true.
    private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(
                ContainerArgoBizMetafield.EQUIPMENT_TYPE,
                (Object) "40CZ"), inContext);
        // The character is boxed as Character and cast to Object to fit the map's value type.
        DomainModelTestUtil.update(container, Collections.singletonMap(
                ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                (Object) (Character) 'C'), inContext);
        // Checks the same container object after both updates; a false result means the updates
        // did not reach it.
        assertTrue(container.isChassis());
    }

    // Drops both boxes from 720 in one message, each at its own slot. The RMG returns to its job
    // list and 724 must go idle. Both slots must be recorded, and the truck's last yard position
    // is 331A10.A, the first drop in the message.
    private void completeDischargeMove(@NotNull IEcn4Context inContext) throws Exception {
        {
            // place 20 + 20 at 331A10 and 332A10
            String inputMsg =
                    "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='C'>" +
                            "    <container EQID='TEST0000001'>" +
                            "      <position PPOS='331A10.A' CHID='724' JPOS='FWD'/>" +
                            "    </container>" +
                            "    <container EQID='TEST0000002'>" +
                            "      <position PPOS='332A10.A' CHID='724' JPOS='AFT'/>" +
                            "    </container>" +
                            "  </che>" +
                            "</message>";

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            // Truck 724 must be told it is idle once both boxes are off.
            assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);

            {
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertEquals("331A10.A", container.getContainerPosition().getLocSlot());
            }
            {
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container);
                assertEquals("332A10.A", container.getContainerPosition().getLocSlot());
            }
            {
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                assertNotNull(cheECState);
                // 331A10.A is the slot of the first container in the message, even though the
                // second landed at 332A10.A.
                assertEquals("331A10.A", cheECState.getLastYardPosition());
            }

        }
    }

    // used when after twin RMG twin lift, split into single and drop
    private void completeTwinDischargeMoveAsSingle(@NotNull IEcn4Context inContext, @NotNull ContainerNaturalKey inContainerKey,
                                                   @NotNull String inLocSlot) throws Exception {
        {
            // drop from main platform
            String inputMsg =
                    "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='C'>" +
                            "    <container EQID='" + inContainerKey + "'>" +
                            "      <position PPOS='" + inLocSlot + "' CHID='724' JPOS='CTR'/>" +
                            "    </container>" +
                            "  </che>" +
                            "</message>";

            // Only requires 720 to return to FORM_JOB_LIST; the truck state is checked by the
            // caller.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        }
    }

    // Drops only TEST0000001 at 331A10.A, without a JPOS. 724 must still show
    // laden-to-destination.
    private void completeMove(@NotNull IEcn4Context inContext) throws Exception {
        {
            // place TEST0000001 at 331A10.A
            String inputMsg =
                    "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='C'>" +
                            "    <container EQID='TEST0000001'>" +
                            "      <position PPOS='331A10.A' CHID='724' />" +
                            "    </container>" +
                            "  </che>" +
                            "</message>";

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            // The truck stays laden rather than going idle after this single drop.
            assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            {
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                assertEquals("331A10.A", container.getContainerPosition().getLocSlot());
            }
        }
    }

    // Dispatches work instructions 1 and 2 together to the given truck. It requires a non-null
    // work assignment, a FORM_TRUCK_EMPTY_TO_ORIGIN broadcast and the job step
    // TO_SHIP_TO_COLLECT_CNTR.
    private void assertReceiveTwinJobOnITV(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        { // dispatch both twin work instructions to the truck
            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            // The third dispatch argument is passed as null.
            WorkAssignment itvWorkAssignment = dispatchRequestProcessor.dispatch(
                    inCheNaturalKey, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            assertNotNull(itvWorkAssignment);
            assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            Che che = getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
            assertNotNull(che);
            // The expected step is TO_SHIP_TO_COLLECT_CNTR, which the discharge setup produces,
            // not the TO_ROW_TO_COLLECT_CNTR of yard moves.
            assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        }
    }

    // Same checks as the twin dispatch, but for one work instruction, with the context passed
    // first.
    private void assertReceiveJobOnITV(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) throws Exception {
        { // dispatch a single work instruction to the truck
            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            WorkAssignment itvWorkAssignment = dispatchRequestProcessor.dispatch(
                    inCheNaturalKey, Arrays.asList(inWorkInstructionIKeyHolder), null);
            assertNotNull(itvWorkAssignment);
            assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            Che che = getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        }
    }

    // Dispatches only work instruction 2 to 724. The pushed and queried forms must list the single
    // 20 ft job from 303A02.A to 331A02.A, and the truck must end in TO_ROW_TO_COLLECT_CNTR.
    private void assertReceiveSingleJobOn724(IEcn4Context inContext) throws Exception {
        final String outputMsgPush =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>  " +
                        "<che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                        "          TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                        "          JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

        final String outputMsgPing =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>  " +
                        "<che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
                        "          TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                        "          JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

        // Passes the one-instruction list, matching work count 1 in both expected messages.
        assertFormAfterDispatch(
                CHE_724_NK,
                Arrays.asList(_workInstructionKeyHolder2),
                outputMsgPush,
                "<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                outputMsgPing, inContext);

        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Reports 724 at 303A02.A, the from slot of its TEST0000002 job. It requires
    // FORM_TRUCK_EMPTY_AT_ORIGIN without errors and the step AT_ROW_TO_COLLECT_CNTR.
    private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='303A02.A'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Outer pick helper: RMG 720 selects TEST0000002 from its job list and must reach
    // FORM_DISPATCH without errors.
    private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // Place TEST0000002 in the forward slot of truck 724.
    private void placeContainerOn724(IEcn4Context inContext, String inFromPos, String inFromRefId) throws Exception {
        // Only the container, the truck 724 and JPOS FWD are fixed; the two parameters are not
        // used in the message.
        String inputMsg =
                "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

        // 720 must go back to its job list after the drop on the truck.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        // 724 must be notified that it is laden, and its queried form must match and show no
        // error.
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Same discharge event as assertBentoDischarge, but with no chassis given for either box.
    private void assertBentoTwinDischargeOnTruck(@NotNull IEcn4Context inContext) {
// Create request
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        {
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", "TEST0000001");
            subjectNode.addString("eventChe", "724");
            subjectsNode.addChildNode(subjectNode);
        }

        {
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", "TEST0000002");
            subjectNode.addString("eventChe", "724");
            subjectsNode.addChildNode(subjectNode);
        }
        requestNode.addChildNode(subjectsNode);

        // Process request
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        // TODO: add more assertions
    }

    // Builds a discharge event from K31 with a single subject, placing the given container on the
    // given truck, and requires success.
    private void assertBentoDischargeOnTruck(@NotNull IEcn4Context inContext, @NotNull String inContainerID, @NotNull String inChe) {

// Create request
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        {
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", inContainerID);
            subjectNode.addString("eventChe", inChe);
            subjectsNode.addChildNode(subjectNode);
        }

        requestNode.addChildNode(subjectsNode);

        // Process request
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        // TODO: add more assertions
    }

    // Requires the idle broadcast to 724, both boxes at 331A10.A and 332A10.A, and 332A10.A as the
    // truck's last yard position. That value results when the boxes are dropped one after another.
    private void validateCheStatus(IEcn4Context inContext) {
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);

        {
            Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container);
            assertEquals("331A10.A", container.getContainerPosition().getLocSlot());
        }
        {
            Container container = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container);
            assertEquals("332A10.A", container.getContainerPosition().getLocSlot());
        }
        {
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
            assertNotNull(che);
            CheECState cheECState = che.getCheECState();
            assertNotNull(cheECState);
            // After two separate drops the later slot wins, unlike completeDischargeMove, where
            // both go in one message.
            assertEquals("332A10.A", cheECState.getLastYardPosition());
        }
    }

    // Container keys 1 to 4 match the TEST000000n equipment ids used in the XML and Bento
    // messages.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    // Fixed keys of the test data's work instructions; each test reaches its instructions through
    // these holders.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    // Holder 4 uses gkey 9998, the key prepareWorkInstructions gives the extra TEST0000004
    // instruction.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9998L);

    // Natural keys of the two trucks used by every test.
    private static final CheNaturalKey CHE_724_NK = CheNaturalKey.get("724");
    private static final CheNaturalKey CHE_725_NK = CheNaturalKey.get("725");
    // Work queue that prepareCrane links to the crane's first matching shift.
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
    // Point of work K31 doubles as the crane Che name and the quay position trucks drive to.
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    // Selector values for validateTwin: F checks twin fetch, C checks twin carry, P checks twin
    // put.
    private final String _fetch = "F";
    private final String _carry = "C";
    private final String _put = "P";
}
