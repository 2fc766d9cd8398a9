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
 * This is class is used to test Straddle PDS Job List Lift Set Carry Complete workflow from Form ID Level
 */
@Test(groups = "xmlrdt")
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The CHE, container and work instruction keys are shared by prepareData and the checks, so a
     * change to one value must be made in both places.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStradPdsJobListRailLoadCarryCompleteWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The steps depend on each other and must run in this order: the data is set up,
                // then the CHE logs in, becomes available, lists, dispatches, lifts and drops.
                // Each message expects the form left by the one before it.
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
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
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
                // A type 2724 request for a job list from FORM_IDLE should answer with the job
                // list form. The 2609 requests that follow read back the current state of the CHE
                // and do not change it.
                assertMessageRequestResponseXPath(inputMsg,  "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                // The count of one holds only because prepareData set up exactly one move.
                assertMessageRequestResponseXPath(inputMsg,  "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='05082']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // While the job list is shown, the CHE reports WORKING but its job step is still
                // IDLE, because no job has been dispatched yet.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                  "  <che CHID='720' action='A'>" +
                                  "    <container EQID='TEST0000001'/>" +
                                  "  </che>" +
                                  "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero-based, so month 3 is April; the yard-in time
                // is midnight in the default time zone of the JVM.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are written straight into the container's fields, not sent
                // through a message, and they must be set before the dispatch request that
                // follows.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // The yard-out time is two days after the yard-in time, so the container has a
                // stay of positive length before it is dispatched.
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Accepting job TEST0000001 from the job list (action 'A') must lead to the
                // dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='05082']", inContext);

            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift names the source slot 331A04.A. SPOS='2' is the same in both the lift
                // and the drop messages.
                String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
                // After the lift the CHE keeps the same one piece of work, so the later checks
                // expect the same container and positions.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='05082']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop gives NO_SLOT with an empty refID in place of a real slot position.
                String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='D' SPOS='2'>" +
                "    <position PPOS='NO_SLOT' refID='' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop the container must still be in its source slot. The later check
                // after the drop tests the same value.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                // After the drop the job list must be empty, since the only job on it has been
                // carried.
                assertMessageRequestResponseXPath(inputMsg,  "//joblist[@totalCnt='0']", inContext);
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The slot stays 331A04.A after a drop at NO_SLOT. Only the move stage of the work
                // execution moves on to CARRY_COMPLETE.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A carry complete sends the CHE back to IDLE, ready for its next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE goes into the UNASSIGNED pool, which is the pool the login message
                // names.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the ordinal of the enum as a long, so reordering
                // the constants in PowDispatchMode changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // Sets up the single move this test follows: container TEST0000001 from slot
                // 331A04.A to 05082 under work instruction -1599022048. The job list, dispatch and
                // lift steps all look for these same values.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map<MetafieldId, Object> map = new  HashMap<MetafieldId, Object>();
                // The location type, move kind and location id make the work instruction a rail
                // load, which is the kind the test method's name describes.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            }
        };
        // Runs execute against the DEFAULT test configuration.
        template.initAndExecute();
    }
}
