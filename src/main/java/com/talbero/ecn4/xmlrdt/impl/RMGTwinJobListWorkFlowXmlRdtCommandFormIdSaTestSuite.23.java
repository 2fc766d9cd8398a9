package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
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
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

  /**
   * Key 3 uses a negative value while keys 4 to 6 use 9997 to 9999, the same values passed as
   * instruction keys to createContainerAndWorkInstruction.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

  /**
   * Twin RMG dispatch with three auto-rehandles in a row, followed by cancelling the
   * first auto-rehandle and returning to the dispatch form.
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase35() throws IOException {
    // CacheTemplate runs execute against a fresh HPC cache set up by initAndExecute; nothing runs
    // until the call below.
    CacheTemplate template_3 = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // The CHE is prepared as an RTG kind, but the test then drives it through the RMG job
        // list.
        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        // Sets up the twin load at MC10517.1 and MC10717.1; the extra containers added later are
        // stacked on these rows.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        // TEST0000003 is moved onto tier 2 above the first load container at MC10517.1, so picking
        // that load forces an auto-rehandle of everything stacked over it.
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        // The work instruction key 9997 here must match WORK_INSTRUCTION_KEY_HOLDER_4, since the
        // twin pairing below looks the instruction up by that key.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        // Pairs the instructions held by keys 3 and 4 as twins; both instructions must already
        // exist, so this call must follow the container and instruction setup above it.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        // Key 9998 must match WORK_INSTRUCTION_KEY_HOLDER_5 and key 9999 below must match
        // WORK_INSTRUCTION_KEY_HOLDER_6, or the second twin pairing will not find its
        // instructions.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        // Tier 3 in row MC10717 puts TEST0000006 on top of TEST0000004 at tier 2, which sets the
        // order in which rehandles are offered.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        // Prepare trucks
        prepareTrucks(context, "720");

        // Receive Job On Truck To perform Load Move
        assertReceiveJobOnTruck(context);

        // Drive empty to the row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // First auto-rehandle
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Second Auto-Rehandles
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        // The third rehandle moves the container reported as next by the second one (TEST0000003),
        // so the EQID passed here must match what the previous call expected as the next
        // container.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");

        // Cancel First Auto-Rehandles two times
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // The second cancel passes nulls because the flow is expected to leave the rehandle chain
        // and return to FORM_DISPATCH, so no container, position or next container is checked.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        // Place the containers on the truck
        placeContainerOnTruck("", "", context);
      }

      /**
       * Selecting a container on the job list (2630, action A) leads to the auto-rehandle form
       * with the given container to rehandle.
       */
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        // Message 2630 from the FORM_JOB_LIST form with action A selects a container; the reply is
        // expected to switch the CHE to FORM_AUTO_REHANDLE.
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        // Each 2609 poll re-reads the current state of CHE 721, so these checks look at the form
        // after the 2630 has been handled, not at the 2630 reply itself.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // The job target stays the twin pair TEST0000002 TEST0000001 throughout the rehandles,
        // because the original load move is still the goal.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Confirms one rehandle and checks that the next container to move is
      // inNextRehandledContainerId, that the job target is unchanged, and that the moved container
      // now sits at inRehandlePos.
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        // Action C confirms that the rehandled container was put at PPOS; the form is expected to
        // stay on FORM_AUTO_REHANDLE while more blocking containers remain.
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container>  " +
            " </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        // This check only needs the next container to appear anywhere in the reply, so it uses a
        // document-wide XPath rather than the job path.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // The domain model must show the container already at the confirmed slot, which proves
        // that the confirmation was applied and not merely acknowledged.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // This dereference assumes the rehandled container always has a position after a
        // confirmation.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template_3.initAndExecute();

  }

  /**
   * Twin RMG dispatch with two auto-rehandles, a cancel of the first auto-rehandle, one more
   * auto-rehandle and a final cancel back to the dispatch form.
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase36() throws IOException {
    // This repeats the setup of case 35, so the same stacking produces the same sequence of
    // rehandle prompts until the cancel.
    CacheTemplate template_3 = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);

        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        // Prepare trucks
        prepareTrucks(context, "720");

        // Receive Job On Truck To perform Load Move
        assertReceiveJobOnTruck(context);

        // Drive empty to the row
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // First auto-rehandle
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Second Auto-Rehandles
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");

        // Cancel the first auto-rehandle, then rehandle the next container
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
        // After the cancel, TEST0000006 is the container left to rehandle; its expected successor
        // is TEST0000004, which the earlier setup placed at MC10717.2 under TEST0000006 at
        // MC10717.3.
        assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
        // First Auto-Rehandle Dispatch
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        // Place the containers on the truck
        placeContainerOnTruck("", "", context);
      }

      /**
       * Selecting a container on the job list (2630, action A) leads to the auto-rehandle form
       * with the given container to rehandle.
       */
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='721' action='A'>" +
            "    <container EQID='" + inSelContainer + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      /**
       * Valid Replies for 2630 with action C
       *
       * @throws Exception
       */
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='721' action='C'>" +
            "    <container EQID='" + inRehandledContainerId + "'>" +
            "      <position PPOS='" + inRehandlePos + "'/>" +
            "    </container>  " +
            " </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
            "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template_3.initAndExecute();
  }
}
