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

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase23() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //Send message to set up CHE 721
        prepareChe(context,true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        //Prepare first 2 Loads
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        //Update container position
        DomainModelTestUtil.updateContainerPosition(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        //Create the 4th container and its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_4, true, context);

        // The twin pairing has to come after both work instructions exist, since it looks them up
        // through the key holders. The third container's instruction is reached through
        // WORK_INSTRUCTION_KEY_HOLDER_3.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        // Container 5 at tier 3 sits above container 4 at tier 2 in row MC10717, so it must be
        // re-handled before container 4.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_5, true, context);
        //Prepare Trucks
        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        //Drive Empty to Row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 from the job list must open the auto re-handle form with
        // TEST0000003 as the blocker. The twin target "TEST0000002 TEST0000001" stays unchanged
        // throughout.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");

        // Cancelling the first re-handle keeps the auto re-handle form open and moves on to the
        // next blocker, TEST0000005.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003",
                "MC10517.2", "TEST0000005", "TEST0000002 TEST0000001");
        //Cancel the re-handling of first container and auto re-handle the second container
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005",  "MC10717.3",
                "TEST0000004",  "TEST0000002 TEST0000001");

        // Container 4 is the last blocker, so completing it to MC10118.1 must end on the dispatch
        // form.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
        //Place the container on the truck
        placeContainerOnTruck("", "", context);
      }

      // Helper methods live inside each anonymous template, so each test keeps its own copy. A
      // change to one copy does not reach the other.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        // The 2630 request with action A on FORM_JOB_LIST selects the load. The reply form must
        // switch to FORM_AUTO_REHANDLE, not dispatch.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);


        // Each 2609 request reads the current CHE state again. These checks must follow the form
        // change, or they see the job list state.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

        // The target stays pinned to the twin pair, whichever blocker is being moved.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']",
                inContext);
      }

      // Completes the last re-handle and checks both sides of the change: the reply messages, and
      // the domain model afterwards.
      private void assertCompleteRehandle(IEcn4Context inContext,
                                          String inRehandledContainerId,
                                          String inRehandlePos) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        // Completing the final blocker returns to FORM_DISPATCH. Both twin containers must still
        // appear in the work.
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

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // The container's stored slot must equal the PPOS sent, which proves the move was written
        // to the model.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the last re-handle the CHE must be laden to row and working, ready to place the
        // twin load on the truck.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };

    // initAndExecute sets up a fresh cache and runs execute. Nothing is asserted until it is
    // called.
    template.initAndExecute();
  }

  @Test
  public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase24() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //Send message to set up CHE 721
        prepareChe(context,true, CheKind.RTG);

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        //Prepare first 2 Loads
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        //Update container position
        DomainModelTestUtil.updateContainerPosition(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_3, true, context);
        //Create the 4th container and its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_4, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
        assertContainerPlan(RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite.CONTAINER_NATURAL_KEY_5, true, context);
        //Prepare Trucks
        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        //Drive Empty to Row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Use case 24 follows the same setup as use case 23 and diverges only after the first
        // cancel.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003");

        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003",
                "MC10517.2", "TEST0000005", "TEST0000002 TEST0000001");

        // Completing TEST0000005 to MC10117.2 leaves TEST0000004 still blocking, so the re-handle
        // form stays open.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.2",
                "TEST0000004");
        //Cancel the re-handle and return to the dispatch form
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
        //Place the container on the truck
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
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']",
                inContext);
      }

      // Unlike assertCompleteRehandle, this expects the form to stay FORM_AUTO_REHANDLE and the
      // next blocker to be offered.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        // The reply must remain on the re-handle form because a further blocker is still stacked
        // above the load.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        //RE-HANDLE another container

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']",
                inContext);
        // The moved container's slot is checked after the message round trip, so the stored
        // position, not only the reply, reflects the PPOS.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };

    template.initAndExecute();
  }

}
