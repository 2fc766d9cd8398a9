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
 * Test suite for XMLRDT work flow.
 */
@Test(groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Fixed key of the work instruction that prepareMove creates. The same holder is reused to set
     * its prioritization, so both calls must receive this constant.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    // Test commands entered on the RMG PDS role, without selecting LOAD/DISCHARGE slot
    // Then issue dispatch requests through XML RDT
    @Test
    public void testRMGPdsJobListNoSlotSetWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Runs after prepareData so that the RMG setup sees the pool and the point of work
                // already changed. The CHE id "720" must match CHE_NATURAL_KEY and the CHID in
                // every message.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps below form one session and must run in this order. Each request names
                // the formId that the previous response left the CHE on, and MSID 8 is kept
                // throughout.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainerToInvalidSlot(context);
            }

            // Prepare data for this test case.
            private void prepareData(IEcn4Context inContext) {
                // Every lookup below asserts non-null before use, so missing seed data fails here
                // with a clear message instead of a NullPointerException later.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Puts the CHE in the UNASSIGNED pool so that the login message, which names pool
                // 'UNASSIGNED', matches the CHE's stored pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to Long. Reordering
                // PowDispatchMode would silently change the stored mode, and the login response
                // lists every point of work as mode 'Manual'.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                // Create a test CHE zone.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Prepare the move.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Sets the prioritization value of the one prepared work instruction to 'D'. The
                // job list request in assertJobList expects to find exactly this instruction, with
                // totalCnt 1.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

            // Perform the log in and validate the response message..
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>" + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
                        + "</message>";

                // XML response string.
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"
                        + "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>" + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='Manual'/>"
                        + "      </list>" + "    </pool>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" + "</message>";
                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_UNAVAILABLE']";

                // Perform request-response assert.
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);
            }

            // Transition the CHE from unavailable to available and validate the response.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che>" + "</message>";

                // XML response string.
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>"
                        + "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>" + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='Manual'/>"
                        + "      </list>" + "    </pool>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" + "</message>";

                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_IDLE']";

                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);
            }

            // Load the RMG joblist and validate the response.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che>" + "</message>";
                // A joblist request sent from FORM_IDLE must answer with the job list form. Only
                // the formId is checked, not the contents.
                String xPathExpression = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);

                // Message type 2609 carries no formId and is used here only to read back the CHE's
                // current state. totalCnt 1 confirms the joblist request matched the single
                // prepared container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//joblist[@totalCnt='1']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // After loading the job list, the CHE must still be idle in its job step and
                // working in status. No job is dispatched until assertDispatchJob runs.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Dispatch a job from the job list via XML RDT.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='720' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>" + "</message>";

                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_DISPATCH']";
                // Accepting ('A') the container from the job list moves the CHE to the dispatch
                // form. The state queries below then check that the one job carries both the
                // origin and the destination positions from prepareMove.
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);
            }

            // Lift the container through a PDS lift message and validate the response.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // XML request strings
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='L' SPOS='2'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR' />"
                        + "  </che>" + "</message>";

                // XPath expression used for verifying the response.
                String xPathExpression = "/message[@formId='FORM_DISPATCH_LIFTED']";
                // The lift names the origin slot 331A04.A with SPOS 2. It must reach the lifted
                // form while still holding the same single job, which the queries below confirm.
                assertMessageRequestResponseXPath(inputMsg, xPathExpression, inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//work[@count='1']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='331A04.A']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//position[@PPOS='303A16.A']",
                        inContext);

                // Only re-reads the CHE to assert that it still exists after the lift. Its state
                // is not checked here.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Drop the container to an invalid slot and verify that the container's slot becomes unknown.
            private void assertDropContainerToInvalidSlot(IEcn4Context inContext) throws Exception {
                // The drop names PPOS 'XXX.XX', which is not a slot name. The test relies on the
                // drop still finishing the job and leaving the container's slot unknown, rather
                // than rejecting the request.
                String inputMsg = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='XXX.XX' JPOS='CTR' />"
                        + "  </che>" + "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Confirms that the lift did not move the container's slot away from the origin
                // given to prepareMove. This baseline is what makes the "???" check after the drop
                // meaningful.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // A finished drop returns the CHE to the job list form. The query after it expects
                // totalCnt 0, because the single prepared move is no longer open.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/>"
                                + "</message>",
                        "//joblist[@totalCnt='0']",
                        inContext);

                // Checks the same container object that was read before the drop, which passes
                // only if that object reflects the drop. After a drop to an unknown position, the
                // slot is expected to read "???".
                TestCase.assertEquals("???", container.getLocSlot());
            }
        };
        // Builds the cache for TestConfiguration.DEFAULT and runs execute once. Any failed
        // assertion inside execute fails the test.
        template.initAndExecute();
    }

}
