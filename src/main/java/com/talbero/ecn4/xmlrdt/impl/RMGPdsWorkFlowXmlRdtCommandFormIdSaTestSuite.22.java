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

@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


   // Same CHE id "720" that every XML message sends as CHID; changing one without the other makes
   // lookups and messages refer to different machines.
   private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

   // Container id that the joblist and dispatch messages send as EQID and that the responses must
   // echo.
   private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

   // Fixed key of the work instruction made in prepareData; assertDropContainer fetches it back by
   // this key, so both must use this holder.
   private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

   @Test()
   public void testRMGPdsJobListVesselLoadCarryCompleteWorkFlow() {
      CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
               throws Exception {
            final IEcn4Context context = inBootstrap.getContext();
            // prepareData must run before the message steps, since the job list and dispatch
            // depend on the pool, dispatch mode, CHE zone and work instruction it sets up.
            prepareData(context);
            WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
            // The steps form one state machine for CHE 720 and must keep this order: login,
            // available, job list, dispatch, lift, drop.
            assertLogin(context);
            assertBecomeAvailable(context);
            assertJobList(context);
            assertDispatchJob(context);
            assertPDSLiftContainer(context);
            assertDropContainer(context);
         }

         /**
          * Checks LOGIN scenario.
          *
          * @param inContext - current context
          * @throws Exception - exception could happen during test.
          */
         private void assertLogin(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                  "      <pool name='UNASSIGNED'/>" +
                  "    </user>" +
                  "  </che>" +
                  "</message>";
            final Document outputMessage = sendRequest(inputMsg, inContext);
            TestCase.assertNotNull(outputMessage);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                  "  </che>" +
                  "</message>";
            final Document outputMessage = sendRequest(inputMsg, inContext);
            TestCase.assertNotNull(outputMessage);
         }

         private void assertJobList(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
                  "  </che>" +
                  "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            //Validate joblist details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
            // The response must hold both positions, the yard slot 331A04.A and UNASSIGNED-0.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='UNASSIGNED-0']", inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            // After a job list request the CHE stays IDLE in the job step but its status changes
            // to WORKING.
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
            // GregorianCalendar months are zero-based, so 3 is April: the yard-in time is midnight
            // of 23 April 2008 in the default time zone.
            Calendar calendar = new GregorianCalendar(2008, 3, 23);
            Date yardInTime = calendar.getTime();
            // The private fields are set directly on the cached container, and this happens before
            // the dispatch request is sent, so the dispatch sees these times.
            Ecn4Util.setValue(container, "_yardInTime", yardInTime);

            // The same calendar is advanced by two days, so the yard-out time is midnight of 25
            // April 2008, always after the yard-in time.
            calendar.add(Calendar.DATE, 2);
            Date yardOutTime = calendar.getTime();
            Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            //Validate dispatch details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='UNASSIGNED-0']", inContext);

         }

         private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='L' SPOS='2'>" +
                  "    <position PPOS='331A04.A' JPOS='CTR' />" +
                  "  </che>" +
                  "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

            //Validate lift details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='UNASSIGNED-0']", inContext);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
         }

         private void assertDropContainer(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='D' SPOS='2'>" +
                  "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                  "  </che>" +
                  "</message>";

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            TestCase.assertNotNull(container);

            // Before the drop the container is still at its pick slot.
            TestCase.assertEquals("331A04.A", container.getLocSlot());

            // After the drop the CHE returns to the job list form and has no jobs left.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            //Validate joblist details
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);

            // The container is fetched again after the drop; its slot is still 331A04.A because
            // the drop only ends the carry.
            container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            TestCase.assertNotNull(container);
            TestCase.assertEquals("331A04.A", container.getLocSlot());


            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class,
                  WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            TestCase.assertNotNull(workInstruction);

            WorkExecution workExecution = workInstruction.getWorkExecution();
            TestCase.assertNotNull(workExecution);
            // A drop on an RMG vessel load ends the work execution at CARRY_COMPLETE, not at a
            // final stage.
            TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            TestCase.assertNotNull(che);
            // After the drop the CHE is back to IDLE and ready for its next job.
            TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }

         private void prepareData(IEcn4Context inContext) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
            TestCase.assertNotNull(che);

            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pool);
            // The CHE gets the UNASSIGNED pool, the same pool the login message names.
            DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

            PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pointOfWork);
            // The dispatch mode is stored as the enum ordinal widened to long, so reordering
            // PowDispatchMode constants changes the stored value.
            DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

            DomainModelTestUtil.createNewCheZone(inContext);
            // The move plans container TEST0000001 from slot 331A04.A, the PPOS the lift message
            // and the response checks use.
            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
            WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
            // These values make the instruction a vessel load move to TESTVSL, which gives the
            // load-carry workflow that this test exercises.
            map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
            map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
            map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
            DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
         }
      };
      // Runs execute() once against a newly set-up cache; any failed assertion or exception fails
      // the test.
      template.initAndExecute();
   }
}
