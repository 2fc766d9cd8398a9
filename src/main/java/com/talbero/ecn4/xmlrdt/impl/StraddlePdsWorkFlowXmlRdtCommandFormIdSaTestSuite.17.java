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
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test (groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    // The natural keys and work instruction keys are shared by both tests; each test prepares its
    // moves again inside its own template.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Tests a che that is dispatched to one container, but lifts another container with a planned move
     * and drops it at that container's destination.
     */
    @Test
    public void testStraddleWorkUnexpectedLiftNonMatchingLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Prepare two containers
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                // The second container sits in row 331B but is planned to move into row 331A, the
                // row the che drives to; that overlap is what the unexpected lift relies on.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331B04.B", _workInstructionKeyHolder2, "331A04.C", context);

                doLogin(context);

                assertBecomeAvailable(context);

                assertReceiveJob(context);

                assertDriveEmptyToRow(context);

                // The order matters: the che must be at the origin row before the unexpected lift,
                // and the drop must follow the lift.
                assertLiftOtherContainerLocation(context);

                assertCompleteSingleContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Making the che available first is needed so the dispatch that follows can
                // deliver a job to it.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                // Only the first work instruction is dispatched; the second container's move stays
                // planned but unassigned to this che.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList
                    (_workInstructionKeyHolder1), null);

                // A status request of type 2609 is used after each step to read back the form and
                // job details the che is currently shown.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                    , "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertLiftOtherContainerLocation(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>    <position PPOS='331B04.B' JPOS='CTR'/>  </che></message>";
                // Lifting a container other than the dispatched one skips FORM_LADEN_TO_DEST and
                // goes straight to FORM_LADEN_AT_DEST, because the che already stands at the row
                // of the lifted container's destination, 331A04.C.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                // The job now refers to the lifted container, while the positions checked next
                // cover both its lift slot and its planned destination.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//position[@PPOS='331B04.B']", inContext);
            }
            
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>    <position PPOS='331A04.C' JPOS='CTR'/>  </che></message>";

                // Slots are read before the drop so the later checks show which container the drop
                // actually moved.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // container1 and container2 are the objects read before the drop, so these checks
                // rely on the drop updating those same instances: the dispatched container stays
                // at 331A04.A while the lifted one reaches its own planned destination 331A04.C.
                TestCase.assertEquals("331A04.A",  container1.getLocSlot());
                TestCase.assertEquals("331A04.C",  container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop the che has no job step left and must report IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // The test body only runs inside the template, which sets up and tears down the cache with
        // the default configuration.
        template.initAndExecute();
    }

    /**
     * Lifts the dispatched container and drops it back at its lift location; the work execution is then
     * expected to be back in the planned stage.
     */
    @Test
    public void testStraddleWorkSetToLiftLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Prepare a container located at 331A04.A with a move to 303A16.A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftSingleContainer(context);
                assertDriveLadenToRow(context);
                assertDropToLiftLocation(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Dispatch the work instruction to the che
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList
                    (_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                    , "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to row 331A
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
            }

            private void assertLiftSingleContainer(IEcn4Context inContext) throws Exception {
                // Lift the container
                String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>    <position PPOS='331A04.A' JPOS='CTR'/>  </che></message>";

                // A lift at the planned slot moves the che to the laden-to-destination form,
                // unlike the lift of the other container in the first test.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);

                // Exactly one unit of work is expected on the che after the lift.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/></message>"
                        , "//work[@count='1']", inContext);

                // The two work instructions differ in setup: only the first is prepared in this
                // test, yet the key of the second is still looked up and expected to exist.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // Neither instruction is expected to be marked for a twin carry after a
                // single-container lift, so each side of the carry flags must be false.
                TestCase.assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
                TestCase.assertFalse(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
                TestCase.assertFalse(workInstruction2.getTwinIntendedCarry());
                // Only the second work instruction loses its assignment; the dispatched one stays
                // assigned, as checked just above, because it was never lifted.
                TestCase.assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // Drive laden to 303A
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>    <position PPOS='303A'/>  </che></message>";
                // Driving laden to row 303A reaches the destination form, but the drop in the next
                // step goes to the lift slot instead of 303A16.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//work[@count='1']", inContext);
            }

            private void assertDropToLiftLocation(IEcn4Context inContext) throws Exception {
                // Drop the container back at its lift location 331A04.A
                String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>    <position PPOS='331A04.A' JPOS='CTR'/>  </che></message>";
                // The slot is read before the drop so that the unchanged value afterwards proves
                // the container did not move.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                TestCase.assertEquals("331A04.A",  container1.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                // Dropping back at the lift location is expected to undo progress on the move, so
                // the work execution returns to PLANNED instead of advancing toward completion.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecutionMoveStage);
            }


        };
        template.initAndExecute();
    }

}
