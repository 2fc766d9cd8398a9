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
import com.talbero.ecn4.model.impl.EcParameter;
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
 * RMG PDS work flow tests over XML RDT form messages, each driving a Che through login,
 * becoming available, job listing, picking a job and dropping a container.
 */
@Test(groups = { "xmlrdt" })
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Che 720 is the machine every message below addresses through CHID='720'. The later lookups by
  // CheNaturalKey.get("720") must name the same Che.
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  // This key must be the one that prepareMove and setPrioritizationValue use, so that the work
  // instruction they create is the one whose container is picked and dropped.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
      WorkInstructionKeyHolder.get(-1599022048L);


  // The drop targets a slot with no tier, and the move is planned to "303A16.A". This test sets
  // the yard block type instead of PDS_TRT, and it expects the container to end up at the tierless
  // slot "303A16".
  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryOnWheeledSlot() {

    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        // The steps must run in this order. Each request carries the formId that the previous
        // response returned: FORM_LOGIN, then FORM_UNAVAILABLE, then FORM_IDLE, then
        // FORM_JOB_LIST, then FORM_DISPATCH. Reordering them sends a message from a form the Che
        // is not on.
        IEcn4Context context = inBootstrap.getContext();

        //-- prepare the data
        prepareData(context);

        //-- Prepare RMG
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        //-- assert login
        assertLogin(context);

        //-- assert become available
        assertBecomeAvailable(context);

        //-- assert job list
        assertJobList(context);

        //-- assert pick job
        assertPickJob(context);

        //-- assert drop container
        assertDropContainer(context);

      }

      // Picking TEST0000001 from the job list should move the Che to FORM_DISPATCH. The drop step
      // depends on that state.
      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // Only the formId of the response is checked. The rest of the response body is not
        // compared.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

      }

      // Logs in user 1234 into the UNASSIGNED pool. This is the pool that prepareData assigns to
      // the Che.
      private void assertLogin(final IEcn4Context inContext) throws Exception {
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

        // Only the FORM_UNAVAILABLE formId is asserted. The outputMsg text above is not compared
        // against the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // This request is sent from FORM_UNAVAILABLE, the form that login returned.
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

        // Only the FORM_IDLE formId is asserted. The outputMsg text above is not compared against
        // the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {

        // Asks for a job list of size 1, starting from container TEST0000001.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // After the job list is returned, the Che is expected to still be IDLE in its job step and
        // WORKING in status. No job has been picked yet.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The container must still be at its origin slot "292A02.A" before the drop. This confirms
        // that the pick alone did not move it.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("292A02.A", container.getLocSlot());

        // The drop answers with FORM_JOB_LIST, which puts the Che back on the list for its next
        // job.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // The same container instance is checked after the drop, so this relies on that object
        // being updated in place. Without a tier given by PPOS or a PDS_TRT setting, the slot
        // stays tierless at "303A16".
        TestCase.assertEquals("303A16", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After a completed drop, the job step state returns to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Puts the Che in the UNASSIGNED pool, which must match the pool name sent at login.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the Long of the enum ordinal. Reordering PowDispatchMode
        // would therefore change the stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // The yard block type is set here, unlike the PDS_TRT test. This setting is what
        // distinguishes the tierless outcome that is asserted after the drop.
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
        // Plans the move of TEST0000001 from "292A02.A" to "303A16.A" under
        // WORK_INSTRUCTION_KEY_HOLDER_1.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "292A02.A",
            WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Prioritization is set on the same work instruction created by prepareMove, so it must
        // run after that call.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }

    }.initAndExecute();
  }

  // Same flow as the test above, but with the shared PDS_TRT parameter set to "1". Here the drop
  // at the tierless position "303A16" is expected to land at the planned "303A16.A".
  @Test
  public void testRMGPdsNoTierTOSInferOnPDSTRTYES() {

    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //-- prepare the data
        prepareData(context);

        //-- Prepare RMG
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        //-- assert login
        assertLogin(context);

        //-- assert become available
        assertBecomeAvailable(context);

        //-- assert job list
        assertJobList(context);

        //-- assert pick job
        assertPickJob(context);

        //-- assert drop container
        assertDropContainer(context);

      }

      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // Only the FORM_DISPATCH formId of the response is checked.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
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

        // Only the FORM_UNAVAILABLE formId is asserted. The outputMsg text above is not compared
        // against the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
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

        // Only the FORM_IDLE formId is asserted. The outputMsg text above is not compared against
        // the response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // After the job list, the Che is expected to be IDLE in its job step and WORKING in
        // status.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The container must still be at "292A02.A" before the drop is sent.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("292A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // With PDS_TRT at "1", the tier ".A" from the planned slot is kept even though PPOS
        // carries no tier.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the drop, the job step state returns to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the Long of the enum ordinal, so the order of
        // PowDispatchMode matters.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // Sets PDS_TRT to "1" in ECPRM1. This test asserts a different final slot from the yard
        // block type test above.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "1");
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "292A02.A",
            WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Prioritization must follow prepareMove, since it targets the work instruction that
        // prepareMove creates.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }

    }.initAndExecute();
  }

}
