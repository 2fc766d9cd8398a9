package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");

  /**
   * Key 3 is taken as it stands. Key 4 uses 9997, the same id passed to
   * createContainerAndWorkInstruction for container 4, so changing one without the other breaks
   * the twin pairing.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase11() throws IOException {

    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        // Pairs the work instructions for containers 3 and 4 as a twin with the given planned
        // positions. It has to run after both containers and instructions exist.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        // Container 5 goes to MC10517.3, on top of container 3 at MC10517.2 in the same row and
        // slot. That stack is what makes selecting TEST0000002 start a rehandle with TEST0000005
        // offered first.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        prepareTrucks(context, "720");


        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 must open the rehandle form and offer TEST0000005. The job target
        // stays the twin pair TEST0000002 TEST0000001.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Moving container 5 to MC10117.1 must leave the form open and offer TEST0000003 next.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");

        // This case cancels after the second rehandle. Container 3 is expected back at MC10517.2
        // and TEST0000004 is offered next, with the twin target unchanged.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
        // The last rehandle completes the sequence, so the reply must switch to the dispatch form.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
        // Runs only once every rehandle is done and the che is back on the dispatch flow.
        placeContainerOnTruck("", "", context);
      }

      // These helpers are declared separately inside each test's anonymous template. A change to
      // one copy has to be repeated in the other test.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";
        // Action A on the job list form for the selected container must answer with the auto
        // rehandle form rather than a dispatch.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        // The follow-up messages reuse MSID 8. Each one checks a separate XPath on the che's
        // current state rather than on a new request.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Confirms one rehandle move. The form must stay on auto rehandle and offer the next
      // blocking container, and the container's stored slot must equal the position sent.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        // The form stays on FORM_AUTO_REHANDLE because further blocking containers remain.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        // A rehandle must never change the job target. It stays the twin pair throughout.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // Compares against the domain model, not the reply, so the move must have been applied to
        // the container's position.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }

      // Confirms the final rehandle. After it the reply moves to dispatch, both twin containers
      // are listed, and the che is laden to row and working.
      private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        // With no blocking container left, the reply must be FORM_DISPATCH. FORM_AUTO_REHANDLE
        // here would mean a rehandle was still pending.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // Both twin containers must still be in the work after the rehandles.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();

        // After the rehandles the che is expected to carry the twin toward the row.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };
    // Runs the anonymous template's execute against a fresh HPC cache, so each test builds its own
    // state.
    template.initAndExecute();
  }


  /**
   * The setup is the same as use case 11. Only the order differs: the cancel comes right after the
   * first rehandle is offered, then the remaining moves follow.
   */
  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase12() throws IOException {

    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        prepareTrucks(context, "720");


        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Cancelling here puts TEST0000005 back at MC10517.3 and offers TEST0000003 next. This
        // differs from use case 11, where container 5 had already moved.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");

        // Container 3 goes to MC10117.2 here, not MC10117.1 as in use case 11, and TEST0000004
        // must be offered next.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000004");

        // Container 4 is the last blocker in both cases, so this step must reach dispatch and
        // leave the che laden to row and working.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
        placeContainerOnTruck("", "", context);
      }

      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Same checks as the use case 11 helper of this name. The two copies must stay in step.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }

      // Same checks as the use case 11 helper of this name. Keep both copies in step.
      private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        //Container rehandled
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();

        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };
    template.initAndExecute();
  }
}
