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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

/**
 * Tests for RMG twin-container PDS workflows over XML RDT. The scenarios drive
 * the lift, drop and drive-empty steps and check the resulting messages and
 * container, work instruction and crane state.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136);


  /**
   * Test Scenario Given : No Tier containers with suspended work instructions, twin cap RMG in Job List
   * When : RMG is in JobList , PDS corresponding to the no tier Work Instruction
   * Expected : RMG gets the rehandle-no-slot form, the job list shows both containers, and the drop moves them to the given slots.
  */
  @Test
  public void testRMGPdsNoTierRehandleSuspendedWIFromJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        assertNotNull(liftChe);

        // Two load moves are set up side by side: FWD 330A04.A for TEST0000001 and AFT 331A04.A
        // for TEST0000002. The asserts below depend on this pairing of slot, container and work
        // instruction.
        prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
                                     CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                                     WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        // Sets the PDS_TRT shared parameter to "0" for this test before any message is sent; the
        // lift and drop flows below run under that setting.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
        assertNotNull(fwdWorkInstruction);
        // Both work instructions are set to suspend state 'B' so the lift is not a normal
        // dispatch. The confirm step then leads to the rehandle-no-slot form, not a dispatch form.
        DomainModelTestUtil.update(fwdWorkInstruction,
                Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction,
                Collections.singletonMap(WorkInstructionBizMetafield.SUSPEND_STATE, 'B'), context);

        // The crane must be in job list before the PDS messages, because each flow starts from the
        // job list state.
        joblistRMG(liftChe.getShortName(), context);
        assertPDSLiftContainerWithoutBeingDispatched(context);
        assertDropContainer(context);
      }

    private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='L' SPOS='2'>" +
                          "    <position PPOS='330A04.A' JPOS='FWD' />" +
                          "    <position PPOS='331A04.A' JPOS='AFT' />" +
                          "  </che>" +
                          "</message>";
        // A lift with SPOS='2' names two positions, one FWD and one AFT. The server answers with a
        // confirm form, so the container IDs must be sent before the lift completes.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                          "  <che CHID='721'>" +
                          "    <container EQID='TEST0000001' JPOS='FWD' />" +
                          "    <container EQID='TEST0000002' JPOS='AFT' />" +
                          "  </che>" +
                          "</message>";
        // After the container IDs are confirmed for FWD and AFT, the suspended work gives the
        // rehandle-no-slot form.
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE_NO_SLOT']", inContext);

        //check container rehandle count
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//work[@count='2']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000001']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000002']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//position[@PPOS='330A04.A']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//position[@PPOS='331A04.A']" , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);

        assertNotNull(che);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='D'>" +
                          "    <position PPOS='333A12' JPOS='FWD' />" +
                          "    <position PPOS='334A12' JPOS='AFT' />" +
                          "  </che>" +
                          "</message>";

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        // Read before the drop so the later asserts prove the slot changed; the containers are
        // still at their original lift positions after the PDS lift.
        assertEquals("330A04.A", fwdContainer.getLocSlot());

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals("331A04.A", aftContainer.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // The same Container instances fetched before the request now report the new slots, so the
        // drop updates these objects in place; the response is the job list again. The drop
        // message gives row slots without a tier (333A12), yet the expected slots end in ".A", so
        // the tier is filled in on drop.
        assertEquals("333A12.A", fwdContainer.getLocSlot());
        assertEquals("334A12.A", aftContainer.getLocSlot());
      }
      };
    // Sets up the cache with TestConfiguration.DEFAULT and runs execute() above.
    template.initAndExecute();
  }

  /**
   * Test Scenario
   * Given : Plan to load on truck but dropped in Yard
   * When : RMG is in JobList , PDS corresponding to that WorkInstruction
   * Expected : Truck is sent back empty to origin with both containers still in its job, work instructions stay planned and containers are in the yard slots.
   */
  @Test
  public void testRMGPdsPlanToLoadButDroppedInYardWorkFlow() {
    // This scenario runs under TestConfiguration.HPC, unlike the no-tier scenario.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                                     CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2,
                                     WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

        prepareTrucks(context, "720");
        // The truck must hold the job and be at the row before the crane lifts. Otherwise the lift
        // would not find both containers dispatched to truck 720.
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
        joblistRMG(liftChe.getShortName(), context);
        // Only the first container ID is passed here; the helper name says both containers are
        // checked.
        verifyBothcontainerAreDispatched(context, "TEST0000001");
        assertPdsLiftContainer(context);
        assertDropContainers(context);
      }

      private void assertDropContainers(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='27'>" +
                          "  <che CHID='721' action='D'>" +
                          "       <position PPOS='MC10014.1' JPOS='FWD'/>" +
                          "       <position PPOS='MC10012.1' JPOS='AFT'/>" +
                          "  </che>" +
                          "</message>";
        // Dropping the twin lift into yard slots, not onto the truck, returns the crane to its job
        // list. The truck is then told by broadcast to go back empty.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        //check container of truck
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                                          "/message/che/work/job/container[@EQID='TEST0000001']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                                          "/message/che/work/job/container[@EQID='TEST0000002']" , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);

        assertNotNull(che);
        // The truck moves back from AT_ROW_TO_COLLECT_CNTR, set in assertDriveEmptyToRow, to
        // TO_ROW_TO_COLLECT_CNTR.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(),
                inContext);
        assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
        // The move stage goes back to PLANNED, not to a completed stage, because the containers
        // never reached the truck.
        assertEquals(WorkExecutionMoveStage.PLANNED, fwdWiMoveStage);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.PLANNED, aftWiMoveStage);

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);
        // The containers take the drop positions exactly as sent, with the ".1" suffix included in
        // the message.
        assertEquals("MC10014.1", fwdContainer.getLocSlot());

        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);
        assertEquals("MC10012.1", aftContainer.getLocSlot());
      }

      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext,
                                         @NotNull String inFirstContainerPos,
                                         @NotNull String inSecondContainerpos) throws Exception {
        // Action 'B' on the empty-to-origin form reports the truck at the lift row. Positions are
        // sent without JPOS; the expected reply is the at-origin form.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='" + inFirstContainerPos + "'/>" +
                                  "    <position PPOS='" + inSecondContainerpos + "'/>" +
                                  "  </che>" +
                                  "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='L' SPOS='2'>" +
                          "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                          "    <position PPOS='MC10317.1' JPOS='AFT'/>" +
                          "  </che>" +
                          "</message>";
        // Here the lift leads straight to the dispatch-lifted form with no confirm step, unlike
        // the suspended-work scenario.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //check container rehandle count
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//work[@count='2']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000001']" , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//container[@EQID='TEST0000002']" , inContext);
        // The crane's state reply must show a display message containing "Lifted".
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                                          "//displayMsg[contains(.,'Lifted')]" , inContext);
      }

      // This method is never called in this scenario; it drops a single container at CTR and
      // expects the crane to return to IDLE.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='721' action='D'>" +
                          "    <position PPOS='MC10014.1' JPOS='CTR' />" +
                          "  </che>" +
                          "</message>";

        // Only the AFT container, TEST0000002, is checked. Its slot is read before the drop so the
        // change to MC10014.1 can be seen on the same object.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(container);
        assertEquals("MC10317.1", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertEquals("MC10014.1", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);

        assertNotNull(che);
        // After this drop the crane is expected to have no job step left.
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }



    };

    template.initAndExecute();
  }

}
