package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Joiner;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testStraddleForceLiftTwinsDispatchedDifferentWIErrorCondition() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Given
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A05.C", _workInstructionKeyHolder3, "303A14.A", context);

                // Twins WI 2 and WI 3 with each other, leaving WI 1 as a single move; the force
                // lift below pairs WI 1 with WI 2 across that boundary.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder2, "303A15.A",
                                                             _workInstructionKeyHolder3, "303A14.A", context);


                //When
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                // Runs once the CHE is empty at the row, before any lift, so the force lift
                // competes with an already dispatched job rather than an idle CHE.
                forceLift(context);
                // These steps prove the failed force lift changed nothing: the CHE still lifts,
                // carries and drops TEST0000001 as first dispatched.
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only WI 1 is dispatched to the CHE; WI 2 and WI 3 stay undispatched, which is
                // what makes the later force lift of WI 1 with WI 2 a mismatch.
                dispatcherDelegate.dispatchWorkInstructions(
                        CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder1),
                        null
                );
                // Each polling request of type 2609 is checked against one XPath at a time, so
                // form, container and error text are asserted as separate round trips.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                    "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//container[@EQID='TEST0000001']",
                    inContext
                );
                // The poll must report no error, confirming the dispatch left the CHE in a clean
                // job state.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );
            }

            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                // Action B reports arrival at the origin slot of container 1, moving the form from
                // empty-to-origin to empty-at-origin.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // Reaching the origin row sets the job step to EMPTY_AT_ROW; the force lift is
                // attempted from this state.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Force lifting a set that differs from the dispatched job must be rejected.
            private void forceLift(final IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                // Names WI 1 with WI 2, which is twinned with WI 3 and not with WI 1, so the
                // requested set matches neither the dispatched job nor any prepared twin pair.
                requestNode.addString("workInstructionPKey",
                                      Joiner.on(",").join(_workInstructionKeyHolder1.getKey(),
                                                          _workInstructionKeyHolder2.getKey()));
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                // The envelope wraps the request node; the response is read back from the returned
                // envelope's message.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                // The rejection must leave the CHE's dispatched job intact: the lift, carry and
                // drop that follow still run on TEST0000001 alone, so an accepted force lift here
                // would break the later steps.
                BentoMessageAssert.assertErrorResponse(responseNode,
                                    "Che >720< is already dispatched to TEST0000001; cannot force lift TEST0000001, TEST0000002.");
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // After login the CHE shows the unavailable form until the user marks it
                // available.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                // AVAL set to A switches the logged-in user to available, which brings the idle
                // form and lets a job be dispatched.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                // The pool comes from the login message, which named UNASSIGNED.
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                // Action L lifts at the origin slot; it is accepted only because the earlier force
                // lift was refused and the dispatched WI still stands.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@moveStage='CARRY_UNDERWAY']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // After the lift the job step moves to LADEN_TO_ROW while the carry is underway.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                // Position 303A names only the destination row, which is enough to reach the
                // laden-at-destination form.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//work[@moveStage='CARRY_UNDERWAY']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                // Action D drops at the destination slot of WI 1, completing the move and
                // returning the CHE to idle.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // Captured before the drop so the slot can be compared before and after; the
                // container must still sit at its origin after the carry steps.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext
                );
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]",
                        inContext
                );

                // The same container instance fetched before the drop now reports the new slot, so
                // the drop updates the cached object in place rather than replacing it.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // Back to IDLE shows the single dispatched move is fully finished, with no
                // leftover twin from the refused force lift.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

}
