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
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle work-flow test cases that drive the XML RDT form exchange for the login,
 * availability, job receipt, drive and cancel steps.
 */
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // These containers and work instruction keys are shared by both tests. Each test prepares its
    // own moves on them inside a freshly initialised cache template.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(
            -1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(
            -203975136L);

    @Test
    public void testStraddleWorkFlowCancelAtOrigin() {
        // The anonymous template runs the whole scenario against a cache built from the default
        // test configuration. initAndExecute below starts it.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Prepare container and work instruction
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);
                // Move a different container into the origin slot and retire it

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                // The second container is placed in the same slot as the first container's origin.
                // This puts two containers at that position for the cancel scenario.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT,
                        "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());

                // The visit state is stored as the enum ordinal widened to long. The update
                // therefore depends on the declaration order of VisitState.
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(
                        ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                // The retire step runs after the position update. The retired container still
                // occupies the origin slot when the straddle arrives.
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                //Execute
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertCancel(context);
            }

            // Logging in with availability L is expected to leave CHE 720 on the unavailable form.
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
                        "    </user>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            // Switching availability to A moves the CHE from unavailable to idle, which is needed
            // before any job can be received.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The work instruction is dispatched directly to CHE 720 before the poll messages,
                // so that the poll has a job to return.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),
                        null);
                String inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // The same poll is sent a second time. This response must carry the dispatched
                // container, while the first response is only checked for its form id.
                inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>";
                String xpathExpression = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathExpression, inContext);
                // One CHE does the whole move, so the fetch, put and carry CHE names must all be
                // 720.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                TestCase.assertEquals("720", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                // Action B with the origin position reports the straddle as arrived empty at the
                // row. The CHE state must then be EMPTY_AT_ROW.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" + "    <position PPOS='331A04.C'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertCancel(final IEcn4Context inContext) throws Exception {
                // Action X on the empty-at-origin form cancels the job. The CHE must return to the
                // idle form and to the IDLE job step state.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='X'>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleProtectedBinWorkFlow() {
        // This template runs the protected-bin scenario, in which dispatching to either CHE must
        // fail.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                //Prepare container and work instruction
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A16.A",
                        context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A14.A", _workInstructionKeyHolder2, "M27F30.A",
                        context);

                //Execute
                assertLogin1(context);
                assertBecomeAvailable1(context);
                assertReceiveJob1(context);
                assertLogin2(context);
                assertBecomeAvailable2(context);
                assertReceiveJob2(context);
            }

            // This is the same login exchange as in the cancel test, here for CHE 720.
            private void assertLogin1(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
                        "    </user>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            // This login is identical except that it is for CHE 721, the second straddle.
            private void assertLogin2(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
                        "    </user>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertBecomeAvailable1(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertBecomeAvailable2(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
                String xpathExp = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpathExp, inContext);
            }

            private void assertReceiveJob1(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                try {
                    dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                            Arrays.asList(_workInstructionKeyHolder1), null);
                    // TestCase.fail throws an AssertionFailedError, which is an Error rather than
                    // a RuntimeException, so the catch below does not swallow it. Reaching this
                    // line means the dispatch was accepted when it should have been refused.
                    TestCase.fail("Should never get here");
                } catch (RuntimeException rte) {
                    // The dispatch must be refused with a message about protected movement. Any
                    // other RuntimeException makes this assertion fail rather than passing
                    // silently.
                    assertContains("protected, movement", rte.getMessage());
                }
                // Because the dispatch was refused, polling for work must leave CHE 720 idle
                // instead of offering an empty-to-origin form.
                String inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            private void assertReceiveJob2(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                try {
                    dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK,
                            Arrays.asList(_workInstructionKeyHolder2), null);
                    // This mirrors the first CHE. The second move is also expected to be refused,
                    // here for CHE 721.
                    TestCase.fail("Should never get here");
                } catch (RuntimeException rte) {
                    assertContains("protected, movement", rte.getMessage());
                }
                // After the refusal, CHE 721 must stay idle when it polls for work.
                String inputMsg = "<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

}
