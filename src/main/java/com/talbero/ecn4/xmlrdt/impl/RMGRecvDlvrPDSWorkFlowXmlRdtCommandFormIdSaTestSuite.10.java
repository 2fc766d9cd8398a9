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
 * Drives one CHE through login, becoming available, job list, dispatch, lift and a no-slot drop,
 * checking the reply form and domain state after each message.
 */
@Test(groups = {"xmlrdt"})
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);


  @Test
  public void testRMGDelvPdsJobListLiftDropNoSlotWorkFlow() {
    // Sets the JVM-wide property to "false" before the template starts; it is never reset, so
    // tests run later in the same JVM see it too.
    System.setProperty("com.talbero.ecn4.STANDALONE", "false");

    final TestConfiguration testConfiguration = TestConfiguration.DEFAULT;
    final CacheTemplate engineTemplate = new CacheTemplate(testConfiguration) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
       final IEcn4Context context = inBootstrap.getContext();
       prepareData(context);
       WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
       assertLogin(context);
       assertBecomeAvailable(context);
       assertJobList(context);
       assertDispatchJob(context);
       assertPDSLiftContainer(context);
       assertDropContainerNoSlot(context);  
     }
      private void assertLogin(final IEcn4Context inContext) throws Exception {
      // Logs in to the UNASSIGNED pool that prepareData put the CHE in.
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

    private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception{
      // AVAL='A' marks the user available; without it the idle request below is not expected to
      // yield a job list.
      String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
              "  <che CHID='720'>" +
              "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
              "  </che>" +
              "</message>";
      Document outputMessage = sendRequest(inputMsg, inContext);
      TestCase.assertNotNull(outputMessage);
    }

    private void assertJobList(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
              "  <che CHID='720'>" +
              "    <joblist fromEQID='TEST0000001' size='1'/>" +
              "  </che>" +
              "</message>";
      // The job list request must answer with FORM_JOB_LIST listing the single container with its
      // TIP and 331A04.A positions, checked below through separate type 2609 requests.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//container[@EQID='TEST0000001']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='TIP']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='331A04.A']", inContext);

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
      final CheECState ecState = che.getECState();
      // Choosing from the job list has not happened yet, so the CHE is working but its job step is
      // still IDLE.
      TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
      TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
              "  <che CHID='720' action='A'>" +
              "    <container EQID='TEST0000001'/>" +
              "  </che>" +
              "</message>";
      // Choosing the container with action 'A' moves the CHE to FORM_DISPATCH holding exactly one
      // piece of work.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//work[@count='1']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//container[@EQID='TEST0000001']", inContext);
       assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='TIP']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='331A04.A']", inContext);

    }

    private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
      // Lifting at the source position 331A04.A must move the form to FORM_DISPATCH_LIFTED while
      // both positions stay in the reply.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//container[@EQID='TEST0000001']", inContext);
       assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='TIP']", inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@PPOS='331A04.A']", inContext);

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
    }
    private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
      String inputMsg = "<message type='2635' MSID='8'>" +
              "  <che CHID='720' action='D'>" +
              "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
              "  </che>" +
              "</message>";
      // Dropping with PPOS='NO_SLOT' must still finish the put and return the CHE to its job list
      // rather than to a slot-selection form.
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

     final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
      TestCase.assertNotNull(container);
      // The container ends up at the TIP position named as the delivery target in prepareData, not
      // at NO_SLOT.
      TestCase.assertEquals("TIP", container.getLocSlot());

      final WorkInstruction  workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
      TestCase.assertNotNull(workInstruction);
      final WorkExecution workExecution = workInstruction.getWorkExecution();
      TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE, workExecution.getMoveStageEnum());

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
      // After the drop the CHE's job step goes back to IDLE, the same state checked before
      // dispatch in assertJobList.
      TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      final String fetchCheName = workExecution.getFetchCheName();
      TestCase.assertEquals("720", fetchCheName);
      final String carryCheName = workExecution.getCarryCheName();
      // Only the fetch leg records a CHE name here; the carry and put names stay empty strings,
      // not null, so assertEquals against "" fails if either is null.
      TestCase.assertEquals("", carryCheName);
      final String putCheName = workExecution.getPutCheName();
      TestCase.assertEquals("", putCheName);

    }

      // Runs before prepareRMG and the login message, so the CHE's pool, the point of work's
      // dispatch mode and the work instruction exist when the first request is handled.
      private void prepareData(final IEcn4Context inContext) {
      // Move CHE 720 into the UNASSIGNED pool.
      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
      TestCase.assertNotNull(che);
      final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
      TestCase.assertNotNull(pool);
      DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

      final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
      TestCase.assertNotNull(pointOfWork);
      // The dispatch mode is stored as the enum's ordinal boxed in a Long, so reordering
      // PowDispatchMode constants changes the value written here.
      DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
      DomainModelTestUtil.createNewCheZone(inContext);

      // Delivery move of the container from 331A04.A to TIP.
      WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
      final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
      TestCase.assertNotNull(wi1);
      // The move kind is written as the enum name string, not its ordinal as with the dispatch
      // mode above.
      DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND
              , WorkInstructionMoveKind.DLVR.name()), inContext);
      DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE
              , Character.valueOf('T')), inContext);

      WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

    }




    };
    // Nothing runs until this call; it sets up the cache with the default configuration and then
    // invokes execute above.
    engineTemplate.initAndExecute();

  }

}
