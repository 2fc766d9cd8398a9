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

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


    /**
     * Uses one cache per test run, so the sequence of steps inside execute shares state and must
     * run in this order.
     */
    @Test
    /**
     * Twin lift where the first container is lifted, then moved to another yard slot before the second
     * container of the twin is lifted and both are dropped at their destinations.
     */
    public void testPartialTwinLiftShiftedFirstContainer() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Places both containers in adjacent rows of block 331. This is the origin row the
                // CHE later drives to with PPOS 331A.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Plans container 1 to 303A16.A and container 2 to 305A16.A. The drop message
                // later reports the opposite slots, and the final asserts follow the drop message,
                // not this plan.
                WorkFlowTestUtil.prepareTwinWorkInstructions(
                        _workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A",
                        context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertPartialTwinLift(context);

                // Move the first (already lifted) container to another slot
                // before lifting the second container of the twin

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "291A01.A", context);
                // Runs after container 1's slot was changed. It checks that the second lift still
                // succeeds and the twin keeps both containers, even though the first no longer
                // sits where the job placed it.
                assertLiftSecondOfTwin(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Logs in CHE 720 under the UNASSIGNED pool. Every later message uses the same
                // CHID, so all steps act on this one machine.
                String inputMsg = "" + "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>" + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Marks the CHE available (AVAL='A') so that the dispatch in the next step can be
                // received.
                String inputMsg = "" + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction1);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches both work instructions to CHE 720 as one twin. The null third
                // argument is passed as the dispatcher accepts it.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // Message type 2609 only polls the current form for CHE 720 and changes no state.
                // It is reused after each action to inspect the resulting screen.
                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage, "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage, "//container[@EQID='TEST0000002']",
                        inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Action B reports arrival at row 331A. The empty form must then move from
                // travelling to at-origin.
                String inputMsg = "" + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='720' action='B'>" + "    <position PPOS='331A'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);
                // Fixes the carry order reported to the CHE. Container 1 is job 1 in the FWD
                // position and container 2 is in AFT; later steps expect this same layout.
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]",
                        inContext);
            }

            private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
                // Lifts only the FWD container. The expected prompt names the remaining container,
                // so the work stays a two-job twin that is still planned rather than collapsing to
                // a single move.
                String inputMsg = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='T'>"
                        + "    <position PPOS='331A04.A' JPOS='FWD' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_PARTIAL_TWIN_LIFT']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                // Checks the twin is still a two-job unit after the partial lift. If the first
                // lift had split the twin, the count would drop.
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work[@count='2']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work[@moveStage='PLANNED']",
                        inContext);
            }

            private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
                // The second lift must name the slot container 2 still occupies, 331B04.B, with
                // the AFT position.
                String inputMsg = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='T'>"
                        + "    <position PPOS='331B04.B' JPOS='AFT' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]",
                        inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction1);
                // After the second lift both work instructions must carry the twin-intended flag
                // and a CHE work assignment. Container 1 must be carried forward and container 2
                // aft, matching the JPOS values in the lift messages.
                TestCase.assertTrue(workInstruction1.isTwinCarryFwd());
                TestCase.assertTrue(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertTrue(workInstruction2.isTwinCarryAft());
                TestCase.assertTrue(workInstruction2.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // Reports arrival at destination row 303A while carrying both containers. The JPOS
                // layout must stay unchanged after the drive.
                String inputMsg = "" + "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='720' action='B'>" + "    <position PPOS='303A'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                String requestInputMessage = "" + "<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                assertMessageRequestResponseXPath(requestInputMessage,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000001'][@JPOS='FWD' ]",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//work/job[1]/container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(requestInputMessage,
                        "//container[@EQID='TEST0000002'][@JPOS='AFT' ]",
                        inContext);
            }

            // Sends one drop message with both positions, crossed over: the FWD container goes to
            // 305A16.A and the AFT container to 303A16.A. The final slot checks depend on this
            // pairing, so swapping the JPOS values inverts them.
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='303A16.A' JPOS='AFT' />"
                        + "    <position PPOS='305A16.A' JPOS='FWD' />"
                        + "  </che>"
                        + "</message>";

                // Container slots before the drop is reported
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Confirms the mid-job move in execute took effect, so the lifted first container
                // sits at 291A01.A and not at its original 331A04.A slot when the drop is sent.
                TestCase.assertEquals("291A01.A", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                // Both containers are now in their drop slots
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                // After the drop the CHE must be back in the IDLE job step. No work may remain
                // from the twin.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

}
