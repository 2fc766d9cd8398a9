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

@Test(
        groups = {"xmlrdt"}
)
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);


    @Test
    public void testRMGRefIDUnknownLiftJobListWorkFlow() {

        // Each step depends on the CHE state left by the step before it, so they run in this order
        // inside one cache bootstrap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Data is prepared before the RMG is set up and logged in, because login returns
                // the pool and the points of work set here.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                // The lift leaves the CHE on FORM_CONFIRM_CONTAINER, so the container must be
                // confirmed before the drop is sent.
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }


            private void assertLogin(IEcn4Context context) throws Exception {
                // Logs in to the UNASSIGNED pool; only the form id of the reply is asserted, and
                // outputMsg records the full expected reply.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", context);
            }

            private void assertBecomeAvailable(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'" +
                        "  locale='en_US' userID='1234'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", context);
            }

            private void assertJobList(IEcn4Context context) throws Exception {
                // Asks for the job list starting from the prepared container with size 1; the
                // following 2609 request checks that exactly one job was returned.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='1']", context);
                // Fetching a job list must not move the CHE off IDLE or out of WORKING.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context context) throws Exception {
                // Action A on the listed container dispatches the single prepared move; the
                // follow-up requests check its work count and both its source and destination
                // positions.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // assert form xml
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", context);
                // assert work count
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", context);
                // assert container exist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", context);
                // assert position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", context);
                // The destination position must be present as well as the source, since both come
                // from the same prepared move.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", context);
            }

            private void assertPDSLiftContainer(IEcn4Context context) throws Exception {
                // The Lift uses an empty PPOS and identifies the slot only by refID, which is the
                // case this test exercises; JPOS CTR must match the JPOS sent in the confirm step.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:EA.0502.01.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // assert form XML
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", context);
                // assert option list count
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", context);
                // assert container exist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", context);
                // assert position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
            }

            // Confirms the lifted container; the expected form is FORM_DISPATCH_LIFTED, with the
            // same work and positions still reported.
            private void assertConfirmContainerContainer(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // assert form XML
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", context);
                // assert work count
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", context);
                // assert container exist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", context);
                // assert position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='331A04.A']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@PPOS='303A16.A']", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context context) throws Exception {
                // The Set also sends an empty PPOS and a refID, so the drop location has to be
                // resolved from the refID alone.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // After the drop the job list is empty (totalCnt 0) and message 606 reports the
                // container set to the destination slot from prepareMove.
                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Working' locale='en_US' userID='1234' location='303A16.A' range='AG 332 >> 329 03 >> 06' >" +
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
                        "    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
                        "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A16.A</displayMsg>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                TestCase.assertNotNull(container);
                // The container must still sit at its prepared source slot before the Set;
                // checking here shows the later slot change comes from the drop message.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // Job age depends on elapsed time, so this path is matched with "anyValue" instead
                // of a fixed string.
                String xmlTag = "message/che/work/job/@age";
                assertMessageRequestResponse(
                        context,
                        inputMsg,
                        outputMsg,
                        "anyValue",
                        xmlTag);
                // A 2609 request after the drop must return the same form as the drop response,
                // showing the CHE state was kept rather than only echoed once.
                assertMessageRequestResponse(
                        context,
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        outputMsg,
                        "anyValue",
                        xmlTag);
                // The same container object is read again after the drop, so this expects the
                // cached domain object to reflect the new slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);
                // After the drop the job step must return to IDLE, so the CHE is ready for the
                // next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Assigns the CHE to the UNASSIGNED pool, makes the UNASSIGNED point of work dispatch
            // manually, creates a CHE zone and prepares one move from 331A04.A to 303A16.A.
            private void prepareData(IEcn4Context context) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);


                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);

                DomainModelTestUtil.createNewCheZone(context);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", context);
                // Sets prioritization value 'D' on the prepared work instruction; the job list is
                // sorted by priority, as the expected drop response shows.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', context);

            }
        };
        template.initAndExecute();
    }

}
