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

@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // Fixed key for the one work instruction created in setup; the same holder is used to set its
    // prioritization.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    /**
     * RMG workflow: login, become available, list and dispatch a job, lift the container by reference ID,
     * then try to set it down at a reference ID that names no valid slot.
     */
    @Test
    public void testRMGRefIDJobListInvalidSlotSetWorkFlow() {
        // The workflow runs inside the template's execute method so every step shares one
        // bootstrap context.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The steps depend on each other: each message is sent from the form the previous
                // reply left the CHE in, so they must run in this order.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                this.assertLogin(context);
                this.assertBecomeAvailable(context);
                this.assertJobList(context);
                this.assertDispatchJob(context);
                this.assertRefIDLiftContainer(context);
                this.assertDropContainerWithInvalidPosition(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                // Kept as a record of the full reply; only the formId is checked through XPath, so
                // the other attributes here are not asserted.
                final String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                // As with login, only the formId of this reply is asserted; the rest documents the
                // expected content.
                final String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                                         "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                 "  <che CHID='720'>" +
                                 "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                 "  </che>" +
                                 "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each type 2609 request reads back the current state of CHE 720, so several
                // separate queries check one attribute each.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//position[@PPOS='303A16.A']", inContext);
                // After the job list the CHE must still be idle in its job step but working in
                // status; listing a job does not start it.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // After dispatch exactly one work item is assigned, and it carries the listed
                // container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
                // PPOS is left empty so the lift is resolved through refID alone; the refID here
                // points at the same slot as the prepared origin 331A04.A.
                final String inputMsg = "<message type='2635' MSID='8'>" +
                                         "  <che CHID='720' action='Lift' SPOS='2'>" +
                                         "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
                                         "  </che>" +
                                         "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // The lift keeps the same single work item, showing the container is now carried
                // instead of a new job being created.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerWithInvalidPosition(IEcn4Context inContext) throws Exception {
                // The XXX segment of the reference ID does not name a row in the yard, which makes
                // this an invalid target.
                final String inputMsg = "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "    <position PPOS='' refID='Y.MAIN:AG.XXX.16.A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                // The container is fetched once and reread after the request, so this assumes the
                // handler updates this same domain object in place.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the set request so the later check shows the slot change came
                // from the failed drop, not from setup.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // A set at a reference ID that names no valid slot answers with the job list form
                // and no set-down confirmation; the follow-up query then expects an empty list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='720'/>" +
                                                  "</message>", "//joblist[@totalCnt='0']", inContext);
                // The failed set clears the slot: the container ends in the location shown as
                // "???" rather than keeping 331A04.A or taking the planned 303A16.A.
                TestCase.assertEquals("???", container.getLocSlot());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // Setup needs this pool and the matching point of work to exist in the default
                // test configuration; the assertions fail fast if they do not.
                Pool pool =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is moved into the UNASSIGNED pool named in the login message, so the
                // login reply carries that pool and its point-of-work list.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The point of work is switched to manual dispatch, which matches the
                // mode='Manual' entries the login reply lists and lets the CHE dispatch from its
                // own job list.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // Places the container at 331A04.A with a planned move to 303A16.A; the job list
                // and lift steps expect these exact positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Sets the prioritization value of the prepared work instruction to 'D' before the
                // job list is requested.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Builds the cache from the default test configuration and then runs execute; nothing runs
        // until this call.
        template.initAndExecute();
    }

}
