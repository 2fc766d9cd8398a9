package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testParkChassisWrongSlotConfirmationWorkFlow() {
    // The template runs with the configuration that disallows confirming a pull of a reserved
    // unit.
    CacheTemplate tpl = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // clear the container keys of the second work instruction
        DomainModelTestUtil.update(_workInstructionKeyHolder2,
                Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L),
                context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2,
                Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L),
                context);

        prepareChassis("TEST0000002", context);
        // AF, CF and AG are all set to block type 3 so that the origin and drop positions resolve
        // to the area types asserted later: YardBlock at origin and YardRowWheeled at the
        // destination.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        prepareWorkInstructions(context);
        prepareTrucks(context);
        // Each flag in the ten-character mask is set to T, so no move kind is blocked at the slot
        // where the empty chassis is parked.
        setMoveKindsAllowed("300A01", "TTTTTTTTTT", context);


        // The steps below run in a fixed order because each one asserts the job step state left by
        // the one before: TO_ROW_TO_COLLECT_CNTR, then AT_ROW_TO_COLLECT_CNTR, then
        // TO_ROW_TO_DROP_CNTR, then IDLE. Reordering them makes the form and state assertions
        // fail.
        assertReceiveJobOn150RequiringChassisPark(context);

        assert150AcknowledgesParkingChassis(context);
        assertDrive150EmptyToRow(context);
        assert150PullLadenChassisFromSpot(context);
        assertDriveLadenToWheeledRow(context);
        // The drop slot 269C01 must allow the move kinds before the park message is sent. The same
        // mask was set for 300A01 above, before the empty chassis was parked there.
        setMoveKindsAllowed("269C01", "TTTTTTTTTT", context);
        assert150ParkLadenChassisAtSpot(context);
      }

      private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='150' action='Park'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='269C01'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";
        // A park at the drop slot ends the job, and the truck returns to the idle form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        CheECState cheECState = che.getCheECState();

        String chassisID = cheECState.getAttachedChassisId();
        // An empty id, not null, is what the che reports once the laden chassis it pulled has been
        // parked and nothing is attached.
        TestCase.assertEquals("", chassisID);
      }


      private void prepareWorkInstructions(IEcn4Context inContext) {
        // Each row holds the container key, its from position, the work instruction key holder and
        // the to position, in that order. The loop below casts by index, so the columns must keep
        // this order.
        Object[][] infos = {
                {_containerNaturalKey1, "AF211", _workInstructionKeyHolder1,  "269C01"},

        };
        for (Object o1 : Arrays.asList(infos)) {
          Object[] o = (Object[]) o1;
          ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) o[0];
          String fromPos = (String) o[1];
          IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) o[2];
          String toPos = (String) o[3];

          Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
          TestCase.assertNotNull(container);
          // The container is given an equipment type and a chassis before it is placed at its from
          // position. The later pull asserts that the truck reports this chassis.
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);
          DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
          // The container must have a plan before the work instruction is prepared against it.
          assertContainerPlan(containerNaturalKey, true, inContext);
          WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
        }
      }

      private void prepareTrucks(IEcn4Context inContext) {
        String[] eqids = {"150"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // The kind and operating mode are stored as ordinals widened to long, written directly
          // by field name. Renaming either field or reordering either enum changes what is stored.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          // Login must come before making the truck available with a chassis attached. Both go
          // through the RDT message path for the same che.
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
        }
      }

      private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }



      private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='AF211'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        // Every 2609 request below asks for che 150's current work. Each one checks a single XPath
        // against a fresh response.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='AF211']", inContext);
        // The same AREA_TYPE check runs twice because one XPath match cannot say which position
        // carries the attribute. Origin and destination are both expected to be YardBlock at this
        // stage.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@AREA_TYPE='YardBlock']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='269C01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@AREA_TYPE='YardBlock']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='AF211' />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//work[@count='1']", inContext);
        // After the pull, the truck reports the chassis set on the container in
        // prepareWorkInstructions, TEST0000003, instead of the chassis it logged in with.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//che[@CHASSIS='TEST0000003']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//container[@EQID='TEST0000001']", inContext);
        // Once pulled, the container sits on the truck itself, so its position is the che id 150
        // with area type ITV.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='150']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@AREA_TYPE='ITV']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='269C01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@AREA_TYPE='YardRowWheeled']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                "  <che CHID='150' action='Park'>" +
                "    <position PPOS='300A01'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='AF211']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='269C01']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(chassis);
        // Parking the chassis the truck arrived with moves that chassis, TEST0000002, into the
        // slot named in the park message. This frees the truck to pull the laden chassis.
        TestCase.assertEquals("300A01", chassis.getLocSlot());
      }

      private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Dispatch is given only the first work instruction. A null is passed for the last
        // argument.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);

        // Before parking, the truck still carries TEST0000002, the chassis prepared as attached.
        // This is why the job starts in FORM_TRUCK_PARK_TRAILER, not in the empty-to-origin form.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//che[@CHASSIS='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='AF211']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='269C01']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }
    };
    tpl.initAndExecute();
  }
}
