/*
 * Drives a simulated straddle carrier, CHE 720, through yard moves by sending XML form messages
 * and checking both the reply forms and the domain objects those messages change. Each test wraps
 * its flow in a CacheTemplate whose execute body first seeds container and work instruction state.
 * It then calls the private step helpers in a fixed order: log in, become available, receive the
 * dispatched job, drive empty, lift, place a pending-unavailable request before or after the laden
 * drive, and finish with a drop or a cancel that must leave the CHE unavailable. The helpers share
 * the container natural keys and work instruction key holders held as fields, plus whatever the
 * context keeps, so each step's message names the form the earlier steps should have led to. Twin
 * variants carry two containers on FWD and AFT positions, and one of them moves a twin pair to the
 * 'MT' position with no availability change. The first test also records EC events and checks
 * their order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Puts the tests of this class in the xmlrdt group; sendRequest, assertFormAfterDispatch,
 * assertMessageRequestResponseXPath and assertContainerPlan, used throughout, come from
 * AbstractXmlRdtCommandFormIdTest.
 */
@Test(groups = {"xmlrdt"})
public class StraddleBecomesPendingUnavailableSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Single-container move in which the pending-unavailable request arrives after the lift but
    // before the laden drive. This is the only test here that records EC events and checks their
    // sequence.
    @Test
    public void testStraddleLadenToDestToUnavailable() {
        // The whole scenario lives in this anonymous subclass's execute body and is started by the
        // initAndExecute call at the end of the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Seeds container TEST0000001 with slot 331A04.C and work instruction holder 1
                // with 303A16.A. These two slots must match the from and to positions in the
                // messages expected by assertReceiveJob, the lift message, and the before and
                // after slots checked by the drop and cancel helpers.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                // The listener is attached before login, so LGON can be the first recorded entry;
                // the polling check and the order assertions below both read its event list.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                // The form id is passed with its own single quotes because
                // assertBecomePendingUnavailable splices it into the XML without adding any; at
                // this point the container is lifted but not yet driven to its destination.
                assertBecomePendingUnavailable(context,"'FORM_LADEN_TO_DEST'");
                assertDriveLadenToRow(context);
                assertDropContainerAndBecomeUnavailable(context);

                // Polls the listener through an IEventCheck; the boolean result is asserted next,
                // so a count that never reaches ten fails the test with the EcEventsSize message.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        // Only an exact count passes: with nine or with eleven recorded events the
                        // check returns false.
                        if (events.size() != 10) {
                            return false;
                        }

                        return true;
                    }
                }, 100, 1000);

                TestCase.assertTrue("EcEventsSize", eventsSet);
                listener.detach();

                // Each index is compared with an event type description in the order the steps
                // above ran. Adding, removing or reordering a step means changing both the count
                // of ten in the check and this expected sequence.
                ArrayList<EcEvent> events = listener.getEcEvents();
                EcEvent event = events.get(0);
                TestCase.assertEquals("LGON", event.getTypeDescription());
                event = events.get(1);
                TestCase.assertEquals("AVAL", event.getTypeDescription());
                event = events.get(2);
                TestCase.assertEquals("DSPT", event.getTypeDescription());
                event = events.get(3);
                TestCase.assertEquals("ETRW", event.getTypeDescription());
                event = events.get(4);
                TestCase.assertEquals("EARW", event.getTypeDescription());
                event = events.get(5);
                TestCase.assertEquals("LTRW", event.getTypeDescription());
                event = events.get(6);
                TestCase.assertEquals("PEND", event.getTypeDescription());
                event = events.get(7);
                TestCase.assertEquals("LARW", event.getTypeDescription());
                event = events.get(8);
                // UNAV is expected at index 8 and CMPL at index 9, so the test fails if the
                // completion event is recorded ahead of the unavailability event during the drop.
                TestCase.assertEquals("UNAV", event.getTypeDescription());
                event = events.get(9);
                TestCase.assertEquals("CMPL", event.getTypeDescription());
            }
        };

        template.initAndExecute();
    }

    // Same single-container flow, but the pending-unavailable request is sent after the laden
    // drive on the laden-at-destination form, and no events are recorded.
    @Test
    public void testStraddleLadenAtDestToUnavailable() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                // The laden drive to area 303A has already run, so the request names
                // FORM_LADEN_AT_DEST rather than FORM_LADEN_TO_DEST.
                assertBecomePendingUnavailable(context, "'FORM_LADEN_AT_DEST'");
                assertDropContainerAndBecomeUnavailable(context);
            }
        };

        template.initAndExecute();
    }

    // Like the first flow, but it ends with a cancel instead of a drop. The container must stay at
    // its origin slot, and work instruction 1 must be left with suspend state 'B'.
    @Test
    public void testStraddleLadenToDestToUnavailableCancel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context  = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertBecomePendingUnavailable(context, "'FORM_LADEN_TO_DEST'");
                assertDriveLadenToRow(context);
                // The cancel helper sends FORM_LADEN_AT_DEST in both cancel tests; in each of them
                // the laden drive has already run before the cancel.
                assertCancelAndBecomeUnavailable(context);
            }
        };

        template.initAndExecute();
    }

    // Cancel variant in which the pending-unavailable request comes after the laden drive, on the
    // laden-at-destination form.
    @Test
    public void testStraddleLadenAtDestToUnavailableCancel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context  = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertBecomePendingUnavailable(context, "'FORM_LADEN_AT_DEST'");
                assertCancelAndBecomeUnavailable(context);
            }
        };

        template.initAndExecute();
    }

    // Twin move: two containers are lifted in one message and dropped at separate slots, with the
    // pending-unavailable request placed before the laden drive.
    @Test
    public void testStraddleLadenToDestToUnavailableTwins() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context  = inBootstrap.getContext();

                // Prepare twin containers
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                // The slots set here, 331A04.A and 331B04.B, are the from positions that the twin
                // dispatch messages and the twin lift message list for the FWD and AFT containers.
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Prepare twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                // Expects a dispatch carrying two jobs with planningIntent TWIN instead of the
                // single-job form.
                assertReceiveJobTwins(context);
                assertDriveEmptyToRow(context);
                // One lift message carries both positions: FWD at 331A04.A and AFT at 331B04.B,
                // matching the JPOS values the dispatch assigned to containers 1 and 2.
                assertLiftTwinContainers(context);
                assertBecomePendingUnavailable(context, "'FORM_LADEN_TO_DEST'");
                assertDriveLadenToRow(context);
                // The drop puts FWD at 305A16.A and AFT at 303A16.A, and the helper checks that
                // each container ends in the slot named for its position.
                assertDropTwinContainersAndBecomeUnavailable(context);
            }
        };

        template.initAndExecute();
    }

    // Twin move to the 'MT' position with no availability change: the CHE must end idle with
    // status still WORKING.
    @Test
    public void testStraddleMoveTwinsToHeap() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context  = inBootstrap.getContext();

                // Prepare twin containers
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // A third container is placed at 'MT' and checked with false rather than true; it
                // is not referenced again in this test.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "MT", context);
                assertContainerPlan(_containerNaturalKey3, false, context);

                // Prepare twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "MT",
                        _workInstructionKeyHolder2, "MT", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                // Both work instructions were prepared with 'MT', so the expected dispatch lists
                // 'MT' as the to position of each job.
                assertReceiveJobTwinsPlannedToHeap(context);
                assertDriveEmptyToRow(context);
                assertLiftTwinContainers(context);
                assertDriveLadenToHeap(context);
                // The expected reply here is FORM_IDLE rather than FORM_UNAVAILABLE; no
                // pending-unavailable request was sent in this flow.
                assertDropTwinContainersAtHeap(context);
            }
        };

        template.initAndExecute();
    }

    // Twin variant with the pending-unavailable request placed after the laden drive, on the
    // laden-at-destination form.
    @Test
    public void testStraddleLadenAtDestToUnavailableTwins() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context  = inBootstrap.getContext();

                // Prepare twin containers
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Prepare twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJobTwins(context);
                assertDriveEmptyToRow(context);
                assertLiftTwinContainers(context);
                assertDriveLadenToRow(context);
                // Same quoted form-id convention as in the single-container tests.
                assertBecomePendingUnavailable(context, "'FORM_LADEN_AT_DEST'");
                assertDropTwinContainersAndBecomeUnavailable(context);
            }
        };

        template.initAndExecute();
    }

    // Logs user 1234 into CHE 720 with AVAL='L' and pool UNASSIGNED. It only sends the request; no
    // reply or state is checked here.
    private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2632' " +
                        "formId='FORM_LOGIN' " +
                        "MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Moves the CHE off the unavailable form with AVAL='A', then checks the status is WORKING and
    // that the availability timestamp was set during the request.
    private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2632' " +
                        "formId='FORM_UNAVAILABLE' " +
                        "MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

        // Taken just before sending, so the stored timestamp must be equal to or later than it.
        // Equality is accepted because Date has millisecond resolution, and both values can fall
        // in the same millisecond.
        Date beforeBecomingAvailable = new Date();
        sendRequest(inputMsg, inContext);

        // The CHE is looked up by its natural key "720", the same CHID every message in this class
        // uses.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        assertTrue("Avail/unvail time not updated after becoming available",
                beforeBecomingAvailable.before(ecState.getTimeAvailableUnavailable()) ||
                        beforeBecomingAvailable.equals(ecState.getTimeAvailableUnavailable()));
        // A second bound on the same timestamp, checked by isCurrTimeInDelta with a delta of 1000
        // milliseconds.
        assertTrue("Avail/unvail time not within acceptable delta",
                WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
    }

    // Checks the dispatch of the single job to CHE 720. assertFormAfterDispatch compares the
    // pushed form with outputMsgPush, and the reply to a type 2609 request with MSID 8 against
    // outputMsgPing.
    private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
        // Pushed form: ack='N' and MSID -1. The ping reply below differs only in carrying ack='Y'
        // and MSID 8, matching the request. The single job goes from 331A04.C, door A, to
        // 303A16.A, with the container on CTR.
        String outputMsgPush =
                "<message " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "ack='N' " +
                        "MSID='-1'>" +
                        "  <che CHID='720' " +
                        "equipType='STRAD' "+
                        "MTEU='2' " +
                        "DSTA='E0TY' "+
                        "OPMD='SELF_COMPLETE' "+
                        "APOW='K31' "+
                        "twinCapable='N' " +
                        "status='Working' " +
                        "locale='en_US' " +
                        "userID='1234'>" +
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
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000001' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='CTR' " +
                        "PUTJPOS='CTR' " +
                        " />" +
                        "        <position " +
                        "PPOS='331A04.C' " +
                        "refID='Y.MAIN:AG.331.04.C' " +
                        "AREA='331A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='A' " +
                        "/>" +
                        "        <position " +
                        "PPOS='303A16.A' " +
                        "refID='Y.MAIN:AG.303.16.A' " +
                        "AREA='303A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Expected reply to the 2609 request. Any change to the job content has to be made both
        // here and in the push message.
        String outputMsgPing =
                "<message " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "ack='Y' " +
                        "MSID='8'>" +
                        "  <che CHID='720' " +
                        "equipType='STRAD' "+
                        "MTEU='2' " +
                        "DSTA='E0TY' "+
                        "OPMD='SELF_COMPLETE' "+
                        "APOW='K31' "+
                        "twinCapable='N' " +
                        "status='Working' " +
                        "locale='en_US' " +
                        "userID='1234'>" +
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
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000001' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='CTR' " +
                        "PUTJPOS='CTR' " +
                        "/>" +
                        "        <position " +
                        "PPOS='331A04.C' " +
                        "refID='Y.MAIN:AG.331.04.C' " +
                        "AREA='331A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='A' " +
                        "/>" +
                        "        <position " +
                        "PPOS='303A16.A' " +
                        "refID='Y.MAIN:AG.303.16.A' " +
                        "AREA='303A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Only work instruction 1 is listed. The cast makes the list's element type the raw
        // IKeyHolder, whereas the twin helpers pass two holders without it.
        assertFormAfterDispatch(
                CheNaturalKey.get("720"), Arrays.asList((IKeyHolder)_workInstructionKeyHolder1),
                outputMsgPush, "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", outputMsgPing, inContext);
    }

    // Dispatch check for the twin pair bound for 'MT'. It expects two jobs with planningIntent
    // TWIN: container 1 on FWD from 331A04.A and container 2 on AFT from 331B04.B. Both have 'MT'
    // as the to position, with AREA_TYPE YardBlock instead of YardRow.
    private void assertReceiveJobTwinsPlannedToHeap(final IEcn4Context inContext) throws Exception {
        // Push form for the heap-bound twins; the ping below repeats it with only ack and MSID
        // changed.
        String outputMsgPush =
                "<message " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "ack='N' " +
                        "MSID='-1'>" +
                        "  <che CHID='720' " +
                        "equipType='STRAD' "+
                        "MTEU='2' " +
                        "DSTA='E0TY' "+
                        "OPMD='SELF_COMPLETE' "+
                        "APOW='K31' "+
                        "twinCapable='N' " +
                        "status='Working' " +
                        "locale='en_US' " +
                        "userID='1234'>" +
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
                        "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000001' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='FWD' " +
                        "PUTJPOS='FWD'" +
                        "/>" +
                        "        <position " +
                        "PPOS='331A04.A' " +
                        "refID='Y.MAIN:AG.331.04.A' " +
                        "AREA='331A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='A' " +
                        "/>" +
                        "        <position " +
                        "PPOS='MT' " +
                        "refID='Y.MAIN:MT...' " +
                        "AREA='MT' " +
                        "AREA_TYPE='YardBlock' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000002' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='AFT' " +
                        "PUTJPOS='AFT'" +
                        "/>" +
                        "        <position " +
                        "PPOS='331B04.B' " +
                        "refID='Y.MAIN:BG.331.04.B' " +
                        "AREA='331B' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='F' " +
                        "/>" +
                        "        <position " +
                        "PPOS='MT' " +
                        "refID='Y.MAIN:MT...' " +
                        "AREA='MT' " +
                        "AREA_TYPE='YardBlock' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Ping reply for the same twin dispatch, expected after the type 2609 request.
        String outputMsgPing =
                "<message " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "ack='Y' " +
                        "MSID='8'>" +
                        "  <che CHID='720' " +
                        "equipType='STRAD' "+
                        "MTEU='2' " +
                        "DSTA='E0TY' "+
                        "OPMD='SELF_COMPLETE' "+
                        "APOW='K31' "+
                        "twinCapable='N' " +
                        "status='Working' " +
                        "locale='en_US' " +
                        "userID='1234'>" +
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
                        "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000001' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='FWD' " +
                        "PUTJPOS='FWD'" +
                        "/>" +
                        "        <position " +
                        "PPOS='331A04.A' " +
                        "refID='Y.MAIN:AG.331.04.A' " +
                        "AREA='331A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='A' " +
                        "/>" +
                        "        <position " +
                        "PPOS='MT' " +
                        "refID='Y.MAIN:MT...' " +
                        "AREA='MT' " +
                        "AREA_TYPE='YardBlock' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000002' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='AFT' " +
                        "PUTJPOS='AFT'" +
                        "/>" +
                        "        <position " +
                        "PPOS='331B04.B' " +
                        "refID='Y.MAIN:BG.331.04.B' " +
                        "AREA='331B' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='F' " +
                        "/>" +
                        "        <position " +
                        "PPOS='MT' " +
                        "refID='Y.MAIN:MT...' " +
                        "AREA='MT' " +
                        "AREA_TYPE='YardBlock' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Holders 1 and 2 are listed in the same order as the two jobs appear in the expected
        // messages.
        assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), 
                outputMsgPush, "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", outputMsgPing, inContext);
    }

    // Laden drive to position 'MT' on the laden-to-destination form with action B. It only sends
    // the request.
    private void assertDriveLadenToHeap(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_TO_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='MT'/>" +
                        "  </che>" +
                        "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Drops the twin pair at 'MT' with FWD and AFT both at 'MT'. It checks that both containers
    // move there, and that the CHE returns to IDLE while its status stays WORKING.
    private void assertDropTwinContainersAtHeap(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_AT_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='MT' JPOS='FWD'/>" +
                        "    <position PPOS='MT' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";

        // Slots are read before the request to show they change. The same container objects are
        // read again afterward, so those assertions pass only if these objects reflect the drop.
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container1);
        assertEquals("331A04.A", container1.getLocSlot());
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(container2);
        assertEquals("331B04.B", container2.getLocSlot());

        // Sends the drop and requires the reply's root message element to have formId FORM_IDLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        assertEquals("MT", container1.getLocSlot());
        assertEquals("MT", container2.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // IDLE job step with WORKING status: the CHE is ready for the next job rather than
        // unavailable.
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    // Dispatch check for the twin pair headed to yard rows: container 1 on FWD from 331A04.A to
    // 303A16.A, and container 2 on AFT from 331B04.B to 305A16.A.
    private void assertReceiveJobTwins(final IEcn4Context inContext) throws Exception {
        // Push form; the ping reply below is identical except for ack and MSID.
        String outputMsgPush =
                "<message " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "ack='N' " +
                        "MSID='-1'>" +
                        "  <che CHID='720' " +
                        "equipType='STRAD' "+
                        "MTEU='2' " +
                        "DSTA='E0TY' "+
                        "OPMD='SELF_COMPLETE' "+
                        "APOW='K31' "+
                        "twinCapable='N' " +
                        "status='Working' " +
                        "locale='en_US' " +
                        "userID='1234'>" +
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
                        "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000001' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='FWD' " +
                        "PUTJPOS='FWD' " +
                        " />" +
                        "        <position " +
                        "PPOS='331A04.A' " +
                        "refID='Y.MAIN:AG.331.04.A' " +
                        "AREA='331A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='A' " +
                        "/>" +
                        "        <position " +
                        "PPOS='303A16.A' " +
                        "refID='Y.MAIN:AG.303.16.A' " +
                        "AREA='303A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000002' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='AFT' " +
                        "PUTJPOS='AFT' " +
                        " />" +
                        "        <position " +
                        "PPOS='331B04.B' " +
                        "refID='Y.MAIN:BG.331.04.B' " +
                        "AREA='331B' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='F' " +
                        "/>" +
                        "        <position " +
                        "PPOS='305A16.A' " +
                        "refID='Y.MAIN:AG.305.16.A' " +
                        "AREA='305A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Ping reply expected for the 2609 request; its jobs must stay in step with the push
        // message above.
        String outputMsgPing =
                "<message " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "ack='Y' " +
                        "MSID='8'>" +
                        "  <che CHID='720' " +
                        "equipType='STRAD' "+
                        "MTEU='2' " +
                        "DSTA='E0TY' "+
                        "OPMD='SELF_COMPLETE' "+
                        "APOW='K31' "+
                        "twinCapable='N' " +
                        "status='Working' " +
                        "locale='en_US' " +
                        "userID='1234'>" +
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
                        "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000001' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='FWD' " +
                        "PUTJPOS='FWD' " +
                        " />" +
                        "        <position " +
                        "PPOS='331A04.A' " +
                        "refID='Y.MAIN:AG.331.04.A' " +
                        "AREA='331A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='A' " +
                        "/>" +
                        "        <position " +
                        "PPOS='303A16.A' " +
                        "refID='Y.MAIN:AG.303.16.A' " +
                        "AREA='303A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "      <job " +
                        "MVKD='YARD' " +
                        "pow='UNASSIGNED' " +
                        "age='anyValue' " +
                        "priority='N' " +
                        "shift='0' " +
                        "moveStage='PLANNED'>" +
                        "        <container " +
                        "EQID='TEST0000002' " +
                        "EQTP='2000' " +
                        "LNTH='20' " +
                        "HGHT='2590' " +
                        "QWGT='30000' " +
                        "MNRS='' " +
                        "QCAT='E' " +
                        "LOPR='MSK' " +
                        "TRKC=''          " +
                        "ACRR='TRUCK' " +
                        "DCRR='TESTVSL' " +
                        "RLSE='' " +
                        "RFRT='' " +
                        "CCON=''  " +
                        "ISHZ='N' " +
                        "ISGP='' " +
                        "GRAD='' " +
                        "RMRK='' " +
                        "DWTS='0' " +
                        "JPOS='AFT' " +
                        "PUTJPOS='AFT' " +
                        " />" +
                        "        <position " +
                        "PPOS='331B04.B' " +
                        "refID='Y.MAIN:BG.331.04.B' " +
                        "AREA='331B' " +
                        "AREA_TYPE='YardRow' " +
                        "type='from' " +
                        "DOOR='F' " +
                        "/>" +
                        "        <position " +
                        "PPOS='305A16.A' " +
                        "refID='Y.MAIN:AG.305.16.A' " +
                        "AREA='305A' " +
                        "AREA_TYPE='YardRow' " +
                        "type='to' " +
                        "DOOR='Y' " +
                        "/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Same call shape as the heap variant; only the expected messages differ.
        assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), 
                outputMsgPush, "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", outputMsgPing, inContext);
    }

    // Empty drive with action B on FORM_EMPTY_TO_ORIGIN to position 331A04.C. The twin tests send
    // this same message, even though their containers sit at 331A04.A and 331B04.B. It only sends
    // the request.
    private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_EMPTY_TO_ORIGIN' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

        sendRequest(inputMsg, inContext);
    }

    // Single lift with action L at 331A04.C on CTR, the JPOS the dispatched single job named.
    private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_EMPTY_AT_ORIGIN' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

        sendRequest(inputMsg, inContext);
    }

    // Twin lift: action L with SPOS='T', and two positions in one message, FWD at 331A04.A and AFT
    // at 331B04.B.
    private void assertLiftTwinContainers(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_EMPTY_AT_ORIGIN' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD'  />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

        sendRequest(inputMsg, inContext);
    }

    // inFormId must already carry its single quotes, for example "'FORM_LADEN_TO_DEST'", because
    // it is concatenated straight after formId= with nothing around it. After sending AVAL='U',
    // the method checks that the CHE's status is WANT_TO_QUIT.
    private void assertBecomePendingUnavailable(final IEcn4Context inContext, @NotNull String inFormId) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2632' " +
                        "formId=" + inFormId + " " +
                        "MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";
        sendRequest(inputMsg, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // The request alone is expected to give WANT_TO_QUIT, not UNAVAILABLE. The later drop and
        // cancel helpers check that the CHE reaches UNAVAILABLE.
        assertEquals(CheStatus.WANT_TO_QUIT, che.getCheECState().getCheStatusEnum());
    }

    // Laden drive to 303A, the area of the planned slot 303A16.A rather than the slot itself.
    // Single-container and twin flows send the same message.
    private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_TO_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Runs an AbstractReadAction whose run method fetches every EcEvent through the context's
    // event mapper and stores the list's toString in the ActionResult. execute then hands back
    // that result, and the string is returned.
    public String getEcEvents(final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        AbstractAction<String> action = new AbstractReadAction<String>(inContext) {
            @Override
                            protected void run(ActionResult<String> inResult) {
                IEcEventMapper ecEventMapper = inContext.getEcEventMapper();
                List<EcEvent> ecEvents = ecEventMapper.getAll();
                String events = ecEvents.toString();
                inResult.setResultValue(events);
            }

        };
        // The read happens inside execute; the string is available only from the returned
        // ActionResult.
        ActionResult<String> actionResult = action.execute();
        String events = actionResult.getResultValue();

        // A Java assert only runs when assertions are enabled, for example with -ea; otherwise a
        // null value would be returned unchecked.
        assert events != null;

        return events;
    }
    
    // Cancels the laden job with action X on FORM_LADEN_AT_DEST and expects a FORM_UNAVAILABLE
    // reply. The container must stay at its origin, the CHE must be idle and unavailable, and work
    // instruction 1 must be suspended with state 'B'.
    private void assertCancelAndBecomeUnavailable(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_AT_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='X'/>" +
                        "</message>";

        // Read before the request; the same object is read again afterward.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A04.C", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        // An unchanged 331A04.C after the request shows that the cancel left the container where
        // it was lifted from, not at 303A16.A.
        assertEquals("331A04.C", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

        // Looked up by the key in holder 1 rather than by a natural key. After the cancel, its
        // suspend state must be the character 'B'.
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);
        assertEquals('B', wi1.getSuspendState().charValue());
    }
    // Same request and checks as assertDropContainerAndBecomeUnavailable, except the drop is sent
    // on FORM_LADEN_TO_DEST instead of FORM_LADEN_AT_DEST.
    private void assertDropContainerAndBecomeUnavailableLadenTo(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_TO_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A04.C", container.getLocSlot());

        // Captured before sending; the comparisons below use Date.before, so both timestamps must
        // be strictly later than this value.
        Date beforeCompletingJob = new Date();

        // Requires the reply's root message element to have formId FORM_UNAVAILABLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        assertEquals("303A16.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
        assertTrue("Time of last completed job not updated after completing job",
                beforeCompletingJob.before(ecState.getTimeCompleteLastJob()));
        assertTrue("Avail/unvail time not updated after becoming unavailable",
                beforeCompletingJob.before(ecState.getTimeAvailableUnavailable()));
        assertTrue("Avail/unvail time not within acceptable delta",
                WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
    }

	// Drops the single container at 303A16.A on CTR from FORM_LADEN_AT_DEST and expects
	// FORM_UNAVAILABLE. It then checks that the container moved and that the CHE is IDLE and
	// UNAVAILABLE. Both the last-completed-job time and the availability time must have been set
	// after the start of the request, and the availability time must also pass the 1000
	// millisecond delta check. Both single-container drop tests use it, whichever form their
	// pending-unavailable request named.
	private void assertDropContainerAndBecomeUnavailable(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_AT_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

        // Confirms the container is still at its origin, 331A04.C, before the drop; the same
        // object is checked again afterward.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A04.C", container.getLocSlot());

        // Date.before in the checks below means a timestamp equal to this value fails them.
        Date beforeCompletingJob = new Date();

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        // The move to 303A16.A is checked on the object read before the request.
        assertEquals("303A16.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        // The single drop both completes the job and turns the pending-unavailable request into
        // UNAVAILABLE.
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
        assertTrue("Time of last completed job not updated after completing job",
                beforeCompletingJob.before(ecState.getTimeCompleteLastJob()));
        assertTrue("Avail/unvail time not updated after becoming unavailable",
                beforeCompletingJob.before(ecState.getTimeAvailableUnavailable()));
        assertTrue("Avail/unvail time not within acceptable delta",
                WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
    }

    // Drops the twin pair in one message: FWD at 305A16.A and AFT at 303A16.A. That is the reverse
    // of the destinations in the dispatch, where container 1 was planned for 303A16.A. The checks
    // follow the drop message, so container 1, lifted on FWD, must end at 305A16.A, and container
    // 2 at 303A16.A.
    private void assertDropTwinContainersAndBecomeUnavailable(final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message " +
                        "type='2630' " +
                        "formId='FORM_LADEN_AT_DEST' " +
                        "MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD'  />" +
                        "    <position PPOS='303A16.A' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

        // Both containers must still be at their lift slots before the drop; these objects are
        // read again after the request.
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container1);
        assertEquals("331A04.A", container1.getLocSlot());
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(container2);
        assertEquals("331B04.B", container2.getLocSlot());

        Date beforeCompletingJob = new Date();

        // A single request completes both jobs and must return FORM_UNAVAILABLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        // Container 1 is matched to 305A16.A through its FWD position in the drop message, not
        // through its planned destination.
        assertEquals("305A16.A", container1.getLocSlot());
        assertEquals("303A16.A", container2.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
        // isTimeBeforeOrEqual also accepts a timestamp equal to the start time, whereas the
        // single-container drop requires a strictly later one.
        assertTrue("Time of last completed job not updated after completing job",
                WorkFlowTestUtil.isTimeBeforeOrEqual(beforeCompletingJob, ecState.getTimeCompleteLastJob()));
        assertTrue("Avail/unvail time not updated after becoming unavailable",
                WorkFlowTestUtil.isTimeBeforeOrEqual(beforeCompletingJob, ecState.getTimeAvailableUnavailable()));
        assertTrue("Avail/unvail time not within acceptable delta",
                WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
    }

    // Private data for the test cases
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Container natural keys built from equipment ids. TEST0000001 and TEST0000002 are the EQID
    // values in the expected dispatch messages, and key 3 is used only by the heap test.
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // Work instruction key holders passed to the prepare utilities and the dispatch checks. Holder
    // 1 is used for the single job and paired with 303A16.A in the twin setup; holder 2 is paired
    // with 305A16.A, or with 'MT' in the heap test.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
}
