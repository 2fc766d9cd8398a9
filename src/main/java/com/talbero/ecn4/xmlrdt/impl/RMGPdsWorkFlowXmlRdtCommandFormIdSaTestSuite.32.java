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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/*
 * RMG PDS two-tier test flow over XML RDT messages: login, becoming available,
 * requesting the job list, lifting a container and dropping it.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRMGPdsTwoTierPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The steps share one context and each one expects the CHE state the previous step
                // left behind, so they must run in this order.
                IEcn4Context context = inBootstrap.getContext();
                this.prepareData(context);
                // This uses the same CHID as CHE_NATURAL_KEY. It runs after prepareData, so the
                // pool and dispatch mode updates are already in place.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                this.assertLogin(context);
                this.assertBecomeAvailable(context);
                this.assertJobList(context);
                this.assertPdsLiftContainer(context);
                this.assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // The full expected reply is kept as reference only. The assertion below checks
                // just the formId through XPath.
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // Kept as reference only, like the login reply. Only formId FORM_IDLE is asserted.
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // A type 2609 message re-queries the CHE. Here it is used to read back the current
                // joblist rather than to change any state.
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='3']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Asking for the job list does not move the CHE out of IDLE or WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift reports position 331A04.A, yet the expected work is container 1 from
                // 331A04.C with destination 303A16.A.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.C']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The lift must have marked work instruction 1 as dispatched in its work
                // execution. This reads the domain object directly rather than the reply.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop position 303A16 has no tier. The next assertions expect the container
                // to end up in 303A16.A, the destination of work instruction 1.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Read before the drop: the container is still at its origin slot, even though the
                // lift has been dispatched.
                TestCase.assertEquals("331A04.C", container.getLocSlot());
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='2']",
                        inContext);
                // The same container object read before the drop now shows the new slot. This
                // assertion relies on that object reflecting the update.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop, the CHE goes back to IDLE, ready for the next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            // Sets up domain state for the whole flow. The later asserts depend on these slots and
            // destinations: 331A04.C to 303A16.A for container 1, and 331A04.B to 303A10.A for
            // container 2.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is placed in the UNASSIGNED pool first, because the login reply expects
                // pool UNASSIGNED and its six points of work, all in Manual mode.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The stored dispatch mode is the enum ordinal as a long. Reordering
                // PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // The PDS_TRT shared parameter is set to "0" before any message is sent, so the
                // login and lift flow runs with that setting from the start.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

                // Container 3 has no work instruction and only fills 331A04.A. It is the stack
                // position the lift at 331A04.A reports, while the lifted container is asserted to
                // be TEST0000001 from 331A04.C.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                // Container 2 sits in slot 331A04.B, between container 3 at 331A04.A and container
                // 1 at 331A04.C, and gets a move of its own. With container 1's move, that makes
                // the later job list report totalCnt 3. Dropping container 1 takes the count to 2.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A10.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }
}
