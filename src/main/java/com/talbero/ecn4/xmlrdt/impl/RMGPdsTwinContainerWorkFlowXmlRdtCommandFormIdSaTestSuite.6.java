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
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test runs inside a CacheTemplate on the HPC configuration, so the setup calls and
 * assertions run against the context that template provides.
 */
@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Fixed work instruction keys so each test can build and look up the same three moves; they must
   * stay distinct.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

  @Test
  public void testRMGPdsSwapCase2OnLiftJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1,
                CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC11018.2", CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);
        prepareTrucks(context, "720");
        // The truck must receive its job and be driving empty to the rows of the first two
        // containers before the RMG asks for its job list.
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10317.1");
        joblistRMG(liftChe.getShortName(), context);
        // Each 2609 request re-reads the job list for CHE 721; the count of 3 covers the twin pair
        // plus the single swap-case move.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//joblist[@totalCnt='3']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", context);
        // The joblist must already list all three containers before dispatch; the twin pair is
        // then dispatched together, keyed on the second container of the pair.
        verifyBothcontainerAreDispatched(context, "TEST0000002"); // dispatch both the lifts
        assertPdsLiftContainer(context);
        assertDropContainer(context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", context);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", context);
        // After container 3 is dropped, the remaining two lifts are expected to be dispatched
        // again as a pair.
        verifyBothcontainerAreDispatched(context, "TEST0000002");// dispatch paired lifts
        // Empty slot and position strings are passed on purpose for the final placement on the
        // truck.
        placeContainerOnTruck("", "", context);
      }


      // Sends both pickup positions in one empty-to-origin message; the truck is expected to reach
      // the collect-at-row step afterwards.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull final String inFirstContainerPos, @NotNull String inSecondContainerpos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Lifts only container 3 from its slot in the center position, with SPOS set to 2.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC11018.2' JPOS='CTR' />" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // After lifting container 3 on its own, the work count drops to one item.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }


      // After the drop, the CHE must return to IDLE, with no job step left open.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='MC10014.1' JPOS='FWD' />" +
                "  </che></message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
        // The same Container instance is read before and after the drop message, so the slot check
        // after the request relies on the drop updating this object in place rather than a fresh
        // lookup.
        TestCase.assertNotNull(container);
        // Precondition for the drop: container 3 must still sit at its setup slot, showing the
        // earlier lift message did not move it.
        TestCase.assertEquals("MC11018.2", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals("MC10014.1", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

    };
    template.initAndExecute();
  }

  @Test
  public void testRMGPdsSwapCase3OnLiftJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        prepareSingleLoadMovesVesselLoadForSwapCase(context, "MC01018.2", CONTAINER_NATURAL_KEY_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_3);
        joblistRMG(liftChe.getShortName(), context);
        // Here container 3 sits at MC01018.2, so it is expected to be dispatched alone, without
        // being paired with the twin lift.
        verifyOnlyOnecontainerIsDispatched(context, "TEST0000003"); // dispatch lifts without pairing
        assertPdsLiftContainer(context);
        assertDropContainer(context, "MC10918.2", "MC11118.2", "MC10517.1", "MC10317.1",
                CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2);
      }

      // Lifts both twin containers in one message, FWD from the first slot and AFT from the
      // second, then checks both positions show up in the job list.
      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='2'>" +
                "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // After lifting the twin pair with one message, both containers remain as two work items
        // for the same CHE.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='2']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10517.1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='MC10317.1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
      }


      // Drops a twin pair in one message: the FWD position is matched to the first container and
      // the AFT position to the second, so swapping the argument order would make both slot
      // assertions fail.
      private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull final String inAftContainerDropPos, @NotNull String inFwdContainerLiftPos,
                                       @NotNull String inAftContainerLiftPos, @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />" +
                "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />" +
                "  </che></message>";
        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
        TestCase.assertNotNull(fwdContainer);
        TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());
        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
        TestCase.assertNotNull(aftContainer);
        TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());
        // The fwd and aft containers are looked up once before the drop and re-read afterwards;
        // both slot checks after the request expect the drop to update these same instances.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        TestCase.assertEquals(inFwdContainerDropPos, fwdContainer.getLocSlot());
        TestCase.assertEquals(inAftContainerDropPos, aftContainer.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }



}
