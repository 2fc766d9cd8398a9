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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Walks one RMG through a whole PDS-driven move: login, become available, job list, dispatch,
 * lift, confirm and drop. Every step depends on the state left by the step before it.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // The same key holder is shared by prepareMove and setPrioritizationValue. Both calls must
    // refer to one work instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGPdsEmptyLiftJobListWorkFlow() {
        // Each test runs inside a CacheTemplate so the domain objects and messages share one
        // bootstrapped context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData must run before the login message. Login names pool UNASSIGNED, and
                // the che must already belong to that pool.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertPDSLiftContainer(context);

                assertConfirmContainerContainer(context);

                assertDropContainer(context);
            }

            // The first three form changes go from login to FORM_UNAVAILABLE, then to FORM_IDLE
            // after becoming available.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <user AVAL='L' PGRM='CHE' LOGN='1234'> " +
                        "     <pool name='UNASSIGNED'/> " +
                        "   </user> " +
                        " </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'> " +
                        " <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'> " +
                        "   <pool name='UNASSIGNED'> " +
                        "     <list count='6' type='pow'> " +
                        "       <pow name='K32' mode='Manual'/> " +
                        "       <pow name='K33' mode='Manual'/> " +
                        "       <pow name='K34' mode='Manual'/> " +
                        "       <pow name='K35' mode='Manual'/> " +
                        "       <pow name='K36' mode='Manual'/> " +
                        "       <pow name='UNASSIGNED' mode='Manual'/> " +
                        "     </list> " +
                        "   </pool> " +
                        "   <displayMsg msgID='0'>No Error</displayMsg> " +
                        " </che>" +
                        "</message>";
                // Only the form id of the reply is asserted. The full expected reply above is not
                // compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <user AVAL='A' PGRM='CHE' LOGN='1234'/> " +
                        " </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'> " +
                        " <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'> " +
                        "   <pool name='UNASSIGNED'> " +
                        "     <list count='6' type='pow'> " +
                        "       <pow name='K32' mode='Manual'/> " +
                        "       <pow name='K33' mode='Manual'/> " +
                        "       <pow name='K34' mode='Manual'/> " +
                        "       <pow name='K35' mode='Manual'/> " +
                        "       <pow name='K36' mode='Manual'/> " +
                        "       <pow name='UNASSIGNED' mode='Manual'/> " +
                        "     </list> " +
                        "   </pool> " +
                        "   <displayMsg msgID='0'>No Error</displayMsg> " +
                        " </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <joblist fromEQID='TEST0000001' size='1'/> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each type 2609 message re-requests the che's current form. The XPath then checks
                // the refreshed content rather than the reply to the action itself.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list does not start a job step, so the step stays IDLE while
                // the che status is WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'> " +
                        " <che CHID='720' action='A'> " +
                        "   <container EQID='TEST0000001'/> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // The dispatched form must carry exactly one work item, the prepared container,
                // and both its origin and destination positions.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Lift reported by position with SPOS, without a container id. The server must
                // answer with a confirm-container form offering one option.
                String inputMsg = "<message type='2635' MSID='8'> " +
                        " <che CHID='720' action='L' SPOS='2'> " +
                        "   <position PPOS='331A02.A' JPOS='CTR' /> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }


            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // Confirms the lifted container by EQID. The reply moves the che to the lifted
                // dispatch form, which still shows the same single job.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'> " +
                        " <che CHID='720'> " +
                        "   <container EQID='TEST0000001' JPOS='CTR' /> " +
                        " </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }


            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // A drop is reported at the destination position only. The container id comes from
                // the job in progress.
                String inputMsg = "<message type='2635' MSID='8'> " +
                        " <che CHID='720' action='D'> " +
                        "   <position PPOS='303A16.A' JPOS='CTR' /> " +
                        " </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Reads the slot before the drop message is sent, so the test shows the container
                // is still at its origin 331A04.A. Line 223 checks the same object again after the
                // drop.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The only job was completed by the drop, so the refreshed job list must be empty.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'> " +
                        " <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
                // After the drop, the container must report the work instruction's destination
                // 303A16.A, as set up in prepareData.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);

                TestCase.assertNotNull(che);
                // After the drop, the che returns to the idle job step, ready for the next
                // job-list request.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Looks up fixed test objects by natural key and asserts each one exists before it is
            // changed, so a missing fixture fails here rather than later in the flow.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Assigns the che to the UNASSIGNED pool, matching the pool named in the login
                // request.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long holding the enum ordinal. Reordering
                // PowDispatchMode constants would change the stored value. The login and available
                // replies expect mode 'Manual' for the UNASSIGNED point of work.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                // Creates a che zone before the move is prepared.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Puts TEST0000001 at 331A04.A with a work instruction to 303A16.A. The dispatch,
                // lift and confirm steps assert both of these positions, and the drop step targets
                // the second one.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Uses the same key holder as the move above, so the prioritization applies to
                // that work instruction.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

            }
        };
        template.initAndExecute();
    }

}
