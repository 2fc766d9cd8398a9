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
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for geodetic PDS work flows in the XML RDT command forms. Runs a scripted sequence of
 * login, job list, dispatch, lift and drop steps against a prepared context, and checks the
 * resulting container and che state.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

  /**
   * Fixed key shared by prepareMove and setPrioritizationValue so both address the same work
   * instruction.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
      WorkInstructionKeyHolder.get(-1599022048L);



  @Test
  public void testRMGGeodeticPDSOverrideJobListWorkFlow() {

    // All steps run inside the template's execute against one bootstrap context, so state carries
    // from step to step.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepareData(context);
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        // prepareGeodeticData runs after prepareData and prepareRMG, so it sees the che, pool and
        // move they set up.
        prepareGeodeticData(context);

        // The steps form one script and each depends on the state the previous one left. Login and
        // becoming available come before the job list, the job list before dispatch, and the lift
        // before the drop.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertGeodeticLiftContainer(context);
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
        Document outputMessage;

        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";
        Document outputMessage;

        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist fromEQID='TEST0000001' size='1'/>" +
          "  </che>" +
          "</message>";

        // Requests a job list of size 1 starting from TEST0000001 and expects the job list form
        // back. The follow-up type 2609 requests read the che's current form again, one XPath per
        // request.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
          "//joblist[@totalCnt='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
          "//position[@PPOS='303A16.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the job list is shown the che is still IDLE in its job step but already WORKING in
        // status.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
          "  <che CHID='720' action='A'>" +
          "    <container EQID='TEST0000001'/>" +
          "  </che>" +
          "</message>";

        // Action 'A' on TEST0000001 selects the seeded job. Dispatch keeps one work item with both
        // source and target positions.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='303A16.A']", inContext);
      }


      private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
        // The lift sends an empty PPOS and supplies the location only as geodetic data. The
        // response is expected to be the lifted-dispatch form rather than an error.
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Lift' SPOS='2'>" +
          "    <position PPOS='' JPOS='CTR'>" +
          "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
          "        Height='260' Heading='245.5'/>" +
          "    </position>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // After the lift the work item still carries both the original source and planned target
        // positions.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='303A16.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
        // The drop names 303A14.A, not the planned 303A16.A, with latitude differing from the lift
        // by 0.001.
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Set'>" +
          "    <position PPOS='303A14.A' JPOS='CTR' >" +
          "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
          "           Height='260' Heading='245.5'/>" +
          "    </position>" +
          "  </che>" +
          "</message>";
        Container container;

        // The container is fetched before the drop, and the same reference is checked again
        // afterwards. It must still read 331A04.A at this point, so the lift alone does not move
        // its slot.
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // A completed drop returns the che to the job list form, and the job list then has zero
        // jobs.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//joblist[@totalCnt='0']", inContext);

        // After the drop the container's slot is the overridden 303A14.A, not the planned
        // 303A16.A.
        assertNotEquals("303A16.A", container.getLocSlot());
        TestCase.assertEquals("303A14.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The che ends back in the IDLE job step once the only job is done.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Puts the che in the UNASSIGNED pool, matching the pool name sent in the login message.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // Manual dispatch mode is stored as the enum ordinal widened to long. Reordering
        // PowDispatchMode constants would change the stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
        DomainModelTestUtil.createNewCheZone(inContext);
        // Seeds one move for the container: from 331A04.A to 303A16.A, under the fixed work
        // instruction key. The XPath checks in the job list, dispatch and lift steps expect both
        // of these positions.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Prioritization value 'D' is set on the same work instruction key passed to prepareMove,
        // so it must run after the move exists.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };
    template.initAndExecute();
  }
}
