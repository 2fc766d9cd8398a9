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
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG delivery and PDS work-flow test that drives a crane through login, job list, dispatch, lift
 * and drop steps over XML messages, and checks the resulting domain state.
 */
@Test(groups = "xmlrdt")
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  /**
   * Fixed key so the work instruction created in prepareData can be fetched again when checked
   * after the drop.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testRMGDelvPdsJobListExtraNoSlotLiftDropSameSlotWorkFlow() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Data must be prepared before the crane is set up and logged in, because login names the
        // UNASSIGNED pool that prepareData attaches the crane to.
        prepareData(context);

        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);

        // The steps share one context and build on each other's state, so they must run in this
        // order. Each later message assumes the crane state left by the one before.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertPDSNoSlotLiftContainer(context);
        assertDropContainerSameSlot(context);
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
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // A message without a formId only asks for the crane's current screen, so it checks state
        // without advancing the work flow. It is resent after each action for that reason.
        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Showing the job list alone does not start a job: the crane stays IDLE in the job step
        // while already counting as WORKING.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";
        //assert work count 1
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        // A successful lift at the source slot moves the crane to the lifted form. The next step
        // relies on this state.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
      }

      private void assertPDSNoSlotLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        // Lifting from a position that holds no known container is answered with a warning rather
        // than a failure, and the exact wording is matched here, so any change to that text breaks
        // this step.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='Warning: Received action LIFT " +
                                                     "Unknown container for position NO_SLOT: " +
                                                     "Request Not Applicable']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
                   "  <che CHID='720'/>" +
                   "</message>";
        // The rejected lift must leave the crane where the valid lift put it: the follow-up status
        // query still reports the lifted form, the same container and both original positions.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='TIP']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
      }

      private void assertDropContainerSameSlot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='D'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // Dropping at the slot the container was lifted from must leave its location unchanged at
        // 331A04.A, which is the "same slot" case this test exists for.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        // After a same-slot drop the crane is expected to be laden and heading to a row, not idle,
        // so the job is not treated as finished.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // Dispatch mode is stored as the enum ordinal boxed as Long, so reordering PowDispatchMode
        // constants would silently change which mode this sets. MANUAL is chosen so the job is
        // only dispatched when the crane asks for it in assertDispatchJob.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

        // The crane needs a zone before it can take part in a job list, so the zone is created
        // before the move is prepared.
        DomainModelTestUtil.createNewCheZone(inContext);

        // Creates the single move used by every later step: container TEST0000001 from 331A04.A to
        // TIP under the fixed work instruction key. The positions asserted in the status queries
        // come from here.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(wi1);
        // The move kind is written as the enum name string while the location type is a Character,
        // so each metafield expects its own value type.
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);
        // Prioritization is set last, after the move kind and location type updates, so that it
        // applies to the work instruction in its final delivery form.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    }.initAndExecute();
  }
}
