package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

// Tests a straddle work flow in which a single discharge is performed
// instead of a twin discharge, driven through XML RDT form messages.
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
    /**
     * The two keys identify the twin pair; D1 is the twin that gets discharged alone and D2 is the
     * companion expected to drop out of the work assignment.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);

    @Test
    public void testStraddleWorkFlowSingleInsteadOfTwin() {
        // The discharge configuration supplies the cache the work instructions are prepared in;
        // initAndExecute at the end drives execute, so nothing below runs until then.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both work instructions must exist and be marked as twins before the vessel
                // discharge is prepared, since that step links the same two keys.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);

                // The steps are order dependent: the CHE must be logged in and available before
                // dispatch, and at the origin row before the discharge event is applied.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertSingleDischargeInsteadOfTwin(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Checked before dispatch so a failure points at the setup rather than at the
                // dispatcher.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both twins are dispatched together to CHE 720, so the later single discharge
                // starts from a twin job rather than two separate ones.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

                // Each poll is a separate request; the form check and the two container checks do
                // not share one response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // Both containers must appear in the job, which confirms the pair was dispatched
                // as twins.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Reporting arrival at K31 moves the CHE to the empty-at-origin form; the
                // discharge event below names the same K31 as its CHE.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Both twins must still be in the job after arriving at the row, so the split seen
                // later comes from the discharge event alone.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // A discharge event for only one of the twins keeps that twin in the
            // work assignment and drops its companion from it.
            private void assertSingleDischargeInsteadOfTwin(IEcn4Context inContext) throws Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");

                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                // Only the first twin is listed as a subject, which is what makes this a single
                // discharge instead of a twin.
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventLane", "1");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);

                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The event is wrapped with an envelope value of 20010 before processing; only the
                // message part of the result is checked.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

                TestCase.assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                // Reloaded after the event so the assertions see the state the event left behind.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Taken from the discharged twin; the companion is checked against this same
                // assignment, not its own.
                final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                // containsWorkInstruction is called inside a read action, and execute runs it
                // before the next step.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
                    }
                };
                action.execute();

                final WorkInstruction companionWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                TestCase.assertNotNull(companionWorkInstruction);

                AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // The companion still exists as a work instruction but must no longer
                        // belong to the assignment.
                        TestCase.assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
                    }
                };
                action2.execute();

            }
        };

        template.initAndExecute();
    }
}
