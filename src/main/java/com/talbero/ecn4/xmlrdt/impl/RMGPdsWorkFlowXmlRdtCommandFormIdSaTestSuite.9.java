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
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get
      (-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get
      (-203975136L);

  /**
   * Runs one CHE through login, becoming available, the job list, dispatch, lifting a container
   * other than the dispatched one, and the drop. Each step depends on the state left by the step
   * before, so the order cannot change.
   */
  @Test
  public void testRMGPdsNoSwapOnLiftJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // ARRANGE. Basic infra setup. Prepare domain objects and state the logged-in user will use
        prepareData(context);
        // Uses the same CHE id, 720, as CHE_NATURAL_KEY and every message below; all of them must
        // change together.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // Act & Assert. Do work flow. Log on
        assertLogin(context);

        // Make the CHE available
        assertBecomeAvailable(context);

        // Load the job list
        assertJobList(context);

        // Dispatch the 1st job on the list
        assertDispatchJob(context);

        // Lift other container
        assertLiftOtherContainer(context);

        // Drop the lifted container
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {

        String msg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        // expectedMsg is not passed to the assertion; only the formId in the reply is checked.
        String expectedMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

        // The login reply must be the unavailable form, because the login request sends AVAL='L'.
        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String msg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
        String expectedMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

        // Sending AVAL='A' from the unavailable form must move the CHE to the idle form.
        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        // Job list method, uses the first container as the from EQID
        String msg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_JOB_LIST']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // Message type 2609 reads the CHE's current state back; the list must hold only the one
        // job asked for with size='1'.
        assertMessageRequestResponseXPath(msg, "//joblist[@totalCnt='1']", inContext);

        // We expect that the CHE status will go back to WORKING and the JobStepState to IDLE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        // After the job list loads, the job step must be IDLE and the CHE must be WORKING, since
        // no job has been dispatched yet.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // EQID should match the first container
        String msg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // After dispatch the CHE holds one work item, the first container moving from 331A04.A to
        // 303A16.A.
        assertMessageRequestResponseXPath(msg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='303A16.A']", inContext);
      }

      // Lifts from slot 331A02.A, which holds the second container rather than the dispatched
      // first one; the server must answer with the rehandle form and switch the CHE's work to the
      // second container.
      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
        String msg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A02.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_REHANDLE']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // After the off-plan lift the CHE still carries exactly one work item, now for the second
        // container at its pick slot.
        assertMessageRequestResponseXPath(msg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='331A02.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // Dropping at 303A12.A, the second move's planned destination, returns the CHE to the
      // dispatch form for the first job, not to idle.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String msg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A12.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The second container must still sit at its pick slot before the drop, so a later slot
        // change can only come from the drop message.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

        msg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // The work shown after the drop is again the first container's move, from 331A04.A to
        // 303A16.A, meaning the earlier dispatch survives the rehandle.
        assertMessageRequestResponseXPath(msg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(msg, "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath(msg, "//position[@PPOS='303A16.A']", inContext);

        // The container object was fetched before the drop yet now shows the drop slot, so this
        // check relies on that object reflecting updates made by the drop.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Check that the JobStepState reflects that the CHE is laden
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      // Builds the data the workflow relies on: CHE 720 in the UNASSIGNED pool, a manual point of
      // work, and two moves whose work instruction keys match the key holders at the top of the
      // class.
      private void prepareData(IEcn4Context inContext) {
        // Find a CHE and attach the UNASSIGNED pool to it
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        // Set the pool to UNASSIGNED
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool so that the login reply lists that pool and its
        // points of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
            ("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // Put the point of work in manual dispatch mode
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long
            .valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        // The CHE zone has to exist before the moves are prepared.
        DomainModelTestUtil.createNewCheZone(inContext);
        // Need two moves on the CHE

        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
            inContext);
        // Both moves get the same prioritization value, 'D', so the job list order does not come
        // from differing priorities.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A",
            inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

        // Set a queue reference on the second work instruction
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The queue reference is set only on the second work instruction, so the two moves differ
        // in this value as well as in their slots.
        map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
        DomainModelTestUtil.update(workInstruction, map, inContext);

      }
    };
    template.initAndExecute();
  }
}
