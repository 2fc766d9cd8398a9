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
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Arrays;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

  /**
   * Two work instructions exist so that the RMG job list holds more than the one job being worked;
   * the key values only have to match what prepareMove registers.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testRMGRefIDNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {
    new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();
        // Both moves share the same yard rows and differ only in their slots, so the second
        // container stays queued while the first one is worked.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

        // The truck is prepared and dispatched before the RMG logs in, so that the RMG job list
        // already holds the truck's job when it is requested.
        prepareTruck(context, "724");
        assertReceiveJobOn724(context);
        assertDrive724EmptyToRow(context);
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        assertDriveLadenToRow(context);
        // By this point the container is on truck 724; the lift below is sent with empty PPOS and
        // refID to exercise the no-slot path.
        assertNoLiftSlot(context);
        assertConfirmContainer(context);
        assertNoSlotDropOnTruck(context);
      }

      private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        // Selecting the container from the job list must move the RMG onto the dispatch form; any
        // other form means the selection was refused.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }

      private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(liftChe);

        // The fields are written directly, with enum ordinals stored as longs, so 720 behaves as
        // an RMG that requires a handler and has no point of work. These values must be set before
        // login, because login reads them.
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        // The order login, available, job list matters: the job-list request only gets
        // FORM_JOB_LIST once the RMG is logged in and available.
        loginRMG(inContext);
        assertBecomeAvailable(inContext);
        joblistRMG(inContext);
      }

      private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void loginRMG(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";


        // Only a non-null reply is checked here, because the login response form is not what this
        // test is about.
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }


      private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
        // The push is the unsolicited message sent to the truck when it is dispatched, which is
        // why it carries ack='N' and MSID='-1'. The ping further down is the same content,
        // returned as the answer to a 2609 request with ack='Y' and the request's MSID.
        String outputMsgPush = "" +
            "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
            "           JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        String outputMsgPing = "" +
            "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS=''  QCAT='E'  EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''  " +
            "              JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // Only the first work instruction is dispatched to the truck; the second one stays on the
        // RMG list.
        assertFormAfterDispatch(
            CHE_724_NK,
            Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
            outputMsgPush,
            "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
            outputMsgPing, inContext
        );

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // After dispatch the truck must be heading to the row to collect, which the following
        // steps assume.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        // Arriving at the origin row moves the truck to FORM_TRUCK_EMPTY_AT_ORIGIN with location
        // 303A. The domain state is checked afterwards as well as the reply.
        String inputMsg =
            "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A01.A'/>" +
                "  </che>" +
                "</message>";
        String outputMsg = "" +
            "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' location='303A' locale='en_US' userID='1234'>" +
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
            "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>\n" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK=''    " +
            "        JPOS='CTR' PUTJPOS='CTR' />\n" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />\n" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />\n" +
            "      </job>\n" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        // The job age is replaced at this path by "anyValue" in the actual reply so the text
        // comparison does not depend on timing.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
        // The RMG places the container onto truck 724 at the NO_SLOT position in the FWD truck
        // slot. Only after this does the truck get its laden-to-destination form.
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>"+
                "    <container EQID='TEST0000001'>"+
                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />"+
                "    </container>"+
                "  </che>"+
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String msgjoblist ="<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // The count of 3 reflects the job list after the placement, as the server reports it;
        // changing the prepared moves changes this number.
        assertMessageRequestResponseXPath(msgjoblist, "//joblist[@totalCnt='3']", inContext);

        // Only the form of the message pushed to the truck is checked, not its content.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // The destination is given as row 331A only, not as a full slot. The reply shows the truck
      // itself as the 'from' position, with TKPS='1'.
      private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        String outputMsg = "" +
            "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' location='331A' locale='en_US' userID='1234'>" +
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
            "    <work count='1' moveStage='CARRY_UNDERWAY'  planningIntent='SINGLE'>" +
            "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' " +
            "TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' " +
            "           JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
            "        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='1' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='1'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // The truck must be at the drop row before the RMG lift below, or the lift would not find
        // the container on the truck.
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertNoLiftSlot(@NotNull IEcn4Context inContext) throws Exception {
        // A lift with empty PPOS and refID (the truck slot is sent as SPOS) is expected to lead to
        // container confirmation rather than an error form.
        String inputMsg =
            "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>"+
                "    <position PPOS='' refID='' JPOS='CTR'  />"+
                "  </che>"+
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        String msgjoblist ="<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // An option list with count 0 shows the RMG is offered no destination slots at this point.
        assertMessageRequestResponseXPath(msgjoblist, "//option-list[@count='0']", inContext);
      }

      private void assertConfirmContainer(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720' >"+
                "    <container EQID='TEST0000001' JPOS='CTR' />"+
                "  </che>"+
                "</message>";
        // After confirmation the RMG holds the container, so its job list must still show
        // TEST0000001.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


        String msgjoblist ="<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(msgjoblist, "//container[@EQID='TEST0000001']", inContext);
      }
      
      private void assertNoSlotDropOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        // Setting down with NO_SLOT while holding the container is expected to return the
        // truck-confirmation form. This is the behaviour the test name refers to.
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set'>"+
                "    <position PPOS='NO_SLOT'  refID='' JPOS='CTR'  />"+
                "  </che>"+
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
      }
    }.initAndExecute();
  }
}
