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
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG twin-container work-flow test cases that set up cranes and containers, run the job list, and
 * check the resulting drop and dispatch state.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Containers 1 and 2 form the twin load pair, fwd and aft. Container 3 is used to occupy tier A
  // in the occupied-row test, and container 4 is created there at 334A16.A.
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  // Fixed work-instruction keys shared by every test. The fwd move uses key 1 and the aft move
  // uses key 2. The assertions look the instructions up by these same keys.
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 =
                  WorkInstructionKeyHolder.get(-203975136l);


  @Test
  public void testRMGPdsJobListNoSlotSetNotWorkingWorkFlow() {
    // Each test runs inside its own CacheTemplate on the default configuration. Data created in
    // one test is not shared with another.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Every test prepares CHE 721 as an RTG and runs the job list on it. The drop messages in
        // this class all use CHID 721.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // Creates two vessel-load moves with containers starting at 330A04.A and 331A04.A. These
        // are the twin pair that each drop message moves, as the FWD and AFT positions.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(
                        context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        // Only TEST0000002 is named, yet the helper's name says both twin containers must be
        // dispatched before the drop is sent.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertPdsLiftContainer(context,
                        "330A04.A", "331A04.A", false, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2, "721");
        assertDropContainerNoSlot(context);
      }

      // Sends a drop from CHE 721 onto truck 720 with PPOS NO_SLOT for both positions. The aft
      // container uses TKPS 3, the fwd container TKPS 1. The container slots are not asserted to
      // change. Instead, both work executions must reach CARRY_COMPLETE, 721 returns to IDLE, and
      // 720 becomes LADEN_TO_SHIP.
      private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        // The response to the drop must navigate back to FORM_JOB_LIST. The state checks that
        // follow run only after this message has been processed.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(fwdWorkExecution);
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, fwdWorkExecution.getMoveStageEnum());
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(aftWorkExecution);
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, aftWorkExecution.getMoveStageEnum());
        // Truck 720 is expected to be sent to FORM_LOGIN by broadcast after receiving the twin
        // drop.
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_LOGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(truck);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, truck.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }


  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryNoContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        // No yard data. Yard is empty
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareData(context, liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        assertDropContainer(context);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        // The drop positions carry no tier, only "333A16" and "334A16". The tier is inferred from
        // inventory, so these assertions depend on what occupies each row.
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
        // Checks that before the drop the containers still sit in their load-move slots, 330A04.A
        // and 331A04.A. This proves the slot asserted after the message comes from the drop
        // itself.
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //Assert the A slot is inferred
        TestCase.assertEquals("333A16.A", fwdContainer.getLocSlot());
        TestCase.assertEquals("334A16.A", aftContainer.getLocSlot());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryOccupiedContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareData(context, liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);
        // Puts a third container in 333A16.A and a fourth in 334A16.A, so tier A of both drop rows
        // is taken. The drop below is then expected to land on tier B.
        DomainModelTestUtil.updateContainerPosition(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, "333A16.A", context);
        // The literals 9997, 4 and 1 are passed as longs, matching the other key literals in this
        // class.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_4, "334A16.A");
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        assertDropContainer(context);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //Assert the B slot is inferred
        TestCase.assertEquals("333A16.B", fwdContainer.getLocSlot());
        TestCase.assertEquals("334A16.B", aftContainer.getLocSlot());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsNoTierTOSInferOnInventoryFullyOccupiedContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareChe(
                        context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_1, RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.WORK_INSTRUCTION_KEY_HOLDER_2);

        // Must run after prepareTwoLoadMovesVesselLoad and before joblistRMG, so the yard is
        // already full when the job list is built and the drop is processed.
        prepareData(context);

        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.joblistRMG(liftChe.getShortName(), context);
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.verifyBothcontainerAreDispatched(context,
                        "TEST0000002");
        assertDropContainer(context);
      }

      // Fills both target rows, 333A16 and 334A16, at tiers A, B and C before the drop. With no
      // free tier left, the drop position the test expects is C, the top of the filled stack,
      // rather than a free slot. It also sets the PDS_TRT shared parameter to "0" for this
      // scenario.
      private void prepareData(IEcn4Context inContext) {
        //Yard logically full
        WorkFlowTestUtil.createNewContainer(inContext, 9995l, ContainerNaturalKey.get("TEST000006"), "333A16.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9998l, ContainerNaturalKey.get("TEST000004"), "333A16.B");
        WorkFlowTestUtil.createNewContainer(inContext, 9997l, ContainerNaturalKey.get("TEST000005"), "333A16.C");

        WorkFlowTestUtil.createNewContainer(inContext, 9991l, ContainerNaturalKey.get("TEST000009"), "334A16.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9992l, ContainerNaturalKey.get("TEST000008"), "334A16.B");
        WorkFlowTestUtil.createNewContainer(inContext, 9993l, ContainerNaturalKey.get("TEST000007"), "334A16.C");

        // The value is passed as the string "0" because shared parameters are set by literal name
        // and string value. Removing this line leaves PDS_TRT at whatever the default
        // configuration holds, so the expected C tier may no longer be what the drop resolves to.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='333A16' JPOS='FWD' />" +
                        "    <position PPOS='334A16' JPOS='AFT' />" +
                        "  </che>" + "</message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
        RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //Yard is full
        TestCase.assertEquals("333A16.C", fwdContainer.getLocSlot());
        TestCase.assertEquals("334A16.C", aftContainer.getLocSlot());

      }
    };
    template.initAndExecute();
  }


}
