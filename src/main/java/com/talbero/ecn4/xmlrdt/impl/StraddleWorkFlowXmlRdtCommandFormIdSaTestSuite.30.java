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
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle Work Flow Test Suite
 * <p/>
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Both tests share these keys; the first test moves containers 1 and 3, the grid test uses
     * only container 1.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * Each key holder pairs with the container key of the same number, both in prepareMove and in
     * dispatch.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testStraddleWorkFlowCancelJobForADPC() {
        // This test runs under the ADPC_CANCEL_JOB configuration, while the grid test below uses
        // VIT.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.ADPC_CANCEL_JOB) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                // Both moves are prepared before login so that the second work instruction already
                // exists when assertReceiveNextJob dispatches it after the first job is cancelled.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", ecn4Context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "291A01.A", _workInstructionKeyHolder3, "291A11.A", ecn4Context);
                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                // The first job is cancelled while driving empty to origin, so the CHE must be
                // back at FORM_IDLE before the next job can be dispatched.
                cancelJobOnFormEmptyTo(ecn4Context);
                assertReceiveNextJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                // The second job is cancelled after the CHE reached the origin, which covers the
                // other cancel path, from FORM_EMPTY_AT_ORIGIN.
                cancelJobOnFormEmptyAt(ecn4Context);
                // Both cancelled work instructions, not only the last one, must end up suspended.
                assertWorkInstructionsSuspended(ecn4Context, _workInstructionKeyHolder1, _workInstructionKeyHolder3);
            }

            // SafeVarargs is allowed here only because the method is private and final; it just
            // reads the array.
            @SafeVarargs
            private final void assertWorkInstructionsSuspended(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWIids) {
                boolean allWISuspended = true;
                for (IKeyHolder<WorkInstruction> keyHolder : inWIids) {
                    // A missing work instruction fails on assertNotNull before the suspended
                    // check.
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);
                    // The loop stops at the first work instruction that is not suspended, so later
                    // ones are not looked up.
                    if (!workInstruction.isSuspended()) {
                        allWISuspended = false;
                        break;
                    }
                }
                TestCase.assertTrue(allWISuspended);
            }

            private void cancelJobOnFormEmptyTo(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='X'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";
                // Action X from the empty-to-origin form must return the CHE to the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The form in the response and the CHE state are checked separately, because a
                // correct form alone does not prove the state was reset.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void cancelJobOnFormEmptyAt(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='X'>" +
                                "    <position PPOS='331A02.C'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Login leaves the CHE unavailable; assertBecomeAvailable must follow before any job
            // is dispatched.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                // Login is expected to answer with FORM_UNAVAILABLE, not FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                // AVAL 'A' switches the logged-in user to available, which yields FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Dispatches work instruction 1 to CHE 720, then polls twice with the same type 2609
            // request. Each poll checks a separate XPath: the form, then the container.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                // The same instance fetched before dispatch is read here, so the test expects the
                // dispatch to update it in place.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // On a straddle job, CHE 720 must hold the fetch, put and carry roles together.
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                TestCase.assertEquals("720", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertReceiveNextJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only work instruction 3 is dispatched here; work instruction 1 was cancelled
                // earlier and is not resent.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder3), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                TestCase.assertEquals("720", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            // Action B reports arrival at the row of the second job's origin, 291A01.A, which
            // moves the CHE to EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='291A01.A'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        // Builds the cache for the configuration and then runs execute above; each test gets its
        // own template.
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleReceivalAtGrid() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.VIT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                // The source slot 101.1 is a grid position, which is why the dispatched job is
                // expected to carry AREA_TYPE Grid.
                WorkFlowTestUtil.prepareMoveFromGrid(_containerNaturalKey1, "101.1", _workInstructionKeyHolder1, "A060107.1", ecn4Context);
                assertLogin(ecn4Context);
                assertBecomeAvailable(ecn4Context);
                assertReceiveJob(ecn4Context);
                assertDriveEmptyToRow(ecn4Context);
                assertLiftContainer(ecn4Context);
                assertDropContainer(ecn4Context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                // This test checks the grid area type on the position, not the container id.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@AREA_TYPE='Grid']", inContext);
            }

            // The arrival position is 101 without the .1 suffix, and the state expected for a grid
            // origin is EMPTY_AT_GRID, not EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='101'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_GRID, che.getCheECState().getJobStepStateEnum());
            }

            // The lift uses the full slot 101.1 with JPOS CTR and goes straight to
            // FORM_LADEN_AT_DEST. No separate laden-drive message is sent in this flow.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='101.1' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                // The expected state after lifting is LADEN_AT_ROW, even though the origin was a
                // grid.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='A0607'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drop at the destination slot completes the job: the container moves, the CHE returns
            // to idle and the work instruction keeps its work execution.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='A060107.1' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                // The container is read before the drop message so the same instance can be
                // checked on both sides of it. The test relies on that instance being updated in
                // place.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop the container must still be in its grid slot 101.1, which was
                // set up by prepareMoveFromGrid.
                TestCase.assertEquals("101.1", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // After the drop the slot must equal the PPOS sent in the message, A060107.1.
                TestCase.assertEquals("A060107.1", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
            }
        };
        cacheTemplate.initAndExecute();
    }


}
