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
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

  // A fixed negative key identifies the one work instruction that prepareMove creates and
  // setPrioritizationValue marks.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

  // Verify that when only one job which has no slots set is allocated to the RMG then that job is presented
  // to the operator after logging into the RMG and becoming available

  @Test
  public void testRMGRefIDJobListNoSlotSetWorkFlow() {
    // The steps in execute run in order against one shared context. Each one depends on the CHE
    // state left by the previous one: login, available, job list, dispatch, lift, drop.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);

        // The RMG is prepared after prepareData, so that the pool and point-of-work updates are
        // already in place.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // Login and become available
        assertLogin(context);

        assertBecomeAvailable(context);

        // Next, assert that our CHE is presented with a job list when becoming idle.
        assertJobList(context);

        // Assert Dispatch Job
        assertDispatchJob(context);

        // Assert refID Lift Container
        assertRefIDLiftContainer(context);

        // Assert drop container with position override
        assertDropContainerWithPositionOverride(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
          "      <pool name='UNASSIGNED'/>" +
          "    </user>" +
          "  </che>" +
          "</message>";

        // The expected reply is kept for reference only; the check below matches on formId alone.
        String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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

        // Login with AVAL='L' puts the CHE in the unavailable form and does not make it available
        // yet.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";

        // The expected reply is kept for reference only; the check below matches on formId alone.
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

        // AVAL='A' makes the CHE available, so it moves to FORM_IDLE with status Working.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        // Construct the job list request
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist fromEQID='TEST0000001' size='1'/>" +
          "  </che>" +
          "</message>";

        // From the idle form the job list request must open FORM_JOB_LIST. The checks that follow
        // use type-2609 requests against that state.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


        // Only one job is listed for this CHE
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='1']", inContext);

        // The example recorded job should be present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);


        // The source position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='331A04.A']", inContext);

        // The destination position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='303A16.A']", inContext);

        // Verify that the CHE job step state is idle and the CHE is working
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // The CHE is still idle in its job step, because no job has been dispatched yet, while its
        // overall status is Working.
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // Dispatch the job request
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
          "  <che CHID='720' action='A'>" +
          "    <container EQID='TEST0000001'/>" +
          "  </che>" +
          "</message>";

        // The container must exist before its yard times are set; the dispatch below runs on these
        // values.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
        TestCase.assertNotNull(container);

        // GregorianCalendar months are zero-based, so month 03 is April; the yard-in time is 23
        // April 2008 at midnight.
        Calendar calendar = new GregorianCalendar(2008, 03, 23);
        Date yardInTime = calendar.getTime();
        // The private yard-in and yard-out fields are set directly on the cached container by
        // field name, so renaming either field breaks this test at run time, not at compile time.
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);

        // Yard-out is two days after yard-in (25 April 2008), so the container has a yard stay
        // that ends after it starts before the dispatch request is sent.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

        // Action 'A' on the job list dispatches the listed container and moves the CHE to
        // FORM_DISPATCH.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // We should now have a work instruction
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//work[@count='1']", inContext);

        // The example recorded job should be present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);

        // The source position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='331A04.A']", inContext);

        // The destination position is present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//position[@PPOS='303A16.A']", inContext);

      }

      private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
        // Lift the container by refId
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Lift' SPOS='2'>" +
          "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
          "  </che>" +
          "</message>";

        // A lift that succeeds moves the form to FORM_DISPATCH_LIFTED while the work instruction
        // stays attached to the CHE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // The work instruction is still present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//work[@count='1']", inContext);

        // The example recorded job should be present
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//container[@EQID='TEST0000001']", inContext);

        // Verify that the CHE can still be found
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
        // Both PPOS and refID are empty, so the drop gives no position; this is the position
        // override case.
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Set'>" +
          "    <position PPOS='' refID='' JPOS='CTR' />" +
          "  </che>" +
          "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // Before the drop the container must still be in its source slot, as set in prepareData;
        // the later check depends on this starting value.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // Once the drop is complete the CHE goes back to the job list, and the job list now holds
        // no jobs.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>", "//joblist[@totalCnt='0']", inContext);

        // After the drop the container's slot becomes the literal "???", not the destination
        // "303A16.A", because the drop sends an empty PPOS and an empty refID.
        TestCase.assertEquals("???", container.getLocSlot());
      }


      // This seeds the cache before any message is sent. It puts CHE 720 in the UNASSIGNED pool,
      // sets the UNASSIGNED point of work to manual dispatch, creates a CHE zone and prepares a
      // single move from 331A04.A to 303A16.A. Each lookup asserts non-null so that missing seed
      // data fails here and not inside a message exchange.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);

        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);

        // The dispatch mode is stored as the ordinal of the enum widened to long, so reordering
        // the constants of PowDispatchMode changes the value that is stored.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

        // The work instruction that prepareMove created gets prioritization value 'D'. The same
        // key holder must be used for both calls.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };


    template.initAndExecute();
  }
}
