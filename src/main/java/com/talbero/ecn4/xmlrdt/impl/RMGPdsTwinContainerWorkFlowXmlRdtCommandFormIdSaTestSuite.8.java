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
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * The three container keys pair up by index with the three work instruction keys below. Moves
   * set up later use container 1 with instruction 1, and so on, so changing one side means
   * changing its partner.
   */
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

  @Test
  public void testRMGPdsSwapCase4WitSingleContainerLift() {

    // Each test body runs inside an anonymous CacheTemplate against the HPC configuration; nothing
    // in execute runs until initAndExecute is called at the end of the test method.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        //Get the context
        final IEcn4Context context = inBootstrap.getContext();

        // "721" must match CHE_721_NK, because the lookup below fetches the CHE by that key and
        // asserts it exists.
        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // Container 1 sits in slot MC10517.1 and container 2 in MC10317.1. The lift message later
        // names MC10317.1, so these slots and the lift positions must stay in step.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);


        joblistRMG(liftChe.getShortName(), context);
        // Both loads have to be dispatched before the lift is sent, because the lift assertions
        // expect the job list to change from that state.
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context);
      }

      private void placeContainerOnTruck(@NotNull final IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='FWD'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {

        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

        // The lift names the slot of container 2, MC10317.1, with JPOS FWD. The follow-up job list
        // queries must agree with this choice of slot.
        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC10317.1' JPOS='FWD' />" +
                "  </che>" +
                "</message>";

        // The next three queries each re-request the job list for CHE 721. They check the job
        // count, which container is listed and the 'Lifted' display text after the lift.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //move has been finished from the job list. So , we should get job list with 1 job
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='MC10014.1' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        // The slot is read both before and after the drop message on the same Container object.
        // The first check proves the container was still at its lifted slot; the second proves the
        // drop moved it to MC10014.1. Putting the first assertion after the message would lose
        // that comparison.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("MC10317.1", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals("MC10014.1", container.getLocSlot());
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        // After the drop the lift CHE is expected back at IDLE, ready for the next job list
        // request.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsSwapCase5OnLiftJobListWorkFlow() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        //Get the context
        final IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG, "721");

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);


        // A third load, container 3 in slot MC11018.2, is added for the swap case. The lift in
        // this test targets that slot rather than one of the two earlier moves.
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC11018.2", CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);

        // Truck 720 must exist before the receive and drive steps, because those messages address
        // CHID 720.
        prepareTrucks(context, "720");

        //Request to receive  job
        assertReceiveJobOnTruck(context);

        //Now say drive empty to row
        assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

        //request lift job list.
        joblistRMG(liftChe.getShortName(), context);

        // Dispatch is checked before the lift, in the same order as the first test.
        verifyBothcontainerAreDispatched(context, "TEST0000002");

        assertPdsLiftContainer(context);

        assertDropContainer(context);

        // After the swap lift and drop, the RMG job list must still show both original containers
        // and both of their source slots. This shows that lifting container 3 left the two earlier
        // load jobs in place.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='TEST0000001']", context);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/container[@EQID='TEST0000002']", context);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/position[@PPOS='MC10517.1']", context);


        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/joblist/job/position[@PPOS='MC10317.1']", context);


        verifyBothcontainerAreDispatched(context, "TEST0000002");

        placeContainerOnTruck("", "", context);

      }

      // This variant expects TO_ROW_TO_COLLECT_CNTR after the drive-empty message. The variant in
      // the first test expects AT_ROW_TO_COLLECT_CNTR, so the two helpers are not interchangeable.
      private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {

        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

        // The lift targets MC11018.2, the slot of container 3, at the centre position. So the
        // remaining job reported below is container 3.
        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC11018.2' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //move has been finished from the job list. So , we should get job list with 1 job
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        final String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='MC10014.1' JPOS='FWD' />" +
                "  </che>" +
                "</message>";

        // As in the first test, the slot is checked before and after the drop on one object. Here
        // it goes from MC11018.2 to MC10014.1.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("MC11018.2", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals("MC10014.1", container.getLocSlot());
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }
}
