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

/**
 * RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite
 *
 * XmlRdtCommand FormId tests relating to rmg twin job list work flow
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

  /**
   * This key holder must match the work instruction already tied to TEST0000003 by the load-move
   * setup; the others match the gkeys 9997 to 9999 passed to createContainerAndWorkInstruction.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

  /**
   * Twin RMG & Twin Container multiple rehandles while on dispatch test
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase27() throws IOException {
    new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The CHE is set up as an RTG, but joblistRMG then drives the RMG job-list flow under test
        // through the same CHE 721.
        prepareChe(context, true, CheKind.RTG);
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        // Containers TEST0000001 and TEST0000002 are created as the twin load pair at the bottom
        // of rows MC10517 and MC10717, tier 1; every rehandle in this test is for them.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        /*
         * Prepare twinWorkInstructions for the first twin pair
         */
        /*
        Moving ctr3 row: MC10517
         */
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);

        // Each moved or created container must keep a plan, or it would not appear as a rehandle
        // candidate with a work instruction.
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        // Pairing ctr3 with ctr4 as twins makes each rehandle in one row pull in its twin in the
        // parallel row.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        /*
         * Prepare twinWorkInstructions for the second twin pair
         */

        /*
        Creating ctr5 in row: MC10517
         */
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        // The second twin pair, ctr5 and ctr6, sits one tier above the first, so the blockers come
        // off top-down: 5/6 before 3/4.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        // A truck is needed because the rehandles are raised while the RMG is on dispatch for
        // truck 720.
        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        // Driving empty to both slots of the twin target puts the CHE at the rows where the
        // blocked containers are stacked.
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 triggers a rehandle of TEST0000005, placed at MC10517.3 above ctr3
        // at MC10517.2 in the same row.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

        // Case 27 confirms TEST0000005 to MC10117.1 first, so TEST0000003 becomes the next
        // blocker; only after that are the remaining rehandles cancelled.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        // Each cancel names the container being cancelled, its current slot, the next expected
        // blocker and the twin target, which must stay "TEST0000002 TEST0000001" throughout.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
        // The next blocker is TEST0000004 in the twin row MC10717; it matches ctr3's partner from
        // the first twin pair.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // A final cancel with null arguments is expected to return the CHE to FORM_DISPATCH once
        // no rehandle is pending.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
        // Empty strings are passed as placement arguments, so this step runs without choosing a
        // specific container or position.
        placeContainerOnTruck("", "", context);

      }
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext,
                                                                        String inSelContainer,
                                                                        String inRehandleContainerId)
              throws Exception {
        // A 2630 request from FORM_JOB_LIST with action 'A' selects the given container; the
        // response is expected to switch to FORM_AUTO_REHANDLE, meaning the selected container is
        // blocked and the system has opened a rehandle step.
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                          + "  <che CHID='721' action='A'>"
                          + "    <container EQID='" + inSelContainer + "'/>"
                          + "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        // The follow-up 2609 poll must list the container that has to be moved out of the way,
        // which is the one stacked above the selection in the same row.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // Assert the rehandle job target
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      private void assertAutoReHandleSecondContainer(IEcn4Context inContext,
                                                     String inRehandledContainerId,
                                                     String inRehandlePos,
                                                     String inNextRehandledContainerId)
              throws Exception {
        // Action 'C' confirms the rehandle of the given container to the slot in PPOS; the form
        // staying FORM_AUTO_REHANDLE means another blocking container still has to be moved.
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                          + "  <che CHID='721' action='C'>"
                          + "    <container EQID='" + inRehandledContainerId + "'>" +
                          "      <position PPOS='" + inRehandlePos + "'/>" +
                          "    </container> " +
                          "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        // After the first rehandle is confirmed, the next blocker must appear in the job, so the
        // rehandles are chained one container at a time.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[text()=\"No Error\"]", inContext);
        // Assert the rehandle job target is unchanged
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // Assert the position of the rehandled container.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        // The container's slot must equal the PPOS that was sent, so the confirm moved it to the
        // requested position and not to a system-chosen one.
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    }.initAndExecute();
  }

  /**
   * Twin RMG & Twin Container multiple rehandles while on dispatch test
   *
   * @throws IOException
   */
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase28() throws IOException {
    new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareChe(context, true, CheKind.RTG);
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);
        joblistRMG(liftChe.getShortName(), context);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
        /*
         * Prepare twinWorkInstructions for the first twin pair
         */
        /*
        Moving ctr3 row: MC10517
         */
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);

        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        /*
         * Prepare twinWorkInstructions for the second twin pair
         */

        /*
        Creating ctr5 in row: MC10517
         */
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1",
                                                     WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

        // Case 28 reverses the order of case 27: TEST0000005 is cancelled before any confirm,
        // which must still bring TEST0000003 up as the next blocker.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");

        // The rehandle of TEST0000003 is then confirmed to MC10117.2 and TEST0000006 must follow,
        // so a cancel earlier in the chain does not stop later confirms.
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");

        // TEST0000006 still sits at MC10717.3 because no confirm has moved it, so the cancel names
        // that slot.
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
        placeContainerOnTruck("", "", context);

      }
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext,
                                                    String inSelContainer,
                                                    String inRehandleContainerId)
              throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                          + "  <che CHID='721' action='A'>"
                          + "    <container EQID='" + inSelContainer + "'/>"
                          + "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        // Assert the rehandle job target
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      private void assertAutoReHandleSecondContainer(IEcn4Context inContext,
                                                     String inRehandledContainerId,
                                                     String inRehandlePos,
                                                     String inNextRehandledContainerId)
              throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                          + "  <che CHID='721' action='C'>"
                          + "    <container EQID='" + inRehandledContainerId + "'>" +
                          "      <position PPOS='" + inRehandlePos + "'/>" +
                          "    </container> " +
                          "  </che>"
                          + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[text()=\"No Error\"]", inContext);
        // Assert the rehandle job target is unchanged
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // Assert the position of the rehandled container.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    }.initAndExecute();
  }
}
