package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Walks one straddle carrier (CHE 720) through a pick whose target is buried under other boxes,
 * with the server adding rehandle steps on its own. Each step asserts the form the server returns
 * next, so the helpers must run in the order given in execute.
 */
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Keeps the work instruction that prepareMove creates for container 1, so assertReceiveJob can
   * look it up and dispatch it to CHE 720.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testStraddleWorkFlowAutoRehandleLiftUnknownNoConfirm() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // Plans container 1 to move from 331A04.A to 303A16.A. Containers 2 and 3 are placed after
        // this, so only container 1 has a work instruction.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);

        // Puts container 2 in the same stack as the planned container at 331A04.B. This is the box
        // that has to be rehandled before container 1 can be lifted.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
        // The false flag is expected to check that container 2 has no plan of its own. The later
        // auto-rehandle prompts depend on that.
        assertContainerPlan(_containerNaturalKey2, false, context);

        // Container 3 sits in a different slot of row 331A. The checks that follow confirm it
        // never gets inventoried or moved.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);
        assertContainerPlan(_containerNaturalKey3, false, context);

        // move the empty to row
        assertDriveEmptyToRow(context);

        // lift a container from the middle of the bay
        assertLiftUnknownAutoRehandle(context);

        // Drops the box lifted from the unconfirmed slot 331A04.C into 321B04.A. After that the
        // server sends the carrier back to the row and prompts again for container 2.
        assertDropUnknownAutoRehandle(context);

        // lift a container from the front of the bay
        assertLiftFirstAutoRehandle(context);

        // drop the rehandled container in another row
        assertDropFirstAutoRehandle(context);

        // lift the planned container
        assertLiftContainer(context);

        // drive laden to the destination
        assertDriveLadenToRow(context);

        // drop the laden container
        assertDropContainer(context);

      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // Login leaves the user unavailable (AVAL='L'). The next step has to make it available
        // before any job can be dispatched.
        sendRequest(inputMsg, inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        // Fails early if prepareMove did not store the instruction under the held key. Dispatching
        // an unknown key would not show the real cause.
        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        // Assigns the instruction to CHE 720 directly, with no dispatch poll. The 2609 request
        // that follows only reads back the job the carrier now holds.
        new DispatcherDelegate(inContext).dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);
        String inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Both XPaths run against the same 2609 request. The job must open on the empty-to-origin
        // form for container 1.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        // While the carrier is still driving empty, the blocking container must not yet be claimed
        // by any CHE.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        // Arriving at row 331A with action B must route to the auto-rehandle form, not to a normal
        // lift, because 331A04.B is on top of the target.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // The job shown to the driver now names container 2, the box to rehandle, instead of the
        // planned container 1.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        // Arriving claims container 2 for this CHE even though it has not been lifted yet.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      // Lifts from 331A04.C, a slot that no known container occupies. The server has to ask for
      // confirmation, and neither container 2 nor container 3 may be moved or claimed.
      private void assertLiftUnknownAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        // The lift from an unexpected slot releases the claim on container 2 that was set when the
        // carrier arrived at the row.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDropUnknownAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Dropping the unknown box does not go on to container 1. The server returns to
        // empty-to-origin, so the carrier has to arrive at the row again.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        inputMsg =
            "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        // Arriving at the row again claims container 2 once more, in the same way as the first
        // arrival.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Lifting from the expected slot 331A04.B stays on the auto-rehandle form so the drop can
        // be taken next. The job step stays EMPTY_AT_ROW.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot);
        // After the lift the container still reports its old slot. Its position changes only when
        // it is dropped.
        TestCase.assertNotNull("che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Dropping the rehandled box puts the carrier at the origin of the real job, so the next
        // form is empty-at-origin and no further drive is needed.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        // Container 2 now reports its drop slot 321B04.A and no CHE owns it, so 331A04.A is no
        // longer covered.
        TestCase.assertEquals("321B04.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Only a lift from the planned slot 331A04.A moves the job to laden-to-destination.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Dropping at the planned slot finishes the job, and the carrier goes back to idle.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("303A16.A", locSlot);
      }

    };

    // Runs execute against a cache set up from TestConfiguration.DEFAULT. All state the steps
    // share lives in that bootstrap context.
    template.initAndExecute();
  }

}
