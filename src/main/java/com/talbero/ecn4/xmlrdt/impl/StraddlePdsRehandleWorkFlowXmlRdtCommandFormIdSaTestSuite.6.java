package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testPartialTwinLiftShiftedSecondContainer() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // given
                // two containers in the yard: TEST0000001 planned to 303A16.A and TEST0000002 planned to 305A16.A
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                // The plan is checked after each yard update so that moving a container does not
                // clear its planned move.
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Container 1 gets 303A16.A and container 2 gets 305A16.A. The final drop asserts
                // the crossed assignment against these values.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // when the CHE lifts the two containers as a twin
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertPartialTwinLift(context);
                // second container moved to another location
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "291A01.A", context);
                assertLiftSecondOfTwin(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatch happens before the 2609 request so that the response already carries
                // both jobs. Without it the empty-to-origin form would not be returned.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                final String inputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // Each assertion sends the request again and checks a different XPath against the
                // new response. The 2609 message itself does not change CHE state.
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMessage, "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                String inputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // Job order is checked as well as position: container 1 must be first and forward,
                // and container 2 must be aft.
                assertMessageRequestResponseXPath(inputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(inputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            }


            private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
                // SPOS='T' with a single forward position lifts only container 1 of the twin. The
                // response must name container 2 as still to be lifted.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]", inContext);

                // now remaining second container on the floor
                final String expectedResponse = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // After the partial lift the CHE stays on the partial twin form with both
                // containers listed, not on the confirm form.
                assertMessageRequestResponseXPath(expectedResponse, "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
                assertMessageRequestResponseXPath(expectedResponse, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(expectedResponse, "//container[@EQID='TEST0000002']", inContext);
                // both work instructions are still reported as planned
                assertMessageRequestResponseXPath(expectedResponse, "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath(expectedResponse, "//work[@moveStage='PLANNED']", inContext);

            }

            private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {

                // The lift is still reported at the old slot 331B04.B, not the new 291A01.A. The
                // expected response is the confirm form, so the lift is accepted even though the
                // slot differs from the container's current yard position.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);


                // Both work instructions keep their twin carry side and intended twin flag, and
                // each still has a CHE work assignment after the split lift.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertTrue(workInstruction1.isTwinCarryFwd());
                TestCase.assertTrue(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertTrue(workInstruction2.isTwinCarryAft());
                TestCase.assertTrue(workInstruction2.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
            }



            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                // SPOS='2' confirms both containers together with the same forward and aft
                // positions used in the lifts.
                final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000002' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                String expectedResponse = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(expectedResponse,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            }




            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // The drive is to row 303A only, yet the laden-at-destination form covers both
                // drop slots, 303A16.A and 305A16.A.
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                String expectedResponse = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(expectedResponse,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(expectedResponse,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            }


            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                // These checks run before the drop message is sent. Lifting and confirming have
                // not changed the recorded slots: container 1 still shows its original 331A04.A
                // and container 2 shows the moved-to 291A01.A.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("291A01.A", container2.getLocSlot());

                // complete
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);
                // The same objects read before the drop now show the drop slots, so completion
                // updates them in place. The drop pairs 303A16.A with AFT and 305A16.A with FWD.
                // Container 1 carried FWD therefore lands in 305A16.A, and container 2 carried AFT
                // lands in 303A16.A, the reverse of the slots they were prepared with.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                // Completing the twin drop leaves the CHE idle with no remaining job step.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }
        };
        // This builds the test environment from the default configuration and then runs the
        // execute body above.
        template.initAndExecute();
    }


    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");


    /**
     * Fixed keys shared by the preparation, the dispatch and the later lookups. All of them must
     * refer to the same two work instructions.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
}
