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

/**
 * Runs an RMG geodetic swap workflow over XML command forms: logging in, becoming
 * available, listing and dispatching jobs, lifting and dropping a container, with the
 * test data prepared beforehand.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testRMGGeodeticSwapOnLiftJobListWorkFlow() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Order matters: data and geodetic setup must exist before the RMG is prepared, and each
        // step expects the form state left by the previous one (login, available, job list,
        // dispatch, lift, drop).
        prepareData(context);
        prepareGeodeticData(context);
        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertLiftOtherContainer(context);
        assertDropContainer(context);
      }

      // Logs in with AVAL='L'; only the reply form id is asserted, outputMsg is the full expected
      // reply kept for reference.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN" +
                "' MSID='8'>" +
                "  <che CHID='720" + "'>" +
                "    <user AVAL='" + "L" +
                "' PGRM='CHE' LOGN='" + "1234" + "'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        String outputMsg = "<message formId='FORM_UNAVAILABLE" +
                "' ack='Y' MSID='8'>" +
                "  <che CHID='720" + "' equipType='RMG' status='Unavail" +
                "' locale='en_US' userID='" + "1234" + "'>" +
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

      // Switching AVAL to 'A' moves the CHE from the unavailable form to the idle form with status
      // Working.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE" +
                "' MSID='8'>" +
                "  <che CHID='720" + "'>" +
                "    <user AVAL='" + "A" +
                "' PGRM='CHE' LOGN='" + "1234" + "'/>" +
                "  </che>" +
                "</message>";

        String outputMsg = "<message formId='FORM_IDLE" +
                "' ack='Y' MSID='8'>" +
                "  <che CHID='720" + "' equipType='RMG' status='Working" +
                "'  locale='en_US' userID='" + "1234" + "'>" +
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
        String inputMsg = "<message type='2724' formId='FORM_IDLE" +
                "' MSID='8'>" +
                "  <che CHID='720" + "'>" +
                "    <joblist fromEQID='TEST0000001" +
                "' size='1'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String inputJointRequest = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" + "'/>" +
                "</message>";

        // The 2609 query confirms the job list held exactly one job, as requested by size='1' in
        // the job list request.
        assertMessageRequestResponseXPath(inputJointRequest, "//joblist[@totalCnt='1']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Listing jobs must not change the CHE's state: it is still idle in its job step and
        // working overall.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST" +
                "' MSID='8'>" +
                "  <che CHID='720" +
                "' action='" + "A" +
                "'>" +
                "    <container EQID='TEST0000001" + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        String inputQueryMsg = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" +
                "'/>" +
                "</message>";

        // After dispatch the CHE carries one work item for TEST0000001, whose source and
        // destination slots are the ones given in prepareData.
        assertMessageRequestResponseXPath(inputQueryMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='303A16.A']", inContext);

      }

      // The lift is sent without naming a container (PPOS is empty), so the server has to resolve
      // it from the geodetic position; the follow-up query shows the dispatched work switched from
      // TEST0000001 to TEST0000002 with that container's own from and to slots.
      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720" +
                "' action='Lift" +
                "' SPOS='2'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3342" +
                "' Longitude='48.1222" +
                "'           Height='260" +
                "' Heading='245.5" +
                "'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        String inputQueryMsg = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" +
                "'/>" +
                "</message>";

        // Work count stays 1 after the swap: the lifted container replaces the dispatched one
        // rather than adding a second job.
        assertMessageRequestResponseXPath(inputQueryMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='331A02.A']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='303A12.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
      }

      // Sets down the swapped container using slightly different coordinates from the lift, then
      // checks that the container moved to its planned destination slot and the CHE's job step
      // went back to idle.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720" +
                "' action='Set" +
                "' SPOS='2'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3352" +
                "' Longitude='48.1111" +
                "'           Height='260" +
                "' Heading='245.5" +
                "'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";
        // The second container's slot is captured before the drop so the same object can be
        // checked again afterwards: it starts at its source 331A02.A and must read 303A12.A once
        // the Set is processed.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String inputQueryMsg = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" +
                "'/>" +
                "</message>";

        // After the drop the CHE returns to the job list, where one job is still listed; the
        // remaining job is the one for the first container.
        assertMessageRequestResponseXPath(inputQueryMsg, "//joblist[@totalCnt='1']", inContext);

        TestCase.assertEquals("303A12.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool so that the login reply lists that pool and its
        // points of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, (Object) pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to a long, which is the form
        // this metafield update is passed.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        // Create a new CHE zone
        DomainModelTestUtil.createNewCheZone(inContext);

        // Each move pairs a container with its source slot, work instruction and destination slot;
        // the later lift and drop checks assert these exact slots, so they must stay in step with
        // the values here.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
        // Both work instructions get the same prioritization value, which keeps either one
        // eligible in the job list so the swap on lift can pick the second.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
      }

    }.initAndExecute();
  }

}
