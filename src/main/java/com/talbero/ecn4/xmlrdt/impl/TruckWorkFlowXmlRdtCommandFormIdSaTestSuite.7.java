package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs in the "xmlrdt2" TestNG group, so selecting that group includes this suite; the class
 * extends a base with the message-assert helpers and CHE_720_NK.
 */
@Test(groups = { "xmlrdt2" })
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Equipment ids here must match the EQID values in the expected and input XML below, or the
  // XPath and form assertions stop matching.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  // Work instruction key holders are final but set in the instance initializer, so every test
  // instance gets the same two fixed keys.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1;
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2;

  {
    // These keys are paired with the containers in prepareMove, first with first and second with
    // second; swapping them would attach each move to the other container.
    _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  }

  // End-to-end flow for one truck carrying two 20-foot containers: truck 720 collects both from
  // row 331A via RMG 721 and drops both in row 303A via RMG 725, ending idle.
  @Test
  public void test2x20TruckWorkFlow() {
    // The flow runs inside a CacheTemplate so each step shares one bootstrapped context; the
    // template only acts once initAndExecute is called.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Both moves must exist before the trucks are prepared, since the first assertion expects
        // truck 720 to receive both jobs at once.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
        // Step order below is the scenario itself: each helper asserts the truck state the
        // previous step leaves behind, so reordering or dropping a step breaks the ones after it.
        prepareTrucks(context, "720", "723", "714", "743", "722");
        assertReceiveJobOn720(context);
        assertDrive720EmptyToRow(context);
        // The lift crane is given both source slots so it can pick both containers without a
        // second preparation.
        prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
        pickLiftJobOnRmgChe721(context);
        placeContainerOn720(context);
        // The second lift runs only after the first container is placed; placing the first leaves
        // 720 at the row, and only the second placement sends it laden to its destination.
        pick2ndLiftJobOnRmgChe721(context);
        place2ndContainerOn720(context);
        assertDriveLadenToRow(context);
        // The set crane is prepared only once the truck is at the destination row, after
        // assertDriveLadenToRow.
        prepareSetRmgChe725(context);
        pickSetJobOnRMG725(context);
        place1stContainerInYardWithRMG725(context);
        pick2ndSetJobOnRMG725(context);
        place2ndContainerInYardWithRMG725(context);
      }

      // Checks that truck 720 is dispatched with both planned moves and ends up heading empty to
      // the row to collect.
      private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
        // Expected push is unacknowledged (ack='N', MSID='-1'); the ping reply below is the same
        // form, acknowledged, with the MSID of the 2609 request ('8').
        String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>"
                + "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' APOW='K31' OPMD='TRUCK' CHASSIS='BOMBCART'"
                + " status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "    </work>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";
        String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
                + "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' APOW='K31' OPMD='TRUCK' CHASSIS='BOMBCART'"
                + " status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "    </work>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";

        // Push, ping request and ping reply are passed in that order; the list names the work
        // instructions expected to be dispatched to 720.
        assertFormAfterDispatch(CHE_720_NK,
                Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                outputMsgPush,
                "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>",
                outputMsgPing, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        // The first work instruction must still be loadable after dispatch.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
      }

      // Reports 720 at the source position; the form moves from EMPTY_TO_ORIGIN to EMPTY_AT_ORIGIN
      // and the step state to AT_ROW_TO_COLLECT_CNTR.
      private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                + "  <che CHID='720' action='B'>"
                + "    <position PPOS='331A04.C'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        // The 2609 request re-queries 720's current form, and its reply must report no error.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Action 'A' on the job list selects TEST0000001 for crane 721 and must open the dispatch
      // form.
      private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Crane 721 completes ('C') the placement of the first container on truck 720 at the forward
      // position.
      private void placeContainerOn720(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000001'>"
                + "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // After one container the truck stays at origin, so the broadcast to 720 is still
        // EMPTY_AT_ORIGIN.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

        String inputMsg2 = "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Second lift selects TEST0000002 on crane 721 after the first container is on the truck.
      private void pick2ndLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='TEST0000002'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Places the second container at AFT, which completes the load and sends 720 laden to its
      // destination.
      private void place2ndContainerOn720(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000002'>"
                + "      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // With both containers aboard, the broadcast to 720 switches to LADEN_TO_DEST.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // The same completion is sent a second time; it must still return the job list form and
        // leave 720 in TO_ROW_TO_DROP_CNTR.
        String inputMsg2 = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000002'>"
                + "      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />"
                + "    </container>"
                + "  </che>"
                + "</message>";

        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // The reported position is the row 303A alone, not a slot; that is enough to reach
      // LADEN_AT_DEST and AT_ROW_TO_DROP_CNTR.
      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                + "  <che CHID='720' action='B'>"
                + "    <position PPOS='303A'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Crane 725 sets the first container into its planned slot, 303A14.A.
      private void place1stContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='725' action='C'>"
                + "    <container EQID='TEST0000001'>"
                + "      <position PPOS='303A14.A' JPOS='AFT'   />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // One container is still aboard, so 720 stays in LADEN_AT_DEST and AT_ROW_TO_DROP_CNTR.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_AT_DEST"), inContext);

        String inputMsg2 = "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Selects the second set job on 725 only after the first container has been placed in the
      // yard.
      private void pick2ndSetJobOnRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='725' action='A'>"
                + "    <container EQID='TEST0000002'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Setting the last container empties the truck; 720 must then broadcast and report
      // FORM_TRUCK_IDLE with step state IDLE.
      private void place2ndContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='725' action='C'>"
                + "    <container EQID='TEST0000002'>"
                + "      <position PPOS='303A16.A' JPOS='AFT'  />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

        String inputMsg2 = "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    // Bootstraps the cache context and runs execute; an exception from any step fails the test.
    template.initAndExecute();
  }
}
