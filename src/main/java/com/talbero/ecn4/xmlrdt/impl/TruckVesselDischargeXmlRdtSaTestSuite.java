/*
 * Drives a truck and an RMG through a vessel discharge of one container in the cached test site,
 * and checks each step's form, job step status and work execution data. Each test builds an
 * anonymous CacheTemplate whose execute calls prepare first, then a fixed chain of helper steps.
 * Each step relies on the state the step before it left on truck 724 and on the single work
 * instruction held in _workInstructionKeyHolderD1. Steps reach the system in two ways: XML form
 * messages sent through the inherited sendRequest and assertMessageRequestResponseXPath helpers,
 * and Bento nodes passed straight to request processors. After each exchange the helpers reload
 * the Che or WorkInstruction by key and assert the resulting domain state, so a step run out of
 * order meets a state it does not expect.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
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
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test class to test vessel discharge truck workflows for RMG site.
 */
@Test(groups = {"xmlrdt"})
public class TruckVesselDischargeXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Test to check that the carry complete time recorded in the history of a vessel discharge move
     * is kept after the RMG completes the move.
     */
    @Test
    public void testHistoryTimeForDischargeMove() {
        // Runs the full path from dispatch to RMG completion; the time returned by the
        // signal-lifted step is passed into the last step to show that the RMG completion keeps
        // it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReceiveJobOn724(context);
                assertDrive724EmptyToShip(context);
                assertSingleDischarge(context);
                assertTruckCarry(context);
                Date carryCompleteTime = assertTruckSignalLifted(context);
                assertRMGLift720(context);
                assertRMGCompleteAndTime720(context, carryCompleteTime);
            }
        };
        // Nothing declared in execute runs until this call; the anonymous subclass only lists the
        // steps.
        template.initAndExecute();
    }

    /**
     * This method test the discharge move on OUT_OF_SERVICE status for the truck.
     */
    @Test
    public void testDischargeOnOutOfServiceTruck() {
        // Stops after dispatch to 724. Truck 725 is put out of service and the discharge event
        // names 725, so the request must be rejected while 724's job stays where dispatch left it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Resolves to the private assertReceiveJobOn724 declared in this anonymous class,
                // not the suite's one, so it also checks that the container is listed on 724's
                // form.
                assertReceiveJobOn724(context);
                // 725 never goes through prepareTruck; only its status is changed, directly on the
                // in-memory EC state and without any request.
                setOutOfService725(context);
                assertSingleDischargeAndError(context);
            }

            // Same event shape as assertSingleDischarge, but with 725 as the subject's eventChe.
            // The processor answers with an error response whose text quotes the
            // IllegalStateException raised for the out-of-service Che.
            private void assertSingleDischargeAndError(IEcn4Context inContext) throws Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K34");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventChe", "725");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The second argument to fromMessage matches the successful discharge, so the
                // subject Che is the only difference between the two requests.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertErrorResponse(responseNode, "java.lang.IllegalStateException: Che >725< must be in WORKING state but is OUT_OF_SERVICE");
                // The rejected event must not have detached the work instruction: it is reloaded,
                // and its Che work assignment is still expected to contain it.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();

                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
                    }
                };
                //Inspect the work assignment within a read action.
                action.execute();

                // Give the broadcast message time to arrive.
                Thread.sleep(2000);
                // 724 is still expected on the empty-to-origin form, whereas the successful path
                // expects the laden-to-destination form at this point.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The job step status is the one dispatch set, so the rejected event did not
                // advance 724.
                assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void setOutOfService725(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
                assertNotNull(che);
                // Only the status enum is set; 725's kind, operating mode and login stay as the
                // cached data has them.
                che.getCheECState().setCheStatusEnum(CheStatus.OUT_OF_SERVICE);
            }

            // Replaces the suite's helper of the same name inside this test only; the extra XPath
            // check asserts that container TEST0000001 appears on 724's form.
            private void assertReceiveJobOn724(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The third argument is passed as null; only this one key holder is dispatched to
                // 724.
                dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolderD1), null);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * This method tests that a cancel job reset request for the truck during the discharge move
     * rolls the move stage back to planned.
     */
    @Test
    public void testResetContainerOnDischargeMove() {
        // Runs the path up to the truck arriving laden at the row, then cancels the job with a
        // reset instead of lifting the container.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReceiveJobOn724(context);
                assertDrive724EmptyToShip(context);
                assertSingleDischarge(context);
                assertTruckCarry(context);
                assertResetContainerAndRollBackMoveStage(context);
            }

            // Builds a CheResetRequest that names 724 by natural key and id, the dispatched work
            // instruction by its key string, and the CANCEL_JOB style. It sends the request
            // straight to CheResetRequestProcessor and expects a success response.
            private void assertResetContainerAndRollBackMoveStage(@NotNull IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                requestNode.addString("cheSubStack", "M27");
                // The id is narrowed to a short; a value outside the short range would wrap rather
                // than fail.
                requestNode.addShort("cheId", che.getCheId().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolderD1.getKey().toString());
                // The style travels as its enum ordinal cast to short, so reordering the
                // CheResetStyle constants changes the value the processor receives.
                requestNode.addShort("cheResetStyle", (short) CheResetStyle.CANCEL_JOB.ordinal());
                logNode(requestNode, "Bento request");
                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
                logNode(responseNode, "Bento response");
                assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                // Fetched again after the response, because the move stage checked below is the
                // one the reset wrote.
                WorkInstruction rollBackedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                assertNotNull(rollBackedWorkInstruction);
                //WorkExecution should roll back to Planned after cancel request.
                assertEquals(WorkExecutionMoveStage.PLANNED, rollBackedWorkInstruction.getWorkExecution().getMoveStageEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * This method prepare the RMG and truck for discharge movement.
     *
     * @throws Exception if encountered problem.
     */
    private void prepare(IEcn4Context inContext) throws Exception {
        // Ties container TEST0000001 to the work instruction with the position strings K31-1.1 and
        // 303A16.A; the latter is the PPOS that assertRMGCompleteAndTime720 later sends for the
        // RMG completion.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "K31-1.1", _workInstructionKeyHolderD1, "303A16.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolderD1, 'D', inContext);
        // Writes the DSCH constant's string form through the generic metafield update, so the
        // instruction is a discharge before any dispatch.
        DomainModelTestUtil.update(_workInstructionKeyHolderD1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
        // Runs before any machine logs in or becomes available.
        createShiftAndPOW(inContext);
        prepareRMGs(inContext);
        // Only 724 is set up as a truck; other trucks such as 725 keep their cached setup.
        prepareTruck(inContext, "724");
    }

    /**
     * Test to check that the manual dispatch flag of the truck is cleared after the RMG
     * completes the discharge move.
     */
    @Test
    public void testTruckRedispatchableAfterRMGCompleteFirstWAWorkFlow() {
        // Same path as testHistoryTimeForDischargeMove, plus checks on the manual dispatch flag
        // that prepareTruck sets to true. The flag must still be true once the truck is at the
        // row, and false after the RMG completes.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReceiveJobOn724(context);
                assertDrive724EmptyToShip(context);
                assertSingleDischarge(context);
                assertTruckCarry(context);
                assertTruckManuallyDispatchedFlagTrue(context);
                Date carryCompleteTime = assertTruckSignalLifted(context);
                assertRMGLift720(context);
                assertRMGCompleteAndTime720(context, carryCompleteTime);
                // No code in this suite sets the flag to false, so false here comes from the
                // completion processed above.
                assertTruckManuallyDispatchedFlagFalse(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * This method prepare the RMG for login and does other bootstrap.
     *
     * @param inContext in scope
     * @throws Exception if any exception occurs
     */
    private void prepareRMGs(@NotNull IEcn4Context inContext) throws Exception {
        // Both RMGs are prepared the same way; later steps drive only 720.
        String[] eqids = new String[]{"720", "721"};
        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            // Kind and operating mode are written into the Che's named fields as the enum ordinal
            // widened to long, so they follow the declaration order of CheKind and
            // CheOperatingMode.
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            // Clears the point of work reference and zeroes its numeric field, so each RMG starts
            // without an assigned point of work.
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0L);
            // The order per RMG is fixed: log in, then become available, then request the job
            // list, each as a separate XMLRDT message.
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(liftChe.getShortName(), inContext);
            joblistRMG(liftChe.getShortName(), inContext);
        }
    }

    /**
     * This method send login request to XMLRDT.
     *
     * @param inContext in scope
     * @param inCheId   in scope
     */
    private void loginRMG(@NotNull final IEcn4Context inContext, @NotNull final String inCheId) {
        // Uses the same login message that prepareTruck sends for trucks.
        loginEquipment(inCheId, inContext);
    }

    /**
     * This method send available request to XMLRDT.
     *
     * @param inCheId   in scope
     * @param inContext in scope
     */
    private void becomeAvailableRMG(@NotNull final String inCheId, @NotNull final IEcn4Context inContext) {
        //becomeAvailableRMG state
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // Sent from FORM_UNAVAILABLE with AVAL='A', where the login message uses AVAL='L'. Only a
        // non-null reply is asserted, not its contents.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    /**
     * This method send login request to XMLRDT.
     *
     * @param inEqid    in scope
     * @param inContext in scope
     */
    private void loginEquipment(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
        //Login state
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // Logs the given equipment in under the UNASSIGNED pool; only the presence of a reply is
        // checked.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * This method send joblist request to XMLRDT.
     *
     * @param inCheID   in scope
     * @param inContext in scope
     */
    private void joblistRMG(@NotNull final String inCheID, @NotNull final IEcn4Context inContext) throws Exception {
        //Job list RMG
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        // Requests the job list from the idle form. The reply is not inspected; the request only
        // has to succeed before assertRMGLift720 asks 720 to lift.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * This method create an shift for work instruction.
     *
     * @param inContext in scope
     */
    private void createShiftAndPOW(@NotNull final IEcn4Context inContext) {
        // The work queue is reached through the work instruction, so the key holder must resolve
        // before any shift is changed.
        final WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                _workInstructionKeyHolderD1.getKey(),
                inContext);
        assertNotNull(fwdWorkInstruction);
        WorkQueue workQueue = fwdWorkInstruction.getQueue();
        assertNotNull(workQueue);
        // Takes whichever shift the cache returns first. Its start is set to now and its duration
        // to 100000 before the queue is linked to it.
        WorkShift firstShift = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkShift.class, inContext);
        Date now = new Date();
        DomainModelTestUtil.update(firstShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, (Object) now), inContext);
        DomainModelTestUtil.update(firstShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, (Object) Long.valueOf(100000L)), inContext);
        // Links the queue to the shift by key, after the shift's start and duration are set.
        DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, firstShift.getKey()), inContext);
        // Checks that, once the link is made, the queue resolves a current point of work.
        PointOfWork pointOfWork = workQueue.getCurrentPointOfWork(inContext);
        assertNotNull(pointOfWork);
    }

    /**
     * This method send truck login request to XMLRDT.
     *
     * @param inContext in scope
     * @param inEqid    in scope
     */
    private void prepareTruck(@NotNull final IEcn4Context inContext, String inEqid) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // Sets the flag that testTruckRedispatchableAfterRMGCompleteFirstWAWorkFlow checks before
        // and after the RMG completes.
        ecState.setManualDispatch(true);
        // Written the same way as the RMG fields: ordinals widened to long.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        // Login must precede the availability message, which is sent from the truck-unavailable
        // form.
        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }


    /**
     * This method send available request of truck to XMLRDT.
     *
     * @param inEqid    in scope
     * @param inContext in scope
     */
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
        // Differs from the RMG availability message in its form id and in TRAL='Y' on the che
        // element.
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

    // Sends the signalLifted action from the laden-at-destination form and expects the idle form
    // back. The truck's job step must then be IDLE and the move stage CARRY_COMPLETE. Returns the
    // history carry complete time for a later comparison.
    private Date assertTruckSignalLifted(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630" +
                "' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
        assertNotNull(workInstruction);

        assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        // Presence is asserted before returning, so the later equality check compares against a
        // real time.
        assertNotNull(workExecution.getHistoryCarryCompleteTime());
        return workExecution.getHistoryCarryCompleteTime();
    }

    // 720 sends action A for the container from its job list form and must move to the dispatch
    // form; a status query then checks for the no-error display message.
    private void assertRMGLift720(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // 720 completes with action C at 303A16.A, the position given in prepare, and the reply must
    // be the job list form.
    private void assertRMGCompleteAndTime720(@NotNull IEcn4Context inContext, Date inCarryCompleteTime) throws Exception {
        String inputMsg = "<message type='2630'" +
                " MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='303A16.A'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        // The fetch ready time first asserted in assertDrive724EmptyToShip must still be present
        // after completion.
        assertNotNull(workExecution.getCarryCheFetchReadyTime());
        assertNotNull(workExecution.getHistoryCarryCompleteTime());
        // Date.equals compares milliseconds, so the completion must leave the history time exactly
        // as the signal-lifted step stored it.
        assertEquals(inCarryCompleteTime, workExecution.getHistoryCarryCompleteTime());
    }

    private void assertTruckManuallyDispatchedFlagTrue(IEcn4Context inContext) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // Expected still true after dispatch, discharge and the drive to the row.
        assertTrue(che.getCheECState().getManualDispatch());
    }

    private void assertTruckManuallyDispatchedFlagFalse(IEcn4Context inContext) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // Expected false only after assertRMGCompleteAndTime720 has run.
        assertFalse(che.getCheECState().getManualDispatch());
    }

    /**
     * This method sends a vessel discharge event onto truck 724 and checks that the truck moves on to drive laden.
     *
     * @param inContext in scope
     * @throws Exception if encountered problem
     */
    private void assertSingleDischarge(IEcn4Context inContext) throws Exception {
        // An EcEvent of type vesselDischarge, with K34 (the position 724 drove to) as the
        // top-level eventChe and one subject pairing container TEST0000001 with truck 724.
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K34");
        BentoNode subjectsNode = new BentoNode("eventSubjects");
        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventChe", "724");
        subjectsNode.addChildNode(subjectNode);
        requestNode.addChildNode(subjectsNode);
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
        // The processor is called directly, not through an XMLRDT form message. The truck's new
        // form is then checked both as a broadcast and by a status query.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
            }
        };
        //Inspect the work assignment within a read action.
        action.execute();

        // Give the broadcast message time to arrive.
        Thread.sleep(2000);
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // TO_ROW_TO_DROP_CNTR is the state assertTruckCarry starts from.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Dispatches the prepared work instruction to 724 through DispatcherDelegate and expects the
    // empty-to-origin form with TO_SHIP_TO_COLLECT_CNTR. Used by the tests whose anonymous class
    // has no helper of this name.
    private void assertReceiveJobOn724(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolderD1), null);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * This method send the drive request of the empty truck to the ship to XMLRDT.
     *
     * @param inContext in scope
     * @throws Exception if any exception encountered
     */
    private void assertDrive724EmptyToShip(IEcn4Context inContext) throws Exception {
        // Drive action B with PPOS K34 from the empty-to-origin form must lead to the
        // empty-at-origin form.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='K34'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
        assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        // Arriving at the ship must have recorded the carry fetch ready time on the work
        // execution.
        assertNotNull(workExecution.getCarryCheFetchReadyTime());
    }

    /**
     * This method send drive request to XMLRDT.
     *
     * @param inContext in scope
     * @throws Exception if any exception encountered
     */
    private void assertTruckCarry(IEcn4Context inContext) throws Exception {
        // Drive action B to 303A while laden; the reply must be the laden-at-destination form.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        String cheLastPosition = che.getCheECState().getLastPosition();
        // The stored last position carries a prefix: the PPOS '303A' sent above is expected back
        // as Y:303A.
        assertEquals("Y:303A", cheLastPosition);
    }

    //~ INSTANCE VARIABLES ===================================================================
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // A fixed work instruction key that the cache data must hold. Every step looks the instruction
    // up through this holder, so all tests work on the same instruction.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);


}
