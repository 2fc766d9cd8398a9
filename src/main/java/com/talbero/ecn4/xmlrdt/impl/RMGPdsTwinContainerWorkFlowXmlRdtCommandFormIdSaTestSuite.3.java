package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

  /**
   * The two work-instruction keys are shared with the fixture setup, so the later lookups find the
   * same records that setup created.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testRMGPdsLiftPlanToProtectedBinWorkFlowCase1() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Che 721 is created as kind RTG, even though the test name says RMG. The job-list call
        // below uses its short name.
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil
            .getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // This sets up two vessel-load moves: TEST0000001 to MC10517.1 and TEST0000002 to
        // MC10317.1, each tied to the matching work-instruction key.
        prepareTwoLoadMovesVesselLoad(
            context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
            WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);
        // Both containers must be dispatched to the crane before the lift is sent. Otherwise the
        // 2630 lift message would not see a twin pair.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        // The truck is prepared only after dispatch. It must exist before the drop message names
        // CHID 720.
        prepareTrucks(context, "720");
        assertPdsLiftContainer(context);
        assertDropContainerOnTruck(context);
      }

      // This step expects the crane to still hold two jobs after the twin lift, with their FWD/AFT
      // slots reordered to follow the positions in the lift message.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='721' action='L' SPOS='T'>" +
            "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
            "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
            "  </che>" +
            "</message>";
        // Before the lift, job 1 is TEST0000001 at MC10517.1 with JPOS FWD and job 2 is
        // TEST0000002 at MC10317.1 with JPOS AFT. This is the baseline that the checks after the
        // lift compare against.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//work[@count='2']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@EQID='TEST0000001']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@JPOS='FWD']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@EQID='TEST0000002']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@JPOS='AFT']",
            inContext);
        // Only the lift message (2630) changes state here; the 2609 requests before and after it
        // are read-only job-list queries used to compare job order.
        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_DISPATCH_LIFTED']",
            inContext);
        // After the lift, the job order is swapped: TEST0000002 at MC10317.1 becomes job 1 with
        // JPOS FWD, and TEST0000001 at MC10517.1 becomes job 2 with JPOS AFT. This matches the
        // FWD/AFT pairing sent in the lift message.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//work[@count='2']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@EQID='TEST0000002']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/position[@PPOS='MC10317.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[1]/container[@JPOS='FWD']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@EQID='TEST0000001']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/position[@PPOS='MC10517.1']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[2]/container[@JPOS='AFT']",
            inContext);
      }

      // This step drops both containers onto truck 720 in a single 2635 message. It uses truck
      // positions 1 and 3 for FWD and AFT and NO_SLOT as the yard position. A successful drop
      // returns the crane to FORM_JOB_LIST.
      private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='721' action='D'>" +
            "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
            "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(
            inputMsg,
            "/message[@formId='FORM_JOB_LIST']",
            inContext);
        // Both work instructions should reach CARRY_UNDERWAY. If only one did, that would mean the
        // twin drop was processed as a single move.
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil
            .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil
            .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);
        // The truck is told to move to its destination by a broadcast, not by a reply to the drop
        // request, so it is checked separately.
        assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        // The truck's own job list must now show both containers.
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']",
            inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        // With both containers handed over, the crane has no job step left and should be IDLE. The
        // truck should now be in the step that delivers to the ship.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(truck);
        TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
      }
    };
    // The CacheTemplate runs execute() inside an HPC test configuration, so every step shares one
    // bootstrap context.
    template.initAndExecute();
  }

}
