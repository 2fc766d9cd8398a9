package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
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
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * The container keys and instruction keys are shared by both tests. Each test starts its own
     * CacheTemplate, so the data is set up again for every run.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    public void testStraddleWorkFlowPartialTwinLift() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Both containers must be placed in the yard and have a plan before the twin
                // instructions are prepared, because the lift messages refer to these exact slots.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", ecn4Context);
                assertContainerPlan(_containerNaturalKey1, true, ecn4Context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", ecn4Context);
                assertContainerPlan(_containerNaturalKey2, true, ecn4Context);

                // Instruction 1 targets 303A16.A and instruction 2 targets 305A16.A. The final
                // drop checks depend on this pairing.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", ecn4Context);

                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                // The first lift names only the FWD slot, and the second lift, sent under
                // FORM_PARTIAL_TWIN_LIFT, names the AFT slot. Together they make one twin fetch in
                // two steps.
                assertLiftFirstOfTwin(ecn4Context);
                assertLiftSecondOfTwin(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                // The single CTR drop must come before the full twin drop. It checks that a drop
                // naming one position keeps the CHE on FORM_LADEN_AT_DEST with both containers
                // still listed, so the twin is not split.
                assertDropTwinContainersWithOnlyOnePosition(ecn4Context);
                assertDropTwinContainers(ecn4Context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), ecn4Context);

                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();

                // All three twin flags must be set even though the lift came as two separate
                // messages, one per container. This is the point of the partial twin lift case.
                TestCase.assertTrue(workExecution.getTwinExecutedFetch());
                TestCase.assertTrue(workExecution.getTwinExecutedCarry());
                TestCase.assertTrue(workExecution.getTwinExecutedPut());
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'" +
                        ">" +
                        "      <pool name='UNASSIGNED'" +
                        "/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);

                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both instructions go to CHE 720 in a single dispatch so that they form one twin
                // job. The 2609 polls that follow must then list both containers.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1,
                        _workInstructionKeyHolder2), null);

                // Each 2609 poll is sent again for each XPath check, so every poll asserts only
                // one thing about the current form.
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='331A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftFirstOfTwin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='L' SPOS='T'" +
                        ">" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_PARTIAL_TWIN_LIFT' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='L' SPOS='T'" +
                        ">" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='303A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDropTwinContainersWithOnlyOnePosition(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='D'" +
                        ">" +
                        "    <position PPOS='303A16.A' JPOS='CTR'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                // After the single-position drop, the form must stay FORM_LADEN_AT_DEST, and both
                // containers must still be carried.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='D'" +
                        ">" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // Both containers must still be in their yard slots before the final drop. This
                // proves the earlier single-position drop moved neither of them.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                // Dropping both containers finishes the job, so the CHE goes back to FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // The same container objects read before the drop now show the new slots. The FWD
                // position 305A16.A goes to container 1 and the AFT position 303A16.A to container
                // 2, which is the reverse of the targets passed to prepareTwinWorkInstructions.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                // The CHE's job step state must be IDLE once both containers have been put down.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testStraddleWorkFlowTwinReroute() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", ecn4Context);
                assertContainerPlan(_containerNaturalKey1, true, ecn4Context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", ecn4Context);
                assertContainerPlan(_containerNaturalKey2, true, ecn4Context);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", ecn4Context);

                // Give the UNASSIGNED point of work a drive direction before the job is dispatched
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(ecn4Context) {
                    // A read action is used to reach the PointOfWork, with any failure raised
                    // again after execute() through throwExceptionIfExists.
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                                ecn4Context);
                        TestCase.assertNotNull(pointOfWork);

                        // The drive direction is written straight into the field by name, so
                        // renaming _powDriveDirection on PointOfWork breaks this test at run time,
                        // not at compile time.
                        Ecn4Util.setValue(pointOfWork, "_powDriveDirection", "NORTH EAST SOUTH WEST");
                    }
                };

                final ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                assertLiftTwinContainers(ecn4Context);
                assertDriveLadenToRow(ecn4Context);
                // The CHE must ask to become unavailable before the drop. Otherwise the check for
                // FORM_UNAVAILABLE after completion would not hold.
                assertBecomePendingUnavailable(ecn4Context);
                assertCompleteTwinContainers(ecn4Context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'" +
                        ">" +
                        "      <pool name='UNASSIGNED'" +
                        "/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);

                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1,
                        _workInstructionKeyHolder2), null);

                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'" +
                        ">" +
                        "  <che CHID='720'" +
                        "/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='331A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='L' SPOS='T'" +
                        ">" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // The laden drive reports row 331A, the origin row, not the planned destination
                // row 303A. This sets up the reroute to the 331C slots.
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='B'" +
                        ">" +
                        "    <position PPOS='331A'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomePendingUnavailable(IEcn4Context inContext) throws Exception {
                // This is a 2632 availability request (AVAL='U') sent while the form is
                // FORM_LADEN_AT_DEST. It marks the CHE to go unavailable once the current job is
                // finished, rather than at once.
                final String inputMsg = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720'" +
                        ">" +
                        "    <user AVAL='U' " +
                        "/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertCompleteTwinContainers(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'" +
                        "> " +
                        " <che CHID='720' action='D'" +
                        ">" +
                        "      <position PPOS='331C01.A' JPOS='FWD' />" +
                        "      <position PPOS='331C02.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                // The answer is FORM_UNAVAILABLE, not FORM_IDLE, because of the
                // pending-unavailable request sent while laden. The job step state is still
                // checked as IDLE below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                // The containers end up in the slots given in the drop message, 331C01.A and
                // 331C02.A. These differ from the planned 303A16.A and 305A16.A, so the drop is a
                // reroute.
                TestCase.assertEquals("331C01.A", container1.getLocSlot());
                TestCase.assertEquals("331C02.A", container2.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }
}
