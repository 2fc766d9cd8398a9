package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // TEST0000001 is the container that gets moved; TEST0000003 sits next to it in row 331A, and
    // the two work instruction keys belong to these containers.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    // Test RDT Move Steps in a normal flow for a straddle carrier
    // using container that is not set while work instruction is dispatched
    @SuppressWarnings({"OverlyLongMethod"})
    @Test
    public void testStraddleWorkFlowLiftUnknownContainerNoConfirmWhileDispatched() {
        // The flow steps run in order inside execute, and each one depends on the CHE state the
        // step before it left.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // set up entities

                // work instruction with container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // work instruction with unknown container
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);
                // The second work instruction must already be in the cache under its key; the
                // assert fails the setup if it is not.
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                //noinspection ICResolve
                DomainModelTestUtil.update(workInstruction3.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), context);

                // text message -> XML response
                doLogin(context);

                // nothing to dispatch, therefore available
                assertBecomeAvailable(context);

                // work instruction is dispatched
                assertReceiveJob(context);

                // CTR driver position update (next to source container)
                assertReceivePositionUpdateAtRow(context);

                // test error message if lifting another container
                assertLiftOtherContainer(context);
                // test error message if dropping another container to the location of an existing container
                assertDropOtherContainer(context);

                // now lift the container as requested
                assertLiftContainer(context);
                // drive off towards row 303
                assertReceivePositionUpdateEnRouteForLadenToRow(context);
                // arrive at row
                assertReceivePositionUpdateToRow(context);
                // now drop the container to reach to dest (IDLE)
                assertDropContainer(context);
            }

            // -------------------------------------------------------------------------
            // XML RDT assertions

            // -------------------------------------------------------------------------

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                            "  </che>" +
                            "</message>";
                    String inputMsg2 = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='303A'/>" +
                            "  </che>" +
                            "</message>";

                    // Both the availability message and the position report at 303A must answer
                    // with FORM_IDLE while nothing is dispatched.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                    assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
                }

                private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                    String expectedRegexMsg1 = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>";
                    String expectedMsg1 = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                    String expectedMsg2 = "//container[@EQID='TEST0000001']";

                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);
                    // The dispatch must come before the refresh requests, or the reply would hold
                    // no job to match.
                    new DispatcherDelegate(inContext).dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                    // The same refresh request is sent twice because each call checks one XPath:
                    // the form id, then the container id.
                    assertMessageRequestResponseXPath(expectedRegexMsg1, expectedMsg1, inContext);
                    assertMessageRequestResponseXPath(expectedRegexMsg1, expectedMsg2, inContext);
                }

                @SuppressWarnings({"UnusedDeclaration", "RedundantThrows", "unused"})
                private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
                    // This method is not called from the flow in execute.
                    String xpath = "message/che/work/job/@age";
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='311A'/>" +
                            "  </che>" +
                            "</message>";
                    String regexMsg = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                    assertMessageRequestResponseXPath(inputMsg, regexMsg, inContext);
                }

                private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='331A04.C'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    // The job step state is read from the CHE after each message, so the form id
                    // and the stored state are checked separately.
                    TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                }

                private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='L'>" +
                            "    <position PPOS='291A11.A' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                    // Lifting at 291A11.A instead of the planned slot must only ask for a
                    // confirmation, with no change to the job step or the CHE status.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                    TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
                }

                private void assertDropOtherContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='D'>" +
                            "    <position PPOS='331A03.A' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";
                    String refreshMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>";

                    String expectedMsg1 = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                    String expectedMsg2 = "//container[@EQID='TEST0000001']";

                    // The rejected drop takes the form back to FORM_EMPTY_TO_ORIGIN, and the
                    // refresh must still carry TEST0000001, so the job stays with the driver.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg1, inContext);
                    assertMessageRequestResponseXPath(refreshMsg, expectedMsg2, inContext);

                    // A position report at row 331A then moves the form back to
                    // FORM_EMPTY_AT_ORIGIN, which assertLiftContainer needs as its starting state.
                    String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='331A'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg3 = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                    String expectedMsg4 = "//container[@EQID='TEST0000001']";

                    assertMessageRequestResponseXPath(inputMsg2, expectedMsg3, inContext);
                    assertMessageRequestResponseXPath(refreshMsg, expectedMsg4, inContext);

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                    // container must not have changed position
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    String locSlot = container.getPosition().getLocSlot();
                    // Dropping at 331A03.A, where another container stands, must leave TEST0000001
                    // in its original slot, 331A04.C.
                    TestCase.assertEquals("331A04.C", locSlot);
                }

                private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='L'>" +
                            "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
                    // Lifting at the planned slot 331A04.C moves the job to laden travel toward
                    // the destination.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
                }

                private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
                    String inputMsg1 = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='301A'/>" +
                            "  </che>" +
                            "</message>";
                    String regexMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
                    // Position reports at rows 301A and 302A, short of row 303A, must keep the
                    // form at FORM_LADEN_TO_DEST and the state at LADEN_TO_ROW.
                    assertMessageRequestResponseXPath(inputMsg1, regexMsg, inContext);
                    Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che1);
                    TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che1.getCheECState().getJobStepStateEnum());

                    String inputMsg3 = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='302A'/>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg3, regexMsg, inContext);
                    Che che3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che3);
                    TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che3.getCheECState().getJobStepStateEnum());

                }

                private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='303A'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_LADEN_AT_DEST']";
                    // Reaching row 303A, the destination row of the move, changes the form to
                    // FORM_LADEN_AT_DEST.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
                }

                private void assertDropContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='D'>" +
                            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";

                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    // The container is fetched before the drop and the same reference is checked
                    // again after it, so both checks rely on this object showing the new slot once
                    // the drop is handled.
                    TestCase.assertEquals("331A04.C", container.getLocSlot());

                    String expectedMsg = "/message[@formId='FORM_IDLE']";
                    // Dropping at 303A16.A, the destination slot given in prepareMove, ends the
                    // job and returns the CHE to FORM_IDLE.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);

                    // verify container's new position
                    TestCase.assertEquals("303A16.A", container.getLocSlot());

                    // verify Che's job step state
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    // After the drop the CHE has no job step left and must be IDLE.
                    TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                }
            }
        ;
        // The anonymous template does nothing until initAndExecute runs it.
        template.initAndExecute();
    }
}
