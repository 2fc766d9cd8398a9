package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 =
            WorkInstructionKeyHolder.get(-1195218656L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 =
            WorkInstructionKeyHolder.get(-1453920992L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 =
            WorkInstructionKeyHolder.get(-172339424L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 =
            WorkInstructionKeyHolder.get(-672996064L);

    @Test
    public void testStraddleWorkFlowOutOfSequenceQuadDischarge() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Set Twin Lift capable
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        context);
                // CHE 720 must exist in the loaded configuration before it can be marked twin-lift
                // capable.
                TestCase.assertNotNull(che);
                // Twin-lift capability is set before anything is dispatched, since 720 is later
                // sent a pair of instructions.
                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, (Object) Boolean.TRUE),
                        context);

                // Prepare work instructions
                prepareWorkInstructions(context);

                // Login Equipments
                for (String eqip : Arrays.asList("720", "721")) {
                    // Both CHEs are logged in and made available before dispatching, since the
                    // dispatch targets 720 and 721.
                    StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.this.loginEquipment(eqip, context);
                    StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertBecomeAvailable(eqip, context);
                }

                // Dispatch Che
                dispatchJobs(context);

                // Runs last, once both pairs are dispatched, so it sees assigned and unassigned
                // twins together.
                assertTwinDischargeOutOfSequence(context);
            }

            private void prepareWorkInstructions(final IEcn4Context inContext) {
                // Prepare discharge twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(
                        _workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A",
                        inContext);
                WorkFlowTestUtil.prepareVesselDischargeTwins(
                        _workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(
                        _workInstructionKeyHolderD3, "303A14.A", _workInstructionKeyHolderD4, "303A13.A",
                        inContext);
                WorkFlowTestUtil.prepareVesselDischargeTwins(
                        _workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3L, inContext);

                // Prepare a further pair of discharge twins in the same work queue
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                // wi1 supplies the work queue; it must exist after the first pair is prepared.
                TestCase.assertNotNull(wi1);
                final WorkQueue workQueue = wi1.getQueue();
                // The first number is the new instruction's key, which is later looked up as 9997
                // and 9996.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        9997L, 5L, 5L, _containerNaturalKey5, "303A12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        9996L, 6L, 6L, _containerNaturalKey6, "303A10.A");

                final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9997L, inContext);
                TestCase.assertNotNull(wi5);
                // Moves wi5 into the queue of the first dispatched pair, so the unassigned twins
                // sit in the same work queue as the assigned ones. The field is set by name, so
                // renaming _queueRef breaks this without a compile error.
                Ecn4Util.setValue(wi5, "_queueRef", workQueue);
                final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9996L, inContext);
                TestCase.assertNotNull(wi6);
                // Same queue move for wi6; both new instructions must share wi1's queue before
                // they are paired as twins below.
                Ecn4Util.setValue(wi6, "_queueRef", workQueue);
                WorkFlowTestUtil.prepareTwinWorkInstructions(wi5.getKeyHolder(), "303A12.A",
                        wi6.getKeyHolder(), "303A11.A", inContext);
                // The 5L here follows the 1L and 3L used for the earlier pairs; the pairs are set
                // up in the order 1, 3, 5.
                WorkFlowTestUtil.prepareVesselDischargeTwins(wi5.getKeyHolder(), wi6.getKeyHolder(), 5L, inContext);
            }

            private void dispatchJobs(final IEcn4Context inContext) throws Exception {
                final CheNaturalKey cheNaturalKey1 = CheNaturalKey.get("720");

                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Each CHE gets exactly one twin pair: D1/D2 to 720 and D3/D4 to 721. The pair
                // 9997/9996 is left undispatched.
                dispatchRequestProcessor.dispatch(cheNaturalKey1,
                        Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2),
                        null);

                final CheNaturalKey cheNaturalKey2 = CheNaturalKey.get("721");
                dispatchRequestProcessor.dispatch(cheNaturalKey2,
                        Arrays.asList(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4),
                        null);
            }

            /**
             * Builds a vesselDischarge event for the case where unassigned twins in the active work queue
             * are interspersed with assigned twins of a different work assignment.
             */

            private BentoNode buildRequestNode() {

                // Each field is added to the event before the subjects node is attached at the
                // end.
                final BentoNode requestNode = new BentoNode("EcEvent");

                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");

                final BentoNode subjectsNode = new BentoNode("eventSubjects");

                // Lane 1 carries the two undispatched containers and lane 2 carries TEST0000003
                // and TEST0000004, so the event mixes unassigned and assigned twins in one
                // request.
                final BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000005");
                subjectNode.addString("eventLane", "1");
                subjectsNode.addChildNode(subjectNode);

                final BentoNode subjectNode2 = new BentoNode("eventSubject");
                subjectNode2.addString("eventEquipment", "TEST0000006");
                subjectNode2.addString("eventLane", "1");
                subjectsNode.addChildNode(subjectNode2);

                final BentoNode subjectNode3 = new BentoNode("eventSubject");
                subjectNode3.addString("eventEquipment", "TEST0000003");
                subjectNode3.addString("eventLane", "2");
                subjectsNode.addChildNode(subjectNode3);

                final BentoNode subjectNode4 = new BentoNode("eventSubject");
                subjectNode4.addString("eventEquipment", "TEST0000004");
                subjectNode4.addString("eventLane", "2");
                subjectsNode.addChildNode(subjectNode4);

                requestNode.addChildNode(subjectsNode);

                return requestNode;
            }

            private void assertTwinDischargeOutOfSequence(final IEcn4Context inContext) throws Exception {

                final BentoNode requestNode = buildRequestNode();

                // Execute vesselDischarge event request/response
                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The envelope carries 20010 as its message id; the test then checks only that a
                // success response comes back, not its id.
                final BentoNode responseNode = bentoRequestProcessor.process(
                        BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

                TestCase.assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                // The pair discharged first in the event (TEST0000005 and TEST0000006) was never
                // dispatched, so after an out-of-sequence discharge neither instruction may gain a
                // CHE work assignment.
                final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9997L, inContext);
                TestCase.assertNotNull(wi5);
                final WorkAssignment wa5 = wi5.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNull(wa5);

                final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, 9996L, inContext);
                TestCase.assertNotNull(wi6);
                final WorkAssignment wa6 = wi6.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNull(wa6);

                // The dispatched pairs must be left as they were: each instruction still has an
                // assignment holding exactly two instructions, so the twin pairing survives the
                // event.
                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                final WorkAssignment wa3 = wi3.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa3);

                // The instruction list is read inside a read action, which supplies the context in
                // which getWorkInstructions runs; the assertions fail from inside run.
                final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa3.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa3.getWorkInstructions(inContext).size());
                    }

                };
                action.execute();

                final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD4.getKey(), inContext);
                TestCase.assertNotNull(wi4);
                final WorkAssignment wa4 = wi4.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa4);

                final AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa4.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa4.getWorkInstructions(inContext).size());
                    }

                };
                action2.execute();

                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                final WorkAssignment wa1 = wi1.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa1);

                final AbstractAction<Void> action3 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa1.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa1.getWorkInstructions(inContext).size());
                    }

                };
                action3.execute();

                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                final WorkAssignment wa2 = wi2.getWorkExecution().getCheWorkAssignment();
                TestCase.assertNotNull(wa2);

                final AbstractAction<Void> action4 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TestCase.assertNotNull(wa2.getWorkInstructions(inContext));
                        TestCase.assertEquals(2, wa2.getWorkInstructions(inContext).size());
                    }

                };
                action4.execute();

            }

        };
        template.initAndExecute();
    }


    @Test
    public void testManualJobCompletion() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                // Perform Assert Login
                assertLogin(context);

                // Perform Assert Become Available
                assertBecomeAvailable(context);

                // Create Work Assignment
                final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                // The instruction key must exist in the DEFAULT configuration;
                // createWorkAssignment ties it to CHE 720, which was logged in above.
                final IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey,
                        wiKeyHolder, context);
                TestCase.assertNotNull(workAssignment);

                // Manually complete Work Assignment
                final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final WorkInstruction workInstruction = workAssignment.getFirstWorkInstruction(context);
                        TestCase.assertNotNull(workInstruction);
                        final WorkExecution workExecution = workInstruction.getWorkExecution();
                        // The move stage is set to COMPLETE first, so the listener sees a
                        // completed execution in the UPDATE event that follows.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                        final ManualJobCompletionListener manualJobCompletionListener =
                                new ManualJobCompletionListener(context);
                        // The listener is called directly with a cache-originated UPDATE event,
                        // inside the same write action as the stage change.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution,
                                DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }

                };
                final ActionResult<Void> result = action.execute();
                // Any exception raised inside the write action is rethrown here, so a failed
                // completion stops the test before the waits start.
                result.throwExceptionIfExists();

                final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

                // Wait for the WorkAssignment to return to INITIAL status
                try {
                    // Waits up to 10 seconds for this assignment to return to INITIAL; any timeout
                    // or other exception is turned into a test failure.
                    gate.waitForRequired(10L, TimeUnit.SECONDS, WorkAssignment.class,
                            new AbstractWaitForFilter() {

                                @Override
                                @NotNull
                                public String describe() {

                                    return String.format("completed %s", workAssignment.toLogString());
                                }

                                @Override
                                public boolean accept(@NotNull final IDomainObject inCandidate) {

                                    final WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;

                                    // The gate offers every WorkAssignment, so candidates with a
                                    // different key are skipped without being recorded as
                                    // rejections.
                                    if (!workAssignmentCandidate.getKey().equals(workAssignment.getKey())) {
                                        return false;
                                    }

                                    final WorkAssignmentStatus waStatus = workAssignmentCandidate.getStatusEnum();

                                    if (waStatus != WorkAssignmentStatus.INITIAL) {
                                        // Records the status actually seen, with "null" written
                                        // out, so a timeout can report why the candidate did not
                                        // match.
                                        reject(workAssignmentCandidate.toErrorString(),
                                                waStatus == null ? "null" : waStatus.toString());
                                        return false;
                                    }

                                    return true;
                                }

                            }, false
                    );
                } catch (Exception anyException) {
                    TestCase.fail(String.format("failed with the following exception: %s", anyException));
                }

                // Wait for State Machine to be Reset
                final boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {

                        final IStateContext stateContext = XmlRdtHelper.getStateContext(cheNaturalKey, context);
                        final StateId stateId = stateContext.getCurrentState();
                        return StateId.find("FORM_IDLE").equals(stateId);
                    }

                }, 500L, 10000L);
                TestCase.assertTrue("State machine should have been reset to FORM_IDLE", success);
            }

            // Login from pool UNASSIGNED is expected to answer with FORM_UNAVAILABLE, which
            // assertBecomeAvailable then starts from.
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // Given
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // When
                // Then
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext
                );
            }

            // Must run after assertLogin: it sends from FORM_UNAVAILABLE with AVAL='A' and expects
            // FORM_IDLE.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                // Given
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // When
                // Then
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext
                );
            }

        };
        template.initAndExecute();
    }


}
