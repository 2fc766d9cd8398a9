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

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.createNewCheZone;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

@Test(groups = {"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // A fixed negative key, so the move planned in prepareData and the drop-mode flag set
    // afterwards refer to the same work instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGGeodeticEmptyLiftJobListWorkFlow() {
        // The steps run in a fixed order because each request is sent from the form that the
        // previous reply produced: login, available, job list, dispatch, lift, confirm, drop.
        // Reordering or skipping one makes the next form id mismatch.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareGeodeticData(context);
                // prepareRMG looks up CHE 720 again by key; it must match CHE_NATURAL_KEY or the
                // login would be for a different machine than the one set up in prepareData.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

                 private void assertLogin(IEcn4Context inContext) throws Exception {
                     String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                             "  <che CHID='720'>" +
                             "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                             "      <pool name='UNASSIGNED'/>" +
                             "    </user>" +
                             "  </che>" +
                             "</message>";
                     // Only the form id is asserted through XPath; this full expected reply is not
                     // compared, so its pool list and status need not match exactly.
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
                     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                 }

                 private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                     String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                             "  <che CHID='720'>" +
                             "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                             "  </che>" +
                             "</message>";
                     // As with login, this expected body is not used; only the move to FORM_IDLE
                     // is checked.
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
                     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                 }

        private void assertJobList(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <joblist fromEQID='TEST0000001' size='1'/>" +
                    "  </che>" +
                    "</message>";
            // The joblist request is built from TEST0000001 with size 1, and totalCnt='1' below
            // confirms that the single planned move is the only job offered.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            // Type 2609 messages carry no form id and are used here only to read back the CHE's
            // current screen; each XPath is checked against a separate reply rather than against
            // one document.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//joblist[@totalCnt='1']", inContext);

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            CheECState ecState = che.getECState();
            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        }

        private void assertDispatchJob(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                    "  <che CHID='720' action='A'>" +
                    "    <container EQID='TEST0000001'/>" +
                    "  </che>" +
                    "</message>";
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
        }

        private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            // The lift names no position (PPOS is empty) and gives only a refID, yet the reply
            // must still be FORM_CONFIRM_CONTAINER for TEST0000001, so the container is found from
            // the refID and the dispatched job rather than from a typed slot.
            String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Lift' SPOS='2'>" +
                    "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//option-list[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='303A16.A']", inContext);

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
        }

        private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <container EQID='TEST0000001' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
            // Confirming the container moves the CHE to FORM_DISPATCH_LIFTED while still keeping
            // one work item with both the from and to positions.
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

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
        }

        private void assertDropContainer(IEcn4Context inContext) throws Exception {
            // Latitude, longitude, height and heading are the only location given for the set, so
            // the put slot must come from the planned move and the geodetic data, not from PPOS.
            String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set' SPOS='2'>" +
                    "    <position PPOS='' JPOS='CTR'>" +
                    "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                    "           Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";
            // The container is read before the drop so the test can show that it still sits at its
            // lift slot until the Set message has been handled.
            Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            assertNotNull(container);
            assertEquals("331A04.A", container.getLocSlot());
            // The reply goes back to FORM_JOB_LIST and the follow-up 2609 query finds zero jobs,
            // showing that the drop finished the only job dispatched to this CHE.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//joblist[@totalCnt='0']", inContext);

            // The same container object read before the drop is asserted again here, so this
            // checks that its slot moved from the planned lift slot 331A04.A to the planned put
            // slot 303A16.A; the drop message itself sends an empty PPOS and only geodetic data.
            assertEquals("303A16.A", container.getLocSlot());

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // After the drop the job step returns to IDLE, matching the state checked after the
            // first job list request.
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        }

        private void prepareData(IEcn4Context inContext) {
            Che che = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
            assertNotNull(che);
            Pool pool = getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
            assertNotNull(pool);
            // Puts CHE 720 into the UNASSIGNED pool, which the login message names; without it the
            // login reply would not list the pool's points of work.
            update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
            PointOfWork pointOfWork = getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
            assertNotNull(pointOfWork);
            // The dispatch mode is stored as the enum ordinal cast to long, so reordering
            // PowDispatchMode constants changes the stored value; the login reply expects every
            // point of work in Manual mode.
            update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    (long) PowDispatchMode.MANUAL.ordinal()), inContext);

            createNewCheZone(inContext);
            // Plans one move of TEST0000001 from 331A04.A to 303A16.A under the work instruction
            // key; every slot checked in later steps comes from these two values, so changing them
            // means changing the XPath and slot assertions too.
            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

            // Just set as drop mode
            WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

        }

    };
        template.initAndExecute();
    }
}
