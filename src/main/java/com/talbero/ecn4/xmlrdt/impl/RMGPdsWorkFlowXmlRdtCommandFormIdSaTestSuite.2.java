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
import com.talbero.ecn4.model.impl.CheOperatingMode;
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
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG self-complete PDS work-flow test that drives login, availability,
 * job list, dispatch, lift and drop steps through XML messages and checks
 * the resulting state.
 */
@Test(groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGSelfCompleteModePdsJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
 
				IEcn4Context context = inBootstrap.getContext();
               prepareData(context);

                // Set RMG to PDS Self Complete mode.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                WorkFlowTestUtil.prepareRMG(CHE_720_NK,context);
                // The operating mode is written straight into the field as the enum ordinal
                // widened to long, after prepareRMG, so the crane is already in self-complete mode
                // when the login message arrives.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

                // These steps must run in this order because each one sends a form that is only
                // valid in the state left by the step before: login, then available, job list,
                // dispatch, lift, drop.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainer(context);

            }
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

                // Only the formId of the reply is checked, so the other attributes in outputMsg
                // are not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

                // Becoming available must move the CHE from the unavailable form to the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }
            private void assertJobList(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The job list is requested starting from the test container with size 1, so
                // exactly one job is expected in the total count.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // A type 2609 message only names the CHE. Each XPath below checks one part of the
                // returned state rather than the whole reply.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Building the job list must leave the job step IDLE and the CHE WORKING; nothing
                // is dispatched yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Choosing the container with action A must open the dispatch form. The work list
                // then holds one item naming both the source and the target position.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After dispatch the move must still be PLANNED; only the lift in the next step
                // moves it on.
                assert WorkExecutionMoveStage.PLANNED.equals(moveStage);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The lift names the source slot from prepareMove. The reply must be the lifted
                // form, and the work still holds both positions.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After the lift the move stage must be CARRY_UNDERWAY, while the work list below
                // still shows the single job with both positions.
                assert WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container is read before the drop so the slot can be checked on both sides
                // of it. It must still be at the source slot set by prepareMove.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // Dropping at the target slot completes the move in self-complete mode, so the
                // reply goes back to the job list and the list becomes empty.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // The same container object read before the drop is checked again here, so the
                // drop has to update the loaded object in place for this to see the new slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop the CHE must be back at an IDLE job step, ready for the next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            private void prepareData(IEcn4Context inContext) {

                // Attach CHE to UNASSIGNED
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
                        inContext);
                TestCase.assertNotNull(pool);
                // The CHE must belong to the UNASSIGNED pool before login, because the login
                // message names that pool and the reply lists its points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                // Set UNASSIGNED POW to Manual dispatch mode.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Dispatch mode is stored as the enum ordinal boxed to Long. Manual mode matches
                // the mode='Manual' entries expected in the login reply.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // Create a generic test cheZone
                DomainModelTestUtil.createNewCheZone(inContext);

                // This creates the single move used by every later step: the container goes from
                // 331A04.A to 303A16.A under WORK_INSTRUCTION_KEY_HOLDER_1. The lift and drop
                // messages must use these same two slots.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A", inContext);

                // Set the prioritization value of the WI
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

            }
        };
        // This builds the cache from the default test configuration and then runs execute above
        // against it.
        template.initAndExecute();
    }
}
