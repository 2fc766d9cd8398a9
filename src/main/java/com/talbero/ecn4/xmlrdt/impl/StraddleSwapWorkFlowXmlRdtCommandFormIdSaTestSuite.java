/*
 * Runs end-to-end scenarios in which a CHE logs in, becomes available, is dispatched work
 * instructions and then sends XML position messages with action B, L or D. In several scenarios it
 * lifts and drops containers other than the ones it was dispatched for. Each test builds an
 * anonymous CacheTemplate on TestConfiguration.DEFAULT whose execute method first seeds containers
 * and work instructions, then calls private step methods in a fixed order, because each step's
 * expected reply form id and JobStepStatus follow from the state the previous step left. Steps
 * check replies by XPath, send the type-2609 message that carries only the CHID to see which
 * containers the CHE is shown, and read Container and Che objects back to compare slots and job
 * step status. The container keys and work instruction key holders declared at the end are
 * instance fields that every template in the class reads.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 *  Straddle carrier swap work flows driven through the XML RDT form ids,
 *  covering single, twin and delivery jobs.
 */
public class StraddleSwapWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Single-container case: the CHE is dispatched work instruction 1 for TEST0000001 but lifts
     * TEST0000003 from the neighbouring slot 331A04.B. The drop completes the move to 305A16.A,
     * which is the destination prepared for work instruction 3, while TEST0000001 stays at
     * 331A04.A.
     */
    @Test
    public void testStraddleWorkFlowSwapJob() {
        // The anonymous subclass keeps every step method private to this one test, so edits here
        // do not reach the other tests, which carry their own copies of same-named steps.
        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Places TEST0000001 at 331A04.A and ties work instruction 1 to it with
                // destination 303A16.A, which is the job dispatched later in assertReceiveJob.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", ecn4Context);
                // Work instruction 3 only gets destination 305A16.A here; no container position is
                // passed, and TEST0000003 is positioned separately after the job has been
                // received.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder3
                        , "305A16.A", ecn4Context);

                // Login, availability and dispatch have to run before any position message,
                // because the later steps expect the replies and JobStepStatus values of a CHE
                // that already holds a job.
                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                // TEST0000003 is placed at 331A04.B only after the job for TEST0000001 was
                // dispatched. The CHE's job therefore still names TEST0000001 when the lift at
                // 331A04.B arrives.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", ecn4Context);
                // The boolean argument true is passed for the container just moved. The check
                // confirms TEST0000003 has a plan before the CHE tries to lift it.
                assertContainerPlan(_containerNaturalKey3, true, ecn4Context);
                // Each of the four steps asserts the JobStepStatus it expects next: EMPTY_AT_ROW,
                // LADEN_TO_ROW, LADEN_AT_ROW, then IDLE. Reordering them would make those asserts
                // fail.
                assertDriveEmptyToRow(ecn4Context);
                assertLiftContainer(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                assertDropContainer(ecn4Context);
            }

            // Sends a FORM_LOGIN request for CHID 720 with AVAL 'L' and pool UNASSIGNED. The reply
            // is not inspected, so a failed login only shows up in the steps that follow.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            // Sends FORM_UNAVAILABLE with AVAL 'A' for the same CHID and LOGN as the login. Like
            // the login step, it ignores the reply document.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            // Checks that work instruction 1 exists in the cache before dispatching it, so a
            // missing key fails here rather than inside the dispatcher.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only work instruction 1 is dispatched. The third argument is null, and the CHE
                // is addressed by the CHE_720_NK constant, not by the string "720" used elsewhere
                // in this test.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // This request holds only the CHID. Sending it returns the CHE's current form, and
                // the two XPath checks below use that reply to read back the dispatched job.
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                // The XPath is anchored at the root /message element, so it matches only when the
                // reply's top-level formId is FORM_EMPTY_TO_ORIGIN.
                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                // //container searches the whole reply. This passes as long as some container
                // element carries EQID TEST0000001, whatever its depth.
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
            }

            // An action 'B' message at PPOS 331A, which carries no slot suffix, is expected to
            // move the CHE to FORM_EMPTY_AT_ORIGIN and JobStepStatus EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", context);
                // The Che is fetched again after the request, so the status read here reflects the
                // processing of the message just sent.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The lift with action 'L' is reported at 331A04.B, where TEST0000003 sits, and not at
            // 331A04.A, which is the slot of the dispatched TEST0000001. The CHE is still expected
            // to go laden, to FORM_LADEN_TO_DEST and LADEN_TO_ROW.
            private void assertLiftContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.B' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_LADEN_TO_DEST']", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // An action 'B' message at 305A, the row of work instruction 3's destination 305A16.A,
            // is expected to give FORM_LADEN_AT_DEST and LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='305A'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_LADEN_AT_DEST']", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The drop with action 'D' is reported at slot 305A16.A in position CTR. It should end
            // the job with FORM_IDLE and move the lifted container there.
            private void assertDropContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='305A16.A' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";

                // Both containers are read before the drop to prove that nothing moved during the
                // lift or the drive. The same objects are asserted again afterwards without being
                // fetched anew.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                assertNotNull(container2);
                assertEquals("331A04.B", container2.getLocSlot());

                // After the reply, TEST0000001 must still be at 331A04.A and TEST0000003 at
                // 305A16.A. This shows that the container actually lifted, not the dispatched one,
                // was the one moved.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_IDLE']", context);
                assertEquals("331A04.A", container1.getLocSlot());
                assertEquals("305A16.A", container2.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        // initAndExecute builds the cache for the template and then invokes the overridden execute
        // with its bootstrap; every assertion in this test runs inside that call.
        inTemplate.initAndExecute();
    }

    /**
     * Twin case: two containers in different rows (331A04.A and 331B04.B) are dispatched as twin
     * work instructions, lifted together and dropped at their two destinations. Most of the step
     * methods here only send their request without checking the reply.
     */
    @Test
    public void testStraddleWorkFlowTwinSpreaderSwap() {

        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();

                // Each container is positioned and its plan checked before the twin instructions
                // are built, so the planned origin slots match the slots the lift message reports
                // later.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                // Work instruction 1 is paired with TEST0000001 and destination 303A16.A, and work
                // instruction 2 with TEST0000002 and destination 305A16.A. The drop assertions
                // rely on this pairing.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", inContext);

                assertLogin(inContext);
                assertBecomeAvailable(inContext);
                assertReceiveJob(inContext);
                assertDriveEmptyToRow(inContext);
                assertLiftTwinContainers(inContext);
                assertDriveLadenToRow(inContext);
                assertDropTwinContainers(inContext);
            }

            // A copy of the login step local to this template; its request text matches the first
            // test's login.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            // Both twin instructions are dispatched in one call, and the reply must list both
            // containers as the CHE's job.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", inContext);
            }

            // Unlike the first test, this drive step includes formId FORM_EMPTY_TO_ORIGIN in the
            // request and does not check the reply or the JobStepStatus.
            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                sendRequest(requestXml, context);
            }

            // SPOS 'T' comes with two positions: AFT at 331A04.A, where TEST0000001 sits, and FWD
            // at 331B04.B, where TEST0000002 sits. The reply is not checked here; the drop step
            // verifies the outcome.
            private void assertLiftTwinContainers(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='T'>"
                        + "    <position PPOS='331A04.A' JPOS='AFT' />"
                        + "    <position PPOS='331B04.B' JPOS='FWD' />"
                        + "  </che>"
                        + "</message>";

                sendRequest(requestXml, context);
            }

            // The laden drive reports row 303A, which is work instruction 1's destination row,
            // although the drop also covers a slot in row 305A.
            private void assertDriveLadenToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";

                sendRequest(requestXml, context);
            }

            // Two drop positions are sent, FWD 305A16.A first and then AFT 303A16.A. The container
            // lifted on each side must land at the destination of its own work instruction.
            private void assertDropTwinContainers(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='305A16.A' JPOS='FWD' />"
                        + "    <position PPOS='303A16.A' JPOS='AFT' />"
                        + "  </che>"
                        + "</message>";

                // The slots are read before the drop; both containers must still be in their
                // origin slots after the lift and the laden drive.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                assertNotNull(container2);
                assertEquals("331B04.B", container2.getLocSlot());

                // Tracing the jaw positions: TEST0000001 was lifted AFT and the AFT drop slot is
                // 303A16.A, which is work instruction 1's destination. TEST0000002 was lifted FWD,
                // and its drop slot 305A16.A matches work instruction 2.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_IDLE']", context);
                assertEquals("303A16.A", container1.getLocSlot());
                assertEquals("305A16.A", container2.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        inTemplate.initAndExecute();
    }

    /**
     * Stops right after the twin lift to inspect the stored state between lift and drop: the
     * containers keep their origin slots and the CHE's two work instructions are not complete yet.
     */
    @Test
    public void testStraddleTwinSpreaderSwapState() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", inContext);

                assertLogin(inContext);
                assertBecomeAvailable(inContext);
                assertReceiveJob(inContext);
                assertDriveEmptyToRow(inContext);
                assertLiftTwinContainers(inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                sendRequest(requestXml, context);
            }

            // The lift request is the same as in the full twin test. Here the state is inspected
            // directly instead of continuing to the drop.
            private void assertLiftTwinContainers(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='T'>"
                        + "    <position PPOS='331A04.A' JPOS='AFT' />"
                        + "    <position PPOS='331B04.B' JPOS='FWD' />"
                        + "  </che>"
                        + "</message>";

                sendRequest(requestXml, context);
                // The checks run inside an AbstractReadAction built on the same context, and
                // execute() below runs its run method. Container, Che and WorkAssignment lookups
                // are therefore made within that action.
                AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> actionResult) {
                        // Both containers are expected to keep their origin slots after the lift,
                        // because slot changes are checked to happen only at the drop in the other
                        // twin test.
                        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                        assertNotNull(container1);
                        assertEquals("331A04.A", container1.getLocSlot());
                        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                        assertNotNull(container2);
                        assertEquals("331B04.B", container2.getLocSlot());

                        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);

                        //Work instruction details
                        assertNotNull(che1);
                        // getCurrentWorkAssignment must return the assignment created by the
                        // dispatch of both twin instructions; null here means the lift ended or
                        // replaced the assignment.
                        WorkAssignment wa = che1.getCurrentWorkAssignment(context);
                        assertNotNull(wa);

                        // The list is read by index 0 and 1 with no size check, so an assignment
                        // holding fewer than two work instructions fails with
                        // IndexOutOfBoundsException rather than with an assertion message.
                        List<WorkInstruction> wiList = wa.getWorkInstructions(context);
                        WorkInstruction wi1 = wiList.get(0);
                        WorkInstruction wi2 = wiList.get(1);
                        // Assert.assertEquals compares against Boolean.FALSE. Both instructions
                        // must still be incomplete after a lift that has not yet been followed by
                        // a drop.
                        Assert.assertEquals(Boolean.FALSE, wi1.isComplete());
                        Assert.assertEquals(Boolean.FALSE, wi2.isComplete());
                    }
                };
                // Nothing runs until execute() is called here, so the read action must be executed
                // after the lift request above has been sent.
                action.execute();
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * Twin job with a single-container swap: a twin job for TEST0000001 and TEST0000002 is
     * dispatched, the CHE lifts at an unexpected slot and confirms TEST0000003, and that single
     * move is completed while the twin pair stays unmoved.
     */
    @Test
    public void testStraddleWorkSwapTwinWithSingle() {
        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", inContext);
                // TEST0000003 is placed at 331A16.A with work instruction 3 going to 305A16.A.
                // Work instruction 3 is never dispatched; it is reached only through the container
                // confirmed later.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A16.A", _workInstructionKeyHolder3, "305A16.A", inContext);

                assertLogin(inContext);
                assertBecomeAvailable(inContext);
                assertReceiveJob(inContext);
                assertDriveEmptyToRow(inContext);

                // The lift is reported at 331C01.C. That slot matches none of the seeded origins:
                // 331A04.A for container 1, 331B04.B for container 2 and 331A16.A for container 3.
                assertLiftAtWrongRow(inContext);
                assertConfirmContainer(inContext);
                assertDriveLadenToRow(inContext);
                assertCompleteSingleContainer(inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                // Here the drive step asserts that the reply moves to FORM_EMPTY_AT_ORIGIN, then
                // checks that the job still lists both twin containers.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
            }


            // A single-position lift with SPOS '2' at a slot where no seeded container is planned
            // to be; the reply must ask the driver to confirm which container was lifted.
            private void assertLiftAtWrongRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='2'>"
                        + "    <position PPOS='331C01.C' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";

                // sendRequest's returned Document only has to be non-null; the form id is checked
                // by passing the same request XML to assertMessageRequestResponseXPath.
                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_CONFIRM_CONTAINER']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // While confirmation is pending, the CHE's job must still list both twin
                // containers, so the unexpected lift has not yet changed the dispatched work.
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
            }

            // A type-2631 FORM_CONFIRM_CONTAINER request names TEST0000003 at jaw position CTR,
            // resolving the lift at the unknown slot to that container and its work instruction 3.
            private void assertConfirmContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <container EQID='TEST0000003' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                // Once the container is confirmed, the CHE is expected to be laden with a
                // destination, FORM_LADEN_TO_DEST.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_LADEN_TO_DEST']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // The reply now lists TEST0000003, and //work[@count='1'] requires a work element
                // whose count attribute is exactly 1. The twin pair is therefore no longer part of
                // the CHE's current work.
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000003" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//work[@count='1']", context);
            }

            // Drives laden to row 305A, the row of work instruction 3's destination 305A16.A, and
            // expects FORM_LADEN_AT_DEST with TEST0000003 still listed.
            private void assertDriveLadenToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='305A'/>"
                        + "  </che>"
                        + "</message>";
                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_LADEN_AT_DEST']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000003" + "']", context);
            }

            // Drops TEST0000003 at 305A16.A. The CHE should go IDLE, and the container's slot
            // should change from 331A16.A to the destination only after the reply.
            private void assertCompleteSingleContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='305A16.A' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                assertNotNull(container3);
                assertEquals("331A16.A", container3.getLocSlot());

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_IDLE']", context);
                assertEquals("305A16.A", container3.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        inTemplate.initAndExecute();
    }

    /**
     * Twin-capable CHE lifts a twin pair different from its dispatched pair, where only work
     * instruction 3 has had its container keys cleared. The lift is treated as a rehandle, and
     * after the drop the CHE returns to its original twin job.
     */
    @Test
    public void testStraddleWorkSwapTwinWithMixedPlanTwin() {
        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                // TWIN_LIFT_CAPABLE is set to true on the CHE before any work is prepared, so the
                // twin lift of containers 3 and 4 is made by a CHE flagged as able to carry two.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);
                //Twin scenarios - All planned
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", inContext);

                // Creates container 4 and a work instruction with the arguments 9904L, 4L and 1l,
                // starting from slot 338C15.A. The value 9904 is the same as the key held by
                // _workInstructionKeyHolder4.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1l,
                        _containerNaturalKey4, "338C15.A");

                // Containers 3 and 4 are placed in adjacent slots 331A16.A and 331A15.A, with
                // destinations 305A16.A and 305A15.A. The later twin lift and drop use exactly
                // these slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A16.A", _workInstructionKeyHolder3, "305A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "331A15.A", _workInstructionKeyHolder4, "305A15.A", inContext);
                // Only work instruction 3 gets CONTAINER_GKEY and CONTAINER_PKEY set to 0 and
                // loses its link to TEST0000003. Work instruction 4 keeps its container keys,
                // which makes this the mixed case compared with the test that zeroes both.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);

                assertLogin(inContext);
                assertBecomeAvailable(inContext);
                assertReceiveJob(inContext);
                assertDriveEmptyToRow(inContext);

                // The lift at the slots of containers 3 and 4 comes first, then the drop at their
                // destinations; there is no laden drive in between in this scenario.
                assertLiftAtWrongRow(inContext);
                assertDropRehandleContainer(inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                // After the empty drive, the reply must still name both dispatched containers,
                // confirming that the CHE is on the twin job before the unplanned lift.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
            }


            // SPOS '4' with two positions: FWD at 331A16.A (TEST0000003) and AFT at 331A15.A
            // (TEST0000004). Neither slot belongs to the dispatched pair in rows 331A04 and
            // 331B04.
            private void assertLiftAtWrongRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='4'>"
                        + "    <position PPOS='331A16.A' JPOS='FWD'/>"
                        + "    <position PPOS='331A15.A' JPOS='AFT'/>"
                        + "  </che>"
                        + "</message>";

                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                // The form id FORM_STRADDLE_REHANDLE_LIFT is what separates this case from the
                // planned twin test, where the same lift leads to FORM_LADEN_TO_DEST.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // During the rehandle, the reply lists the lifted containers 3 and 4 instead of
                // the dispatched containers 1 and 2.
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000003" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000004" + "']", context);
            }

            // Drops the rehandled pair at 305A16.A FWD and 305A15.A AFT, their planned
            // destinations. The CHE is expected to go back to FORM_EMPTY_TO_ORIGIN for its
            // original job and not become idle.
            private void assertDropRehandleContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='305A16.A' JPOS='FWD'/>"
                        + "    <position PPOS='305A15.A' JPOS='AFT'/>"
                        + "  </che>"
                        + "</message>";

                // The slots are read before the drop; both must still be the lift slots, since the
                // rehandle lift alone does not move them.
                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                assertNotNull(container3);
                assertEquals("331A16.A", container3.getLocSlot());
                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                assertNotNull(container4);
                assertEquals("331A15.A", container4.getLocSlot());

                // The reply form is FORM_EMPTY_TO_ORIGIN, yet the status checked below is
                // EMPTY_AT_ROW, so the CHE's stored step status and the reply form differ after a
                // rehandle drop.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // After the drop the reply lists containers 1 and 2 again, showing that the
                // dispatched twin job was kept through the rehandle.
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
                // The container objects read before the drop are asserted again, now at 305A16.A
                // and 305A15.A, matching each work instruction's destination.
                assertEquals("305A16.A", container3.getLocSlot());
                assertEquals("305A15.A", container4.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        inTemplate.initAndExecute();
    }

    /**
     * Same flow as the mixed case, except that both work instructions 3 and 4 have their container
     * keys zeroed. The expected outcome is again a rehandle that returns the CHE to its dispatched
     * twin job.
     */
    @Test
    public void testStraddleWorkSwapTwinWithUnPlannedTwin() {
        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);
                //Twin scenarios - All planned
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1l,
                        _containerNaturalKey4, "338C15.A");

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A16.A", _workInstructionKeyHolder3, "305A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "331A15.A", _workInstructionKeyHolder4, "305A15.A", inContext);

                // All four updates set the gkey and pkey of both work instructions 3 and 4 to 0;
                // in the mixed test only work instruction 3 is changed.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);

                assertLogin(inContext);
                assertBecomeAvailable(inContext);
                assertReceiveJob(inContext);
                assertDriveEmptyToRow(inContext);

                // The lift and drop requests and their expected form ids match the mixed case, so
                // these two tests differ only in which work instructions lost their container
                // keys.
                assertLiftAtWrongRow(inContext);
                assertDropRehandleContainer(inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
            }


            // SPOS '4' twin lift at 331A16.A FWD and 331A15.A AFT; with neither work instruction
            // linked to its container, the reply must still be FORM_STRADDLE_REHANDLE_LIFT.
            private void assertLiftAtWrongRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='4'>"
                        + "    <position PPOS='331A16.A' JPOS='FWD'/>"
                        + "    <position PPOS='331A15.A' JPOS='AFT'/>"
                        + "  </che>"
                        + "</message>";

                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000003" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000004" + "']", context);
            }

            // The drop at the planned destinations must move both containers and return the CHE to
            // FORM_EMPTY_TO_ORIGIN with containers 1 and 2 listed again.
            private void assertDropRehandleContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='305A16.A' JPOS='FWD'/>"
                        + "    <position PPOS='305A15.A' JPOS='AFT'/>"
                        + "  </che>"
                        + "</message>";

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                assertNotNull(container3);
                assertEquals("331A16.A", container3.getLocSlot());
                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                assertNotNull(container4);
                assertEquals("331A15.A", container4.getLocSlot());

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
                assertEquals("305A16.A", container3.getLocSlot());
                assertEquals("305A15.A", container4.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                // EMPTY_AT_ROW, not IDLE, because the dispatched twin job for containers 1 and 2
                // is still open after the rehandle.
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        inTemplate.initAndExecute();
    }

    /**
     * Twin-capable CHE lifts a different pair whose work instructions are marked as twinned with
     * each other and keep their container keys. The lift is accepted as a laden job and the pair
     * is carried through to its destinations, ending IDLE.
     */
    @Test
    public void testStraddleWorkSwapTwinWithAnotherPlannedTwin() {
        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);
                //Twin scenarios - All planned
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1l,
                        _containerNaturalKey4, "338C15.A");

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A16.A", _workInstructionKeyHolder3, "305A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "331A15.A", _workInstructionKeyHolder4, "305A15.A", inContext);

                // Each map sets ENTITY_NAME to "WorkInstruction" together with the twin fields,
                // and each map is applied in a single update call. Work instruction 3, lifted FWD,
                // gets TWIN_WITH 'N' and TWIN_INTENDED_CARRY true.
                Map<MetafieldId, Object> mapFwdWI = new HashMap<MetafieldId, Object>();
                mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, mapFwdWI , inContext);

                // Work instruction 4, lifted AFT, gets TWIN_WITH 'P'. Unlike the rehandle tests,
                // CONTAINER_GKEY and CONTAINER_PKEY are left as prepareMove set them.
                Map<MetafieldId, Object> mapAftWI = new HashMap<MetafieldId, Object>();
                mapAftWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, mapAftWI , inContext);

                assertLogin(inContext);
                assertBecomeAvailable(inContext);
                assertReceiveJob(inContext);
                assertDriveEmptyToRow(inContext);

                // The lift is the same SPOS '4' request as in the rehandle tests. Only the twin
                // fields set above differ, and they change the expected reply.
                assertLiftAtWrongRow(inContext);

                assertDriveLadenToRow(inContext);
                assertCompleteTwinContainer(inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestXml = ""
                        + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String requestXml = ""
                        + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>"
                        + "</message>";
                sendRequest(requestXml, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='331A'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";

                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000001" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000002" + "']", context);
            }


            private void assertLiftAtWrongRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='4'>"
                        + "    <position PPOS='331A16.A' JPOS='FWD'/>"
                        + "    <position PPOS='331A15.A' JPOS='AFT'/>"
                        + "  </che>"
                        + "</message>";

                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                // With the pair marked for a twin carry, the lift leads to FORM_LADEN_TO_DEST
                // instead of FORM_STRADDLE_REHANDLE_LIFT, and the reply lists containers 3 and 4.
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_LADEN_TO_DEST']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000003" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000004" + "']", context);
            }

            // Drives laden to row 305A, which holds both destinations 305A16.A and 305A15.A, and
            // expects FORM_LADEN_AT_DEST with both lifted containers still listed.
            private void assertDriveLadenToRow(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='720' action='B'>"
                        + "    <position PPOS='305A'/>"
                        + "  </che>"
                        + "</message>";
                Document messageDocument = sendRequest(requestXml, context);
                assertNotNull(messageDocument);
                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_LADEN_AT_DEST']", context);
                final String clientPingMessage = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000003" + "']", context);
                assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + "TEST0000004" + "']", context);
            }

            // The drop at both destinations must finish the job: the reply is FORM_IDLE and each
            // container's slot changes to its work instruction's destination.
            private void assertCompleteTwinContainer(IEcn4Context context) throws Exception {
                final String requestXml = ""
                        + "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='305A16.A' JPOS='FWD'/>"
                        + "    <position PPOS='305A15.A' JPOS='AFT'/>"
                        + "  </che>"
                        + "</message>";

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                assertNotNull(container3);
                assertEquals("331A16.A", container3.getLocSlot());
                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                assertNotNull(container4);
                assertEquals("331A15.A", container4.getLocSlot());

                assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_IDLE']", context);
                assertEquals("305A16.A", container3.getLocSlot());
                assertEquals("305A15.A", container4.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                // IDLE here, compared with EMPTY_AT_ROW in the rehandle tests, shows that the
                // pair's move replaced the dispatched twin job instead of interrupting it.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        inTemplate.initAndExecute();
    }
    
    /**
     * Two CHEs are dispatched delivery jobs for neighbouring slots 331A04.A and 331A04.B. When CHE
     * 720 then reports at 331A04.C, its job is expected to show TEST0000002, the container
     * dispatched to CHE 721.
     */
    @Test
    public void testStraddleWorkFlowDeliverySwap() {

        CacheTemplate inTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();

                // Data must be prepared before any login, since the pool and dispatch-mode updates
                // apply to the CHEs and the point of work that the logins and dispatches then use.
                prepareData(inContext);

                // No step methods are declared in this template, so these calls resolve to the
                // outer class's helpers that take a CHE key. Those helpers also check the login
                // and availability replies.
                assertLogin(inContext, CHE_720_NK);
                assertBecomeAvailable(inContext, CHE_720_NK);
                // Each CHE is given only its own work instruction: 720 gets work instruction 1 for
                // TEST0000001, and 721 gets work instruction 2 for TEST0000002.
                assertReceiveJob(inContext, CHE_720_NK, _workInstructionKeyHolder1, _containerNaturalKey1);

                assertLogin(inContext, CHE_721_NK);
                assertBecomeAvailable(inContext, CHE_721_NK);
                assertReceiveJob(inContext, CHE_721_NK, _workInstructionKeyHolder2, _containerNaturalKey2);

                // The position update for CHE 720 names TEST0000002 as the expected container,
                // which is the other CHE's dispatched container.
                assertReceivePositionUpdateAtRow(inContext, CHE_720_NK, _containerNaturalKey2);
            }

            // Sets the shared parameter, the pools and the dispatch mode, creates a CHE zone and
            // turns both work instructions into deliveries with distinct gate truck visits. Both
            // delivery tests hold an identical copy, and changing one does not change the other.
            private void prepareData(IEcn4Context context){
                // Sets the shared parameter ECPRM1 under the literal of EcParameter.STR_DBR to "1"
                // before any CHE is dispatched.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context,"ECPRM1",
                        EcParameter.STR_DBR.getLiteral(), "1");
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, context);
                assertNotNull(che1);
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
                assertNotNull(che2);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pool);
                // Update the Che's Pool
                DomainModelTestUtil.update(che1, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                // Both CHEs are assigned the key of the UNASSIGNED pool, so the two CHEs share one
                // pool when their jobs are compared.
                DomainModelTestUtil.update(che2, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                //Set the POW's Dispatch Mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pointOfWork);
                // DISPATCH_MODE is stored as the Long ordinal of PowDispatchMode.MANUAL, so the
                // value written depends on the enum's declaration order; reordering
                // PowDispatchMode changes what is stored.
                DomainModelTestUtil.update(pointOfWork,Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())),context);

                // A CHE zone is created after the pool and dispatch-mode changes and before the
                // moves are prepared.
                DomainModelTestUtil.createNewCheZone(context);

                // Both containers get the destination "TIP" and sit in adjacent slots 331A04.A and
                // 331A04.B in the same row, which is the row reported later at 331A04.C.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "TIP", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "TIP", context);

                // Work instruction 1 is re-read by key and each field is set in its own update
                // call: move kind DLVR by enum name, LOC_TYPE 'T' and gate truck visit gkey 1.
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 1L), context);
                // Both work instructions receive the prioritization value 'D', so they are set up
                // alike apart from container, slot and truck visit.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);

                // Work instruction 2 is set up like work instruction 1 except for
                // GATE_TRUCK_VISIT_GKEY 2, so the two deliveries belong to different truck visits.
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 2L), context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
            }
        };
        inTemplate.initAndExecute();
    }

    /**
     * Runs the delivery swap again with CHE 720's job dispatched through the manual-dispatch
     * overload. Before the template is built and run, the system property
     * com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH is set to "true"; system properties are
     * process-wide, so the value is visible to every test that runs afterwards in the same JVM.
     */
    @Test
    public void testStraddleWorkFlowDeliverySwapManualDispatch() {
        //enabling the swap on MANUAL DISPATCH
        System.setProperty("com.talbero.ecn4.equipment.SWAP_ON_MANUAL_DISPATCH","true");
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                // Both CHEs log in first and then both become available, an order that differs
                // from the other delivery test, where each CHE completes login and availability in
                // turn.
                prepareData(inContext);
                assertLogin(inContext,CHE_720_NK);
                assertLogin(inContext,CHE_721_NK);

                assertBecomeAvailable(inContext,CHE_720_NK);
                assertBecomeAvailable(inContext,CHE_721_NK);

                // Only CHE 720 is dispatched through the manual-dispatch helper; CHE 721 receives
                // its job through the plain dispatch.
                assertReceiveManualDispatchJob(inContext,CHE_720_NK,_workInstructionKeyHolder1,_containerNaturalKey1);
                assertReceiveJob(inContext,CHE_721_NK,_workInstructionKeyHolder2,_containerNaturalKey2);

                // The final check matches the other delivery test: CHE 720 at 331A04.C must show
                // TEST0000002.
                assertReceivePositionUpdateAtRow(inContext, CHE_720_NK, _containerNaturalKey2);

            }

            // A copy of the delivery test's data preparation, with the same pool, dispatch-mode,
            // zone and work instruction settings.
            private void prepareData(IEcn4Context context){
                DomainObjectHandlerTestUtil.setSharedParameterValue(context,"ECPRM1",
                        EcParameter.STR_DBR.getLiteral(), "1");
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, context);
                assertNotNull(che1);
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
                assertNotNull(che2);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pool);
                // Update the Che's Pool
                DomainModelTestUtil.update(che1, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                DomainModelTestUtil.update(che2, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                //Set the POW's Dispatch Mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork,Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())),context);

                DomainModelTestUtil.createNewCheZone(context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "TIP", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "TIP", context);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 1L), context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), context);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 2L), context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * Sends an action 'B' message for the given CHE at slot 331A04.C, then requires
     * FORM_EMPTY_AT_ORIGIN, the given container in the reply to the CHID-only request, and status
     * EMPTY_AT_ROW.
     */
    private void assertReceivePositionUpdateAtRow(IEcn4Context context, CheNaturalKey cheNaturalKey, ContainerNaturalKey containerNaturalKey) throws Exception{
        // cheNaturalKey.value() is spliced into a single-quoted attribute, so a value containing
        // an apostrophe would make the request XML malformed.
        final String requestXml = ""
                + "<message type='2630' MSID='8'>"
                + "  <che CHID='"+cheNaturalKey.value()+"' action='B'>"
                + "    <position PPOS='331A04.C'/>"
                + "  </che>"
                + "</message>";

        // The CHID-only request is built for the same CHE so that the container check reads that
        // CHE's current job after the position update.
        final String clientPingMsg = ""
                + "<message type='2609'  MSID='8'>"
                + "  <che CHID='"+cheNaturalKey.value()+"'/>"
                + "</message>";
        assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", context);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + containerNaturalKey.value() + "']", context);
        // The Che is fetched after both requests so that the status reflects the position update
        // just processed.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Unlike the template-local copies that only send, this version requires the reply to be
     * FORM_IDLE once AVAL 'A' is sent.
     */
    private void assertBecomeAvailable(IEcn4Context context, CheNaturalKey cheNaturalKey) throws Exception {
        final String requestXml = ""
                + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='"+cheNaturalKey.value()+"'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_IDLE']", context);
    }

    /**
     * Checks that the work instruction exists, dispatches it alone to the given CHE with a null
     * third argument, then requires FORM_EMPTY_TO_ORIGIN and the given container in the CHE's
     * reply.
     */
    private void assertReceiveJob(IEcn4Context context, CheNaturalKey cheNaturalKey, IKeyHolder<WorkInstruction> workInstructionKeyHolder,
                                  ContainerNaturalKey containerNaturalKey) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                workInstructionKeyHolder.getKey(), context);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(context);
        // Arrays.asList wraps the single holder, so each call dispatches exactly one work
        // instruction.
        dispatcherDelegate.dispatchWorkInstructions(cheNaturalKey, Arrays.asList(workInstructionKeyHolder), null);

        final String clientPingMessage = ""
                + "<message type='2609'  MSID='8'>"
                + "  <che CHID='"+cheNaturalKey.value()+"'/>"
                + "</message>";

        assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", context);
        assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + containerNaturalKey.value() + "']", context);
    }

    /**
     * Same checks as assertReceiveJob, but the dispatch uses the eight-argument overload with
     * CheMovePurpose.Unknown, two empty strings and true.
     */
    private void assertReceiveManualDispatchJob(IEcn4Context context, CheNaturalKey cheNaturalKey, IKeyHolder<WorkInstruction> workInstructionKeyHolder,
                                  ContainerNaturalKey containerNaturalKey) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                workInstructionKeyHolder.getKey(), context);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(context);
        // The trailing true is the only flag separating this dispatch from the four-argument call;
        // the delivery test with the system property uses it for CHE 720.
        dispatcherDelegate.dispatchWorkInstructions(cheNaturalKey, Arrays.asList(workInstructionKeyHolder), null, CheMovePurpose.Unknown,"", "",true);

        final String clientPingMessage = ""
                + "<message type='2609'  MSID='8'>"
                + "  <che CHID='"+cheNaturalKey.value()+"'/>"
                + "</message>";

        assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", context);
        assertMessageRequestResponseXPath(clientPingMessage, "//container[@EQID='" + containerNaturalKey.value() + "']", context);
    }

    /**
     * Version that takes a CHE key and requires the reply to be FORM_UNAVAILABLE. Templates that
     * declare their own one-argument assertLogin hide this method under Java's scoping rules, so
     * only the delivery templates, which declare no step method of that name, reach it.
     */
    private void assertLogin(IEcn4Context inContext, CheNaturalKey cheNaturalKey) throws Exception {
        String requestXml = ""
                + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='" + cheNaturalKey.value() + "'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        // After login the CHE is expected to be unavailable; the assertBecomeAvailable helper then
        // moves it to FORM_IDLE.
        assertMessageRequestResponseXPath(requestXml, "/message[@formId='FORM_UNAVAILABLE']", inContext);
    }

    /**
     * Instance fields, so each test instance and the anonymous templates it creates read the same
     * keys. The container keys are referenced by value in the XPath checks, for example EQID
     * TEST0000001.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Fixed keys for the work instructions that WorkFlowTestUtil prepares and that
     * DispatcherDelegate dispatches by holder.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080l);
    /**
     * Its key equals the 9904L passed to createContainerAndWorkInstruction, so that call and the
     * prepareMove and update calls on this holder use the same value.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904l);

}
