package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  /**
   * Work flow test where, while dispatched, we pick up a container that is not on a work instruction.
   */
  @Test
  public void testStraddleWorkFlowLiftOtherWhileDispatched() {

    // Every step runs inside one template execution and shares one context, so each helper relies
    // on the cache state left by the steps before it.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // Initial container positions and ready work instructions

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
        // TEST0000003 is placed in the same row as TEST0000001 (331A) but in another slot, so it
        // can be lifted while the che waits empty at the origin row.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);

        WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil
          .getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
        TestCase.assertNotNull(workInstruction3);
        // Marking work instruction 3's work execution COMPLETE leaves TEST0000003 with no active
        // move, so lifting it later counts as a lift of a container not on a work instruction.
        DomainModelTestUtil
          .update(workInstruction3.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
            WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), context);

        // Login, dispatch ...

        doLogin(context);

        // <- become available
        assertBecomeAvailable(context);
        // -> form idle
        // <- position update
        // -> form idle

        // <- receive job
        assertReceiveJob(context);
        // -> form FORM_EMPTY_TO_ORIGIN
        // -> display fetch container EQID TEST0000001

        // <- position update at row
        assertReceivePositionUpdateAtRow(context);
        // -> form FORM_EMPTY_AT_ORIGIN

        // <- lift other
        assertLiftOtherContainer(context);
        // -> form FORM_STRADDLE_REHANDLE_LIFT
        // -> cache updated, container TEST0000003 inventoried by che 720

        // <- set down
        assertDropOtherContainer(context);
        // -> form FORM_EMPTY_AT_ORIGIN
        // -> cache updated, container.inventoryChe == null, container.position == 331A03.A

        // <- pick up
        assertLiftContainer(context);
        // -> form FORM_LADEN_TO_DEST

        // <- position update en route
        assertReceivePositionUpdateEnRouteForLadenToRow(context);
        // -> form FORM_LADEN_TO_DEST

        // <- position update at dest row
        assertReceivePositionUpdateToRow(context);
        // -> form FORM_LADEN_AT_DEST

        // <- set down
        assertDropContainer(context);
        // -> form idle
      }

      /**
       * Assert that the user becomes available and the position is set.
       */
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        // become available
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";
        // The che must report itself available before any job is dispatched to it; the expected
        // reply is the idle form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // set position
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='303A'/>" +
          "  </che>" +
          "</message>";
        // A position of 303A matches no job yet, so the che stays idle.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      /**
       * Assert that a job is received and the empty to origin task is displayed.
       */
      private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction =
          DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
            inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // Dispatches only work instruction 1 to che 720; work instruction 3 is never dispatched in
        // this flow.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // assert form and display for job
        String inputMsg =
          "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Sends the same 2609 request a second time to check the display content apart from the
        // form id.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      /**
       * Assert that we receive a position update en route to the origin row for TEST0000001.
       */
      private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
        String inputMsg;
        String xPath;
        String outputMsg;
        // The age attribute changes between runs, which is why the expected output holds a
        // placeholder for it.
        xPath = "message/che/work/job/@age";
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='311A'/>" +
          "  </che>" +
          "</message>";
        outputMsg = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
          "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
          "    <pool name='UNASSIGNED'>" +
          "      <list count='6' type='pow'>" +
          "        <pow name='K32' mode='Manual'/>" +
          "        <pow name='K33' mode='Manual'/>" +
          "        <pow name='K34' mode='Manual'/>" +
          "        <pow name='K35' mode='Manual'/>" +
          "        <pow name='K36' mode='Manual'/>" +
          "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
          "      </list>" +
          "    </pool>" +
          "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
          "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
          "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
          "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
          "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
          "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
          "      </job>" +
          "    </work>" +
          "    <displayMsg msgID='0'>No Error</displayMsg>" +
          "  </che>" +
          "</message>";
        // Only the form id is checked; outputMsg and xPath are built but never compared, so the
        // job details in outputMsg are not verified.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
      }

      /**
       * Assert that we receive a position update at the origin row for TEST0000001.
       */
      private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
        // position update to origin row
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='331A04.C'/>" +
          "  </che>" +
          "</message>";
        // A position update naming the exact origin slot moves the che from empty-to-origin to
        // empty-at-origin.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that we receive a lift of TEST0000003 at the origin row.
       */
      private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
        // pick up the other container
        String inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A02.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);
        // A type 2609 message re-requests the current form, used here to check that the display
        // now shows the rehandled container.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        // The job step stays EMPTY_AT_ROW while the che status becomes REHANDLING: lifting another
        // container does not advance the dispatched job.
        TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        // While lifted, TEST0000003 keeps its ground slot 331A02.A and is marked as inventoried by
        // che 720 instead of being moved.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
        TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());
      }

      /**
       * Assert that we receive a drop of TEST0000003 at the origin row. TEST0000001 is still scheduled.
       */
      private void assertDropOtherContainer(final IEcn4Context inContext) throws Exception {
        // drop the other container
        String inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='331A03.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        // After the rehandle, the job display must show TEST0000001 again, not the rehandled
        // container.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A03.A", locSlot);
        // After the set-down at 331A03.A, not the pickup slot 331A02.A, the container is no longer
        // held by any che.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

        // TEST0000001 must not have moved during the rehandle, so the dispatched job can still
        // pick it up from 331A04.C.
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.C", locSlot);
      }

      /**
       * Assert that we receive a lift of TEST0000001 at the origin row.
       */
      private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
        // pick up
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='L'>" +
          "    <position PPOS='331A04.C' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";
        // Lifting the dispatched container at its origin slot starts the laden leg of the job.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that two position updates en route to the dest row keep the straddle laden to row.
       */
      private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg;
        Che che;

        // first position update en route
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='301A'/>" +
          "  </che>" +
          "</message>";
        // Rows 301A and 302A are not the destination, so the che must stay laden-to-row after each
        // update.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

        // second position update en route
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='302A'/>" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that we receive a position update at the dest row.
       */
      private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        String xPath;
        Che che;

        // position update at dest row
        inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";
        // Row 303A is the destination row of work instruction 1 (slot 303A16.A), so reaching it
        // switches the form to laden-at-destination.
        xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that we receive a drop of TEST0000001 at the dest row, and then the work is complete.
       */
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg;
        Container container;
        Che che;

        // drop container
        inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        // Read before sending the drop so the test proves the container is still at its origin
        // slot while laden, and that only the drop moves it to 303A16.A.
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.C", container.getLocSlot());

        // Dropping at the planned destination slot completes the only dispatched job, so the che
        // returns to idle.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        // The same Container instance read before the drop now reports the new slot, so the drop
        // updates the cached object in place rather than replacing it.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    // Sets up the test cache from the default configuration and then runs execute against it.
    template.initAndExecute();
  }

}
