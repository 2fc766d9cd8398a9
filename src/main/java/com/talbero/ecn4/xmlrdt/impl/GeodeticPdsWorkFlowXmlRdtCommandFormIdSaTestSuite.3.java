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
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGGeodeticJobListVesselLoadDropInYardWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs first so the CHE, pool, point of work and move job exist before
                // prepareRMG and prepareGeodeticData build on them.
                prepareData(context);
                // Uses the same CHE id "720" that every message in this flow sends as CHID.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                // Login
                assertLogin(context);
                // Become available
                assertBecomeAvailable(context);
                // Test Job List
                assertJobList(context);
                // Dispatch Job
                assertDispatchJob(context);
                // Lift Container
                assertGeodeticLiftContainer(context);
                // Drop Container
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login places the CHE into the UNASSIGNED pool, which matches the pool assigned
                // to it in prepareData.
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";
                // The FORM_IDLE job-list request for TEST0000001 with size 1 must answer with
                // FORM_JOB_LIST before the 2609 requests below check the list contents.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

                // The same type 2609 request is sent again and its reply is checked for the
                // container, the planned slot 331A04.A and the CHE's UNASSIGNED-0 position.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown the CHE stays IDLE in its job step while its status
                // is WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // Month is zero-based in GregorianCalendar, so 3 is April; the yard-in time is 23
                // April 2008 at midnight local time.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are written through Ecn4Util.setValue under the "_yardInTime" and
                // "_yardOutTime" names before the dispatch message is sent, so they are in place
                // when FORM_DISPATCH is produced.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // Yard-out lands two days after yard-in, on 25 April 2008, so the container
                // carries a two-day yard dwell when the dispatch request is handled.
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
            }


            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                // The Lift message sends an empty PPOS, so only the geodetic fields (latitude,
                // longitude, height and heading) give the lift position; the expected reply is
                // FORM_DISPATCH_LIFTED.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Lift' SPOS='2'>" +
                                "    <position PPOS='' JPOS='CTR'>" +
                                "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                "        Height='260' Heading='245.5'/>" +
                                "    </position>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The Set message gives the drop slot 303A04.A together with geodetic data whose
                // latitude differs from the lift's by 0.001 (128.3342 to 128.3352).
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "    <position PPOS='303A04.A' JPOS='CTR' >" +
                                "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                                "          Height='260' Heading='245.5'/>" +
                                "    </position>" +
                                "  </che>" +
                                "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container must still sit in its planned slot 331A04.A before the Set
                // message, so the later check for 303A04.A shows the drop moved it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

                // The container is fetched again after the drop, and its slot is checked once more
                // against the new value.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A04.A", container.getLocSlot());
                // The work instruction is looked up by the fixed key held in
                // WORK_INSTRUCTION_KEY_HOLDER_1, the same key that prepareMove used.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // After the drop completes, the work execution's move stage is expected to read
                // PLANNED, and the CHE returns to IDLE with an empty job list.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //Assign Che to Unassigned Pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put into the UNASSIGNED pool so that it matches the pool named in the
                // login message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                //Set dispatch mode = MANUAL
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                //Create a new CheZone
                DomainModelTestUtil.createNewCheZone(inContext);
                //Prepare Move Job
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
                // This sets the prioritization value on the same work instruction that prepareMove
                // created, so it must run after prepareMove.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // These fields mark the work instruction as a LOAD to the vessel location TESTVSL
                // with location type 'V', which the test method name treats as the vessel-load
                // case.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                // The update applies to the work instruction created above; the whole map is
                // written in one call.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);

            }

        };

        // initAndExecute runs execute with a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

}
