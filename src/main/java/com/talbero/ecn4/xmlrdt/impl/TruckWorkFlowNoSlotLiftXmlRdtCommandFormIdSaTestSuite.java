/*
 * Runs TestNG scenarios through the XML RDT request handler in which a container is put on truck
 * 724 at the NO_SLOT position, or lifted from there, by RMG 720 or straddle 721. Each test builds
 * an anonymous CacheTemplate whose execute method stages the moves for TEST0000001 and TEST0000002
 * with WorkFlowTestUtil.prepareMove, sets up and logs in the equipment, and then sends request
 * strings in a fixed order. After each step it checks the returned form id, the listed containers
 * and the truck's JobStepStatus. Class-level helpers do the truck, RMG and straddle setup, and an
 * anonymous class may declare a helper with the same name, which then wins inside that execute.
 * Each step relies on the domain state left by the step before it, so reordering the calls changes
 * which form every later reply carries.
 */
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
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Arrays;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Every test in the xmlrdt group. AbstractXmlRdtCommandFormIdTest supplies the request and
 * assertion helpers used here (assertMessageRequestResponseXPath, sendRequest, processRequest,
 * assertXPath, assertFormAfterDispatch, assertBroadcastMessageReceived) and the CHE_720_NK and
 * CHE_724_NK keys.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowNoSlotLiftXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Single-container truck flow. Two moves are staged, but only work instruction holder 1 is
  // dispatched, through the class-level assertReceiveJobOn724. RMG 720 then places TEST0000001 in
  // NO_SLOT on truck 724 with TKPS='1', the truck drives laden to area 331A, and straddle 721
  // lifts from NO_SLOT naming CHID 724. The anonymous class declares no straddleNoLiftSlot, so the
  // class-level version runs.
  @Test
  public void testNOSLOTLIFTtest() {
    // A new template with TestConfiguration.DEFAULT is built for each test, so no domain state is
    // carried from one test method to the next through this object.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        // One context is taken from the bootstrap and passed to every step, so each message acts
        // on the state that the earlier messages left.
        final IEcn4Context context = inBootstrap.getContext();
        // Stages container 1 to move from 303A01.A to 331A01.A under holder 1. The same holder is
        // later handed to dispatch, which ties the dispatched job to this move.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        // The second move is staged but never dispatched in this test, so truck 724 is expected to
        // carry a single job.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
        // The truck has to be logged in and available before dispatch at the next step. The RMG is
        // prepared only after the truck reports being at the origin row.
        prepareTruck(context);
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);
        prepareStraddle(context);
        pickLiftJobOnStraddle(context);
        straddleNoLiftSlot(context);
      }

      // Truck 724 sends action 'B' from FORM_TRUCK_EMPTY_TO_ORIGIN with position 303A01.A, which
      // is container 1's origin. The reply should switch to FORM_TRUCK_EMPTY_AT_ORIGIN.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        // The formId in the request must match the truck's current form,
        // FORM_TRUCK_EMPTY_TO_ORIGIN, which the dispatch step checked.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        // A type 2609 request carrying only the CHID reads back the truck's current screen. Here
        // it must still list TEST0000001 after arriving.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        // Reads the truck's domain object directly so the engine-side job step is checked, not
        // just the XML form.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // Arrival at the origin row moves the job step from TO_ROW_TO_COLLECT_CNTR, set at
        // dispatch, to AT_ROW_TO_COLLECT_CNTR.
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

      }

      // RMG 720 sends action 'C' for TEST0000001 with PPOS='NO_SLOT', CHID='724', TKPS='1' and
      // JPOS='FWD'. The RMG's reply should go back to FORM_JOB_LIST, while truck 724 is pushed
      // FORM_TRUCK_LADEN_TO_DEST.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' TKPS='1' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        // The assertion applies to the RMG's own reply. The truck's new form is checked separately
        // through the broadcast and the poll below.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Checks that a push for truck 724 with state FORM_TRUCK_LADEN_TO_DEST was emitted while
        // the RMG message was handled. Only then is the truck polled.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        // The poll must agree with the broadcast, which shows the truck's stored form was changed
        // as well as the pushed one.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        // With its only job loaded, the truck should now be heading to the drop row.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // The job step moves from AT_ROW_TO_COLLECT_CNTR to TO_ROW_TO_DROP_CNTR once the RMG puts
        // the container on the truck.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

      }

      // The truck reports action 'B' at PPOS='331A', the area part of the 331A01.A destination
      // rather than the full slot. The reply should be FORM_TRUCK_LADEN_AT_DEST.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";

        // The request's formId FORM_TRUCK_LADEN_TO_DEST matches the form the previous step
        // broadcast.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        // We need a way to build this message in a verifiable/re-useable way
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        // After arriving laden, the job step should be AT_ROW_TO_DROP_CNTR, which is the state the
        // straddle's lift from NO_SLOT starts from.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

    };
    // Starts the template; the steps inside execute run against the bootstrap it provides.
    template.initAndExecute();
  }

  /**
   * Rehandle container set to no_slot:
   */
  @Test
  public void testRehandleToNOSLOT() {
    // Container 1 gets a move from 303A01.A, while container 2 is only repositioned to 303A01.B
    // with no work instruction. With that layout, selecting container 1 on RMG 720 is expected to
    // answer FORM_AUTO_REHANDLE rather than FORM_DISPATCH.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        // Only a position update, not prepareMove, so TEST0000002 has no job. The rehandle lift
        // below names 303A01.B to take it.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A01.B", context);
        // The truck is never prepared in this test; only the RMG takes part.
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        liftRehandle(context);
        placeRehandledContainerToNOSLOT(context);
      }

      // Same request as the class-level pickLiftJobOnRmgChe720, but it expects FORM_AUTO_REHANDLE.
      // Being declared in the anonymous class, this version is the one execute calls.
      private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
      }

      // Sends action 'Lift' with SPOS='2' at position 303A01.B, JPOS='CTR'. The form is expected
      // to stay FORM_AUTO_REHANDLE because the rehandled container has not yet been set down.
      private void liftRehandle(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='Lift'  SPOS='2'>" +
            "      <position PPOS='303A01.B' JPOS='CTR' />" +
            "\n  </che>" +
            "</message>";
        // No formId is sent in the request; the expected reply still carries the rehandle form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
      }

      // Sends a type 2635 message with action 'Set', SPOS='2' and PPOS='NO_SLOT', placing the
      // lifted rehandle container into NO_SLOT. The newlines inside the string are plain XML
      // whitespace.
      private void placeRehandledContainerToNOSLOT(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2635'  MSID='8'>" +
            "\n" +
            "  <che CHID='720' action='Set' SPOS='2'>" +
            "\n      " +
            "<position PPOS='NO_SLOT' JPOS='CTR'/>" +
            "\n  " +
            "</che>" +
            "\n" +
            "</message>";
        // The reply is captured once, as a tree string, so two XPaths can be checked against the
        // same response while the set message is sent only once.
        final String outputMsg = processRequest(inputMsg, inContext).getTreeString();
        // After the rehandle is set down, RMG 720 should be back on FORM_DISPATCH for its original
        // job on container 1.
        assertXPath("/message[@formId='FORM_DISPATCH']", outputMsg);

        // The expected text contains single quotes around TEST0000002, and the XPath literal
        // itself is single-quoted. So concat joins three pieces, with the middle one in double
        // quotes, to match: Warning: Rehandled container 'TEST0000002' placed in NO_SLOT.
        assertXPath("//displayMsg[text()=concat('Warning: Rehandled container ', \"'TEST0000002'\"," +
            " ' placed in NO_SLOT')]", outputMsg);
      }


    };
    // Starts this template; everything above runs within its execute.
    template.initAndExecute();
  }

  // Two-container truck flow. Both jobs go to 724 in one dispatch, and RMG 720 places container 1
  // and then container 2 in NO_SLOT without TKPS. Only after the second is the truck laden, and
  // straddle 721 then lifts container 1 from NO_SLOT.
  @Test
  public void testNOSLOTLIFTMultipleContainerstest() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
        prepareTruck(context);
        // Uses the local two-job version, not the class-level assertReceiveJobOn724, because both
        // work instructions must reach the truck together.
        assertReceive2JobsOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        // The second pick must come after the first placement. Until both are placed, the truck is
        // expected to remain at FORM_TRUCK_EMPTY_AT_ORIGIN.
        pick2LiftJobOnRmgChe720(context);
        place2ContainerOn724(context);
        assertDriveLadenToRow(context);
        prepareStraddle(context);
        pickLiftJobOnStraddle(context);
        straddleNoLiftSlot(context);
      }

      // Builds the full expected push form (ack='N', MSID='-1') and the expected poll reply
      // (ack='Y', MSID='8'). The two strings differ only in those attributes: each lists work
      // count='2' with one YARD job per container, from 303A01.A and 303A02.A to 331A01.A and
      // 331A02.A.
      private void assertReceive2JobsOn724(@NotNull IEcn4Context inContext) throws Exception {
        final String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
            "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
            "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' " +
            " ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
            "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' " +
            " ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
            "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // The poll reply echoes the request's MSID='8' and ack='Y', whereas the push carries
        // MSID='-1' and ack='N'. The rest of the body must match the push.
        final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
            "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
            "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' " +
            " ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
            "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
            "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' " +
            " ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
            "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // Passes the truck key, both holders, the expected push, the 2609 poll request and the
        // expected poll reply, so dispatch and the following poll are checked together in one
        // call.
        assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), outputMsgPush, "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", outputMsgPing, inContext);


        // Dispatch alone should set the truck to TO_ROW_TO_COLLECT_CNTR before it drives anywhere.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Same arrival as in the single-container tests, but it also checks that TEST0000002 is
      // still listed, since both jobs start from the same origin area 303A.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        // Both containers must remain in the truck's work after arrival at the first origin
        // 303A01.A.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        // The job step becomes AT_ROW_TO_COLLECT_CNTR even though only one of the two origins has
        // been reached.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Places container 1 on 724 at NO_SLOT without TKPS. Because the second job is still open,
      // the truck stays on FORM_TRUCK_EMPTY_AT_ORIGIN and no broadcast is asserted here.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // The truck form does not change after the first container, unlike the single-container
        // tests, where it moves to FORM_TRUCK_LADEN_TO_DEST.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        // The job step also stays AT_ROW_TO_COLLECT_CNTR, since one container is still to be
        // collected.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Placing TEST0000002, the last open pickup, is what switches truck 724 to
      // FORM_TRUCK_LADEN_TO_DEST, both by broadcast and on the next poll.
      private void place2ContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // The broadcast is checked immediately after the RMG message, before any poll of the
        // truck.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        // Both containers must be listed on the laden form.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);
        // After both containers are placed, the job step has advanced to TO_ROW_TO_DROP_CNTR.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Arrival laden at area 331A, which holds both destinations 331A01.A and 331A02.A, with both
      // containers still listed.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        // We need a way to build this message in a verifiable/re-useable way
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Straddle 721 sends action 'L' at NO_SLOT with CHID='724' and no TKPS. Besides the lifted
      // form, the poll must show the message 'Lifted TEST0000001', so container 1 is the one taken
      // off the truck.
      private void straddleNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
            "  <che CHID='721' action='L'>" +
            "    <position PPOS='NO_SLOT' CHID='724' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        // This second poll checks the display text, which the class-level straddleNoLiftSlot does
        // not.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()='Lifted TEST0000001']", inContext);
      }

    };
    // Starts this template.
    template.initAndExecute();
  }

  /**
   * RMG lifts the container placed on the truck with NOSLOT and sets it back to NOSLOT.
   */

  @Test
  public void testNOSLOTLIFTAndNOSLOTSetOnTruck() {
    // After truck 724 is laden at its destination row, RMG 720 selects container 1 itself, lifts
    // it from NO_SLOT, and drops it again at NO_SLOT. The last reply is expected to be
    // FORM_CONFIRM_TRUCK.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);


        prepareTruck(context);
        assertReceiveJobOn724(context);
        // Resolves to the local version, which checks only the form and the job step, without
        // polling the containers.
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);

        // The RMG reselects the job only after the truck reports laden at the destination row.
        assertSelectJob(context);
        assertNoLiftSlot(context);
        assertNoSlotDropOnTruck(context);

      }

      // Arrival check that asserts the FORM_TRUCK_EMPTY_AT_ORIGIN reply and the
      // AT_ROW_TO_COLLECT_CNTR job step only.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Places TEST0000001 on 724 at NO_SLOT without TKPS. It checks the RMG's FORM_JOB_LIST
      // reply, the truck's laden broadcast and the TO_ROW_TO_DROP_CNTR job step.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Laden arrival at 331A, checking the FORM_TRUCK_LADEN_AT_DEST reply and the
      // AT_ROW_TO_DROP_CNTR job step.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // RMG 720 selects TEST0000001 again from its job list while the container is on the truck.
      // The reply must be FORM_DISPATCH, and four polls confirm what that screen shows.
      private void assertSelectJob(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        // The work's moveStage must read CARRY_UNDERWAY, since the container is already on the
        // truck.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);

        // One position on the RMG screen has PPOS equal to the truck's CHID 724, where the
        // container is now.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='724']", inContext);

        // The destination 331A01.A from the staged move must also appear.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='331A01.A']", inContext);

      }

      // From FORM_DISPATCH, the RMG sends action 'L' at NO_SLOT without naming the truck. The
      // reply should be FORM_DISPATCH_LIFTED, still showing container 1 and its destination
      // 331A01.A.
      private void assertNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='331A01.A']", inContext);
      }

      private void assertConfirmContainer(@NotNull final IEcn4Context inContext)
          throws Exception {
        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            _workInstructionKeyHolder1.getKey(), inContext);
        assert workInstruction != null;
        final WorkExecution workExecution = workInstruction.getWorkExecution();
        WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecutionMoveStage);

        final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
            "  <che CHID='720' >" +
            "    <container EQID='TEST0000001' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='331A01.A']", inContext);
      }

      // The RMG sends action 'D' from FORM_DISPATCH_LIFTED at NO_SLOT. The expected
      // FORM_CONFIRM_TRUCK reply is the last check of this test.
      private void assertNoSlotDropOnTruck(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
      }

      private void assertConfirmTruck(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <position PPOS='NO_SLOT' CHID='724' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        final Document actualMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(actualMessage);

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

      }

    };
    // Starts this template.
    template.initAndExecute();
  }

  /**
   * RMG lifts from NOSLOT on the job list without selecting a job, confirms the container and sets it back to NOSLOT.
   */

  @Test
  public void testNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {
    // Here the RMG lifts from NO_SLOT while still on its job list, without selecting a job. The
    // reply asks for container confirmation with an empty option list; the test then confirms
    // TEST0000001 and drops back at NO_SLOT.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();


        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);


        prepareTruck(context);
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);

        // Runs right after the truck is laden at the destination, with no job selected on the RMG.
        // The lift therefore starts from FORM_JOB_LIST, unlike the previous test.
        assertNoLiftSlot(context);
        // The confirm step must follow the lift, because the lift's reply is
        // FORM_CONFIRM_CONTAINER.
        assertConfirmContainer(context);

        assertNoSlotDropOnTruck(context);

      }

      // Arrival at origin 303A01.A, checking container 1 on the truck and AT_ROW_TO_COLLECT_CNTR.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Places container 1 on the truck and checks the RMG's job list reply, the truck's broadcast
      // and poll of FORM_TRUCK_LADEN_TO_DEST, and TO_ROW_TO_DROP_CNTR.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Laden arrival at 331A, checking the form, container 1 and AT_ROW_TO_DROP_CNTR.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Action 'L' at NO_SLOT sent with formId FORM_JOB_LIST and no CHID. Without a selected job
      // or truck id, the reply is expected to be FORM_CONFIRM_CONTAINER rather than
      // FORM_DISPATCH_LIFTED.
      private void assertNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
        // The poll shows an option-list with count='0', so no candidates are offered. The next
        // step names the container by EQID in a type 2631 message.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//option-list[@count='0']", inContext);
      }

      // The type 2631 message names TEST0000001 with JPOS='CTR' on FORM_CONFIRM_CONTAINER. The
      // reply moves the RMG to FORM_DISPATCH_LIFTED with that container.
      private void assertConfirmContainer(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
            "  <che CHID='720' >" +
            "    <container EQID='TEST0000001' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // Action 'D' at NO_SLOT sent with no formId. It is expected to reach FORM_CONFIRM_TRUCK, as
      // the formId-carrying drop in the previous test does.
      private void assertNoSlotDropOnTruck(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
      }

    };
    // Starts this template.
    template.initAndExecute();
  }

  /**
   * RMG lifts from NOSLOT giving the truck CHID, then sets the container back to NOSLOT.
   */
  @Test
  public void testNOSLOTLiftWithCheID() {
    // Same flow as the previous test up to the lift, but the lift names CHID='724'. The reply then
    // goes straight to FORM_DISPATCH_LIFTED, so no container confirmation step is needed before
    // the drop.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);


        prepareTruck(context);
        assertReceiveJobOn724(context);
        // Local arrival check: form, container 1 and AT_ROW_TO_COLLECT_CNTR.
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);

        // Sent while the RMG is on its job list; the truck id in the request is what allows the
        // engine to skip FORM_CONFIRM_CONTAINER.
        assertNoLiftSlot(context);

        assertNoSlotDropOnTruck(context);
      }

      // Truck arrival at origin 303A01.A; the container poll and job step are asserted as in the
      // other single-job tests.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Places container 1 in NO_SLOT on 724 without TKPS, then checks the RMG job list, the
      // truck's laden form and TO_ROW_TO_DROP_CNTR.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Laden arrival at 331A with container 1 still listed and AT_ROW_TO_DROP_CNTR.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Action 'L' from FORM_JOB_LIST at NO_SLOT with CHID='724'. Compare the test above, where
      // the same message without CHID answers FORM_CONFIRM_CONTAINER.
      private void assertNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='NO_SLOT' CHID='724' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // Drop at NO_SLOT with action 'D' and no formId, expected to reach FORM_CONFIRM_TRUCK.
      private void assertNoSlotDropOnTruck(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
      }


    };
    // Starts this template.
    template.initAndExecute();
  }

  /**
   * RC sets one of the 2 containers lifted to NOSLOT. HH asks RC to pick up the second container.
   */

  @Test
  public void testNOSLOTLIFTSingleContainerOfTwo() {
    // Two jobs are dispatched to 724 through separate DispatcherDelegate calls, both containers
    // are placed in NO_SLOT, and straddle 721 lifts with TKPS='3'. The lift is still expected to
    // yield TEST0000001.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
        prepareTruck(context);
        // Local version that dispatches each instruction on its own rather than through
        // assertFormAfterDispatch.
        assertReceive2JobsOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);

        pick2LiftJobOnRmgChe720(context);
        place2ContainerOn724(context);
        assertDriveLadenToRow(context);
        prepareStraddle(context);
        pickLiftJobOnStraddle(context);
        straddleNoLiftSlot(context);
      }

      private void assertReceive2JobsOn724(@NotNull IEcn4Context inContext) throws Exception {
        // Looks up holder 1's work instruction first, so the test fails early if prepareMove did
        // not store it.
        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            _workInstructionKeyHolder1.getKey(), inContext);

        TestCase.assertNotNull(workInstruction);
        // A delegate built on the test context, used to push work straight to the truck.
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // Each holder goes in its own call, with null as the third argument. The polls below
        // expect both containers, so the second dispatch has to add to the first rather than
        // replace it.
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), null);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder2), null);
        // After both dispatches, the truck's screen must be FORM_TRUCK_EMPTY_TO_ORIGIN listing
        // both TEST0000001 and TEST0000002.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        // Looked up by CheNaturalKey.get("724") here, while the other helpers use CHE_724_NK; the
        // state check is the same.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che);
        // Dispatch sets TO_ROW_TO_COLLECT_CNTR before the truck moves.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

      }

      // Arrival at 303A01.A with both containers still listed and AT_ROW_TO_COLLECT_CNTR.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // First placement of two. The truck stays on FORM_TRUCK_EMPTY_AT_ORIGIN with both containers
      // listed and AT_ROW_TO_COLLECT_CNTR, because TEST0000002 is not yet on board.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Placing TEST0000002 completes the pickups. The truck is pushed FORM_TRUCK_LADEN_TO_DEST,
      // lists both containers, and moves to TO_ROW_TO_DROP_CNTR.
      private void place2ContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Laden arrival at area 331A with both containers listed and AT_ROW_TO_DROP_CNTR.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Straddle 721 lifts at NO_SLOT from truck 724 with TKPS='3'. Both the lifted form and the
      // display text 'Lifted TEST0000001' are expected, so the straddle is credited with container
      // 1.
      private void straddleNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
            "  <che CHID='721' action='L'>" +
            "    <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>", "//displayMsg[text()='Lifted TEST0000001']", inContext);
      }

    };
    // Starts this template.
    template.initAndExecute();
  }

  /**
   * RMG chassis pds was manually set to a truck with chassis pds set on the truck
   */
  @Test
  public void testRMGPDSSetToTruckWithoutPDSLift() {
    // The RMG selects container 1 and then, from FORM_DISPATCH, drops at NO_SLOT without ever
    // lifting. The reply is expected to return it to FORM_JOB_LIST and push
    // FORM_TRUCK_LADEN_TO_DEST to truck 724.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
        prepareTruck(context);
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        // Runs directly after the selection, with no lift step in between.
        assertConfirmTruck(context);

      }

      // Local version with the full single-job push and poll forms (work count='1', container 1
      // only). It replaces the class-level XPath-only check for this test.
      private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
        final String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
            "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' " +
            " ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
            "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' " +
            " ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // Only holder 1 is dispatched, although two moves were staged.
        assertFormAfterDispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1), outputMsgPush, "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", outputMsgPing, inContext);


        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Arrival at origin 303A01.A with container 1 listed and AT_ROW_TO_COLLECT_CNTR.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Same field setup, login and availability as the class-level prepareRMG. Because it is
      // declared here, it calls the local joblistRMG, which only requires a non-null reply.
      private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(liftChe);
        // Stores the enum ordinal, cast to long, in the named field. The stored value therefore
        // follows the declaration order of CheKind and CheOperatingMode.
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // Clears the pool-of-work reference and sets _pow to 0L, so the RMG starts with no
        // assigned work pool.
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);
        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        joblistRMG(inContext);
      }

      // Requests the job list from FORM_IDLE and only checks that a reply document came back,
      // without asserting its form.
      private void joblistRMG(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Selects container 1 from the job list and accepts any non-null reply. The next step starts
      // from whatever form that leaves.
      private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void pdsSetOn720ToNoSlot(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // From FORM_DISPATCH, action 'D' at NO_SLOT without CHID. The RMG is expected to return to
      // FORM_JOB_LIST, and the truck to receive FORM_TRUCK_LADEN_TO_DEST with container 1 and
      // TO_ROW_TO_DROP_CNTR.
      private void assertConfirmTruck(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("724");
        // Uses StateId.find rather than StateId.get; despite its name, the variable holds the
        // FORM_TRUCK_LADEN_TO_DEST id.
        final StateId formTruckIdleId = StateId.find("FORM_TRUCK_LADEN_TO_DEST");
        assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);


        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // Dropping to NO_SLOT on the truck advances the job step the same way a placement with
        // action 'C' does in the other tests.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }


    };
    // Starts this template.
    template.initAndExecute();
  }


  /**
   * IDLE form container set to NOSLOT at LIFT.
   */
  @Test
  public void testIdleNOSLOTLiftAtDestinationBeforeDispatchValidation() {
    // Move from 328B02.A to 328B06.A. RMG 720 is left idle, without a job list request, and
    // selects container 1 from FORM_IDLE. Once the truck is laden at 328B, the RMG lifts from
    // NO_SLOT, confirms the container, and should see destination 328B06.A.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "328B02.A", _workInstructionKeyHolder1, "328B06.A", context);
        prepareTruck(context);
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        // Uses the idle setup, so the selection below is sent with formId FORM_IDLE rather than
        // FORM_JOB_LIST.
        prepareRMG720Idle(context);
        pickLiftJobIdleRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);
        assertIdleRMGNOSLOTLift(context);
        assertConfirmContainer(context);


      }

      // The truck's arrival message names 303A01.A; the reply and the container poll are checked,
      // but no job step is asserted.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // The RMG placed container 1 in NO_SLOT on 724 with TKPS='1'. Because the job was taken from
      // the idle form, the RMG's reply returns to FORM_IDLE, not FORM_JOB_LIST.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' TKPS='1' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // The truck is still pushed FORM_TRUCK_LADEN_TO_DEST, the same as when the job came from
        // the job list.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

      }

      // Arrival at area 328B, the area of the 328B06.A destination, expecting
      // FORM_TRUCK_LADEN_AT_DEST with container 1.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='328B'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // Action 'L' at NO_SLOT with no formId and no CHID. From the idle RMG, the reply should ask
      // for container confirmation.
      private void assertIdleRMGNOSLOTLift(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630'  MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
      }

      // Confirms TEST0000001 with a type 2631 message. The RMG must show FORM_DISPATCH_LIFTED with
      // that container and with 328B06.A, showing the lift was matched to the staged move.
      private void assertConfirmContainer(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
            "  <che CHID='720' >" +
            "    <container EQID='TEST0000001' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='328B06.A']", inContext);
      }

      // Same equipment setup as prepareRMG but without the final job list request. The next step
      // sends its selection with formId FORM_IDLE.
      private void prepareRMG720Idle(@NotNull final IEcn4Context inContext) {
        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(liftChe);
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);
        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
      }

      // Selecting container 1 from FORM_IDLE is expected to give FORM_DISPATCH, just as selecting
      // from the job list does.
      private void pickLiftJobIdleRmgChe720(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }


    };
    // Starts this template.
    template.initAndExecute();
  }

  // RC sets a container lifted at destination to NOSLOT at the same time HH asks RC to lift the container
  @Test
  public void testJoblistPageNOSLOTLiftAtDestinationBeforeDispatchValidation() {
    // Same move from 328B02.A to 328B06.A as the idle test, but the RMG is prepared with the job
    // list. Placement therefore returns FORM_JOB_LIST, and the later NO_SLOT lift still goes
    // through FORM_CONFIRM_CONTAINER to FORM_DISPATCH_LIFTED.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "328B02.A", _workInstructionKeyHolder1, "328B06.A", context);
        prepareTruck(context);
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);
        assertRMGNOSLOTLift(context);
        assertConfirmContainer(context);


      }

      // Arrival message naming 303A01.A, checking the FORM_TRUCK_EMPTY_AT_ORIGIN reply and
      // container 1.
      private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // Placement with TKPS='1'. The RMG returns to FORM_JOB_LIST, and the truck gets the laden
      // broadcast and keeps container 1.
      private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' TKPS='1' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

      }

      // Arrival laden reported at area 331A, expecting FORM_TRUCK_LADEN_AT_DEST and container 1.
      private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // Action 'L' at NO_SLOT without formId or CHID, sent from the job list state. The reply is
      // expected to be FORM_CONFIRM_CONTAINER, as in the idle case.
      private void assertRMGNOSLOTLift(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2630'  MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
      }

      // After confirming TEST0000001, the lifted form must list the container and the 328B06.A
      // destination of the staged move.
      private void assertConfirmContainer(@NotNull final IEcn4Context inContext)
          throws Exception {
        final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
            "  <che CHID='720' >" +
            "    <container EQID='TEST0000001' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='328B06.A']", inContext);
      }


    };
    // Starts this template.
    template.initAndExecute();
  }

  // Dispatches holder 1 only and checks, by XPath, that truck 724's form is
  // FORM_TRUCK_EMPTY_TO_ORIGIN and its job step TO_ROW_TO_COLLECT_CNTR. Tests that need two jobs
  // or the full form text declare their own version.
  private void assertReceiveJobOn724(@NotNull final IEcn4Context inContext) throws Exception {
    assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
        Arrays.asList(_workInstructionKeyHolder1),
        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    TestCase.assertNotNull(che);
    TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }


  // Class-level selection of container 1 by RMG 720 from the job list, expecting FORM_DISPATCH.
  // The rehandle test declares its own version expecting FORM_AUTO_REHANDLE.
  private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext)
      throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
        "  <che CHID='720' action='A'>" +
        "    <container EQID='TEST0000001'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

  }

  // Selects the second container after the first has been placed on the truck. It checks
  // FORM_DISPATCH and that the RMG screen now shows TEST0000002.
  private void pick2LiftJobOnRmgChe720(@NotNull final IEcn4Context inContext)
      throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
        "  <che CHID='720' action='A'>" +
        "    <container EQID='TEST0000002'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
        "  <che CHID='720'/>" +
        "</message>", "//container[@EQID='TEST0000002']", inContext);
  }


  // Makes truck 724 a TRUCK kind in TRUCK operating mode, then logs it in and makes it available.
  // The loop runs once, over the single id in the array.
  private void prepareTruck(@NotNull final IEcn4Context inContext) {
    final String[] eqids = {_724_CHE};
    for (String eqid : eqids) {
      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      TestCase.assertNotNull(che);
      // Stores enum ordinals as long values in the named fields, so they depend on the declaration
      // order of CheKind and CheOperatingMode.
      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

      // Login has to come before the availability message, which is sent from
      // FORM_TRUCK_UNAVAILABLE.
      loginEquipment(eqid, inContext);
      becomeAvailableTruckEquipment(eqid, inContext);
    }

  }


  // Turns 720 into an RMG in REQUIRE_HANDLER mode with no work pool, logs it in, makes it
  // available, and requests its job list. This leaves it on FORM_JOB_LIST, which the class-level
  // selections send as their formId.
  private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    TestCase.assertNotNull(liftChe);
    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
    // Clears _powRef and zeroes _pow so the RMG has no work pool at the start.
    Ecn4Util.setValue(liftChe, "_powRef", null);
    Ecn4Util.setValue(liftChe, "_pow", 0L);
    loginRMG(inContext, liftChe.getShortName());
    becomeAvailableRMG(inContext, liftChe.getShortName());
    joblistRMG(inContext);
  }

  // Makes 721 a STRAD in SELF_COMPLETE mode with no work pool. It then logs in through loginRMG (a
  // plain loginEquipment call), becomes available and requests the job list, ending on
  // FORM_JOB_LIST.
  private void prepareStraddle(@NotNull final IEcn4Context inContext) throws Exception {
    final String[] eqids = {_721_CHE};
    for (String eqid : eqids) {
      final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      TestCase.assertNotNull(liftChe);
      Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.STRAD.ordinal());
      Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
      Ecn4Util.setValue(liftChe, "_powRef", null);
      Ecn4Util.setValue(liftChe, "_pow", 0L);
      loginRMG(inContext, liftChe.getShortName());
      becomeAvailableStraddle(inContext, liftChe.getShortName());
      joblistStrad(inContext, liftChe.getShortName());
    }
  }

  // Straddle 721 selects container 1 from its job list. The reply must be FORM_DISPATCH and the
  // screen must show TEST0000001.
  private void pickLiftJobOnStraddle(@NotNull final IEcn4Context inContext)
      throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
        "  <che CHID='721' action='A'>" +
        "    <container EQID='TEST0000001'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
        "  <che CHID='721'/>" +
        "</message>", "//container[@EQID='TEST0000001']", inContext);

  }

  // Straddle 721 sends action 'L' at NO_SLOT with CHID='724'. The reply should be
  // FORM_DISPATCH_LIFTED with container 1. Scenarios that also check the display text declare
  // their own version.
  private void straddleNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
        "  <che CHID='721' action='L'>" +
        "    <position PPOS='NO_SLOT' CHID='724' JPOS='CTR' />" +
        "  </che>" +
        "</message>";

    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
        "  <che CHID='721'/>" +
        "</message>", "//container[@EQID='TEST0000001']", inContext);
  }

  // Logs in any CHE id through loginEquipment; used for both RMG 720 and straddle 721.
  private void loginRMG(@NotNull final IEcn4Context inContext, String inCheId) {
    loginEquipment(inCheId, inContext);
  }

  // Sends a type 2632 availability message (AVAL='A') from FORM_UNAVAILABLE for the given CHE, and
  // only checks that a reply came back.
  private void becomeAvailableRMG(@NotNull final IEcn4Context inContext, String inCheId) {
    final String inputMsg =
        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    final Document outputMessage = sendRequest(inputMsg, inContext);
    TestCase.assertNotNull(outputMessage);
  }

  // Builds the same availability message as becomeAvailableRMG, for the straddle's id, and only
  // checks for a non-null reply.
  private void becomeAvailableStraddle(@NotNull final IEcn4Context inContext, String inCheId) {
    final String inputMsg =
        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    final Document outputMessage = sendRequest(inputMsg, inContext);
    TestCase.assertNotNull(outputMessage);
  }


  // Sends a type 2632 login (AVAL='L', formId FORM_LOGIN) for the given id with user 1234 and pool
  // UNASSIGNED. The id is concatenated into the XML as is.
  private void loginEquipment(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
    final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
        "  <che CHID='" + inEqid + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    final Document outputMessage = sendRequest(inputMsg, inContext);
    TestCase.assertNotNull(outputMessage);
  }

  // Truck availability is sent from FORM_TRUCK_UNAVAILABLE and adds TRAL='Y' on the che element,
  // which the RMG and straddle versions do not have.
  private void becomeAvailableTruckEquipment(@NotNull final String inEqid, @NotNull final IEcn4Context inContext) {
    final String inputMsg =
        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='Y'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    final Document outputMessage = sendRequest(inputMsg, inContext);
    TestCase.assertNotNull(outputMessage);
  }

  // Sends a type 2724 joblist request from FORM_IDLE for CHE 720 and requires FORM_JOB_LIST in
  // reply. The id is fixed in the string, unlike joblistStrad.
  private void joblistRMG(@NotNull final IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='720'>" +
        "    <joblist/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
  }

  // Same joblist request as joblistRMG, but for the given CHE id; it also requires FORM_JOB_LIST.
  private void joblistStrad(@NotNull final IEcn4Context inContext, @NotNull final String inCheID) throws Exception {
    final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID + "'>" +
        "    <joblist/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
  }

  // Truck id used by prepareTruck to find and log in the truck. It matches the CHID='724' written
  // into the request strings.
  private static final String _724_CHE = "724";

  // Straddle id used by prepareStraddle; it matches CHID='721' in the straddle requests.
  private static final String _721_CHE = "721";

  // Natural keys of the two test containers, matching the EQID values TEST0000001 and TEST0000002
  // in the messages.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  // Fixed work instruction keys. The same holders go to prepareMove and to every dispatch call, so
  // the staged move and the dispatched job refer to one instruction.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

}
