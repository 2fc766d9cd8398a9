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

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  /**
   * Drives a straddle carrier through a sequence of work-flow messages
   * (login, availability, job receipt, drives, rehandles, lift and drop), checking
   * the resulting container positions and inventory state after each step.
   */
  @Test
  public void testStraddleWorkFlowAutoRehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Stages container 1 at 331A04.A with a work instruction to 303A16.A. The rest of the test
        // assumes these two slots.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
        // Login and becoming available must come before dispatch, or the CHE cannot take the job.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
        // Container 2 must be placed above container 1 (tier B over A in the same stack) before
        // the drive, so the empty drive finds it blocking the planned pick. The false flag passes
        // to assertContainerPlan as given.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, context);
        // Container 3 sits on tier C, the top of the stack, so it is the first blocker offered for
        // rehandle, ahead of container 2.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", context);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey3, false, context);
        assertDriveEmptyToRow(context);
        // The order matters: the top container (TEST0000003) is rehandled first, then TEST0000002,
        // and only then can TEST0000001 at tier A be lifted. Swapping these calls breaks the
        // expected form and inventory sequence.
        assertFirstAutoRehandle(context);
        assertSecondAutoRehandle(context);
        assertLiftContainer(context);
        assertDriveLadenToRow(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The work instruction has to be dispatched to CHE 720 before the 2609 request, or the
        // response would not carry container TEST0000001.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // This same request is sent twice, once for each XPath check. The job step state and
        // inventory are checked only after both sends.
        String inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(container);
        // Before the drive no blocker has been picked, so container 2 must not yet be inventoried
        // by any CHE.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        // Arriving at row 331A with blocked container 1 gives an auto-rehandle form rather than
        // the empty-at-origin form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.C", locSlot);
        // Reaching the row marks the top blocker (tier C) as inventoried by the CHE while its slot
        // is still 331A04.C.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      // Action C carries the rehandle destination for TEST0000003. The response must offer the
      // next blocker, TEST0000002, still as an auto-rehandle form.
      private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000003'>" +
            "       <position PPOS='321B04.A'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("321B04.A", locSlot);
        // After the rehandle, container 3 is in its new slot and released from the CHE. The next
        // blocker, container 2, is now held, though still at 331A04.B.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container2);
        String locSlot2 = container2.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.B", locSlot2);
        TestCase.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());
      }

      // With the last blocker moved to 321A04.A, the stack is clear, so the response turns to the
      // empty-at-origin form for the planned container TEST0000001.
      private void assertSecondAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "        <container EQID='TEST0000002'>" +
            "       <position PPOS='321A04.A'/>" +
            "    </container> " +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The job step stays EMPTY_AT_ROW through both rehandles, since the CHE has not yet lifted
        // the planned container.
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("321A04.A", locSlot);
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        // The lift slot 331A04.A matches the origin given in prepareMove. JPOS CTR is the lift
        // position on the carrier.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        // The drive uses PPOS 331A while the drop goes to 303A16.A. Only the returned form is
        // checked here, not the row.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        // The drop completes the job, so the CHE returns to the idle form, and container 1 must
        // end at the destination slot set in prepareMove.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("303A16.A", locSlot);
      }
    };
    template.initAndExecute();
  }
}
