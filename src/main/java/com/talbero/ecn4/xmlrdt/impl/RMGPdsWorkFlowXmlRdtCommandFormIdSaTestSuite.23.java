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
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY                                    = CheNaturalKey.get("720");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * The one work instruction that prepareMove links to container TEST0000001. The drop step
     * checks its move stage at the end.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1  = WorkInstructionKeyHolder.get(-1599022048L);

    /**
     * Runs one full rail load workflow for RMG CHE 720: login, become available, job list,
     * dispatch, lift at 331A04.A, drop, ending in CARRY_COMPLETE with the CHE idle again.
     */
    @Test
    public void testRMGPdsJobListRailLoadCarryCompleteWorkFlow()
    {
        new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {

                // The steps must run in this order: prepare data, then login, available, job list,
                // dispatch, lift, drop. Each step relies on the CHE state the previous one left.
                IEcn4Context context = inBootstrap.getContext();

//                Prepare data required in database
                prepareData(context);
                // This uses the same CHE id 720 as CHE_NATURAL_KEY and every request message.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);


//              Assert the user login happened successfully
                assertLogin(context);
//              assert the user become available
                assertBecomeAvailable(context);
//              assert the job list message
                assertJobList(context);

//              assert that the user can dispatch the job from jobList
                assertDispatchJob(context);

//              assert that the user can do work in PDS
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception
            {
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

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
            {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            private void assertJobList(IEcn4Context inContext) throws Exception
            {
//                 assert message output
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='" + "TEST0000001" + "' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

//                Assert that the jobList message returned has the combined work instruction
//                for the container provided in the request
                String xpathPattern = "//joblist[@totalCnt='1']";
                // Type 2609 re-reads the CHE's current state; each XPath below is checked against
                // a new reply to this same message.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='05082']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list leaves the CHE in IDLE job step, but its status is now
                // WORKING after login and becoming available.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception
            {
                // Action 'A' on FORM_JOB_LIST picks the listed container and should move the CHE
                // to FORM_DISPATCH.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so month 3 is April; the yard-in time
                // is 23 April 2008 at midnight.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Both times are written straight into the container fields by name, before the
                // dispatch request is sent, so dispatch sees them already set.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                // The yard-out time is two days after yard-in, 25 April 2008, so it always falls
                // after the yard-in time.
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String xpathPattern = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='05082']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);
            }


            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception
            {
                // Action 'L' at position 331A04.A lifts the container from its yard slot, where
                // the move starts.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String xpathPattern = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                xpathPattern = "//position[@PPOS='05082']";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception
            {
                // Action 'D' with PPOS NO_SLOT drops the container without naming a target slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='NO_SLOT' refID='' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

//                Assert that the container's loc slot is as expected.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop the container is still at its yard slot 331A04.A, the lift
                // position.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                // The completed job is gone from the list, so the total count drops from 1 to 0.
                String xpathPattern = "//joblist[@totalCnt='0']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, xpathPattern, inContext);

//                Assert that the container's loc slot is as expected.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container's slot is still 331A04.A after the drop, so the drop with NO_SLOT
                // does not move the recorded slot.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // After the drop the carry is complete, even though the container has not reached
                // its 05082 target.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                // The CHE goes back to IDLE once the carry is complete, which matches the empty
                // job list above.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext)
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool to match the pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap((MetafieldId) CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal cast to long, so reordering
                // PowDispatchMode constants changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap((MetafieldId) PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // Sets up one move for container TEST0000001 from slot 331A04.A to 05082 under the
                // single work instruction key; the job list checks below look for both positions.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
                // The priority must be set after prepareMove, because it uses the work instruction
                // key that prepareMove fills in.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
                // Marks the work instruction as a rail load (RLOD, loc type 'R', loc id KGM01);
                // this must run after prepareMove so these values apply to the instruction it sets
                // up.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
            }
        }.initAndExecute();
    }
}
