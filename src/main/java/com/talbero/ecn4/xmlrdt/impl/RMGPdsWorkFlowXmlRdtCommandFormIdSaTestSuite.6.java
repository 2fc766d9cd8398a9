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

@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

  /**
   * Drives an RMG swap-on-lift job list workflow through XML request and response checks,
   * covering login, availability, job list, dispatch, lift and drop.
   */
  @Test
  public void testRMGPdsSwapOnLiftJobListWorkFlow() {
    // All steps run inside one cache session in this order; each step depends on the CHE state
    // left by the one before.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        // Runs after prepareData so the RMG setup sees the pool, dispatch mode and moves already
        // in place.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertLiftOtherContainer(context);
        assertDropContainer(context);
      }

      // Logging in with availability L lands the CHE on the unavailable form.
      private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        String outputMsg = "" +
            "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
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
            "  " +
            "</che></message>";
        // Only the form ID is checked; the full expected message above is kept for reference and
        // is not compared.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // Availability A makes the CHE available and moves it to the idle form.
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        String outputMsg = "" +
            "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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
            "  " +
            "</che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // Type 2609 re-queries the CHE's current form without changing state; only one job is
        // expected even though two moves were prepared, since the request asked for a single job
        // starting at the first container.
        assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Listing jobs leaves the CHE idle and working; nothing is dispatched until the next step.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "" +
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        // Action A on the job list accepts the first container's move and moves the form to
        // FORM_DISPATCH.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
      }

      private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "" +
            "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A02.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        // Lifting a container other than the dispatched one is the swap on lift: the expected form
        // is FORM_DISPATCH_LIFTED, and the follow-up query must now report the second container
        // and its move.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // Work count stays at one after the swap, showing the lifted container replaced the
        // dispatched one instead of adding a second job.
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A02.A']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A12.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "" +
            "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A12.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        // The container is fetched before the drop message is sent so its slot can be checked on
        // both sides of the drop; the same object is read again afterwards, which only works if
        // the drop updates this instance in place.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        inputMsg = "" +
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
        // After the drop the swapped container sits at the second move's destination rather than
        // its own source slot.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Completing the drop returns the CHE to idle with one job still listed, the move that was
        // swapped out.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Assigns the pool, sets manual dispatch, creates a CHE zone and prepares two moves that
      // share one prioritization value.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool before login, because the login response is
        // expected to list that pool and its points of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to long, so reordering the
        // PowDispatchMode constants would silently change the value written here.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // The second move is what the lift step picks up: its source 331A02.A is lifted instead of
        // the dispatched 331A04.A, and its destination 303A12.A is where the drop lands, so these
        // slots must match the XML in the lift and drop steps.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
        // Both work instructions get the same prioritization value so neither outranks the other;
        // the job list and swap steps rely on the two moves being interchangeable.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
      }
    };
    template.initAndExecute();
  }
}
