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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs a straddle-carrier job list and lift/set workflow over XML RDT form messages,
 * checking the resulting container, work and CHE states.
 */
@Test(groups = "xmlrdt")
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testStradRefIDUnknownLiftConfirmRehandleJobListWorkFlow() {
        // Each step sends a form message and checks the reply form, then sends a 2609 message for
        // the CHE and checks the current work, job list and CHE state. The steps share state and
        // must run in the order listed.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropRehandleContainer(context);
                assertPdsLiftPlannedContainer(context);
                assertDropPlannedContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Logging in with AVAL L leaves the CHE unavailable. It only becomes available
                // through the next FORM_UNAVAILABLE message with AVAL A.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // The job list request starts from TEST0000001 with size 1, so the reply counted
                // below must hold only that one job.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

                // Loading the job list does not start work. The job step stays IDLE while the CHE
                // status becomes WORKING.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Action A accepts TEST0000001 from the job list. The reply must show one work
                // item with both its source and destination positions.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
            }

            // The lift gives an empty PPOS and only a refID. The reply must be
            // FORM_CONFIRM_CONTAINER with one option, because the lifted container is not yet
            // known to be the planned one.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='Lift' SPOS='2'>    <position PPOS=''  refID='Y.MAIN:EA.05.02.1' JPOS='CTR'  />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='1']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Confirming TEST0000002, which has no work instruction, moves the CHE to
            // FORM_REHANDLE. The planned work for TEST0000001 stays pending.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>  <che CHID='720'>    <container EQID='TEST0000002' JPOS='CTR'  />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A02.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // The rehandle container is set down on 303A16.A, the planned destination of the first
            // move. Its slot is checked before and after the drop to show the drop moved it from
            // 331A02.A.
            private void assertDropRehandleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='303A16.A' JPOS='CTR'  />  </che></message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the rehandle, the CHE goes back to dispatch and must travel empty to fetch
                // the planned container.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lifting at 331A04.A, the planned source, gives FORM_DISPATCH_LIFTED and puts the CHE
            // in LADEN_TO_ROW.
            private void assertPdsLiftPlannedContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='L' SPOS='2'>    <position PPOS='331A04.A' JPOS='CTR'  />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The set gives only a refID and an empty PPOS. After the set, the container must be
            // in 303A16.A and the job list must be empty.
            private void assertDropPlannedContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>  <che CHID='720' action='Set'>    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'  />  </che></message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // Completing the only job returns the CHE to FORM_JOB_LIST with a total count of
                // zero and the job step back at IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                // The CHE is put in the UNASSIGNED pool to match the pool named in the login
                // message.
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // The point of work is set to MANUAL dispatch so the CHE waits at FORM_IDLE and
                // jobs are chosen from the job list by the user.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //Creating Zone for CHE by default
                DomainModelTestUtil.createNewCheZone(inContext);

                //Preparing stepMoves
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A",
                        inContext);
                // The first work instruction plans TEST0000001 from 331A04.A to 303A16.A, and
                // later steps expect exactly those two positions.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2,
                        inContext);
                TestCase.assertNotNull(container);

                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                // TEST0000002 is placed in 331A02.A so the lift by refID finds a different
                // container than the planned one and the flow turns into a rehandle.
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // Clear the container reference of the second work instruction
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // Zeroing both container keys leaves the second work instruction with no
                // container, so only the first work instruction can appear in the job list.
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        };
        template.initAndExecute();
    }
}
