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

@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // Fixed key of the work instruction that prepareMove creates. It is later used to find that
    // instruction and check its dispatch state.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGPdsFloatPDSTRTNO() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                //Arrange data for the test case
                prepareData(context);

                // prepareData must run before prepareRMG and the message steps. The steps then
                // have to run in this order, because each one expects the form state that the
                // previous step left behind.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The flow is login, then available, then job list, then lift, then drop. Changing
                // this order breaks the formId that each request is checked against.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPdsLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' " +
                                "formId='FORM_LOGIN'" +
                                " MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

                // Only the formId is checked. The full expected response in outputMsg is built but
                // never compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2632' " +
                                "formId='FORM_UNAVAILABLE'" +
                                " MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";

                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                "  <che CHID='720' equipType='RMG' status='Working' " +
                                " locale='en_US' userID='1234'>" +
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
                // The response is checked only by XPath on FORM_IDLE, not against outputMsg.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

            }

            private void assertJobList(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2724' " +
                                "formId='FORM_IDLE'" +
                                " MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";

                // Sending the job list request moves the CHE into FORM_JOB_LIST. The job list is
                // not accepted until the 2609 message that follows.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //User in Working mode after he accepts job list
                String jobListInputMsg =
                        "<message type='2609' " +
                                " MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";

                // A 2609 message with only the CHID confirms the job list. The response must hold
                // exactly one job, the move for TEST0000001 created in prepareData.
                assertMessageRequestResponseXPath(jobListInputMsg, "//joblist[@totalCnt='1']", inContext);

                // che should be idle and working
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is accepted, the CHE stays IDLE in its job step but its
                // status changes to WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' " +
                                "MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                //User in Working mode After he accepted location to drop
                String msgConfirmWorking =
                        "<message type='2609' " +
                                " MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // The same 2609 confirmation is sent four times, and each send checks one part of
                // the working response.
                assertMessageRequestResponseXPath(msgConfirmWorking, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(msgConfirmWorking, "//container[@EQID='TEST0000001']", inContext);
                // The working response must list both the source slot (331A04.C) and the
                // destination slot (303A16.A) of the move set up in prepareData.
                assertMessageRequestResponseXPath(msgConfirmWorking, "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath(msgConfirmWorking, "//position[@PPOS='303A16.A']", inContext);

                //Assert work instruction is in dispatch state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The lift must put the work execution into the dispatch state. The drop step
                // depends on this.
                TestCase.assertTrue(workExecution.getEcStateDispatch());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' " +
                                "MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='303A16' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop message is sent, the container must still be in the slot that
                // prepareMove gave it (331A04.C), and not in the PPOS sent with the lift message
                // (331A04.A).
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // Che state should have no jobs
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String jobListInputMsg =
                        "<message type='2609' " +
                                " MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // Once the drop is confirmed, the job list must be empty, because the only work
                // instruction has been completed.
                assertMessageRequestResponseXPath(jobListInputMsg, "//joblist[@totalCnt='0']", inContext);
                //Container is now at its destination
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                // che state should have no jobs
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop, the CHE's job step is back to IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            // Builds the fixtures that every later step depends on. CHE 720, pool UNASSIGNED and
            // point of work UNASSIGNED must already exist in the default configuration, or the
            // asserts here fail at once.
            private void prepareData(IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //attach che to a pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE has to belong to the UNASSIGNED pool, because the login and availability
                // responses expect pool 'UNASSIGNED' with its six points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //set Pow dispatch mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // Sets the PDS_TRT parameter to "0" under ECPRM1 before the move is created. The
                // lift and drop steps below are checked against this setting.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

                //Create the move work instruction
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.C", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The move is given prioritization 'D' after it is created. prepareMove must run
                // first so that the work instruction for WORK_INSTRUCTION_KEY_HOLDER_1 exists.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }


}
