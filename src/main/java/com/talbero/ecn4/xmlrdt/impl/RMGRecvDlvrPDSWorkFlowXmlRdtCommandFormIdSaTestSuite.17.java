package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * End-to-end RMG delivery workflow with a PDS rehandle: sends login, availability,
 * job list, dispatch, lift and drop messages and checks the resulting container
 * slots and equipment state.
 */
@Test(groups = "xmlrdt")
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * This key holds the same "720" used as CHID in every message and looked up again with
     * CheNaturalKey.get("720") in the checks.
     */
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * These keys are the work instruction keys that prepareData passes to prepareMove and then
     * updates by key.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRMGDelvPdsJobListRehandleLiftDropCorrectSlotWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                // prepareRMG runs after prepareData, so the RMG setup works on a CHE already moved
                // into the UNASSIGNED pool.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The steps share one cache context and each expects the state the previous one
                // left, so they must keep this order: the rehandle lift and drop come before the
                // delivery container is lifted.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                // After dispatch the CHE is sent to rehandle first: TEST0000002 in 331A04.B sits
                // over the delivery container in 331A04.A.
                assertPDSLiftRehandle(context);
                assertDropContainerCorrectSlot(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // Asking for a job list from TEST0000001 with size 1 should answer with the job
                // list form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='TIP']", inContext);
                // The status must show the delivery container with both its target TIP and its
                // source 331A04.A.
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='331A04.A']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                // After the job list the CHE is working but its job step is still idle, since
                // nothing is dispatched yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Dispatching TEST0000001 should lead straight to the auto rehandle form, not a
                // lift form, because another container is stacked in its way.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The status now reports one piece of work, the rehandle of TEST0000002 from
                // 331A04.B.
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='331A04.B']", inContext);
            }

            // lift the rehandle container from slot 331A04.B
            private void assertPDSLiftRehandle(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Lifting the rehandle container keeps the CHE on the auto rehandle form until it
                // is dropped.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // work count 1
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                // The status still names TEST0000002 and its source 331A04.B after the lift.
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='331A04.B']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Lifting from 331A04.A, now uncovered, gives the dispatch lifted form for the
                // delivery container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // work count 1
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000001']", inContext);
                // The status still points the delivery container at TIP, its target location.
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='TIP']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerCorrectSlot(final IEcn4Context inContext) throws Exception {
                // drop container
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Dropping the rehandle container in 331A02.A returns the CHE to the dispatch form
                // for the delivery job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // now validate the status
                final String statusMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(statusMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(statusMsg, "//position[@PPOS='TIP']", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                // The rehandle container must now be recorded at the slot it was dropped in.
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // With the rehandle done the CHE moves on to LADEN_TO_ROW for the delivery job.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            /**
             * setup:
             * - the rehandle container from 331A04.B (no container assigned to its work instruction) was dropped in 331A02.A
             * - the delivery container was lifted out of 331A04.A (move kind = DLVR)
             * <p/>
             * result: drop in NO_SLOT
             * expected: back to the job list, the container stays at TIP and the CHE is idle
             */
            private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A drop on NO_SLOT sends the CHE back to the job list form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The delivery container's slot reads TIP after the NO_SLOT drop.
                TestCase.assertEquals("TIP", container.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the NO_SLOT drop the CHE's job step is back to IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(final IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put into the UNASSIGNED pool, the same pool named in the login
                // message, before any message is sent.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The point of work is switched to manual dispatch, so the job is picked from the
                // list by the FORM_JOB_LIST dispatch message rather than assigned.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // a delivery from 331A04.A, plus a move from 331A04.B whose work instruction has no container
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                // The second move targets 331A02.A, the slot the rehandle container is later
                // dropped into; assertDropContainerCorrectSlot checks the container's slot against
                // that value.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);
                // Zeroing both the container gkey and pkey leaves this work instruction with no
                // container, as the setup notes for the no-slot drop describe; only the second
                // move is detached this way.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Marking the first move as DLVR makes it the delivery job that the job list
                // offers for TEST0000001.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                // LOC_TYPE 'T' is set on the delivery move only; the later asserts expect its
                // container to show at TIP rather than a yard slot.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                // The delivery move gets prioritization 'D'; the second move is given none.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        }.initAndExecute();
    }
}
