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
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRMGGeodeticNoSwapOnLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareGeodeticData(context);
                // RMG setup runs after both data preparation steps because it configures the same
                // CHE "720" whose pool and moves they set.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps share state and must run in this order: login, become available,
                // request the job list, dispatch, lift the other container, then drop it. Each
                // step expects the form the previous one left behind.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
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

                // Only the response form id is checked. outputMsg documents the expected full
                // reply but is not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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
                // A successful availability change moves the CHE from the unavailable form to the
                // idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The first exchange only switches to the job list form. The following 2609
                // request reads back the CHE state and must report exactly one job, because the
                // list was asked for from TEST0000001 with size 1.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list does not start a job step, so the CHE is still idle but
                // working.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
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

            // The lift reports no slot (PPOS is empty) and gives only geodetic coordinates, so the
            // system has to find the container from position. It must resolve to TEST0000002 at
            // 331A02.A rather than the dispatched TEST0000001, and the expected reply is a
            // rehandle form, not a swap.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1222'           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // Each 2609 query below re-reads the CHE's current work and checks one fact of it
                // independently.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A02.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1111'           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Before the drop, TEST0000002 must still be at its prepared slot 331A02.A. This
                // proves the rehandle lift alone did not move it.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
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
                // After the set, the rehandled container is placed at 303A12.A, the destination
                // from its own move in prepareData, even though the CHE's work list has gone back
                // to TEST0000001.
                TestCase.assertEquals("303A12.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // The CHE stays on the original job and is now laden toward the row. This shows
                // the rehandle did not replace the dispatched work instruction.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool before login, so the login request naming
                // that pool matches, and the reply lists that pool's points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum's ordinal widened to long. Reordering
                // PowDispatchMode would silently change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // A CHE zone must exist before the moves are prepared and before the RMG is
                // configured.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Both moves get the same prioritization value 'D', so the order of the job list
                // cannot depend on priority. Only TEST0000001 is requested and dispatched later,
                // so TEST0000002 is there only as the container under the geodetic lift position.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // Only the second work instruction gets a queue reference. This makes the two
                // moves differ in queue state as well as in slots.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
                DomainModelTestUtil.update(workInstruction, map, inContext);

            }

        };
        template.initAndExecute();
    }

}
