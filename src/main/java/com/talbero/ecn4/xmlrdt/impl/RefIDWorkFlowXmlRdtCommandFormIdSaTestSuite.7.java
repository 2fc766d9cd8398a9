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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * End-to-end XML RDT workflow for the RMG with CHE 720 on a manual point of work. The operator
 * lifts a container other than the dispatched one, identified only by refID. Later the same
 * container is lifted again and returned to its first slot.
 */
@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    // Work instruction 2 is the move for container 2. The swap test later re-plans this same
    // instruction in reverse, so the two key holders must stay tied to their own containers.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Work instruction 1 is the move for container 1 (331A04.A to 303A16.A). It is the job
    // dispatched from the job list.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    // The arrange, message exchange and cache checks all run inside the template's execute.
    // Nothing is checked until initAndExecute builds the cache.
    @Test
    public void testRMGRefIDSwapOnLiftTwiceJobListWorkFlow() {
        // Arrange
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                // prepare the RMG
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // assert message transaction
                assertLogin(context);
                // The order matters. Each step checks the form the previous step left the CHE on.
                // The two dispatches are both for TEST0000001, but each lift reports a refID that
                // is where TEST0000002 sits, so the work form must switch to container 2.
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
                assertDropContainer(context);
                // The second dispatch again selects TEST0000001. The swap in the following lift is
                // what moves the work onto container 2 a second time.
                assertDispatchJob(context);
                assertLiftSameContainer(context);
                assertDropSameContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + //
                        "  <che CHID='720'>" +//
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +//
                        "      <pool name='UNASSIGNED'/>" +//
                        "    </user>" +//
                        "  </che>" +//
                        "</message>";
                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" + //
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +//
                        "    <pool name='UNASSIGNED'>" +//
                        "      <list count='6' type='pow'>" +//
                        "        <pow name='K32' mode='Manual'/>" +//
                        "        <pow name='K33' mode='Manual'/>" +//
                        "        <pow name='K34' mode='Manual'/>" +//
                        "        <pow name='K35' mode='Manual'/>" +//
                        "        <pow name='K36' mode='Manual'/>" +//
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +//
                        "      </list>" +//
                        "    </pool>" +//
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +//
                        "  </che>" +//
                        "</message>";
                // Only the form id of the reply is checked. The full expected reply text above is
                // not compared.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + //
                        "  <che CHID='720'>" +//
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +//
                        "  </che>" +//
                        "</message>";

                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +//
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>" +//
                        "    <pool name='UNASSIGNED'>" +//
                        "      <list count='6' type='pow'>" +//
                        "        <pow name='K32' mode='Manual'/>" +//
                        "        <pow name='K33' mode='Manual'/>" +//
                        "        <pow name='K34' mode='Manual'/>" +//
                        "        <pow name='K35' mode='Manual'/>" +//
                        "        <pow name='K36' mode='Manual'/>" +//
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +//
                        "      </list>" +//
                        "    </pool>" +//
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +//
                        "  </che>" +//
                        "</message>";
                // Only the switch to FORM_IDLE is checked here.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +//
                        "  <che CHID='720'>" +//
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +//
                        "  </che>" +//
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // verify in cache
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // The job step stays IDLE after the job list request. Only the CHE status has
                // moved to WORKING, because of the earlier become-available step.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Select a job to work on
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +//
                        "  <che CHID='720' action='A'>" +//
                        "    <container EQID='TEST0000001'/>" +//
                        "  </che>" +//
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            // PPOS is empty, so the lifted box can only be identified by refID. Y.MAIN:AG.331.02.A
            // is the slot prepared for container 2, so after the lift the work form must show
            // TEST0000002 moving 331A02.A to 303A12.A, not the dispatched container 1.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Lift' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A02.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A12.A']", inContext);

                // verify it is in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Set' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";

                // The container is fetched before the Set request and the same reference is
                // checked after it. The test therefore expects the cached object to show the new
                // slot without a fresh lookup.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                // The Set at Y.MAIN:AG.303.12.A must have moved container 2 from 331A02.A to
                // 303A12.A.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                // verify in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the drop finishes the job, the CHE returns to the IDLE job step.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Pick and Drop on Same Container Workflow
            // #8 Lift Same container
            private void assertLiftSameContainer(IEcn4Context inContext) throws Exception {
                // reset the move stage and plan the move from 303A12.A back to 331A02.A
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                WorkExecution workExecution2 = workInstruction2.getWorkExecution();
                TestCase.assertNotNull(workExecution2);
                // The move stage is written as a long holding the XPS ordinal, which is the form
                // the metafield map takes here. This happens before prepareMove re-plans the
                // instruction.
                DomainModelTestUtil.update(workExecution2, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.PLANNED.getXpsOrdinal()), inContext);

                // This reverses the first move of container 2. It now sits at 303A12.A and is
                // planned back to 331A02.A under the same work instruction.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A12.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);

                // Lifting at the refID of 303.12 is where container 2 now sits. The work form must
                // show the reversed positions.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Lift' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A12.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A02.A']", inContext);

                // verify in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // #9 Drop same container
            private void assertDropSameContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +//
                        "  <che CHID='720' action='Set' SPOS='2'>" +//
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +//
                        "  </che>" +//
                        "</message>";

                // Before the drop, the container must still be at the slot the earlier Set put it
                // in.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A12.A", container.getLocSlot());
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // get work form and verify
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                // After the Set at Y.MAIN:AG.331.02.A the container is back in its original slot,
                // 331A02.A.
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                // verify in cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // All setup must run before the login message, because the login response lists the
            // pool's points of work and the job list needs the planned moves.
            private void prepareData(IEcn4Context inContext) {
                // assign the pool to the CHE
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool is stored on the CHE as the pool's key.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // set the POW to manual mode
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as a long. MANUAL here matches the mode='Manual' on
                // every point of work in the login response.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A new CHE zone is created after the point of work is switched to manual.
                DomainModelTestUtil.createNewCheZone(inContext);

                // begin preparing the data
                // Container 1
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

                // Container 2
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);

                // prioritization values
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }
        };

        // Act / Assert
        template.initAndExecute();
    }

}
