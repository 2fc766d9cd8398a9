package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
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
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG workflow test cases that drive XML messages through login, availability, job list, pick and
 * drop steps, then check container slots and the che state.
 */
@Test (groups = "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // This is the che used by every message in both tests, matching CHID='720'.
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

  // The work instruction keys are fixed negative values shared by both tests. Each test builds its
  // own cache through CacheTemplate, so these keys do not clash between the two runs.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
      WorkInstructionKeyHolder.get(-1599022048L);

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 =
      WorkInstructionKeyHolder.get(-203975136L);

  /**
   * PDS No Tiering TOS Moves and inference related Test Cases. DropOnInventoryOccupiedContainerWorkFlow
   */
  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryOccupiedContainerWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // prepare test data
        prepareData(context);
        // prepareRMG runs after prepareData, so the RMG setup is applied on top of the pool,
        // dispatch mode and moves already in place.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // RDT login
        assertLogin(context);

        // available
        assertBecomeAvailable(context);

        // job list
        assertJobList(context);

        // Pick job
        assertPickJob(context);

        // Drop Container
        assertDropContainer(context);
      }

      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";
        // Picking TEST0000001 from the job list must move the che into the FORM_DISPATCH form
        // before the drop can be sent.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
            + "  </che>" + "</message>";
        // outputMsg is built here but never compared. Only the formId XPath on the reply is
        // asserted, so editing this string has no effect on the test.
        String outputMsg =
            "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>" + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>" + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>" + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>" + "        <pow name='UNASSIGNED' mode='Manual'/>"
                + "      </list>" + "    </pool>" + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
        // Like the login reply, this expected message is not checked. Only the FORM_IDLE formId is
        // asserted.
        String outputMsg =
            "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Working' "
                + " locale='en_US' userID='1234'>" + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>" + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>" + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>" + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='Manual'/>" + "      </list>" + "    </pool>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>" + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='720'>"
                + "    <joblist fromEQID='TEST0000001' size='1'/>" + "  </che>" + "</message>";
        // The job list is requested from TEST0000001 with size 1, so the reply is expected to
        // carry only the prepared move.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2635' MSID='8'>" + "  <che CHID='720' action='D'>"
                + "    <position PPOS='303A16' JPOS='CTR' />" + "  </che>" + "</message>";
        // Verifying the containers location.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);

        TestCase.assertNotNull(container);
        // This confirms the move still starts from the slot given in prepareData. Without it, a
        // wrong result after the drop could come from bad setup rather than from inference.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // Dropping containers, to verify inference.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Verifying inference actually works.
        TestCase.assertEquals("303A16.B", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the single job is dropped the che must return to IDLE. A non-idle state would mean
        // the drop left a job step open.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Assign the pool to the che
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        // Set the UNASSIGNED point of work to manual dispatch
        PointOfWork pointOfWork =
            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal wrapped in a Long. Reordering
        // PowDispatchMode constants would change the value written here.
        DomainModelTestUtil.update(pointOfWork,
            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL
                .ordinal())), inContext);
        // Assigning the pool and setting dispatch mode come first, then the che zone is created,
        // and only then are the moves prepared.
        DomainModelTestUtil.createNewCheZone(inContext);
        // Container to move from 331A04.A to 303A16.A
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
            inContext);
        // Another container already at 303A16.A
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A16.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A04.A",
            inContext);

        // PDS_TRT is set to "0" only after the moves are prepared, so the drop in this workflow
        // runs with that shared parameter value.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

      }
    };
    // initAndExecute sets up the cache from the default configuration and then runs execute on it.
    cacheTemplate.initAndExecute();
  }


  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryFullyOccupiedContainerWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // prepare test data
        prepareData(context);
        // In this test prepareData does not assign a pool or set the dispatch mode. The login here
        // only checks for a non-null reply.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // RDT login
        assertLogin(context);

        // available
        assertBecomeAvailable(context);


        // job list
        assertJobList(context);


        // Pick job
        assertPickJob(context);

        // Drop Container
        assertDropContainer(context);
      }


      private void assertLogin(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>"
            + "  </che>" + "</message>";
        // This login only checks that some reply came back, not its formId. This is looser than
        // the login step in the first test.
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='720'>"
            + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" + "  </che>" + "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertPickJob(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>"
                + "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }


      private void assertJobList(final IEcn4Context inContext) throws Exception {
        // Both tests use these same four requests in the order login, become available, job list,
        // pick, drop. Each request relies on the che state the previous one left behind, so
        // reordering or skipping a step makes the later XPath checks fail.
        String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='720'>"
                + "    <joblist fromEQID='TEST0000001' size='1'/>" + "  </che>" + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2635' MSID='8'>" + "  <che CHID='720' action='D'>"
                + "    <position PPOS='303A16' JPOS='CTR' />" + "  </che>" + "</message>";
        // Verifying the containers location.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);

        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // Dropping containers, to verify inference.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Verifying inference actually works.
        TestCase.assertEquals("303A16.C", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(final IEcn4Context inContext) {
        // Container to move from 331A04.A to 303A16.A
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A",
            inContext);
        // Slots A, B and C of 303A16 are all filled before the drop. With no tier free at the
        // planned slot, the drop is expected to land the container at 303A16.C rather than
        // 303A16.B.
        WorkFlowTestUtil.createNewContainer(inContext, 9995L, ContainerNaturalKey.get("TEST000006"), "303A16.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9998L, ContainerNaturalKey.get("TEST000004"), "303A16.B");
        WorkFlowTestUtil.createNewContainer(inContext, 9997L, ContainerNaturalKey.get("TEST000005"), "303A16.C");

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

      }
    };
    cacheTemplate.initAndExecute();
  }

}
