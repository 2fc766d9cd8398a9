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

/**
 * Tests for the RMG PDS work flow over XML RDT command forms. The vessel load, drop-in-yard
 * test runs login, becoming available, job list, dispatch, lift and drop, using the shared
 * test helpers and the request/response assertions inherited from the base test class.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // CHE 720 must match the CHID in every request message below.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // The key holder is shared by the move setup, the prioritization, the load update and the
    // final check, so all of them act on the same work instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGPdsJobListVesselLoadDropInYardWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Data is prepared before the RMG setup and login, and the steps below must run in
                // this order. Each message relies on the CHE state left by the one before it.
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                //****************************
                // login
                //****************************

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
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

                //****************************
                // become available
                //****************************

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {


                //****************************
                // Job List Header
                //****************************

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The same status query (type 2609) is resent for each XPath check, so each
                // assertion gets its own response.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                // UNASSIGNED-0 is expected next to the lift slot in the status reply.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                // After the job list request the CHE is IDLE but counted as WORKING, because it
                // became available earlier.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);

                // Yard-in and yard-out times are written straight onto the cached container before
                // dispatch. Out is two days after in, for example 23 April in and 25 April out.
                // Calendar months are zero-based, so the APRIL constant is used rather than a
                // number.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                // This moves the same calendar forward; yardInTime keeps its own Date and does not
                // change.
                calendar.add(Calendar.DATE, 2);

                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // The dispatch request is sent only after the container times are set, so dispatch
                // sees them.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // After dispatch the status reply reports one work item instead of a job list
                // count.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);


            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The lift is sent at the planned slot 331A04.A. SPOS and JPOS are the same on the
                // lift and the drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // After the lift the status still shows the same single work item and positions as
                // after dispatch.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }


            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='303A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // peek into db
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop, the container must still sit at the lift slot. This shows the
                // lift step did not move it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // A drop at 303A04.A, not the planned vessel position, returns the CHE to the job
                // list rather than completing the load.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The job list empties once the drop is done, even though the instruction below
                // stays PLANNED.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

                // peek into db
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("303A04.A", container2.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // Dropping in the yard sends the move back to PLANNED instead of finishing it, so
                // the load can be dispatched again.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final JobStepStatus jobStep = che.getCheECState().getJobStepStateEnum();
                // After the drop the CHE is back in IDLE, the same job step it had at the job
                // list.
                TestCase.assertEquals(JobStepStatus.IDLE, jobStep);
            }


            private void prepareData(IEcn4Context inContext){
                //Pre requisite -- Pool with name "UNASSIGNED"
                //Assuming test data import creates pool with "UNASSIGNED" name
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE must belong to the UNASSIGNED pool before login, because the login
                // message names that pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode metafield takes the enum ordinal as a Long. Reordering
                // PowDispatchMode constants would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);

                // Prioritization is set before the map update, so the load fields below are
                // applied to a work instruction that already exists and is prioritized.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // These three fields turn the prepared move into a vessel load to TESTVSL. The job
                // list and dispatch steps below run against this load.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }

        };
        template.initAndExecute();
    }
}
