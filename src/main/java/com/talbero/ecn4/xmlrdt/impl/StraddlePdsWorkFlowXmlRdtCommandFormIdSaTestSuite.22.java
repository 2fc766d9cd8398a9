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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // The same CHE id 720 appears as CHID in every message string, so a new id must be changed in
  // both places.
  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

  // This is the container that prepareMove places and the job-list messages name as EQID
  // TEST0000001.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  // This key is shared by prepareMove and setPrioritizationValue, so both act on the same work
  // instruction.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

 @Test
  public void testStraddlePDSConfirmContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Changing this bound also changes the expected option-list count below.
        for (int i = 0; i < 100; i++) {
          // Creates 100 containers in slot 269A01.A, which is the count the option list at line 84
          // must report. Ids run from 999 to 1098. Keys are "TEST000000" plus the index, so i=1
          // gives TEST0000001 and i=12 gives TEST00000012.
          WorkFlowTestUtil.createNewContainer(context, i + 999L, ContainerNaturalKey.get("TEST000000" + i), "269A01.A");
        }
        // The steps depend on order: each message carries or expects the form left by the step
        // before it.
        doLogin(context);
        assertBecomeAvailable(context);
        assertPDSLiftContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='" +
                "FORM_UNAVAILABLE" + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_IDLE" + "']",
                                          inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='269A01.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        // A lift at the slot holding the 100 containers should lead to the confirm-container form
        // rather than a direct lift.
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_CONFIRM_CONTAINER" + "']",
                                          inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Each assertion call sends the request again and checks a single XPath on its own
        // response.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//option-list[@count='100']",
                                          inContext);
        // The response must also cap the selection at 3.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//option-list[@maxAllowed='3']",
                                          inContext);

      }
    };
    template.initAndExecute();
  }

  @Test
  public void testStraddlePDSJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Data must exist before login so the job list and dispatch can find the prepared move.
        prepareData(context);
        doLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertReceivePositionUpdateAfterPDSLift(context);
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='" +
                "FORM_UNAVAILABLE" + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_IDLE" + "']",
                                          inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2724' formId='" +
                "FORM_IDLE" + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // This request fetches the current screen, which must list the prepared container.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);

        //Check status
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Right after the job list is shown, no job step has started yet, though the CHE already
        // counts as working.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {

        //Dispatch selected job
        String inputMsg =
            "<message type='2630' formId='" +
                "FORM_JOB_LIST" + "' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_DISPATCH" + "']",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);

      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "//displayMsg[contains(., 'Lifted TEST0000001')]",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_DISPATCH_LIFTED" + "']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);

      }

      // The position update moves the CHE without dropping, so the lifted form and its container
      // must stay.
      private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='301A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "//displayMsg[contains(., 'Lifted TEST0000001')]",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_DISPATCH_LIFTED" + "']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);


      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";

        // The container is fetched before the drop so its slot can be checked on both sides of it.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);

        // Before the drop it still sits in the slot set by prepareMove.
        TestCase.assertEquals("331A04.A", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Once the single prepared job is done, the job list must be empty.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//joblist[@totalCnt='0']",
                                          inContext);
        // The same reference is checked again, so it must show the drop slot 303A16.A from the
        // message.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        //Check status
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Completing the drop returns the CHE to the idle job step.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);

        // The CHE is put into the UNASSIGNED pool, paired with the UNASSIGNED point of work below.
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal in a Long, so reordering PowDispatchMode
        // would silently change this value.
        DomainModelTestUtil.update(pointOfWork,
                                   Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                                   inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        //Prepare container and move
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        // The priority must be set after prepareMove, since it acts on the work instruction that
        // call sets up.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

      }
    };
    template.initAndExecute();
  }


  @Test(enabled = false)
  public void notAtestStraddlePDSIdleCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Same sequence as the job-list flow, but it stops after the lift to test cancelling.
        doPrepareData(context);
        doLogin(context);
        doBecomeAvailable(context);
        doJobList(context);
        doDispatchJob(context);
        doPDSLiftContainer(context);
        assertCancelAfterPDSLift(context);


      }

      private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception {
        // A work assignment must exist after the lift, or the cancel below has nothing to remove.
        WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(workAssignment);
        // Action X is sent from the lifted form and should return the CHE to the job list.
        String inputMsg =
            "<message type='2630' formId='" + "FORM_DISPATCH_LIFTED" +
                "' MSID='8'>" +
                "  <che CHID='720' action='X'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);

        //Check work assignment
        WorkAssignment workAssignment1 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        // After the cancel the CHE must hold no current work assignment.
        TestCase.assertNull(workAssignment1);
      }
    };
    template.initAndExecute();
  }

  @Test(enabled = false)
  public void notATestStraddlePDSJobListCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // This variant dispatches without first requesting the job list.
        doPrepareData(context);
       doLogin(context);
        doBecomeAvailable(context);
        doDispatchJob(context);
        doPDSLiftContainer(context);
        assertCancelAfterPDSLift(context);


      }

      private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception {
        WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(workAssignment);
        // Same cancel message and expectations as the idle-cancel flow above.
        String inputMsg =
            "<message type='2630' formId='" + "FORM_DISPATCH_LIFTED" +
                "' MSID='8'>" +
                "  <che CHID='720' action='X'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);

        //Check work assignment
        WorkAssignment workAssignment1 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        // The assignment must be cleared even when the job list was never shown.
        TestCase.assertNull(workAssignment1);
      }
    };
    template.initAndExecute();
  }
}
