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

@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);


  @Test
  public void testRMGPdsLiftWithTKPSinRefID() {

    // Each test runs inside a fresh cache from the default configuration; the helpers are declared
    // inside the template so they can share its context.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Two moves are prepared in neighbouring origin and destination rows. The test works only
        // on TEST0000001, and the second move keeps a competing job in the RMG's list.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

        prepareTruck(context, "724");

        // TRUCK GOES to MAIN:303 to pick cntr TEST0000001
        assertReceiveJobOn724(context);                   // T2: truckChe got busy
        assertDrive724EmptyToRow(context);                // T3: truckChe arrives at origin row

        // The RMG is set up only after truck 724 is at the origin row, so the job it picks up
        // already has a truck waiting to receive the container.
        prepareRMG(context);                               // T4: make 720 become RMG: has TKPS, get jobs & disp'd

        pickLiftJobOnRmgChe720(context);                   // T5: RMG picks the lift job

        placeContainerOn724(context);                      // T6: Place container on truck

        assertDriveLadenToRow(context);

        // Runs only after the truck has reached the destination row and has TKPS 3 staged, so the
        // RMG lift refers to a container already sitting on 724.
        assertLiftWithTKPSInRefid(context);                // T7: RMG lift cntr after TKPS has been staged

      }

      private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

      }

      private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(liftChe);
        // Kind and mode are written as the enum ordinal widened to long, because setValue takes
        // the raw field value and not the enum.
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // Clearing the pow reference and zeroing the pow key leaves 720 with no pool assignment,
        // so its job list comes from the login pool.
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        // Order matters: login, then become available, then request the job list. The job list is
        // only returned once the CHE is logged in and available.
        loginRMG(inContext);
        assertBecomeAvailable(inContext);
        joblistRMG(inContext);

      }

      private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }


      private void loginRMG(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";


        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {

        // Only work instruction 1 is dispatched to 724; the second move is prepared just so there
        // is another job in the yard.
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
            "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        // After dispatch the truck's step state must be heading to the row to collect the
        // container; each later step asserts the next state in this chain.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='303A01.A'/>" +
            "  </che>" +
            "</message>";
        // The expected response lists the full CHE, pool and job. Any change to the truck's
        // attributes or to the pool list has to be made here and in the other expected truck
        // messages too.
        String outputMsg = "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART'        status='Working' locale='en_US' " +
            "userID='1234' location='303A'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''  " +
            "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''   " +
            "         ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n" +
            "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
            "      </job>\n" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";
        // The job age changes with elapsed time, so this attribute is replaced with the
        // placeholder value before the response is compared with the expected text.
        final String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
        // The container is placed at TKPS 3 on 724 with no yard slot (PPOS NO_SLOT). This is the
        // TKPS that both later truck responses expect on their from and to positions.
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // A 2609 refresh for 720 is accepted as long as the display message reports no error; the
        // form returned is not checked here.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);


        // The expected truck form now shows the job's from-position as the truck itself (AREA_TYPE
        // ITV) with TKPS 3, and moveStage CARRY_UNDERWAY.
        String outputDispatchedTruckMsg = "<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART'    status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
            "           EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'                   " +
            "DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP=''" +
            "            GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from'" +
            " DOOR='A' TKPS='3'/>" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A'" +
            "            AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";


        // Truck 724 has to be told by broadcast to move to the laden-to-destination form before
        // its own refresh can return that form.
        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        inputMsg = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        final String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputDispatchedTruckMsg, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        // PPOS gives the destination area 331A, not the slot, and the truck should then be at the
        // row to drop the container.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        String outputMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
            "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDAY' OPMD='TRUCK'    " +
            "CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='331A'>" +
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
            "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
            "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP=''" +
            "            GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
            "        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3' />" +
            "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3'/>" +
            "      </job>" +
            "    </work>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";
        final String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftWithTKPSInRefid(@NotNull IEcn4Context inContext) throws Exception {
        // The lift carries no slot PPOS and instead names the truck and TKPS 3 through the refID,
        // so the truck position has to be resolved from the refID alone.
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='Lift' >" +
            "    <position PPOS='' refID='E.MAIN:724...3' JPOS='AFT'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // Message type 2609 with only the CHE id re-reads the CHE's current form; here it checks
        // the RMG still has exactly one job listed after the lift.
        inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
      }
    };

    template.initAndExecute();
  }


}
