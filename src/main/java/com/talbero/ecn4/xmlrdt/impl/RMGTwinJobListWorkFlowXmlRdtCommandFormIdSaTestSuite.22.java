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

@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

  // Tests multiple rehandles while on twin RMG dispatch, cancelling the last rehandle (case 33)
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase33() throws IOException {
    // Each test builds its own cache context inside the template, so the setup below must be
    // repeated in full. Tests share nothing but the static keys.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // The CHE is prepared as RTG even though the flow under test is the RMG job list. The job
        // list is switched on separately by joblistRMG on the next lines.
        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        joblistRMG(liftChe.getShortName(), context);
        // The two load moves sit at MC10517.1 and MC10717.1. Every container added below lands on
        // one of these two stacks, which is what forces the rehandles.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        // Setup domain objects for rehandle augmentation test cases

        // Move the container to MC10517.2
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
        // Each extra container must have a plan before the truck is dispatched. Otherwise it would
        // not be offered as a rehandle with its own work instruction.
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

        // The WI key (9997) must match WORK_INSTRUCTION_KEY_HOLDER_4, or the twin pairing on the
        // next line would not find it. The same holds for 9998 with holder 5 and 9999 with holder
        // 6.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
        // Containers 3 and 4 are paired as one twin, and 5 and 6 as another. The twin pairing is
        // why the rehandle job target stays "TEST0000002 TEST0000001" through every step.
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
        // TEST0000005 goes on top of TEST0000003 in row 105, and TEST0000006 goes on top of
        // TEST0000004 in row 107. That is why the rehandle order asserted below is 5, 3, 6, then
        // 4.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
        assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);

        // The truck must already be driving to both load rows before a container is selected from
        // the job list. Otherwise no auto rehandle form is returned.
        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        // Selecting TEST0000002 from the job list opens the auto rehandle form. The first
        // container offered is TEST0000005, the top of the stack.
        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        // Each call moves the current rehandle container to a free slot. It then expects the next
        // one offered: 5 to MC10117.1 then 3, and 3 to MC10117.2 then 6.
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");
        // This time, instead of completing the rehandle, cancel it
        assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
        // Completing the last rehandle, TEST0000004 to MC10118.1, must return the CHE to
        // FORM_DISPATCH. It must also leave the CHE laden to row and working.
        assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

        // The empty arguments place the target pair on the truck without naming positions.
        placeContainerOnTruck("", "", context);
      }

      // The job list selection is made with action 'A'. The response must switch to
      // FORM_AUTO_REHANDLE and offer inRehandleContainerId under the unchanged twin target.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Common code for 2nd rehandles in auto rehandle flow
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);  // Same form
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // The message responses alone do not prove the move. The container's stored slot is also
        // checked against the position that was sent.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }

      // This must be called only for the last blocking container. The first assertion fails if any
      // rehandle is still pending, because the form would not be FORM_DISPATCH.
      private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);  // Back to dispatch
        // After dispatch resumes, both twin targets must be listed again in the work.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        final CheECState ecState = che.getECState();
        // LADEN_TO_ROW is expected even though nothing has been placed on the truck yet.
        // placeContainerOnTruck is called only after this check.
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }
    };
    template.initAndExecute();
  }

  // Tests multiple rehandles, following the steps of test case 33 but complete auto rehandle
  @Test
  public void testMultipleRehandlesWhileOnTwinRmgDispatchCase34() throws IOException {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareChe(context, true, CheKind.RTG);

        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        joblistRMG(liftChe.getShortName(), context);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

        // Setup domain objects for rehandle augmentation test cases

        // Move the container to MC10517.2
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

        prepareTrucks(context, "720");
        assertReceiveJobOnTruck(context);

        assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

        assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
        assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
        assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");
        // Unlike case 33, TEST0000006 is moved to MC10118.1. The remaining step then runs with
        // null container arguments and expects FORM_DISPATCH.
        assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
        // The null arguments are passed together with the FORM_DISPATCH expectation. This is the
        // only call that uses them.
        assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

        placeContainerOnTruck("", "", context);
      }

      // These helpers repeat the ones in case 33 because each anonymous template keeps its own
      // copies. A change to one copy must be made to both.
      private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
      }

      // Common code for 2nd rehandles in auto rehandle flow
      private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='" + inRehandledContainerId + "'>" +
                "      <position PPOS='" + inRehandlePos + "'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        // The form stays FORM_AUTO_REHANDLE after each completed move, even the move of
        // TEST0000006.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);  // Same form
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

        // The stored slot of the moved container must equal the PPOS that was sent in the message.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals(inRehandlePos, locSlot);
      }
    };
    template.initAndExecute();
  }

}
