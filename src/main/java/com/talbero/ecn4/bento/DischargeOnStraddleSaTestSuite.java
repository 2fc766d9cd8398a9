/*
 * Tests a hatch clerk reporting a vessel discharge straight onto a straddle carrier, sent as an
 * EcEvent request that names the container and the target straddle. Each test runs inside a
 * CacheTemplate. It logs in straddles and makes them available through XML RDT messages. It then
 * sets up a discharge move for a container on a vessel, optionally dispatches that move to a
 * straddle, and finally sends the drop request. A successful drop is checked three ways: the
 * straddle's broadcast form, a ping reply that lists the container, and the work execution stage
 * CARRY_UNDERWAY. A refused drop is checked against exact error text, and the move must stay at
 * CARRY_READY. The container keys and work instruction key holders are final fields that the
 * helpers share.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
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
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for SA hatch clerk vessel discharge onto straddles.
 *
 */
@Test(groups = {"xmlrdt"})
public class DischargeOnStraddleSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * Simple vessel discharge with straddle dropping on the spotted position.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testSimpleVesselDischargeStraddle() {
        // The anonymous CacheTemplate holds the scenario; its execute body runs against a
        // bootstrapped default configuration only when initAndExecute is called at the end of the
        // test.
        final CacheTemplate CACHE_TEMPLATE = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Straddles must be logged in and moved to WORKING/IDLE before any drop; the
                // unavailable-straddle test shows a drop on a che that skipped this step being
                // rejected.
                prepareStrads(context, "720");
                // No dispatch happens here, so 720 is still IDLE when container 1 is forced onto
                // it.
                prepareVesselDischarge(context);
                assertSuccessHatchClerkDischargeOnStraddle(inBootstrap, CHE_720_NK.value(), _containerNaturalKey1.value());
                // Proves the forced drop both loaded 720 and advanced work instruction 1 to
                // CARRY_UNDERWAY.
                assertStraddleLaden(context, CHE_720_NK, _containerNaturalKey1, _workInstructionKeyHolder1);
            }
        };
        CACHE_TEMPLATE.initAndExecute();
    }


    /**
     * A discharge job is dispatched to STRAD CHE 721 but is dropped onto the IDLE STRAD CHE 720.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testADischargeJobDispatchedToAStraddleButDroppedOnAnotherIDLEStraddle() {
        final CacheTemplate CACHE_TEMPLATE = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareStrads(context, "720", "721");
                prepareVesselDischarge(context);
                // Dispatching to 721 first leaves it showing FORM_EMPTY_TO_ORIGIN for container 1,
                // so the later drop on 720 has to take the job away from 721.
                assertReceiveJob(context, _workInstructionKeyHolder1, CHE_721_NK, _containerNaturalKey1);
                assertSuccessHatchClerkDischargeOnStraddle(inBootstrap, CHE_720_NK.value(), _containerNaturalKey1.value());
                assertStraddleLaden(context, CHE_720_NK, _containerNaturalKey1, _workInstructionKeyHolder1);
                // After the job moves to 720, 721 must be sent back to FORM_IDLE by broadcast
                // rather than keep a job it no longer owns.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_IDLE"), context);
            }
        };
        CACHE_TEMPLATE.initAndExecute();
    }


    /**
     * STRAD CHE 720 is already laden, so discharging a second container onto it must fail;
     * the second container can then be discharged onto STRAD CHE 721.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testVesselDischargeOnStraddleAlreadyLaden() {
        final CacheTemplate CACHE_TEMPLATE = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareStrads(context, "720", "721");
                prepareVesselDischarge(context);
                // The dispatch to 720 comes before the drop, so this also covers a drop on the
                // same straddle the job was dispatched to.
                assertReceiveJob(context, _workInstructionKeyHolder1, CHE_720_NK, _containerNaturalKey1);
                assertSuccessHatchClerkDischargeOnStraddle(inBootstrap, CHE_720_NK.value(), _containerNaturalKey1.value());
                assertStraddleLaden(context, CHE_720_NK, _containerNaturalKey1, _workInstructionKeyHolder1);

                // Container 2 and work instruction 2 are set up only after 720 is laden, so the
                // second request meets 720 in FORM_LADEN_TO_DEST.
                prepareVesselDischarge(context, _containerNaturalKey2, _workInstructionKeyHolder2);
                // The expected text names the straddle, then the container it already holds, then
                // the container that was refused.
                String expectedErrorMsg = "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000002.";
                assertFailureHatchClerkDischargeOnStraddle(inBootstrap, CHE_720_NK.value(), _containerNaturalKey2.value(), expectedErrorMsg);

                // Re-checking 720 shows the refused request left its load and work instruction 1
                // untouched.
                assertStraddleLaden(context, CHE_720_NK, _containerNaturalKey1, _workInstructionKeyHolder1);

                // the move for container 2 must remain unassigned
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution we = workInstruction.getWorkExecution();
                TestCase.assertNotNull(we);
                // CARRY_READY is the stage the move has before any straddle takes it, so a refused
                // request must not advance it.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, we.getMoveStageEnum());

                // a second straddle receives container 2
                assertSuccessHatchClerkDischargeOnStraddle(inBootstrap, CHE_721_NK.value(), _containerNaturalKey2.value());
                assertStraddleLaden(context, CHE_721_NK, _containerNaturalKey2, _workInstructionKeyHolder2);
            }
        };
        CACHE_TEMPLATE.initAndExecute();
    }


    /**
     * A discharge job is dispatched to STRAD CHE 720 but is dropped onto STRAD CHE 721, which is already
     * dispatched to another job: the drop must fail.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void testADischargeJobDispatchedToAStraddleButDroppedOnAnotherDispatchedStraddle() {
        final CacheTemplate CACHE_TEMPLATE = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareStrads(context, "720", "721");
                prepareVesselDischarge(context);
                // Both moves are set up before dispatching so that each straddle can be given its
                // own job.
                prepareVesselDischarge(context, _containerNaturalKey2, _workInstructionKeyHolder2);
                assertReceiveJob(context, _workInstructionKeyHolder1, CHE_720_NK, _containerNaturalKey1);
                assertReceiveJob(context, _workInstructionKeyHolder2, CHE_721_NK, _containerNaturalKey2);
                // Container 1 belongs to 720's job but the request names 721, which holds job 2;
                // the message names 721's current container first.
                assertFailureHatchClerkDischargeOnStraddle(inBootstrap, CHE_721_NK.value(), _containerNaturalKey1.value(),
                        "Che >721< is already dispatched to TEST0000002; cannot force lift TEST0000001.");

                // the WI should NOT be modified
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution we = workInstruction.getWorkExecution();
                TestCase.assertNotNull(we);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, we.getMoveStageEnum());

                // 721 must keep its existing form, FORM_EMPTY_TO_ORIGIN, because the refused
                // request does not disturb its dispatch.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_EMPTY_TO_ORIGIN"), context);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(che);
                // The domain navigation runs inside a read action. throwExceptionIfExists on the
                // returned result rethrows whatever the action recorded, so a failed assertion
                // inside run still fails the test.
                AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        // Che 721 should be dispatched to the second WI
                        WorkAssignment assignment = che.getCurrentWorkAssignment(context);
                        TestCase.assertNotNull(assignment);
                        WorkInstruction workInstructionFrmWA = assignment.getFirstWorkInstruction(context);
                        TestCase.assertNotNull(workInstructionFrmWA);
                        TestCase.assertEquals(_workInstructionKeyHolder2.getKey(), workInstructionFrmWA.getKey());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        CACHE_TEMPLATE.initAndExecute();
    }


    /**
     * A discharge job is dropped onto STRAD CHE 721, which is not logged in.
     */
    public void testDischargeOnUnavailableStraddle() {
        final CacheTemplate CACHE_TEMPLATE = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Only 720 is prepared; 721 never receives a login, so it stays UNAVAILABLE.
                prepareStrads(context, "720");
                prepareVesselDischarge(context);
                // The response carries the exception class name in front of the message, so the
                // expected text includes it.
                String expectedErrorMsg = "java.lang.IllegalStateException: Che >721< must be in WORKING state but is UNAVAILABLE";
                assertFailureHatchClerkDischargeOnStraddle(inBootstrap, CHE_721_NK.value(), _containerNaturalKey1.value(), expectedErrorMsg);

                // the WI should NOT be modified
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution we = workInstruction.getWorkExecution();
                TestCase.assertNotNull(we);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, we.getMoveStageEnum());
                // 721 is expected on FORM_LOGIN, which confirms the failed drop did not change its
                // screen.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_LOGIN"), context);
            }
        };
        CACHE_TEMPLATE.initAndExecute();
    }


    // Helpers
    private void prepareVesselDischarge(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey, final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) {
        // Creates the move for the given container and work instruction with the fixed values as
        // they stand, then sets its prioritization value to 'D'.
        WorkFlowTestUtil.prepareMove(inContainerNaturalKey, "05082", inWorkInstructionIKeyHolder, "331A04.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(inWorkInstructionIKeyHolder, 'D', inContext);
        Map<MetafieldId, Object> metafields = new HashMap<MetafieldId, Object>();
        // The container must already exist after prepareMove; its position is then relocated onto
        // the vessel.
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container2);
        ContainerPosition containerPosition2 = container2.getContainerPosition();
        assertNotNull(containerPosition2);
        // LOC_TYPE 'V' with LOC_ID TESTVSL places the container on a vessel, which a discharge
        // request needs as its source.
        metafields.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        metafields.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(containerPosition2, metafields, inContext);

        // A fresh map keeps the position metafields from being applied to the work instruction
        // update.
        metafields = new HashMap<MetafieldId, Object>();
        // Setting MOVE_KIND to DSCH turns the prepared move into a vessel discharge.
        metafields.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder, metafields, inContext);

    }


    // Convenience overload that always prepares container 1 with work instruction 1.
    private void prepareVesselDischarge(final IEcn4Context inContext) {
        prepareVesselDischarge(inContext, _containerNaturalKey1, _workInstructionKeyHolder1);
    }


    // Builds a vesselDischarge EcEvent whose top-level eventChe is the fixed value K31, while the
    // single eventSubject carries the container and the target straddle, then returns the
    // processor's reply. Success and error replies are both named response; the callers tell them
    // apart by content.
    private BentoNode hatchClerkDischargeOnStraddle(@NotNull final Ecn4Bootstrap inBootstrap, @NotNull String inStraddleId,
                                                    @NotNull String inContainerId) {
        final BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        // The event time is the current clock time, so each request carries the moment it was
        // built.
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        final BentoNode subjectsNode = new BentoNode("eventSubjects");
        final BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", inContainerId);
        subjectNode.addString("eventLane", "0");
        subjectNode.addString("eventChe", inStraddleId);
        // The subject must sit inside an eventSubjects wrapper before that wrapper is attached to
        // the request.
        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        // the first work instruction must exist
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);
        // A new processor is built over the bootstrap context for each call. The request is
        // wrapped in an envelope with the value 20010, passed as given.
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode =
                bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        logNode(responseNode, "Bento response");
        // Only the node name is checked here; success or error content is left to
        // BentoMessageAssert in the callers.
        assertEquals("response", responseNode.getName());
        return responseNode;
    }


    // Sends the drop and requires a success reply; any domain effects are checked separately by
    // the caller.
    private void assertSuccessHatchClerkDischargeOnStraddle(@NotNull final Ecn4Bootstrap inBootstrap, @NotNull String inStraddleId,
                                                            @NotNull String inContainerId) {
        final BentoNode responseNode = hatchClerkDischargeOnStraddle(inBootstrap, inStraddleId, inContainerId);
        BentoMessageAssert.assertSuccessResponse(responseNode);
    }


    // Sends the drop and requires an error reply carrying exactly the given message.
    private void assertFailureHatchClerkDischargeOnStraddle(@NotNull final Ecn4Bootstrap inBootstrap, @NotNull String inStraddleId,
                                                            @NotNull String inContainerId, @NotNull String inExpectedErrorMsg) {
        final BentoNode responseNode = hatchClerkDischargeOnStraddle(inBootstrap, inStraddleId, inContainerId);
        BentoMessageAssert.assertErrorResponse(responseNode, inExpectedErrorMsg);
    }


    // A straddle counts as laden only if all three checks pass: it was broadcast
    // FORM_LADEN_TO_DEST, its ping reply contains a container element whose EQID matches, and the
    // work instruction's execution is at CARRY_UNDERWAY.
    private void assertStraddleLaden(@NotNull final IEcn4Context inContext, @NotNull CheNaturalKey inCheNaturalKey,
                                     ContainerNaturalKey inContainerNaturalKey,
                                     IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) throws Exception {
        assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_LADEN_TO_DEST"), inContext);
        // Pinging returns the che's current screen, which is then queried by XPath; for container
        // TEST0000001 the path is //container[@EQID='TEST0000001'].
        final String pingXmlRdt = getClientPingMsg(inCheNaturalKey.value());
        assertMessageRequestResponseXPath(pingXmlRdt, "//container[@EQID='" + inContainerNaturalKey.value() + "']",
                inContext);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(),
                inContext);
        assertNotNull(workInstruction);
        WorkExecution we = workInstruction.getWorkExecution();
        assertNotNull(we);
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
    }


    // Dispatches the single work instruction to the straddle through DispatcherDelegate, passing
    // null as the third argument. It then pings the straddle to confirm it shows
    // FORM_EMPTY_TO_ORIGIN with the container listed.
    private void assertReceiveJob(final IEcn4Context inContext, final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, final CheNaturalKey inCheNaturalKey, final ContainerNaturalKey inContainerNaturalKey) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatchDelegate = new DispatcherDelegate(inContext);
        // Arrays.asList wraps the one key holder as a one-element list of work instructions to
        // dispatch.
        dispatchDelegate.dispatchWorkInstructions(inCheNaturalKey, Arrays.asList(inWorkInstructionKeyHolder), null);
        final String pingXmlRdt = getClientPingMsg(inCheNaturalKey.value());
        assertMessageRequestResponseXPath(pingXmlRdt, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(pingXmlRdt, "//container[@EQID='" + inContainerNaturalKey.value() + "']", inContext);
    }


    // Each listed id must match an existing che; each one is turned into a straddle, logged in and
    // made available, in the order given.
    private void prepareStrads(final IEcn4Context inContext, String... inStradIDs) throws Exception {
        for (String eqid : inStradIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Writes each enum's ordinal as a long into the named fields, making the che a STRAD
            // in SELF_COMPLETE operating mode.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            // Login has to come first: assertBecomeAvailable sends its request from
            // FORM_UNAVAILABLE and expects FORM_IDLE back.
            loginEquipment(eqid, inContext);
            assertBecomeAvailable(CheNaturalKey.get(eqid), inContext);
        }
    }


    // Sends availability AVAL='A' from the FORM_UNAVAILABLE form. It then requires the FORM_IDLE
    // reply, an IDLE job step state and WORKING status in the che's EC state.
    private void assertBecomeAvailable(final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws Exception {

        final String cheID = inCheNaturalKey.value();
        final String inputMsg =
                "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }


    // Sends a login with AVAL='L' into the UNASSIGNED pool; only a non-null reply is checked, and
    // the screen that follows is left to assertBecomeAvailable.
    private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='" + inEqid + "'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    // Builds the ping request for a che; for "720" it yields <message type='2609'  MSID='8'>  <che
    // CHID='720'/></message>, with a double space that comes from the appended fragments.
    final String getClientPingMsg(@NotNull final String cheId) {
        StringBuilder msg = new StringBuilder();
        msg.append("<message type='2609' ");
        msg.append(" MSID='8'>");
        msg.append("  <che CHID='").append(cheId).append("'/>");
        msg.append("</message>");
        return msg.toString();
    }


    // Natural keys of the two test containers; the expected error messages embed these exact ids.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Key holders for the two work instructions that prepareMove creates; the numeric keys are
    // used exactly as given.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
}
