package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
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
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collections;
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.xpscache.constants.HasTrailer;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import com.talbero.ecn4.model.impl.ContainerPosition;
import java.util.List;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.util.Ecn4Util.setValue;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.prepareMove;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.setYardBlockType;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertTrue;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import org.apache.commons.lang.StringUtils;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import org.jetbrains.annotations.NonNls;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.HashMap;
import java.util.Map;


/**
 * The whole class runs in the xmlrdt2 TestNG group.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  // These container ids and the key holder values below are fixed keys shared by both tests, so
  // the test data must contain them.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get( -999999998L  );

    private static final String CHASSIS_1 = "TEST0000001";
    private static final String CHASSIS_2 = "TEST0000002";
    private static final String CHASSIS_3 = "TEST0000003";
    private static final String CHASSIS_4 = "TEST0000004";
    private static final String CHASSIS_5 = "TEST0000005";

  @Test
  public void testFetchChassisWorkFlow() {
    // initAndExecute builds the cache for TestConfiguration.DEFAULT and then runs execute with the
    // bootstrap context.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Three independent moves are set up, one per container and work instruction, from
        // 303A0n.A to 331A0n.A.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

        prepareTrucks(context);
        // The fetch steps depend on each other's state and must run in this order: pull chassis,
        // drive empty, lift and place, drive laden, and finally receive a job that needs no
        // chassis.
        assertReceiveJobOn724RequiringChassisFetch(context);
        assert724AcknowledgesPullingChassis(context);
        assertDrive724EmptyToRow(context);

        prepareRMGs(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);

        assertDriveLadenToRow(context);
        pickLiftJobOnRmgChe721(context);
        placeContainerInYardOnRmgChe721(context);
        assertReceiveAnotherJobOn724NotRequiringChassisFetch(context);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testParkChassisWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Work instruction 2 has its container gkey and pkey set to 0 before TEST0000002 is
        // prepared as a chassis below, so the only work dispatched to 150 is work instruction 1.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        prepareChassis("TEST0000002", context);
        // Blocks AF, CF and AG are all given block type 3 before any position in them is used.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);

        // The work instructions are prepared before the trucks log in, so that dispatch finds the
        // planned container.
        prepareWorkInstructions(context);

        prepareTrucks(context);
        assertReceiveJobOn150RequiringChassisPark(context);
        // The rejected park must run before the move kinds at 300A01 are opened up at line 92.
        // Swapping these two steps would let this park succeed and break the assertions on the
        // CITC slot.
        assert150TryParkingInBadSpot(context);
        // The acknowledgement at 300A01 is only expected to succeed once this slot allows all move
        // kinds. The same applies to 269C01 before the laden park.
        setMoveKindsAllowed("300A01", "TTTTTTTTTT", context);
        assert150AcknowledgesParkingChassis(context);
        assertDrive150EmptyToRow(context);
        assert150PullLadenChassisFromSpot(context);
        assertDriveLadenToWheeledRow(context);
        // Must stay before assert150ParkLadenChassisAtSpot, or parking at 269C01 is not permitted.
        setMoveKindsAllowed("269C01", "TTTTTTTTTT", context);
        assert150ParkLadenChassisAtSpot(context);
      }

      private void prepareWorkInstructions(IEcn4Context inContext) {
        // Each row: container, from position, work instruction, to position
        final Object[][] positionMap = new Object[][]{
              {_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "269C"}
        };
        // Each row is read positionally: 0 is the container key, 1 the from position, 2 the work
        // instruction holder and 3 the to position. A row with a different order or type fails
        // with ClassCastException.
        for (Object o : Arrays.asList(positionMap)) {
          Object[] single = (Object[]) o;
          ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
          String fromPos = (String) single[1];
          IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
          String toPos = (String) single[3];

          final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
          TestCase.assertNotNull(container);
          // The container gets equipment type "4200" and is linked to chassis TEST0000003 before
          // it is placed at fromPos and planned.
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);
          DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
          // The container must be planned before its work instruction is prepared to the target
          // position.
          assertContainerPlan(containerNaturalKey, true, inContext);
          WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
        }
      }

      private void prepareTrucks(IEcn4Context inContext) {
        // Only truck 150 takes part in the park scenario.
        final String[] eqids = new String[]{"150"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // These private fields are written by reflection with the enum ordinal as a long.
          // Renaming either field or reordering CheKind or CheOperatingMode breaks this silently,
          // not at compile time.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          // Login must come before the availability step, since both act on the same equipment id.
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
        }
      }

      private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        // Logs the CHE in under the UNASSIGNED pool. The test requires only a non-null response.
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
              "  <che CHID='" + inEqid + "'>" +
              "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
              "      <pool name='UNASSIGNED'/>" +
              "    </user>" +
              "  </che>" +
              "</message>";

        final Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assert150TryParkingInBadSpot(IEcn4Context inContext) throws Exception {
        final String requestString = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                                     "  <che CHID='150' action='Park'>" +
                                     "    <position PPOS='VERY_BAD'/>" +
                                     "  </che>" +
                                     "</message>";
        // The response still carries FORM_TRUCK_PARK_TRAILER, meaning the park at the unknown
        // position VERY_BAD was rejected and the truck stays on the park form.
        assertMessageRequestResponseXPath(requestString,
                                          "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

        // Each 2609 query for CHID 150 re-reads the current job. Across the four checks, the job
        // keeps one work item for TEST0000001 from AF211 to 269C.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//position[@PPOS='AF211']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//position[@PPOS='269C']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        // After the failed park, the job step is unchanged from the dispatch in
        // assertReceiveJobOn150RequiringChassisPark.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(chassis);
        // The chassis has not moved into any slot and still reports the CITC purpose name as its
        // slot.
        TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
      }

      private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
        final String requestString = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                                     "  <che CHID='150' action='Park'>" +
                                     "    <position PPOS='300A01'/>" +
                                     "  </che>" +
                                     "</message>";
        // A successful park moves the truck on to FORM_TRUCK_EMPTY_TO_ORIGIN. The job step itself
        // stays TO_ROW_TO_COLLECT_CNTR (see line 201).
        assertMessageRequestResponseXPath(requestString,
                                          "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//position[@PPOS='AF211']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//position[@PPOS='269C']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(chassis);
        // Once the park succeeds, the chassis slot becomes the parked position 300A01.
        TestCase.assertEquals("300A01", chassis.getLocSlot());
      }

      private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Only work instruction 1 is dispatched to 150. The third argument is passed as null.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
        // Because 150 is still carrying chassis TEST0000002, the dispatched job must begin with
        // the park-trailer form.
        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);

        // The truck must report TEST0000002 as its attached chassis, as set up by prepareChassis
        // and becomeAvailableTruckEquipmentChassisAttached.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//che[@CHASSIS='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//position[@PPOS='AF211']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                          "  <che CHID='150'/>" +
                                          "</message>", "//position[@PPOS='269C']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }
    };

    template.initAndExecute();
  }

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
	@Test
	public void testParkChassisInWrongSlotConfirmationOKWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Clears both container keys on the second work instruction so that only the first
				// one carries TEST0000001 when dispatch runs.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000002",context);
				// Blocks AF, CF and AG are given block type 3 before the work instructions are
				// planned.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				prepareWorkInstructions(context);
				prepareTrucks(context);
				// The order of these steps matters: each one asserts the job step left by the
				// previous one, running from TO_ROW_TO_COLLECT_CNTR through AT_ROW_TO_COLLECT_CNTR
				// and TO_ROW_TO_DROP_CNTR to IDLE.
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150ParkLadenChassisAtSpot(context);
				confirmParkInWrongSpot(context);
			}

			// Reports the truck at row 211A from the empty-to-origin form, which should move it to
			// the at-origin form and AT_ROW_TO_COLLECT_CNTR.
			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='211A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			// Pulls TEST0000001 from 211A02, the slot set in prepareWorkInstructions, which should
			// switch the truck to the laden-to-destination form.
			private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull' >" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='211A02' />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"      <position PPOS='240A02'/>" +
						"  </che>" +
						"</message>";
				// Parking at 240A02 differs from the planned 241A02 set in
				// prepareWorkInstructions, so the server must ask for confirmation instead of
				// completing the move.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Intended spot is 241A02, please confirm wrong park: 240A02 TEST0000001')]",
						inContext);
				// The follow-up 2609 poll must return the confirm-park form; the job step stays
				// TO_ROW_TO_DROP_CNTR until the operator confirms.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "/message[@formId='sample:FORM_CONFIRM_PARK']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//position[@PPOS='150']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			// Resends the same wrong slot 240A02 from the confirm form, which accepts the park and
			// should leave truck 150 idle.
			private void confirmParkInWrongSpot(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_PARK' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"      <position PPOS='240A02'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']",
						inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				CheECState cheECState = che.getCheECState();
				String chassisID = cheECState.getAttachedChassisId();
				// After a confirmed wrong park the truck goes idle with no chassis attached, so
				// the attached chassis id is expected to be an empty string.
				TestCase.assertEquals("", chassisID);


			}
			// Each row holds a container key, a pickup slot, a work instruction key holder and a
			// planned drop slot. The planned drop slot 241A02 is the slot that the later
			// wrong-park prompt names.
			private void prepareWorkInstructions(IEcn4Context inContext) {
				for (Object o : Arrays.asList(
						new Object[][]{{_containerNaturalKey1, "211A02", _workInstructionKeyHolder1, "241A02"}}
				)) {

					Object[] single = (Object[]) o;
					ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey)single[0];
					String fromPos = (String)single[1];
					IKeyHolder<WorkInstruction> workInstructionKeyHolder  = (IKeyHolder<WorkInstruction>)single[2];
					String toPos = (String)single[3];
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
					TestCase.assertNotNull(container);
					// The container is given chassis TEST0000003, which differs from TEST0000002
					// prepared for the truck.
					DomainModelTestUtil.update(container, Collections.singletonMap(
							ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
					DomainModelTestUtil.update(container, Collections.singletonMap(
							ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);
					DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
					assertContainerPlan(containerNaturalKey, true, inContext);
					WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
				}
			}

			private void prepareTrucks(IEcn4Context inContext) {
				for (String eqid : new String[]{"150"}) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// The CHE kind and operating mode are set directly as ordinals so that 150
					// behaves as a truck before login and availability are sent.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					// Login has to come before availability because the availability step expects
					// a logged-in CHE.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Only checks that some reply document comes back; the reply's content is not
			// asserted.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";


				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

			}

			// Dispatches only the first work instruction to 150. The truck must get the
			// empty-to-origin broadcast, and its poll must show one job with both the pickup slot
			// 211A02 and the drop slot 241A02.
			private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//work[@count='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//container[@EQID='TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//position[@PPOS='211A02']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//position[@PPOS='241A02']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}
		};
		template.initAndExecute();
	}

  @Test
  public void testParkChassisInInvalidSlotTwice() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // Clearing both container keys on the second work instruction detaches it from any
        // container, so only the first work instruction can be dispatched and the work count seen
        // later stays at one.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        prepareChassis("TEST0000002", context);

        // Blocks AF, CF and AG are all set to the same type before the work instructions are
        // built, so positions resolved inside them follow that block type when planned and parked.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);

        // Order matters here: work instructions must exist before the trucks log in and become
        // available, and the truck must be available before a job is dispatched to it.
        prepareWorkInstructions(context);
        prepareTrucks(context);

        // Each step below expects the job step left by the one before it: TO_ROW_TO_COLLECT_CNTR,
        // then AT_ROW_TO_COLLECT_CNTR, then TO_ROW_TO_DROP_CNTR, then the rejected park.
        assertReceiveJobOn150(context);
        assertDrive150EmptyToRow(context);
        assert150PullLadenChassisFromSpot(context);
        assert150ParkLadenChassisAtSpot(context);
      }


      private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='211A'/>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Pulling the laden chassis from 211A02 is what moves the form to FORM_TRUCK_LADEN_TO_DEST;
      // the container position here has to match the one set by prepareWorkInstructions.
      private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='211A02' />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {


        // This message carries no formId, unlike the earlier steps; the park is judged from the
        // truck's current job step, which the previous pull left at TO_ROW_TO_DROP_CNTR.
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='150' action='Park'>" +
                "      <position PPOS='A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Invalid position A for park')]", inContext);

        // The identical request is sent a second time on purpose: the rejection must repeat, so
        // the first invalid park must leave the truck in a state that still accepts a park and
        // still rejects position A.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Invalid position A for park')]", inContext);
      }


      // Each row is {container key, from position, work instruction key, to position}; the casts
      // below depend on that exact column order.
      private void prepareWorkInstructions(IEcn4Context inContext) {
        Object[][] positionMap = new Object[][]{
                {_containerNaturalKey1, "211A02", _workInstructionKeyHolder1, "241A02"}
        };

        for (Object inObject : Arrays.asList(positionMap)) {
          Object[] single = (Object[]) inObject;
          ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
          String fromPos = (String) single[1];
          IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
          String toPos = (String) single[3];


          Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
          TestCase.assertNotNull(container);

          // The equipment type and chassis are set before the position update and plan check, so
          // both run against the container as already mounted on chassis TEST0000003.
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);

          DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);

          assertContainerPlan(containerNaturalKey, true, inContext);

          WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
        }
      }

      private void prepareTrucks(IEcn4Context inContext) {
        String[] eqids = {"150"};

        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);

          // The kind and operating mode are written straight into the fields as long ordinals, so
          // reordering CheKind or CheOperatingMode changes the stored values.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

          loginEquipment(eqid, inContext);

          becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);

        }
      }


      // The login reply is only checked for being non-null; whether the login succeeded is shown
      // later by the truck reaching the expected job step.
      private void loginEquipment(@org.jetbrains.annotations.NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "" +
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

      private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Only the first work instruction is dispatched; the three 2609 queries below then check
        // that the truck sees one job, its container, and both its from and to positions.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='211A02']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='241A02']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


      }

    };

    template.initAndExecute();
  }


    @Test
    public void testParkChassisInWrongSlotCancelOKWorkFlow() {
        new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Zeroing both container keys on the second work instruction keeps it from
                // resolving to a container, so only instruction 1 takes part in the workflow.
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // TEST0000002 is prepared as a chassis separately from TEST0000003, the chassis
                // set on the container in prepareWorkInstructions.
                prepareChassis("TEST0000002", context);
                // All three blocks are given the same type 3 so that the rows used by the
                // positions in this test share one block behaviour.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                // Work instructions must exist before the trucks log in and become available,
                // because assertReceiveJobOn150 dispatches instruction 1 to truck 150.
                prepareWorkInstructions(context);
                prepareTrucks(context);
                assertReceiveJobOn150(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150ParkLadenChassisAtSpot(context);
                // The cancel must leave the truck in TO_ROW_TO_DROP_CNTR so the following Park at
                // 241A02 is still accepted as the planned drop.
                cancelParkInWrongSpot(context);
                assert150ParkLadenChassisAtCorrectSpot(context);
            }

            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='211A'/>" +
                        "  </che></message>";
                // Reporting position 211A is expected to move the truck to the at-origin form and
                // the AT_ROW_TO_COLLECT_CNTR step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='211A02' />" +
                        "    </container>" +
                        "  </che></message>";
                // Pulling TEST0000001 from 211A02 makes the truck laden and sends it toward the
                // drop row.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='240A02'/>" +
                        "  </che></message>";
                // 240A02 differs from the planned 241A02 set in prepareWorkInstructions, so the
                // server asks for confirmation instead of completing the drop.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Intended spot is 241A02, please confirm wrong park: 240A02 TEST0000001')]", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='sample:FORM_CONFIRM_PARK']", inContext);
                // The confirm form is expected to show the truck's own id, 150, as the position
                // while the wrong park is still pending.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='150']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // An unconfirmed wrong park must not advance the job step; the truck stays laden
                // and heading to drop.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void cancelParkInWrongSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_PARK' MSID='8'>" +
                        "  <che CHID='150' action='X'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtCorrectSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='241A02'/>" +
                        "  </che></message>";
                // Parking at 241A02, the planned destination, completes the single job, so the
                // next form is idle rather than another job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                // After a completed drop the attached chassis id is expected to be an empty
                // string, not null, so assertEquals against "" fails if the server returns null.
                TestCase.assertEquals("", chassisID);
            }

            private void prepareWorkInstructions(final IEcn4Context inContext) {
                // Each row is {container key, from position, work instruction holder, to
                // position}; the loop casts by index, so adding a row must keep this order and
                // these types.
                final Object[][] positionMap = {
                        {_containerNaturalKey1, "211A02", _workInstructionKeyHolder1, "241A02"},};

                for (Object o : Arrays.asList(positionMap)) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder) single[2];
                    String toPos = (String) single[3];
                    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
                    TestCase.assertNotNull(container);
                    DomainModelTestUtil.update(container,
                            Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                    DomainModelTestUtil.update(container,
                            Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);
                    DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
                    // The container must already carry a plan before the work instruction is
                    // prepared for toPos.
                    assertContainerPlan(containerNaturalKey, true, inContext);
                    WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
                }
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[]{"150"};
                for (String eqid: eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are stored as long ordinals through reflection, so
                    // reordering CheKind or CheOperatingMode changes the values written here.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    // The truck must come up with a chassis attached for the Pull action in
                    // assert150PullLadenChassisFromSpot to apply.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                // The dispatch is done directly with only instruction 1; passing null as the third
                // argument is the form this test relies on.
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(
                        CheNaturalKey.get("150"),
                        Arrays.asList((IKeyHolder) _workInstructionKeyHolder1),
                        null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                // Each 2609 request re-reads the current form; the four checks together require
                // one job from 211A02 to 241A02 for TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='211A02']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='241A02']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

    @Test
    public void testPullAndParkChassisOnlyChassisIDWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Detach the container from the second work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), context);
                // Both the GKEY and the PKEY are zeroed, so the second work instruction no longer
                // points at the container by either key; the dispatch to 150 then carries only
                // work instruction 1, which the count of 1 in the 2609 checks relies on.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), context);

                // TEST0000002 becomes the chassis the truck starts with, which is why the first
                // job demands that it be parked before the laden chassis TEST0000004 can be
                // pulled.
                prepareChassis("TEST0000002", context);
                // Blocks AF, CF and AG are all set to the same block type so the yard positions
                // used by this flow resolve the same way; the wheeled destination 269C is checked
                // later through AREA_TYPE='YardRowWheeled'.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                // Work instructions must exist before the trucks log in and become available,
                // since becoming available may trigger job matching against the planned moves.
                prepareWorkInstructions(context);
                // 300A01 is where the truck parks its own chassis; without every move kind allowed
                // there, the park step would not be accepted.
                setMoveKindsAllowed("300A01", "TTTTTTTTTT", context); // allow all moves
                prepareTrucks(context);

                // Receive a job to move TEST0000001
                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);

                // Drive empty to 286A01 and pull the laden chassis there
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);

                // Drive laden to the wheeled row
                assertDriveLadenToWheeledRow(context);

                // 269C01 is unlocked only now, just before the final park, so the earlier steps
                // run with this spot's move kinds untouched.
                setMoveKindsAllowed("269C01", "TTTTTTTTTT", context); // allow all moves
                assert150ParkLadenChassisAtSpot(context); // park the laden chassis at 269C01
            }

            // Sends the arrival at 286A01 from FORM_TRUCK_EMPTY_TO_ORIGIN and expects
            // FORM_TRUCK_EMPTY_AT_ORIGIN, then polls with 2609 to confirm the single job still
            // names TEST0000001 at 286A01.
            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_EMPTY_TO_ORIGIN' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='286A01'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='286A01']", inContext);
            }

            // Final step: parking TEST0000004 at 269C01 must detach it, leaving the truck IDLE
            // with no trailer and an empty attached chassis id.
            private void assert150ParkLadenChassisAtSpot(final IEcn4Context inContext) throws Exception {

                final Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(cheBefore);
                // The preconditions are read before the message is sent, so a failure here points
                // at the pull step rather than the park.
                HasTrailer trailerBefore = cheBefore.getCheECState().getHasTrailerEnum();
                String trailBefore = cheBefore.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailerBefore);
                assertEquals("TEST0000004", trailBefore);

                String inputMsg = "<message type='2630' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='269C01' CHASSIS='TEST0000004'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("", chassisID);

                // Fetched again to check the trailer flag, which must be cleared together with the
                // chassis id.
                final Che cheAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(cheAfter);
                HasTrailer trailerAfter = cheAfter.getCheECState().getHasTrailerEnum();
                String trailAfter = cheAfter.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailerAfter);
                assertEquals("", trailAfter);
            }

            // The truck reaches 286A01 without a trailer after parking TEST0000002, then pulls
            // TEST0000004 with the container on it. After that the job must show the container
            // riding on the truck, with position 150 in area ITV, and a destination of row 269C in
            // a wheeled yard row.
            private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception {

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                assertEquals("", trail1);

                String inputMsg = "<message type='2630' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "    <position PPOS='286A01' CHASSIS='TEST0000004'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                // While laden, the container's position is the truck itself, so PPOS is the CHE id
                // 150 rather than a yard slot.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='269C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@AREA_TYPE='YardRowWheeled']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // After the pull the step is heading to drop the container, no longer to collect
                // it.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                final Che cheAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(cheAfter);
                HasTrailer trailerAfter = cheAfter.getCheECState().getHasTrailerEnum();
                String trailAfter = cheAfter.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailerAfter);
                assertEquals("TEST0000004", trailAfter);
            }

            // Each row is container, from slot, work instruction, destination row; adding rows
            // stages more moves with the same setup.
            private void prepareWorkInstructions(final IEcn4Context inContext) {
                Object[][] positionMap = {
                        {_containerNaturalKey1, "286A01", _workInstructionKeyHolder1, "269C"},
                };
                for (Object o : Arrays.asList(positionMap)) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
                    String toPos = (String) single[3];

                    // Set up container
                    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
                    assertNotNull(container);
                    // Container TEST0000001 is given equipment type 4200 and chassis TEST0000004,
                    // the chassis the truck later pulls from 286A01. The pull message and the
                    // later checks name that chassis by id.
                    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext); // Setup a default chassis to be used
                    DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
                    // The container must already be planned, or the dispatch would carry no move
                    // for it.
                    assertContainerPlan(containerNaturalKey, true, inContext);

                    WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
                }
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // Turn the CHE into a truck
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    // The truck becomes available with a chassis attached (TEST0000002), which
                    // forces the park-trailer step on the first job.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Parking TEST0000002 at 300A01 moves the flow on to driving empty to 286A01, while
            // the step stays TO_ROW_TO_COLLECT_CNTR. The chassis must now sit in slot 300A01.
            private void assert150AcknowledgesParkingChassis(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_PARK_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='300A01'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='286A01']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='269C']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                assertNotNull(chassis);
                assertEquals("300A01", chassis.getLocSlot());
            }

            private void assertReceiveJobOn150RequiringChassisPark(final IEcn4Context inContext) throws Exception {

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only work instruction 1 is dispatched. Because the truck still holds a chassis,
                // the broadcast must open FORM_TRUCK_PARK_TRAILER rather than a drive form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);

                // Before parking, the poll still shows TEST0000002 as the attached chassis, with
                // the pick at 286A01 and the drop at 269C.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='286A01']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='269C']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testNonSpecificChassisParkWorkFlow() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // AF holds the container's source position AF211, so its block type is set before
                // the container is moved there.
                WorkFlowTestUtil.setYardBlockType( "AF", 3, context );
                WorkFlowTestUtil.setYardBlockType( "CF", 3, context );
                // Work instructions are prepared before any truck logs in, so the job already
                // exists when the truck becomes available.
                prepareWorkInstructions( context );
                prepareTrucks( context );
                // Order matters: the truck must first be offered a job that requires parking its
                // chassis before the park form can be answered.
                assertReceiveJobOn150RequiringChassisPark( context );
                assert150AcknowledgesParkingChassis( context );
            }

            private void prepareWorkInstructions( IEcn4Context inContext ) {
                // Each row is {container key, from position, work instruction key holder, to
                // position}; the casts below depend on this exact order and these types.
                Object[][] positionMap = new Object[][] {{_containerNaturalKey1,
                        "AF211",
                        _workInstructionKeyHolder1, "269C"}};

                // Each row is read back as Object[], so a row with the wrong shape fails on a cast
                // or an index here.
                for( Object o : Arrays.asList( positionMap ) ) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder =
                            (IKeyHolder<WorkInstruction>) single[2];
                    String toPos = (String) single[3];
                    Container container =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( containerNaturalKey,
                                    inContext );
                    TestCase.assertNotNull( container );
                    // The equipment type and the chassis are applied as two separate single-field
                    // updates.
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200" ),
                            inContext );
                    // Mounting the container on chassis TEST0000003 places it on wheels, which is
                    // why its source position AF211 is reused in the later XPath checks.
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.CHASSIS, "TEST0000003" ),
                            inContext );
                    // The position is set only after the container's fields are updated, and the
                    // plan is asserted before the work instruction is created against it.
                    DomainModelTestUtil.updateContainerPosition( containerNaturalKey, fromPos, inContext );
                    assertContainerPlan( containerNaturalKey, true, inContext );
                    WorkFlowTestUtil.prepareSingleWorkInstruction( workInstructionKeyHolder, toPos, inContext );
                }
            }

            private void prepareTrucks( IEcn4Context inContext ) {
                String[] eqids = new String[] {"150"};
                for( String eqid : eqids ) {
                    Che che =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ),
                                    inContext );
                    TestCase.assertNotNull( che );
                    // The fields are set by name, so renaming _cheKind or _cheOperatingMode breaks
                    // this silently at runtime; the enum ordinal is stored widened to long.
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal() );
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal() );

                    // Login must come before the availability message, since that message is sent
                    // for an already logged-in CHID.
                    loginEquipment( eqid, inContext );
                    becomeAvailableTruckEquipmentNonSpecificChassisAttached( eqid, inContext );
                }
            }

            private void loginEquipment( @NotNull String inEqid, IEcn4Context inContext ) {
                // CHID comes from inEqid as passed in, inserted into the XML string with no
                // escaping.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
            }

            private void assert150AcknowledgesParkingChassis( IEcn4Context inContext ) throws Exception {
                // The park request carries PPOS 300A01, the spot where the chassis is parked.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='300A01'/>" +
                        "  </che>" +
                        "</message>";
                // A successful park moves the truck straight to the empty-to-origin form rather
                // than returning to job selection.
                assertMessageRequestResponseXPath( inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext );

                // Each 2609 request re-queries the truck's job list, and each call checks only a
                // single XPath, so the same message is sent once per expectation.
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='AF211']",
                        inContext );

                // Both the source AF211 and the destination 269C of the single work item must
                // appear in the same response.
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='269C']",
                        inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ),
                        inContext );
                TestCase.assertNotNull( che );
                // The in-memory job step is checked directly, not through a message, to confirm
                // the truck is heading to the row to collect the container.
                TestCase.assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR,
                        che.getCheECState().getJobStepStateEnum() );
            }
        };
        template.initAndExecute();
    }

    /**
     * The same scenario as testNonSpecificChassisParkWorkFlow, except that the park request
     * carries no position element.
     */
    @Test
    public void testNonSpecificChassisParkNoPositionWorkFlow() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType( "AF", 3, context );
                WorkFlowTestUtil.setYardBlockType( "CF", 3, context );
                prepareWorkInstructions( context );
                prepareTrucks( context );
                assertReceiveJobOn150RequiringChassisPark( context );
                assert150AcknowledgesParkingChassis( context );
            }

            private void prepareWorkInstructions( IEcn4Context inContext ) {
                Object[][] positionMap = new Object[][] {{_containerNaturalKey1,
                        "AF211",
                        _workInstructionKeyHolder1, "269C"}};

                for( Object o : Arrays.asList( positionMap ) ) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder =
                            (IKeyHolder<WorkInstruction>) single[2];
                    String toPos = (String) single[3];
                    Container container =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( containerNaturalKey,
                                    inContext );
                    TestCase.assertNotNull( container );
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200" ),
                            inContext );
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.CHASSIS, "TEST0000003" ),
                            inContext );
                    DomainModelTestUtil.updateContainerPosition( containerNaturalKey, fromPos, inContext );
                    assertContainerPlan( containerNaturalKey, true, inContext );
                    WorkFlowTestUtil.prepareSingleWorkInstruction( workInstructionKeyHolder, toPos, inContext );
                }
            }

            private void prepareTrucks( IEcn4Context inContext ) {
                String[] eqids = new String[] {"150"};
                for( String eqid : eqids ) {
                    Che che =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ),
                                    inContext );
                    TestCase.assertNotNull( che );
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal() );
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal() );

                    loginEquipment( eqid, inContext );
                    becomeAvailableTruckEquipmentNonSpecificChassisAttached( eqid, inContext );
                }
            }

            private void loginEquipment( @NotNull String inEqid, IEcn4Context inContext ) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
            }

            private void assert150AcknowledgesParkingChassis( IEcn4Context inContext ) throws Exception {
                // Without a position element the park must still succeed and produce the same
                // follow-up form and job as when 300A01 is given.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'/>" +
                        "</message>";
                assertMessageRequestResponseXPath( inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='AF211']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='269C']",
                        inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ),
                        inContext );
                TestCase.assertNotNull( che );
                // The end state is the same as when a parking position is supplied, so leaving out
                // PPOS does not change the job step.
                TestCase.assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR,
                        che.getCheECState().getJobStepStateEnum() );
            }
        };
        template.initAndExecute();
    }


    /**
     * The steps run in a fixed order because each form request only succeeds in the state left by
     * the previous one; reordering or skipping one makes the next XPath check fail.
     */
    @Test
    public void testWheeledGround() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // The chassis must exist before the container is mounted on it; the CHASSIS update
                // below refers to this same id.
                prepareChassis("TEST0000002", ecn4Context);

                WorkFlowTestUtil.setYardBlockType("AF", 3, ecn4Context);

                // Sets the container's equipment type before linking it to its chassis, so the
                // container is described fully when the move is prepared.
                DomainModelTestUtil.update(
                        _containerNaturalKey1,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"),
                        ecn4Context);

                // Mounting the container on chassis TEST0000002 is what makes the truck job a
                // wheeled pull rather than a grounded pick.
                DomainModelTestUtil.update(
                        _containerNaturalKey1,
                        Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000002"),
                        ecn4Context);

                // Creates the move from spot AF211 to 329A01.A; the later position checks expect
                // exactly these two values.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211",
                        _workInstructionKeyHolder1, "329A01.A", ecn4Context);
                WorkFlowTestUtil.setPrioritizationValue(
                        _workInstructionKeyHolder1, 'D', ecn4Context);

                prepareTrucks(ecn4Context);
                assertReceiveWheeledJobOn150(ecn4Context);
                assertDrive150EmptyToRow(ecn4Context);
                assert150PullLadenChassisFromSpot(ecn4Context);
                assertDriveLadenToYardRow(ecn4Context);

                // The RMG is only logged in after the truck reaches the row, so its job list
                // already shows the container on the truck (position 150, area ITV).
                prepareRMGs(ecn4Context);
                pickLiftJobOnRmgChe151(ecn4Context);
                placeContainerInYardOnRmgChe151(ecn4Context);
            }

            // Forces che 150 to act as a truck through its raw kind and operating-mode fields,
            // which hold enum ordinals stored as long, then logs it in and makes it available with
            // no chassis attached.
            private void prepareTrucks(IEcn4Context inContext) {
                for (String eqid : new String[]{"150"}) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
                }
            }

            // Sends a login form for the given che and only checks that some reply comes back; the
            // later tests depend on the che being logged in.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Drives the empty truck to the pickup spot. Each type 2609 request re-reads che 150's
            // current form so one XPath can be checked at a time; the source still shows AF211 in
            // a YardBlock and the target 329A01.A in a YardRow.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='AF211'/>" +
                        "  </che>" +
                        "</message>";
                // A successful drive must switch the truck's form from empty-to-origin to
                // empty-at-origin.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='AF211']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardBlock']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // Besides the form reply, the che's own job step state must show it has reached
                // the row to collect.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Pulls the laden chassis off spot AF211. After this the container's position becomes
            // the truck itself (PPOS 150, area ITV) and the chassis id must appear on the che.
            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='AF211'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // The pulled load is now being carried, so the job step moves on to driving to the
                // row to drop.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Drives the laden truck to row 329A01. The container stays on the truck (position
            // 150, ITV) until the RMG lifts it, so only the form and job step change here.
            private void assertDriveLadenToYardRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='329A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Turns che 151 into an RMG that requires a handler, clears its pow fields so it is
            // tied to no pool, then logs it in, makes it available and opens its job list.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                for (String eqid : new String[]{"151"}) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginEquipment(liftChe.getShortName(), inContext);
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                    joblistRMG(inContext, liftChe.getShortName());
                }
            }

            // Opens the job list for the given RMG. The job-list checks read che 151 directly
            // whatever id is passed, so this only holds for that che.
            private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Three jobs are expected in the list, one of them the container still on truck
                // 150.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='3']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
            }

            // Accepting the container from the job list dispatches the lift; the move stage must
            // be CARRY_UNDERWAY while the source is still the truck.
            private void pickLiftJobOnRmgChe151(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
            }

            // Places the container at 329A01.A. The message has no formId, so the reply form alone
            // shows where the RMG ends up: back on its job list.
            private void placeContainerInYardOnRmgChe151(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='329A01.A' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The completed lift leaves two of the original three jobs in the list.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='2']", inContext);

                CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
                StateId formTruckIdleId = StateId.find("FORM_TRUCK_IDLE");
                // Finishing the RMG move must push a FORM_TRUCK_IDLE broadcast to truck 150
                // without any request from it; the following reads then confirm the truck kept its
                // chassis.
                assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                // The truck is idle in its job step state as well, not only in the form it shows.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

	/**
	 * A truck pulls a laden chassis from its spot and drives it to the yard row,
	 * where an RMG lifts the container off into the yard.
	 */
	@Test
	public void testGroundWheeled() {
		// All steps run inside one CacheTemplate, so each step sees the state the previous one
		// left behind; reordering the calls in execute breaks the later assertions.
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// Block AF is given type 3 before any move is prepared, so the origin AF211 is
				// treated as a wheeled spot and the truck pulls the chassis rather than having it
				// lifted.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				// The work instruction must exist before the truck logs in; otherwise truck 150
				// receives no job and the one-job checks fail.
				prepareGCTWorkInstructions(context);
				prepareTrucks(context);

				assertReceiveWheeledJobOn150(context);

				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assertDriveLadenToYardRow(context);

				// The RMG is prepared only after the truck reports laden at the destination row,
				// so its job list already shows the container on truck 150 at position 150.
				prepareRMGs(context);

				pickLiftJobOnRmgChe151(context);
				placeContainerInYardOnRmgChe151(context);
			}

			// Forces CHE 150 to truck kind and operating mode by writing the enum ordinals
			// straight into the fields, then logs it in and makes it available with no chassis.
			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = {"150"};

				for (String eqid : eqids) {

					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// The fields hold long values, so the ordinal is widened; a change in enum
					// order changes the stored value.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);

					becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
				}
			}

			// Sends a login form for the given CHE into the UNASSIGNED pool; only checks that some
			// reply came back.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Truck drives empty to AF211; the reply must move to the at-origin form, and a status
			// query must show one job for TEST0000001 from the yard block spot AF211 to yard row
			// slot 329A01.A.
			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='AF211'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='AF211']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardBlock']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// After arriving at the origin the truck is waiting to collect the container.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Truck pulls the laden chassis from AF211; from then on the container is on the
			// truck, so the source position becomes 150 with area type ITV.
			private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='AF211'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//che[@CHASSIS='BOMBCART']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// Laden but not yet at the row, so the state is heading to the row to drop.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Truck reports arrival at row 329A01, given without the slot suffix; the destination
			// in the reply stays 329A01.A.
			private void assertDriveLadenToYardRow(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='329A01'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// At the row waiting for the lift, which is what lets the RMG pick the job next.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Turns CHE 151 into an RMG that requires a handler, clears its point-of-work link and
			// sets _pow to 0, then logs it in, makes it available and opens its job list.
			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = {"151"};

				for (String eqid : eqids) {

					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);

					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// With no point of work the RMG is not bound to a pool list, which the
					// three-entry job list check relies on.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					loginEquipment(liftChe.getShortName(), inContext);

					becomeAvailableRMG(inContext, liftChe.getShortName());

					joblistRMG(inContext, liftChe.getShortName());
				}
			}

			// Opens the RMG job list from the idle form; the status query expects three entries in
			// total, one being TEST0000001 moving from truck 150 to 329A01.A.
			private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// The queries are hard-wired to CHE 151, so this check only holds for that RMG
				// whatever inCheID is passed.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//joblist[@totalCnt='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);
			}

			// Action A on the job list selects TEST0000001 and the reply moves the RMG to the
			// dispatch form with the same from and to positions.
			private void pickLiftJobOnRmgChe151(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='151' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='150']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='ITV']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@PPOS='329A01.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='151'/>" +
						"</message>", "//position[@AREA_TYPE='YardRow']", inContext);
			}

			// Action C completes the lift by placing the container at 329A01.A; the RMG goes back
			// to its job list and the truck is released.
			private void placeContainerInYardOnRmgChe151(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='151' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='329A01.A' JPOS='CTR'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);

				CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
				StateId formTruckIdleId = StateId.find("FORM_TRUCK_IDLE");

				// The release reaches truck 150 as a broadcast of the idle form, not as a reply to
				// its own request, so it is checked separately before polling the truck.
				assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				// Truck ends the job idle, which shows the work instruction is finished for it.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Each row is container key, from position, work instruction key and to position; more
			// rows can be added to prepare more moves.
			private void prepareGCTWorkInstructions(IEcn4Context inContext) {
				//noinspection unchecked
				for (Object[] objects : Arrays.asList(
								new Object[][]{{_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "329A01.A"}}
				)) {

					ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) objects[0];
					String fromPos = (String) objects[1];
					IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) objects[2];
					String toPos = (String) objects[3];

					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
					assert container != null;
					// Equipment type is set to "4200" before the move is prepared so the work
					// instruction is built against that type.
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
					WorkFlowTestUtil.prepareMove(containerNaturalKey, fromPos, workInstructionKeyHolder, toPos, inContext);
					// Prioritization 'D' is set after prepareMove because the work instruction
					// must already exist under the key.
					WorkFlowTestUtil.setPrioritizationValue(workInstructionKeyHolder, 'D', inContext);
				}
			}

		}.initAndExecute();
	}

	@Test
	public void testParkLadenChassisInWrongWheeledSlotWorkFlow() {
		// Each test builds its own cache, so state from one test does not carry into the other.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@SuppressWarnings({"diamond"})
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// The chassis named here must exist before a container is mounted on it below.
				prepareChassis("TEST0000003", context);


				//set up the yard blocks
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);

				// Each row holds container key, starting slot, work instruction and planned
				// destination; a row is read by position and cast, so the column order must not
				// change.
				final List<Object[]> positionMap = Arrays.asList(
						new Object[][]{
								{_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "269C"}
						});

				for (final Object o : positionMap) {
					final Object[] single = (Object[]) o;
					final ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
					final String fromPos = (String) single[1];
					// Unchecked cast: the compiler cannot verify this entry, so a wrong type in
					// the row only fails at runtime.
					final IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
					final String toPos = (String) single[3];
					final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, context);
					TestCase.assertNotNull(container);

					// The container gets equipment type 4200 and chassis TEST0000003, so the pull
					// step picks up the chassis together with the container.
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), context);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), context);

					// The container is placed at its starting slot before the plan check and the
					// work instruction are set up, so both see it at AF211.
					DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, context);
					assertContainerPlan(containerNaturalKey, true, context);
					// The work instruction is created last, after the container is fully prepared,
					// and targets the destination from the row.
					WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, context);
				}

				prepareTrucks(context);

				// Order matters: each step asserts the form state the previous step left behind,
				// so the job must be dispatched before driving, driving before pulling, and
				// pulling before parking.
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150ParkLadenChassisInWrongWheeledBlock(context);
			}

			private void assert150ParkLadenChassisInWrongWheeledBlock(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='302C01'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				// Parking at 302C01 instead of the planned 269C must still finish the job and
				// return the truck to FORM_TRUCK_IDLE.
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				final CheECState cheECState = che.getCheECState();
				final String chassisID = cheECState.getAttachedChassisId();
				// After parking, the laden chassis stays in the slot, so the truck must report an
				// empty attached chassis id rather than TEST0000003.
				TestCase.assertEquals("", chassisID);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				final ContainerPosition position = container.getContainerPosition();
				final String positionStr = position.getLocSlot();
				// The container must end up at the slot actually reported in the Park message, not
				// at the planned slot.
				TestCase.assertEquals("302C01", positionStr);
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				final String[] eqids = {"150"};

				for (final String eqid : eqids) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// Kind and operating mode are written by field name as ordinals cast to long,
					// so reordering CheKind or CheOperatingMode, or renaming these fields,
					// silently changes what the truck becomes.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
					// The truck starts with no chassis attached, so the chassis it ends up with
					// can only come from the pull step.
					becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
				}
			}

			private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				// Driving to row 303A must broadcast the form for arriving empty at the origin,
				// which the pull step then uses.
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Dispatch is sent directly, not through a message, and only the one work
				// instruction is handed to truck 150.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

				// Dispatch must broadcast the empty-to-origin form to truck 150.
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				// Only a reply is required here; its content is not checked.
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};

		cacheTemplate.initAndExecute();
	}

	@Test
	public void testParkLadenChassisPlannedToASCInWrongWheeledNonASCSlotWorkFlow() {
		// A fresh cache so the first test's park does not affect this one.
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@SuppressWarnings({"diamond"})
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// The chassis must exist before the container is linked to it in the loop below.
				final IEcn4Context context = inBootstrap.getContext();
				prepareChassis("TEST0000003", context);


				//set up the yard blocks
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);

				// Same row layout as the first test, here planning the move to M21A01.1.
				final List<Object[]> positionMap = Arrays.asList(
						new Object[][]{
								{_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "M21A01.1"}
						});

				for (final Object o : positionMap) {
					final Object[] single = (Object[]) o;
					final ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
					final String fromPos = (String) single[1];
					final IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
					final String toPos = (String) single[3];
					final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, context);
					TestCase.assertNotNull(container);

					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), context);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), context);

					DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, context);
					assertContainerPlan(containerNaturalKey, true, context);
					WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, context);
				}

				prepareTrucks(context);

				// Same chain as the first test; only the planned destination of the work
				// instruction differs.
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150ParkLadenChassisInWrongWheeledBlock(context);
			}

			private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull' >" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='AF211' />" +
						"    </container>" +
						"  </che>" +
						"</message>";

				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				// query the truck's current state and check the carried chassis, container and positions
				final String queryMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>";

				// The status query is sent again for each XPath, so every check runs against a
				// fresh reply; together they expect one job, chassis TEST0000003 on the truck, and
				// the container on the truck (ITV at 150) headed for L21 in a YardLSTZ area.
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//work[@count='1']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//che[@CHASSIS='TEST0000003']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//container[@EQID='TEST0000001']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@PPOS='150']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@AREA_TYPE='ITV']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@PPOS='L21']", inContext);
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(queryMsg, "//position[@AREA_TYPE='YardLSTZ']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);

				// After the pull the job step must move to driving to the row to drop the
				// container.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assert150ParkLadenChassisInWrongWheeledBlock(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='302C01'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				// Parking at 302C01 must succeed even though the plan targets M21A01.1, and the
				// truck must end in FORM_TRUCK_IDLE.
				TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				final CheECState cheECState = che.getCheECState();
				final String chassisID = cheECState.getAttachedChassisId();
				// The chassis is left with the container, so the truck must carry no chassis id
				// afterwards.
				TestCase.assertEquals("", chassisID);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				final ContainerPosition position = container.getContainerPosition();
				final String positionStr = position.getLocSlot();
				// The reported slot wins over the planned M21A01.1.
				TestCase.assertEquals("302C01", positionStr);
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				final String[] eqids = {"150"};

				for (final String eqid : eqids) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// Same reflective setup as the first test: field names and enum ordinal order
					// must stay in step with Che.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
					// With no chassis attached at the start, any chassis on the truck later comes
					// from the pull.
					becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
				}
			}

			private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				// The truck must reach the empty-at-origin form before the pull is sent.
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};

		cacheTemplate.initAndExecute();
	}

    @Test
    public void testParkLadenChassisPlanToASCInWrongWheeledBlockWorkFlow() {
        final CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The second work instruction has its container gkey and pkey set to 0 before any
                // move or chassis is prepared. Only the first instruction is dispatched later, so
                // this runs first to keep the second one's container fields from feeding into that
                // setup.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);

                prepareTrucks(context);
                // The job is dispatched to 150 before the RMGs exist. The truck must already be in
                // FORM_TRUCK_EMPTY_TO_ORIGIN when the lift is picked.
                assertReceiveJobOn150(context);
                prepareRMGs(context);
                setMoveKindsAllowed("L22B01", "TTTTTTTTTT", context);

                // RMG 720 lifts TEST0000001 from FORM_IDLE. The reply must be FORM_DISPATCH before
                // the container can be placed on the truck.
                pickLiftJobOnRmgChe720(context);
                // The RMG places the container on truck 150 with no chassis id given. The test
                // relies on the truck's attached chassis being used, and the truck must move on to
                // FORM_TRUCK_LADEN_TO_DEST.
                assertplaceContainerOn150DontSpecifyChassis(context);
                // Parking on L22B01 succeeds here even though the test name calls it the wrong
                // block. L22B01 was opened with setMoveKindsAllowed just before, so changing the
                // order of these calls changes what is being tested.
                assertParkLadenContainerInWrongTZ(context);
                // L21B01 is opened only after the park. This lets the later pull run against a
                // second block without affecting how the park was handled.
                setMoveKindsAllowed("L21B01", "TTTTTTTTTT", context);
                // The pull is sent from FORM_TRUCK_IDLE, the state the park left truck 150 in.
                // Running it before the park would send it from a different form id.
                pullChassis(context);
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                final String[] eqids = new String[]{"150"};
                for (final String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The kind and operating mode are written as ordinals cast to long through
                    // setValue, so reordering these enums changes what is stored.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void prepareRMGs(final IEcn4Context inContext) throws Exception {
                final String[] eqids = new String[]{"720", "721"};
                for (final String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    // The lift CHEs are put in REQUIRE_HANDLER mode before they log in.
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // The lift CHEs get a null pow reference and a pow of 0 before login.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    // Each lift CHE is logged in and made available by its short name, not by the
                    // eqid used to look it up.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
            }

            private void pullChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2633' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "      <container EQID='TEST0000001'>" +
                        "          <position PPOS='L22B01'/>" +
                        "      </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                final String trail1 = che1.getCheECState().getAttachedChassisId();
                // Pulling brings back a specific trailer on 150, and its id must match the chassis
                // prepared at the start of the test.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000002", trail1);

            }

            private void assertplaceContainerOn150DontSpecifyChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='150' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                assertBroadcastMessageReceived(
                        CheNaturalKey.get("150"),
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                        inContext);
            }

            private void assertParkLadenContainerInWrongTZ(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2633' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <container EQID='TEST0000001'>" +
                        "          <position PPOS='L22B01'/>" +
                        "      </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext);
                // This follow-up request reads the status display for 150. It must report no
                // error, so a park that returns the idle form but leaves an error message still
                // fails.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                final String trail1 = che1.getCheECState().getAttachedChassisId();
                // After parking laden, truck 150 no longer has a trailer. The attached chassis id
                // reads back as an empty string, not null, and the assertion depends on that.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                final ContainerPosition position = container.getContainerPosition();
                final String positionStr = position.getLocSlot();
                // The container's slot must now be the park position. This shows the park moved
                // the container together with the chassis.
                TestCase.assertEquals("L22B01", positionStr);
            }

            private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the first work instruction is dispatched to truck 150. The null third
                // argument is passed as shown.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

                // The dispatch must be seen as a broadcast to 150 that moves it into
                // FORM_TRUCK_EMPTY_TO_ORIGIN.
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
                // The login result is only checked for a non-null reply. No form id or status is
                // asserted.
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid + "'>    <user AVAL='L' PGRM='CHE' LOGN='1111'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        testTemplate.initAndExecute();
    }

    @Test
    public void testEarlyParkChassisWorkFlow() {
        final CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The same reset of the second work instruction as in the other test. It must come
                // before prepareChassis and prepareMove so those steps see the updated
                // instruction.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000002", context);
                // The block type for AF is set before prepareMove, so the move to 331A01.A is
                // planned against that block type.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                prepareTrucks(context);
                assertReceiveJobOn150(context);
                // The empty truck drives to row 303A, matching the origin 303A01.A of the prepared
                // move, so that it reaches FORM_TRUCK_EMPTY_AT_ORIGIN, where Park is sent.
                assertDrive150EmptyToRow(context);
                // Invalid, blank and valid locations are tried in this order. The two rejected
                // parks must leave the assignment INITIAL and the chassis attached, so the valid
                // park starts from an unchanged state.
                assertEarlyParkChassisInvalidLocation(context);
                assertEarlyParkChassisBlankLocation(context);
                assertEarlyParkChassis(context);
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                final String[] eqids = new String[]{"150"};
                for (final String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void assertEarlyParkChassisInvalidLocation(final IEcn4Context inContext) throws Exception {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='crap'/>" +
                        "  </che>" +
                        "</message>";
                // A slot that cannot be resolved is rejected with a message that echoes the given
                // position back.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Invalid position crap for park')]",
                        inContext);
                // A rejected park must leave the truck in FORM_TRUCK_EMPTY_AT_ORIGIN, so the
                // driver can retry.
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                // The chassis must still be attached to 150 after the rejected park.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']",
                        inContext);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
            }

            private void assertEarlyParkChassisBlankLocation(final IEcn4Context inContext) throws Exception {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS=''/>" +
                        "  </che>" +
                        "</message>";
                // An empty PPOS gets its own message, and unlike an invalid one it contains no
                // position text.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Invalid position for park')]",
                        inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']",
                        inContext);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
            }

            private void assertEarlyParkChassis(final IEcn4Context inContext) throws Exception {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='211A01'/>" +
                        "  </che>" +
                        "</message>";
                // A reply to the valid park is only checked for non-null. The outcome is verified
                // by the broadcast and the model state that follow.
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                // A valid early park completes the ITV assignment even though no container was
                // picked. The truck then goes to IDLE.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // The parked chassis is looked up as a container by its natural key. Its slot must
                // be the park position.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                final ContainerPosition position = container.getContainerPosition();
                final String positionStr = position.getLocSlot();
                TestCase.assertEquals("211A01", positionStr);
            }

            // This checks the ITV work assignment of the first work instruction, the only one
            // dispatched. It fails if the instruction or its ITV assignment is missing.
            private void assertITVWorkAssignmentStatus(final WorkAssignmentStatus inWorkAssignmentStatus, final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                final WorkExecution workExecution = workInstruction.getWorkExecution();
                final WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }

            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            }

            private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid + "'>    <user AVAL='L' PGRM='CHE' LOGN='1111'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        testTemplate.initAndExecute();
    }


	@Test
	public void testEarlyParkChassisAlternateParkMessageWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Zeroing the container gkey and pkey on instructions 2 and 3 detaches their
				// containers. Only instruction 1 then carries a container when truck 150 is
				// dispatched.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long)0), context);
				// TEST0000002 and TEST0000003 become chassis so the Park message can name one of
				// them. TEST0000002 is later expected to be the chassis the truck carried in.
				prepareChassis("TEST0000002", context);
				prepareChassis("TEST0000003", context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "303A05.A", context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000003"), "303A07.A", context);
				// Block AF is set to type 3 before the move is prepared, so origin and destination
				// slots resolve against that block layout.
				setYardBlockType("AF", 3, context);
				// Instruction 1 moves TEST0000001 from 303A01.A to 331A01.A. The origin row 303A
				// is where the truck later reports it is driving empty.
				prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assertEarlyParkChassis3(context);
			}

			// Truck 150 must be a TRUCK in both kind and operating mode before login, so it gets
			// truck forms and not those of another equipment kind.
			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};

				for (String eqid : eqids) {
					Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);

					// _cheKind and _cheOperatingMode are set directly as ordinals widened to long.
					// Reordering either enum changes the stored value.
					setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					// The truck reports a chassis attached, which the early park flow needs so it
					// has a chassis to park.
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Parking on FORM_TRUCK_EMPTY_AT_ORIGIN with a container element should land
			// TEST0000003 at the slot the message names. TEST0000002, the chassis the truck
			// brought, should end up at the CITC logical block instead of its earlier 303A05.A
			// slot.
			private void assertEarlyParkChassis3(IEcn4Context inContext) throws Exception {
				// Validate Truck 150
				Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);

				// Validate WIs made ITV after assignment
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

				// Send Park Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='Park'>"
						+ "    <container EQID='TEST0000003'>"
						+ "        <position PPOS='211A01'/>"
						+ "    </container>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);

				// Validate WorkAssignment statuses
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

				// Validate TV has returned to Idle
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				// Validate TEST0000003 container position
				Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				String positionStr = position.getLocSlot();
				assertEquals("211A01", positionStr);

				// Validate TEST0000002 container position
				container = getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				assertNotNull(container);
				position = container.getContainerPosition();
				positionStr = position.getLocSlot();
				assertEquals(XpsLogicalBlockPurpose.CITC.name(), positionStr);
			}

			// This reads instruction 1's ITV assignment. It fails if the instruction or its
			// assignment is missing, or the status differs.
			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
				WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				assertNotNull(workAssignment);
				assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			// Action B sent from FORM_TRUCK_EMPTY_TO_ORIGIN moves the truck to
			// FORM_TRUCK_EMPTY_AT_ORIGIN. The Park step depends on that form.
			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				// Send Empty to Row Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='B'>"
						+ "    <position PPOS='303A'/>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			// Dispatch sends only instruction 1 to truck 150. The null third argument is passed as
			// is, and the truck should then show FORM_TRUCK_EMPTY_TO_ORIGIN.
			private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
				// Dispatch work instruction to truck 150
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(
						CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1),
						null);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			// Login into the UNASSIGNED pool must come before the truck becomes available. Every
			// later message is sent for a logged-in CHE.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
						+ "  <che CHID='" + inEqid + "'>"
						+ "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
						+ "      <pool name='UNASSIGNED'/>"
						+ "    </user>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}
		};
		// initAndExecute builds the cache from TestConfiguration.DEFAULT and then runs execute, so
		// each test starts from that same data set.
		template.initAndExecute();
	}

	@Test
	public void testEarlyParkChassisInWZTZWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// All ten move-kind flags on W21A01 are set to T, so the chassis can be parked at
				// that slot.
				setMoveKindsAllowed("W21A01", "TTTTTTTTTT", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long)0), context);
				prepareChassis("TEST0000002", context);
				setYardBlockType("AF", 3, context);
				// The destination here is M21A01.A. The park slot W21A01 is reached without a
				// container element in the Park message.
				prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.A", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assertEarlyParkChassis(context);
			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};

				for (String eqid : eqids) {
					Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);

					setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Parking without naming a container should park the attached chassis TEST0000002 at
			// W21A01 and complete the ITV assignment. The instruction should not be left
			// dispatched to an ITV.
			private void assertEarlyParkChassis(IEcn4Context inContext) throws Exception {
				// Validate Truck 150
				Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);

				// Validate WIs made ITV after assignment
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

				// Send Park Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='Park'>"
						+ "    <position PPOS='W21A01'/>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);

				// Validate WorkAssignment statuses
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

				// Validate not dispatched to ITV
				WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				// After an early park the instruction leaves the ITV dispatch state and is marked
				// for auto CHE fetch, so other equipment fetches the container.
				assertFalse(workExecution.getEcStateItvDispatch());
				// Validate marked for auto fetch
				assertTrue(workInstruction.isMarkedForAutoCheFetch());

				// Validate parked chassis position
				Container container = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				assertNotNull(container);
				// TEST0000002 was made a chassis but never given a position in this test. Its slot
				// can only come from the Park message.
				assertEquals("W21A01", container.getLocSlot());
			}

			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
				WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				assertNotNull(workAssignment);
				assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				// Send Empty to Row Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='B'>"
						+ "    <position PPOS='303A'/>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
				// Dispatch work instruction to truck 150
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(
						CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1),
						null);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
						+ "  <che CHID='" + inEqid + "'>"
						+ "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
						+ "      <pool name='UNASSIGNED'/>"
						+ "    </user>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}
		};
		template.initAndExecute();
	}


    @Test
	public void testParkChassisInLSTZWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();


                // Zeroing the container keys on the second work instruction detaches it from any
                // container, so only the first work instruction's job is dispatched and checked
                // below.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000002", context);

                //把work转向
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ORIENTATION, Long.valueOf(LocOrientation.EAST.toSerialValue())), context);
                // Move for TEST0000001 from 303A01.A to M21A01.1 under the first work instruction;
                // the truck must exist and be dispatched only after this.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				prepareRMGs(context);
                // The RMG must pick the container before it can place it on truck 150.
                pickLiftJobOnRmgChe720(context);
                assertplaceContainerOn150DontSpecifyChassis(context);
                assertDriveLadenToRow(context);
                // Parking at L21B01 is allowed only after every move kind is enabled there (ten
                // 'T' flags); without this the park in the next step is expected to fail.
                setMoveKindsAllowed("L21B01", "TTTTTTTTTT", context);
                assertParkLadenContainer(context);
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				for (final String eqid : new String[]{"150"}) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// Ordinals are passed as long because the fields are set reflectively by name
					// and the value is stored as a long.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}
			private void prepareRMGs(final IEcn4Context inContext) throws Exception {
				for (final String eqid : new String[]{"720","721"}) {
					final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());

					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing the pow reference and setting pow to 0 leaves the RMG outside any
					// pool before it logs in.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);
					loginRMG(inContext, (liftChe.getShortName()));
					becomeAvailableRMG(inContext, (liftChe.getShortName()));
				}
			}
            //job in list to truck

			private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
                // Accepting the container on RMG 720 moves the RMG to the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void assertplaceContainerOn150DontSpecifyChassis(final IEcn4Context inContext) throws Exception {

				final String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='150' JPOS='FWD'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
                // The RMG returns to idle, while truck 150 is told of the change only by
                // broadcast.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                //It will be FORM_TRUCK_LADEN_TO_DEST
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

			}

            //drive ladened ChassisAttaching container to row
            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='150' action='B'>" +
                                "    <position PPOS='L21A01'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                // The same message is sent again; this time the response only has to carry a
                // parkable attribute on the "to" position.
                assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/position[@type='to']/@parkable", inContext);
            }

			//Park Laden Container From Truck Lane
			private void assertParkLadenContainer(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2633' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
								"  <che CHID='150' action='Park'>" +
								"      <container EQID='TEST0000001'>" +
								"          <position PPOS='L21B01'/>" +
								"      </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
				TestCase.assertNotNull(itvWorkAssignment);
				// The truck's part of the move is completed by the park, but the move stage stays
				// PLANNED because the container has not reached its final destination.
				WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
				TestCase.assertEquals( WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals( WorkExecutionMoveStage.PLANNED, moveStage);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                String locSlot = containerPosition.getLocSlot();
                TestCase.assertEquals("L21B01", locSlot);
                // The orientation set at the start of the test must survive the park.
                TestCase.assertEquals(LocOrientation.EAST.toSerialValue(), containerPosition.getLocOrientation().intValue());
                // After the park, the work instruction is left flagged for a machine to fetch it.
                TestCase.assertTrue(workInstruction.isMarkedForAutoCheFetch());
			}


			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only the first work instruction is dispatched; the second was detached above.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='" + inEqid + "'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};
		// Builds the cache from the default configuration and then runs execute.
		template.initAndExecute();
	}


	@Test
	public void testEarlyParkWhileConfirmTruckLane() {
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				// A blank location leaves the chassis where it is; TEST0000003 is placed at L21A01
				// to block the park slot.
				prepareChassis("TEST0000002","", context);
				prepareChassis("TEST0000003","L21A01", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M21A01.1", _workInstructionKeyHolder1, "303A01.A", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				// All move kinds are allowed at L21A01, so the only thing blocking the park is the
				// chassis occupying the slot.
				setMoveKindsAllowed("L21A01", "TTTTTTTTTT", context);
				assertDrive150EmptyToRow(context);
				//Early park is rejected while chassis TEST0000003 occupies L21A01
				assertEarlyParkChassisFromConfirmTruckLane("Park position L21A01 occupied with equipments : Chassis >TEST0000003< 13043014{0}", context);
				//modify container 0000003 position
				prepareChassis("TEST0000003","L21A02", context);
				// An empty message means the park is expected to succeed now that L21A02 holds
				// TEST0000003 and L21A01 is free.
				assertEarlyParkChassisFromConfirmTruckLane("", context);
			}

			private void prepareChassis(@NotNull final String inEquipmentID,final String inLocation, final IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				// Equipment type 40CZ together with class 'C' must make the unit count as a
				// chassis; the assertion below checks this.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());
				// Blank or null locations skip the position update.
				if(StringUtils.isNotBlank(inLocation)){
					DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), inLocation, inContext);
				}
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				for (final String eqid : new String[]{"150"}) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// A non-blank inErrorMsg means the park must be rejected with that text; a blank one
			// means the park must succeed.
			private void assertEarlyParkChassisFromConfirmTruckLane(final String inErrorMsg,final IEcn4Context inContext) throws Exception {
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// Checked before every attempt, so a rejected park must leave the truck's
				// assignment in INITIAL.
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
				final String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='150' action='Park'>" +
								"    <position PPOS='L21A01'/>" +
								"  </che>" +
								"</message>";
				if(StringUtils.isNotBlank(inErrorMsg)){
					// On rejection the truck stays on the empty-at-origin form.
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
					// The text is inserted between single quotes in the XPath, so it must not
					// contain a single quote.
					assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);
				}else{
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
					// Message type 2609 on the idle truck must report no error after the
					// successful park.
					final String idleMsg =
							"<message type='2609'  MSID='8'>" +
									"  <che CHID='150'/>" +
									"</message>";
					assertMessageRequestResponseXPath(idleMsg, "//displayMsg[contains(.,'No Error')]", inContext);
					assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
					assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
					//Chassis TEST0000002 is parked at L21A01
					TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
					TestCase.assertNotNull(container);
					final ContainerPosition position = container.getContainerPosition();
					final String positionStr = position.getLocSlot();
					TestCase.assertEquals("L21A01", positionStr);
				}
			}

			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus,final IEcn4Context inContext) {
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final com.talbero.ecn4.model.impl.WorkExecution workExecution = workInstruction.getWorkExecution();
				final com.talbero.ecn4.model.impl.WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				TestCase.assertNotNull(workAssignment);
				TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void assertDrive150EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='150' action='B'>" +
								"    <position PPOS='L21A01'/>" +
								"  </che>" +
								"</message>";
				// Arriving at the row moves truck 150 to the empty-at-origin form, where the park
				// is attempted.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='" + inEqid + "'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

		};
		cacheTemplate.initAndExecute();
	}

    @Test
    public void testEarlyParkWhileEmptyToChassisWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Clears the container link of the second work instruction so that TEST0000002 can
                // serve as the truck's chassis without also being that instruction's container.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // The chassis has to exist before the trucks become available, because
                // becomeAvailableTruckEquipmentChassisAttached reports a chassis attached to truck
                // 150.
                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                prepareTrucks(context);

                // The dispatch must come first: the Park message below uses formId
                // FORM_TRUCK_EMPTY_TO_ORIGIN, which only matches the truck's state once it has the
                // job.
                assertReceiveJobOn150(context);
                assertEarlyParkChassisFromEmptyTo(context);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The kind and operating mode are stored as the enum ordinal boxed in a Long,
                    // so reordering CheKind or CheOperatingMode changes the stored value.
                    Ecn4Util.setValue(che, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
                    Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
                    // Login has to come before becoming available, and both run after the kind and
                    // mode are set, so the truck comes online already marked as a truck.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            // Parks the empty truck at 211A01 before it reaches the origin. The ITV assignment
            // should go from INITIAL to COMPLETED, the truck should return to idle, and the
            // chassis it carried should now sit in slot 211A01.
            private void assertEarlyParkChassisFromEmptyTo(IEcn4Context inContext) throws Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                // Checks the status before the Park message, so a COMPLETED status afterwards
                // shows the Park caused it.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL,inContext);

                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "    <position PPOS='211A01'/>" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);

                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                ContainerPosition  position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                // The chassis gets the park position even though the message names no chassis. It
                // is only linked to the truck through
                // becomeAvailableTruckEquipmentChassisAttached.
                TestCase.assertEquals("211A01", positionStr);

            }
            // Looks up the ITV assignment through work instruction 1 on each call instead of
            // keeping a reference, so the status read after a message is the current one.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());

            }

           private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The null third argument is passed to DispatchRequestProcessor.dispatch
                // unchanged. The test only checks that truck 150 then receives the empty-to-origin
                // form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

            }

          // Logs in to pool UNASSIGNED as user 1111. This only asserts that some response came
          // back, not what form it holds.
          private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='"+ inEqid +"'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

    public void testParkLadenConfirmTruckLane() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                prepareChassis("TEST0000002", context);
                // Both the load and the chassis get the same UNIT_COMBO value, which groups them
                // as one unit. The final check that the chassis lands in the container's slot
                // depends on this.
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), context);
                DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), context);
                // The destination M21A01.1 is changed by the driver's messages. The truck is sent
                // to L21A01 and parked at L21B01, so the container ends up away from its planned
                // slot.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);
                prepareTrucks(context);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
                TestCase.assertNotNull(chassis);
                // Before any move, the chassis is expected in the CITC logical block, the location
                // prepareChassis leaves it in.
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

                assertReceiveJobOn150(context);
                prepareRMGs(context);
                // Order matters. The job has to be dispatched to the truck and the RMGs logged in
                // before RMG 720 can pick the lift job and put the container on truck 150.
                pickLiftJobOnRmgChe720(context);
                assertplaceContainerOn150DontSpecifyChassis(context);
                // Allowing all move kinds at L21B01 lets the Park at that slot be accepted. L21B01
                // differs from the planned destination.
                setMoveKindsAllowed("L21B01","TTTTTTTTTT",context);
                assertDriveLadenToRow(context);
                assertParkLadenContainer(context);
            }

            private void assertParkLadenContainer(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2633' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "      <container EQID='TEST0000001'>" +
                    "          <position PPOS='L21B01'/>" +
                    "      </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(itvWorkAssignment);
                WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                TestCase.assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // The move stage is expected back at PLANNED, not completed. Parking away from the
                // planned slot leaves the instruction still to be moved.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition  position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("L21B01", positionStr);
                // The chassis is expected in the same slot as the container
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(chassis);
                TestCase.assertEquals("L21B01", chassis.getLocSlot());
                // After an off-plan park, the instruction should be flagged for a machine to fetch
                // it later.
                TestCase.assertTrue(workInstruction.isMarkedForAutoCheFetch());
            }

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='L21A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
            }

          private void assertplaceContainerOn150DontSpecifyChassis(IEcn4Context inContext) throws Exception {
                // This message has no formId. The RMG puts the container on truck 150 at JPOS FWD
                // with PPOS NO_SLOT and names no chassis, so the chassis has to come from the
                // truck itself.
                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' CHID='150' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // Putting the container down turns truck 150 laden. The broadcast confirms the
                // truck was moved to the laden-to-destination form without any message from it.
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

           private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
               String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                   "  <che CHID='720' action='A'>" +
                   "    <container EQID='TEST0000001'/>" +
                       "  </che>" +
                       "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Both 720 and 721 are set up as RMGs in REQUIRE_HANDLER mode. The _powRef and _pow
            // fields are cleared, so neither lift machine belongs to a point of work.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            // Same as prepareTrucks in the other test. Each anonymous template keeps its own copy,
            // so changing one does not change the other.
            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
                    Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='"+ inEqid +"'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

	/**
	 * Prepares a chassis and two container moves, dispatches a chassis-fetch job to truck 724,
	 * then checks its replies to pulling a bad, a non-trailer, a blank and a specific chassis.
	 */
	@Test
	public void testFetchSpecificChassisWorkFlow() {
		final TestConfiguration configuration = TestConfiguration.DEFAULT;
		CacheTemplate template = new CacheTemplate(configuration) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The container keys of the first work instruction are zeroed on both GKEY and
				// PKEY, so that instruction points at no container before the chassis and the
				// moves are prepared.
				DomainModelTestUtil.update(
						_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context
				);

				DomainModelTestUtil.update(
						_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context
				);


				prepareChassis("TEST0000001", context);

				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, "329A01.A",
						_workInstructionKeyHolder2, "331A01.A", context
				);

				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey3, "329A02.A",
						_workInstructionKeyHolder3, "331A02.A", context
				);

				prepareTrucks(context);

				assertReceiveJobOn724RequiringChassisFetch(context);

				// The four pull replies are checked in this order against the same truck, each
				// continuing from the state left by the one before.
				assert724AcknowledgesPullingBadChassis(context);
				assert724AcknowledgesPullingNonTrailerChassis(context);
				assert724AcknowledgesPullingBlankChassis(context);
				assert724AcknowledgesPullingSpecificChassis(context);

			}

			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only the second work instruction is dispatched; the third move is prepared but
				// not given to truck 724 at this step.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
				// The broadcast must switch truck 724 to the trailer fetch form, which later steps
				// post to by formId.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

		};

		// initAndExecute runs execute against the bootstrap, and any exception thrown there fails
		// the test.
		template.initAndExecute();
	}

	/**
	 * Truck 724 first gets a line operator mismatch when pulling the chassis, and succeeds
	 * once the chassis is turned into a cassette.
	 */
	@Test
	public void testFetchSpecificCasetteWorkFlow() {
		final TestConfiguration configuration = TestConfiguration.DEFAULT;
		CacheTemplate template = new CacheTemplate(configuration) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareChassis("TEST0000001", context);

				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, "329A01.A",
						_workInstructionKeyHolder2, "331A01.A", context
				);

				// This must run before the job is dispatched, so the move's container carries the
				// "asd" line operator when truck 724 pulls chassis TEST0000001 and the mismatch
				// reply is produced.
				setT2LineOperatorToAsd(context);
				prepareTrucks(context);

				assertReceiveJobOn724RequiringChassisFetch(context);
				// Both requests here send the same pull message; only the cassette change in
				// between flips the reply from mismatch to success.
				assert724AcknowledgesPullingSpecificChassisLOPMisMatch(context);
				setChassisToBeCassette(context);
				assert724AcknowledgesPullingSpecificChassisLOPMisMatchSuccess(context);
			}

			private void setChassisToBeCassette(IEcn4Context inContext) {
				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						Container container =
								DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
										ContainerNaturalKey.get("TEST0000001"), inContext
								);
						assert container != null;
						// The chassis's equipment type is written straight into its field, so the
						// change lands without any domain update logic; the same pull request that
						// gave a line operator mismatch must then succeed.
						Ecn4Util.setValue(container, "_qEquipmentType", 'S');
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void setT2LineOperatorToAsd(IEcn4Context inContext) {
				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						Container container =
								DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
										ContainerNaturalKey.get("TEST0000002"), inContext
								);
						assert container != null;
						Ecn4Util.setValue(container, "_lineOperator", "asd");
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

			private void assert724AcknowledgesPullingSpecificChassisLOPMisMatch(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='U'>" +
						"    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);
			}

			private void assert724AcknowledgesPullingSpecificChassisLOPMisMatchSuccess(IEcn4Context inContext)
					throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='U'>" +
						"    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";

				// After a successful pull the truck moves on to the empty-to-origin form rather
				// than staying on the fetch form.
				assertMessageRequestResponseXPath(
						inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext
				);

				// Message type 2609 is sent with the same CHID to read the job back for the truck;
				// the first query checks the move is still planned and the second that it is still
				// for TEST0000002.
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>", "//job[@moveStage='PLANNED']", inContext
				);
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>", "//container[@EQID='TEST0000002']", inContext
				);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);
				// The truck's state must record the pulled chassis as a specific trailer,
				// identified as TEST0000001, while it heads to the row to collect the container.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				CheECState cheECState = che.getCheECState();
				HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
				TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, hasTrailer);
				String attachedChassisId = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000001", attachedChassisId);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Truck 724 pulls a specific chassis; RMG 720's job list, dispatch and lift
	 * must then show that chassis as the container's destination.
	 */
	@Test
	public void testRMGJoblistWithITVHavingSpecificChassis() {
		final TestConfiguration configuration = TestConfiguration.DEFAULT;
		CacheTemplate template = new CacheTemplate(configuration) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareChassis("TEST0000001", context);
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, "329A01.A",
						_workInstructionKeyHolder2, "331A01.A", context
				);
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey3, "329A02.A",
						_workInstructionKeyHolder3, "331A02.A", context
				);
				prepareTrucks(context);
				assertReceiveJobOn724RequiringChassisFetch(context);
				// The chassis must be on truck 724 before the RMGs log in, so that the RMG job
				// list can already show it as the destination.
				pullSpecificChassis(context);

				prepareRMGs(context);
				assertRMGJoblist(context, "720");
				pickLiftJobOnRmgChe720(context);
				pdsliftFromGround(context);
			}

			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
			}

			private void pullSpecificChassis(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						"  <che CHID='724' action='U'>" +
						"    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				// Only a non-null reply is required here; the content of the reply is checked in
				// the cassette test.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				// Both RMGs are set up and made available, though only 720 is used for the job
				// list, dispatch and lift.
				String[] eqids = new String[]{"720", "721"};
				for (String eqid : eqids) {
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
							CheNaturalKey.get(eqid), inContext
					);
					TestCase.assertNotNull(liftChe);
					// The kind and operating mode are stored as long ordinals, so reordering the
					// CheKind or CheOperatingMode enums changes the values written here.
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing the point of work reference and setting it to 0 before login and
					// becoming available leaves the RMG unattached to any point of work.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);
					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

			private void assertRMGJoblist(IEcn4Context inContext, String inCheID) throws Exception {
				final String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				// Asking for the job list from the idle form must move RMG 720 to the job list
				// form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				//Should track chassis
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//job//container[@EQID='TEST0000002']/../position[@type='to'][@CHASSIS='TEST0000001']", inContext
				);

			}

			private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";
				// Choosing the container from the job list must move RMG 720 to the dispatch form,
				// and the job must still point at chassis TEST0000001.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				//Should track chassis
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//job//container[@EQID='TEST0000002']/../position[@type='to'][@CHASSIS='TEST0000001']", inContext
				);
			}

			private void pdsliftFromGround(IEcn4Context inContext) throws Exception {
				final String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='329A01.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// Lifting from the container's yard slot 329A01.A must lead to the lifted form;
				// the "to" position must keep naming chassis TEST0000001 at every stage.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				//Should track chassis
				assertMessageRequestResponseXPath(
						"" +
								"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//job//container[@EQID='TEST0000002']/../position[@type='to'][@CHASSIS='TEST0000001']", inContext
				);
			}

		};

		template.initAndExecute();
	}


    @Test
    public void testFetchSpecificChassisRMGPlacesContainerOnNonSpecificChassis() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Prepare chassis TEST0000001
                prepareChassis("TEST0000001", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3,
                        "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);

                prepareTrucks(context);

                //Dispatch the move to truck 724, which is told to fetch a trailer
                assertReceiveJobOn724RequiringChassisFetch(context);

                //Truck 724 pulls chassis TEST0000001
                pullSpecificChassis(context);

                //Prepare rmgs for rmg workflow
                prepareRMGs(context);

                //Request the job list on RMG 720
                rmgJoblist(context, "720");

                //Pick the job for TEST0000002 on RMG 720
                pickLiftJobOnRmgChe720("TEST0000002", context);

                //Place the container on truck 724 without naming a chassis;
                //the truck should be told to drive laden to its destination
                assertplaceContainerOn724DontSpecifyChassis(context);
            }


            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception
            {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the move for TEST0000002 is dispatched; TEST0000003 is prepared so the yard
                // holds another planned move.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
                        Arrays.asList(_workInstructionKeyHolder2),
                        null);

                // Truck 724 has no chassis yet, so the dispatch must send it to fetch a trailer
                // before anything else.
                assertBroadcastMessageReceived(
                        CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_FETCH_TRAILER"),
                        inContext);

            }

            private void pullSpecificChassis(IEcn4Context inContext) throws Exception
            {
                // PPOS='YARD' with CHASSIS='TEST0000001' reports that 724 picked up that specific
                // chassis, prepared earlier in execute.
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";


                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            // RMGs are prepared after the truck has its job, so the truck dispatch is not affected
            // by the RMG setup.
            private void prepareRMGs(IEcn4Context inContext) throws Exception{
                String[] eqids = {"720", "721"};
                // Each CHE must be logged in before it can be made available, so the order inside
                // this loop matters; both 720 and 721 are converted, but only 720 is driven
                // afterwards.
                for(String eqid : eqids){
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);

                    //Turn the CHE into an RMG that requires a handler
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    // The kind and operating mode are stored as the enum ordinal widened to long,
                    // so reordering CheKind or CheOperatingMode silently changes what these lines
                    // write.
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pool reference and zeroing the pool key takes both RMGs out of
                    // any pool before they log in.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    //Log in
                    loginRMG(inContext, liftChe.getShortName());

                    //Become Available
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            //Requests the job list for the given RMG
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception
            {

                // Type 2724 from FORM_IDLE with an empty joblist element asks for the RMG's job
                // list.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception
            {
                // action='A' on FORM_JOB_LIST picks the job for the named container; this must
                // follow rmgJoblist so 720 is already on the job list form.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertplaceContainerOn724DontSpecifyChassis(IEcn4Context inContext) throws Exception
            {
                // This message carries no formId and its position names truck 724 but no CHASSIS,
                // which is the case under test: the chassis must come from what 724 already
                // pulled.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // After completing the place, RMG 720 is expected to return to its job list form.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);


                // The truck is expected to leave the fetch-trailer flow and be told to drive laden
                // to its destination.
                assertBroadcastMessageReceived(
                        CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                        inContext);

            }

        };
        // initAndExecute sets up the cache for TestConfiguration.DEFAULT and then runs execute
        // above.
        t.initAndExecute();
    }


    @Test
    public void testRMGPlacesContainerOnToTruckStillOnChassisFetchMission() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3,
                        "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);




                prepareTrucks(context);

                // Truck 724 is sent to fetch a chassis but never reports one, so the RMG places
                // the container while that fetch mission is still open.
                assertReceiveJobOn724RequiringChassisFetch(context);

                //Prepare rmgs for rmg workflow
                prepareRMGs(context);

                //Pick a job on RMG 720
                pickLiftJobOnRmgChe720(context);

                placeContainerOn724(context);

                assertDriveLadenToRow(context);

                // With no specific chassis pulled, the truck should end up on a non-specific
                // chassis.
                assertTruckConnectedToNonSpecificChassis(context);

            }

        };
        t.initAndExecute();
    }

    @Test
    public void testRMGPlacesContainerOnToIdleTruck() {
        CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3,
                        "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                // No dispatch happens here, so truck 724 is idle when the RMG places the container
                // on it.
                prepareTrucks(context);

                prepareRMGs(context);

                //Pick a job on RMG 720
                pickLiftJobOnRmgChe720(context);

                placeContainerOn724(context);

                assertDriveLadenToRow(context);

                assertTruckConnectedToNonSpecificChassis(context);

            }

        };
        t.initAndExecute();
    }

    @Test
    public void testRMGPlacesContainerOnSpecificChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //detach work instruction 1 from its container
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are cleared; clearing only one would leave the work
                // instruction still linked to its container through the other.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // TEST0000001 becomes the chassis that truck 724 fetches, and it is the only
                // CHASSIS value the later placements accept.
                prepareChassis("TEST0000001", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);

                // Order matters: the truck must be dispatched and must pull a chassis before the
                // RMGs log in, so that the RMG job list already holds the lift of TEST0000002.
                assertReceiveJobOn724RequiringChassisFetch(context);
                pullNonSpecificChassis(context);
                prepareRMGs(context);

                rmgJoblist(context,"720");
                pickLiftJobOnRmgChe720("TEST0000002", context);

                // The two rejected placements run before the valid one; each leaves truck 724 with
                // a trailer but no chassis id, which is the state the valid placement starts from.
                assertPlaceContainerOn724InvalidChassis(context);
                assertplaceContainerOn724InvalidContainerChassis(context);
                assertplaceContainerOn724ValidChassis(context);

                // The second lift and placement check that once TEST0000001 is attached to 724, it
                // is accepted again as the chassis for a further container.
                pickLiftJobOnRmgChe720("TEST0000003", context);
                assertplaceContainerT3On724ValidChassis(context);
            }

            /**
             * Dispatch TEST0000002 to 724.
             */
            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);

                //broadcast to request a chassis
                assertBroadcastMessageReceived(CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_FETCH_TRAILER"),
                        inContext);
            }

            /**
             * Send a pull from 724.
             */
            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                // The pull names only a yard position and no chassis id, so the truck gets a
                // trailer without a specific chassis being recorded.
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                "  <che CHID='724' action='U'>" +
                                "    <position PPOS='YARD'/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Set RMG 720 and 721 as available.
             *
             */
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Kind and operating mode are written as ordinals widened to long, because
                    // setValue stores these fields as long values.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pow reference and setting the pow to 0 leaves the RMG free of
                    // any pool of work, so it becomes available with nothing assigned.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    // Login must come before becoming available, and both are done for 720 and
                    // 721, although only 720 handles jobs later in the test.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            /**
             * Trigger the job list of the given RMG.
             */
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                // The CHID is spliced into the XML as it stands, so the id passed in must not
                // contain quotes or markup.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Person selects the lift job of the given container on RMG 720.
             */
            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             *  Now person places TEST0000002 on 724 with the invalid chassis 'bad'.
             */
            private void assertPlaceContainerOn724InvalidChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='bad' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // The same placement message is sent twice: the first response must carry the
                // trailer error text, and the second must come back on the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='bad is not a trailer']", inContext);

                //not assigned a second job
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                //truck 724 goes empty to origin
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                // After a rejected chassis the truck still reports HAS_A_TRAILER from the earlier
                // pull, but the attached chassis id stays empty; the rejection must not record
                // "bad" on the truck.
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }


            /**
             *  Now person places TEST0000002 on 724 with the container TEST0000003 as chassis.
             */
            private void assertplaceContainerOn724InvalidContainerChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000003' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // A container id given as chassis is refused in the same way as an unknown id,
                // using the same message pattern of "<id> is not a trailer".
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='TEST0000003 is not a trailer']", inContext);

                //not assigned a second job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                //truck 724 goes empty to origin
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }

            /**
             *  RMG places TEST0000002 on 724 which is carrying TEST0000001.
             */
            private void assertplaceContainerOn724ValidChassis(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // The valid placement returns the RMG to its job list, where TEST0000003 is still
                // waiting to be lifted.
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                //response states now carrying TEST0000001
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                String inputMsg2 =
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>";
                // The 2609 request from 724 must now report CHASSIS='TEST0000001', showing that
                // the chassis named at placement was attached to the truck.
                assertMessageRequestResponseXPath(inputMsg2, "//che[@CHASSIS='TEST0000001']", inContext);

                // The natural key is built again from its string form; this test also requires
                // that the chassis id was written onto the container itself, not only onto the
                // truck.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()),
                        inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("TEST0000001".toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

            /**
             *  RMG places TEST0000003 on 724 which is carrying TEST0000001.
             */
            private void assertplaceContainerT3On724ValidChassis(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000003'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                //response states now carrying TEST0000001
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                String inputMsg2 =
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>";
                // Only the truck's chassis is checked for TEST0000003; the chassis value on that
                // container is not asserted.
                assertMessageRequestResponseXPath(inputMsg2, "//che[@CHASSIS='TEST0000001']", inContext);
            }
        };
        // initAndExecute builds the cache and then runs execute; any exception thrown inside
        // execute ends the test.
        template.initAndExecute();
    }


    /**
     * Same setup as the test above, but the single placement sends CHASSIS as an empty string.
     */
    @Test
    public void testRMGPlacesContainerOnBlankSpecificChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //detach work instruction 1 from its container
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000001", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);

                assertReceiveJobOn724RequiringChassisFetch(context);
                pullNonSpecificChassis(context);
                prepareRMGs(context);

                rmgJoblist(context,"720");
                pickLiftJobOnRmgChe720("TEST0000002", context);

                assertplaceContainerOn724BlankChassis(context);
            }

            /**
             * Dispatch TEST0000002 to 724.
             */
            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);

                //broadcast to request a chassis
                assertBroadcastMessageReceived(CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_FETCH_TRAILER"),
                        inContext);
            }

            /**
             * Send a pull from 724.
             */
            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                "  <che CHID='724' action='U'>" +
                                "    <position PPOS='YARD'/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Set RMG 720 and 721 as available.
             */
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            /**
             * Trigger the job list of the given RMG.
             */
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Person selects the lift job of the given container on RMG 720.
             */
            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             *  Now person places TEST0000002 on 724 with a blank chassis.
             */
            private void assertplaceContainerOn724BlankChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // An empty CHASSIS is accepted: the response text contains "No Error" and the RMG
                // goes back to its job list.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //is carrying a trailer now
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // With a blank chassis the truck becomes laden while keeping its trailer, and its
                // attached chassis id stays empty.
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGRemovesFromSpecificChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis("TEST0000001", context);
                // The container is linked to chassis TEST0000001 before any move is prepared. The
                // test checks that a removal goes to the chassis the container is actually linked
                // to.
                DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000001"), context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);
                assertReceiveJobOn724RequiringChassisFetch(context);
                // The chassis must be fetched before the RMGs take work. Otherwise 724 is still in
                // FORM_TRUCK_FETCH_TRAILER when the crane tries to load it.
                pullNonSpecificChassis(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000002", context);
                // This names the same chassis the container was already linked to in setup. 724
                // pulled a chassis without choosing one, so this placement is what pairs 724 with
                // TEST0000001.
                placeContainerOn724ValidChassis(context);
                // The second pick starts the lift from 724's chassis back into the yard. The
                // container is now on a truck, so 720 must fetch it from there and not from
                // 329A01.A.
                pickLiftJobOnRmgChe720("TEST0000002", context);
                assertSuccessfullyCompletMove(context);
            }

            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // A null chassis key leaves the choice open, so 724 may pull any chassis. Compare
                // testPickChassisSelectedButNotDirectlyInUse, which passes TEST0000001 here.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
            }

            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                // The loop covers both 720 and 721, though only 720 is sent work. Both are
                // prepared so that they are on equal footing as candidates.
                String[] eqids = new String[]{"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The kind and mode fields are set straight into the stored object as long
                    // ordinals, so the enum order matters here. Reordering CheKind or
                    // CheOperatingMode changes what these values mean.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing both pow references leaves each RMG outside any pool before it logs
                    // in and becomes available.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // A new key is built from the string form of _containerNaturalKey2. The
                // inContainerID argument is not used for this lookup, so every call checks
                // TEST0000002.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()), inContext);
                TestCase.assertNotNull(container);
                // Checked before each pick. The link must survive both the first lift and the
                // placement on 724.
                TestCase.assertEquals("TEST0000001".toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
                @NonNls String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn724ValidChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertSuccessfullyCompletMove(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'>" +
                        "      <position PPOS='331A01.A' JPOS='FWD' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // 724 becomes idle only when its last container has been taken off. That depends
                // on the placement at 331A01.A being completed.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);

                // The chassis stays attached to 724 after the container is taken off it. Unloading
                // must not detach the trailer from the truck.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()), inContext);
                TestCase.assertNotNull(container);
                // Once the container is placed at 331A01.A it no longer rides on a chassis. Its
                // CHASSIS field must be cleared to an empty string, not left holding TEST0000001.
                TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPickChassisAlreadyInUse() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //removing containers from wi1
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                prepareChassis("TEST0000001", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);
                prepare725Truck(context);
                receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);
                pullNonSpecificChassis(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000003", context);
                // The container goes onto 724's chassis TEST0000001 before 725 asks for it. This
                // makes the chassis in active use, not merely selected.
                placeContainerOn724ValidChassis(context);
                assertPickBadChassis("725", context);

            }

            private void prepare725Truck(IEcn4Context inContext) {
                @NonNls String[] eqids = new String[]{"725"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Truck 725 is set up through the same kind and mode ordinals as the RMGs. It
                    // is then logged in so that it can send the 2632 trailer-pick message.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn724ValidChassis(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertPickBadChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                // The TRAL attribute carries the chassis that 725 tries to take. It always names
                // TEST0000001, whatever inEqid is.
                @NonNls String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // The expected text must match the reply exactly, including the holding truck id
                // 724. Any change to the wording or spacing of the message breaks this XPath.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='TEST0000001 is not valid it is already being used by 724']", inContext);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPickChassisSelectedButNotDirectlyInUse() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);
                prepare725Truck(context);
                receiveJobOn724RequiringChassisFetch(context);
                pullSpecificChassisOn724(context);
                assertPickBadChassis("725", context);
            }

            private void prepare725Truck(IEcn4Context inContext) {
                @NonNls String[] eqids = new String[]{"725"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void receiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Passing TEST0000001 ties this dispatch to that specific chassis before 724 pulls
                // it.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), ContainerNaturalKey.get("TEST0000001"));
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
            }

            private void pullSpecificChassisOn724(IEcn4Context inContext) throws Exception {
                @NonNls String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "     <position PPOS='YARD' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Checks that 724 owns TEST0000001 before the conflicting pick, so a later failure
            // points to the pick and not to the setup.
            private void assertPickBadChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000001']", inContext);

                @NonNls String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // The chassis is only selected by 724, not yet carried under a container. So the
                // request is answered by returning 725 to trailer selection, with no error message
                // as in testPickChassisAlreadyInUse.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);


                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000001']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
                TestCase.assertNotNull(che1);
                // 725 must end with no trailer state (UNKNOWN) and an empty attached chassis id. A
                // refused pick may not attach the chassis to 725 even partly.
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();

                TestCase.assertEquals(HasTrailer.UNKNOWN, trailer1);
                TestCase.assertEquals("", trail1);
            }

        };
        template.initAndExecute();
    }

	@Test
	public void testPullChassisAlreadySelectedButNotDirectlyInUse(){

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				// Zeroing both container keys on work instructions 1 and 2 detaches them from
				// their containers, so only the move prepared below for work instruction 3 carries
				// a container.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000001", context);
				prepareChassis("TEST0000002", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);

				prepareTrucks(context);
				pullSpecificChassis("724", context);
				// Truck 725 asks for TEST0000001 after truck 724 has already selected it, so this
				// step depends on pullSpecificChassis running first for 724.
				assertPullSameSpecificChassis("725", context);

			}

			// Each che is retyped before loginEquipment runs, so the login takes place with the
			// che already set up as a truck.
			private void prepareTrucks(IEcn4Context inContext) {
				String eqids[] = { "724", "725" };

				for (String  eqid: eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					//Make Che to be a truck
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					// Both kind and operating mode are set to TRUCK; the RDT truck forms used
					// below depend on both, so setting only one would not put the che in truck
					// mode.
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}

			private void assertPullSameSpecificChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
				String step2RequestMessage =
					"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='" + inEqid + "' TRAL='"+ "TEST0000001" +"'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";

				// We want this to give the same TEST0000001 chassis
				assertMessageRequestResponseXPath (step2RequestMessage,
					"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);

				//List Unavailable chassis
				assertMessageRequestResponseXPath(
					"<message type='2609' MSID='8'>" +
					"  <che CHID='724'/>" +
					"</message>", "//che[@CHASSIS='TEST0000001']", inContext);

				// Truck 725 is looked up again after the requests so the assertions below read its
				// state after the rejected pull, not a copy taken earlier.
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
				TestCase.assertNotNull(che1);
				HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
				String trail1       = che1.getCheECState().getAttachedChassisId();

				//725 is unchanged
				TestCase.assertEquals(HasTrailer.UNKNOWN, trailer1);
				// An empty attached chassis id together with HasTrailer.UNKNOWN shows the rejected
				// request from 725 left its state as it was before the request.
				TestCase.assertEquals("", trail1);
			}
		};

		// The anonymous execute body holds the whole scenario; initAndExecute sets up the cache
		// from TestConfiguration.DEFAULT and then runs it, so nothing is tested until this call.
		cacheTemplate.initAndExecute();

	}

	@Test
	public void testPullChassisAlreadyInUse(){

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				createContainer4(context);

				// Only work instruction 3 is detached here; instructions 1 and 2 keep their
				// containers because prepareMove below gives them moves from 303A01.A and
				// 303A02.A.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

				prepareTrucks(context);
				becomeAvailableTruckEquipmentNoChassisAttached("724", context);
				// Truck 725 takes TEST0000003 first, so the RMG can later place a container on
				// that chassis and mark it in use.
				pullSpecificChassisOn725(context, "TEST0000003");

				prepareRMGs(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOn725ValidChassis(context);

				// Truck 724 gets a job that needs a chassis fetched only after 725 is laden on
				// TEST0000003, so the fetch below meets a chassis that is already in use.
				receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);

				// This must run after placeContainerOn725ValidChassis; until then TEST0000003 is
				// only selected by 725, and the "already being used by 725" message would not
				// apply.
				assertPullSameSpecificChassis("724", context);

			}

			private void placeContainerOn725ValidChassis(IEcn4Context inContext) throws Exception {

				String requestMessage =
				"<message type='2630' MSID='8'>" +
				"  <che CHID='720' action='C'>" +
				"    <container EQID='TEST0000001'>" +
				"      <position PPOS='NO_SLOT' CHID='725' CHASSIS='TEST0000003' JPOS='FWD'  />" +
				"    </container>" +
				"  </che>" +
				"</message>";

				// Expecting FORM_JOB_LIST for RMG 720 means the place on 725 with TEST0000003 was
				// accepted, which the later in-use check depends on.
				assertMessageRequestResponseXPath(requestMessage, "/message[@formId='FORM_JOB_LIST']", inContext);

				//Verify that expected broadcast was sent.
				assertBroadcastMessageReceived(CheNaturalKey.get("725"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				//List Unavailable chassis
				requestMessage =
				"<message type='2609'  MSID='8'>" +
				"  <che CHID='725'/>" +
				"</message>";

				// Message type 2609 lists unavailable chassis for the che; TEST0000003 being
				// listed for 725 confirms the chassis is now bound to that truck.
				assertMessageRequestResponseXPath(requestMessage, "//che[@CHASSIS='TEST0000003']", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) {

				String eqids[] = { "724", "725" };

				for (String  eqid: eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					//Make Che to be a truck
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}


			private void assertPullSameSpecificChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {

				String step2RequestMessage =
					"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
					"  <che CHID='" + inEqid + "' action='U'>" +
					"    <position PPOS='YARD' CHASSIS='" + "TEST0000003" + "' />" +
					"  </che>" +
					"</message>";

				//Since TEST0000003 is already being used by truck 725, an error message is expected
				assertMessageRequestResponseXPath(
					step2RequestMessage,
					"//displayMsg[text()='TEST0000003 is not valid it is already being used by 725']",
					inContext);

				//List Unavailable chassis
				assertMessageRequestResponseXPath(
					"<message type='2609' MSID='8'>" +
					"  <che CHID='724'/>" +
					"</message>", "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

			}
		};

		cacheTemplate.initAndExecute();

	}


	@Test
	public void testRMGPickChassisAlreadySelectedButNotDirectlyInuse(){

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				createContainer4(context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

				prepareTrucks(context);
				// Only 725 is retyped and logged in again here; 724 was already handled by
				// prepareTrucks.
				prepare725Truck(context);
				pullSpecificChassisOn725(context, "TEST0000003");

				receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);

                // Select any available chassis (TEST0000004)
				pullSpecificChassis("724", "TEST0000004", context);

				prepareRMGs(context);
				// TEST0000001 is the container of work instruction 1, whose move was prepared from
				// 303A01.A.
				pickLiftJobOnRmgChe720("TEST0000001", context);

				// The place names TEST0000004, which 724 fetched, while 725 holds TEST0000003; the
				// checks below require both trucks to keep their own chassis.
				placeContainerOn725UnavailableChassis(context, "TEST0000001", "TEST0000004");

			}

			private void prepare725Truck(IEcn4Context inContext) {

				String eqids[] = { "725" };

				for (String eqid: eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {

				String eqids[] = { "720", "721" };

                // Log in the needed RMGs and make them available
				for (String eqid : eqids) {
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);

					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					// REQUIRE_HANDLER mode and an empty pow setting (null reference, zero value)
					// are set before login so each RMG logs in and becomes available with these
					// settings.
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

            // Selects chassis
			private void pullSpecificChassis(@NotNull String inEqid, String inChassisID,  IEcn4Context inContext) throws Exception {

				String step1RequestMessage =
				"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
				"  <che CHID='" + inEqid + "' action='U'>" +
				"    <position PPOS='YARD' CHASSIS='" + inChassisID + "' />" +
				"  </che>" +
				"</message>";

				//Chassis pull
				Document outputMessage = sendRequest(step1RequestMessage, inContext);
				// Only a non-null reply is checked here; whether the pull succeeded is verified
				// later through the 2609 chassis lists.
				TestCase.assertNotNull(outputMessage);
			}

			// This is picking a container
			private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {

				//This is request to pick container
				String step2RequestMessage =
				"<message type='2630' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='720' action='A'>" +
				"    <container EQID='" + inContainerID + "'/>" +
				"  </che>" +
				"</message>";

				//Picking container
				Document outputMessage = sendRequest(step2RequestMessage, inContext);
				TestCase.assertNotNull(outputMessage);
			}


			private void placeContainerOn725UnavailableChassis(IEcn4Context inContext, String inContainerID, String inChassisID) throws Exception {

				String requestMessage =
				"<message type='2630' MSID='8'>" +
				"  <che CHID='720' action='C'>" +
				"    <container EQID='" + inContainerID + "'>" +
				"      <position PPOS='NO_SLOT' CHID='725' CHASSIS='" + inChassisID + "' JPOS='FWD'  />" +
				"    </container>" +
				"  </che>" +
				"</message>";

				Document outputMessage = sendRequest(requestMessage, inContext);
				TestCase.assertNotNull(outputMessage);

				//Verify that expected broadcast was sent.
				assertBroadcastMessageReceived(CheNaturalKey.get("725"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				//Verify that truck 725 still has chassis TEST0000003
				requestMessage =
				"<message type='2609'  MSID='8'>" +
				"  <che CHID='725'/>" +
				"</message>";

				// 725 must still show TEST0000003, so the chassis named in the place request does
				// not replace the chassis the truck already holds.
				assertMessageRequestResponseXPath(requestMessage, "//che[@CHASSIS='TEST0000003']", inContext);


				//Truck 724 must keep the different chassis it fetched
				requestMessage =
				"<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>";

				// 724 must keep TEST0000004 even though the RMG named it in the place request for
				// 725.
				assertMessageRequestResponseXPath(requestMessage, "//che[@CHASSIS='TEST0000004']", inContext);

			}
		};

		cacheTemplate.initAndExecute();

	}

    /**
     * RMG Being Login and without picking a lift job pick a cart associated with a truck for placing container.
     * In this case, truck has requested for a pickup. On picking and placing a container on the same chassis
     * must be successful.
     * <p/>
     * Here 724 requires a chassis fetch and TEST0000004 is pulled in to the slot.
     * RMG 720 picks "TEST0000002" and places it on "TEST0000004".
     */
    @Test
    public void testRMGPickChassisSelectedByTruck() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createContainer4(context);

                // The work instruction is detached from any container by zeroing the container
                // gkey before the moves are built, so it cannot be matched to TEST0000001 or
                // TEST0000002 by the later lift steps.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), context);

                // The pkey is zeroed as well as the gkey; leaving either set could still link this
                // work instruction to a container.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), context);

                prepareChassis("TEST0000004", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                prepareTrucks(context);

                // The job must be received before the fetch request below, because the fetch form
                // on 724 only makes sense once 724 has a job that needs a chassis.
                receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);
                // The chassis is named explicitly, so 724 holds TEST0000004 as its assigned
                // chassis before any RMG is logged in.
                pullSpecificChassis("724", "TEST0000004", context);
                // RMGs are logged in only after the truck side is set up, so the lift on 720 sees
                // 724 already holding TEST0000004.
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000002", context);
                placeContainerOn724Chassis(context, "TEST0000002", "TEST0000004");
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                for (String eqid : new String[]{"720", "721"}) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Kind and operating mode are written by reflection as enum ordinals stored in
                    // long fields; reordering either enum changes the stored values.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pow reference and setting pow to 0 leaves each RMG outside any
                    // pool before login.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    // Only an available RMG can take the lift on 720 that follows.
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pullSpecificChassis(@NotNull String inEqid, String inChassisID, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>"
                    + "  <che CHID='" + inEqid + "' action='U'>"
                    + "    <position PPOS='YARD' CHASSIS='" + inChassisID + "' />"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // Action A on the idle form lifts the named container with no prior lift job,
                // which is the case this suite covers.
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                    + "  <che CHID='720' action='A'>"
                    + "    <container EQID='" + inContainerID + "'/>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn724Chassis(IEcn4Context inContext, String inContainerID, String inChassisID) throws Exception {
                // Action C puts the container on truck 724 at the forward position of the given
                // chassis; NO_SLOT means the target is the truck, not a yard slot.
                final String inputMsg = "<message type='2630' MSID='8'>"
                    + "  <che CHID='720' action='C'>"
                    + "    <container EQID='" + inContainerID + "'>"
                    + "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='" + inChassisID + "' JPOS='FWD'  />"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // The truck must move to the laden-to-destination form once it holds the
                // container.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                    inContext);
                // The truck must report TEST0000004 as its chassis after the place, proving the
                // RMG put the container on the chassis the fetch form assigned rather than on some
                // other cart.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                    "//che[@CHASSIS='TEST0000004']", inContext);

            }
        };

        // Runs execute() against a freshly initialised cache built from TestConfiguration.DEFAULT,
        // so each test starts from the same state and steps inside execute() see only what that
        // method set up.
        template.initAndExecute();
    }

    /**
     * RMG Being Login and without picking a lift job, pick a cart associated with a truck on a slot and place it
     * on truck(truck is on slot, logged in but not waiting it just selected the lane). Truck is in transit of
     * other job and so the bombcart must become available.
     * <p/>
     * Here 725 pulls a non specific chassis and 724 requires a chassis fetch of TEST0000004.
     * RMG 720 picks "TEST0000001" and places it on 725 with TEST0000004, after which 724 holds BOMBCART.
     */
    @Test
    public void testRMGPickChassisAlreadySelectedButNotDirectlyInuseExistingBombcart() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createContainer4(context);

                prepareChassis("TEST0000003", context);
                prepareChassis("TEST0000004", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                prepareTrucks(context);

                // 725 is set up and logged in as a truck before the other trucks act on chassis,
                // so it is already in transit when 724 fetches TEST0000004.
                prepare725Truck(context);
                // TRAL='Y' with the UNASSIGNED pool makes 725 pull a chassis without naming one,
                // unlike the named fetch done for 724.
                pullNonSpecificChassisOn725(context);
                receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);
                // 724 is given TEST0000004 but does not use it directly, which is the situation
                // this test examines.
                pullSpecificChassis("724", context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720("TEST0000001", context);
                // Placing on 725 with TEST0000004 takes a chassis already selected by 724.
                placeContainerOn725ValidChassis(context);
            }

            private void pullNonSpecificChassisOn725(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                    + "  <che CHID='725' TRAL='Y'>"
                    + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                    + "      <pool name='UNASSIGNED'/>"
                    + "    </user>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepare725Truck(IEcn4Context inContext) {
                for (String eqid : new String[]{"725"}) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // 725 gets the TRUCK kind and operating mode, again stored as ordinals through
                    // reflection.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                for (String eqid : new String[]{"720", "721"}) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pullSpecificChassis(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>"
                    + "  <che CHID='" + inEqid + "' action='U'>"
                    + "    <position PPOS='YARD' CHASSIS='TEST0000004' />"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                    + "  <che CHID='720' action='A'>"
                    + "    <container EQID='" + inContainerID + "'/>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerOn725ValidChassis(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>"
                    + "  <che CHID='720' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "      <position PPOS='NO_SLOT' CHID='725' CHASSIS='TEST0000004' JPOS='FWD' />"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // 725 must reach the laden form, confirming the place on another truck's chosen
                // chassis was accepted.
                assertBroadcastMessageReceived(CheNaturalKey.get("725"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='725'/></message>",
                    "//che[@CHASSIS='TEST0000004']", inContext);

                // After 725 takes TEST0000004, truck 724 loses the chassis it had fetched and must
                // fall back to BOMBCART; this assert is what shows the displaced truck got a
                // usable cart back.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
                    "//che[@CHASSIS='BOMBCART']", inContext);

            }
        };

        template.initAndExecute();
    }

    @Test
    public void testParkTwoChassisInSameTZ() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Detach the container from the second wi.
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), context);

                //Create TEST0000005, then set it and TEST0000002 up as chassis.
                WorkFlowTestUtil.createNewContainer(context, 9904L, _containerNaturalKey5, "303A02.A");
                prepareChassis("TEST0000002", context);
                prepareChassis("TEST0000005", context);

                //change wi's locOrientation to EAST
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_ORIENTATION, (Object) (long) LocOrientation.EAST.toSerialValue()), context);

                //Prepare the moves of TEST0000001 and TEST0000003.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A04.C", _workInstructionKeyHolder3, "M21A01.1", context);

                // The steps run in order: trucks log in with chassis, get their jobs, then the
                // RMGs come up and lift; lifting before the trucks hold a job would leave no truck
                // to place on.
                prepareTrucks(context);
                assertReceiveJobOn150(context);
                assertReceiveJobOn724(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720(_containerNaturalKey1.toString(), context);
                // The container is placed onto the truck by the RMG without naming a chassis slot;
                // the truck's attached chassis is expected to take it.
                assertplaceContainerOn150DontSpecifyChassis(_containerNaturalKey1.toString(), "150", context);
                pickLiftJobOnRmgChe720(_containerNaturalKey3.toString(), context);
                // Truck 150 drives on only after 720 has lifted the second container, so both
                // trucks are laden at L21A01 before any park.
                assertDriveLadenToRow("150", "L21A01", context);
                assertplaceContainerOn150DontSpecifyChassis(_containerNaturalKey3.toString(), "724", context);
                assertDriveLadenToRow("724", "L21A01", context);
                //Now we got 150 with TEST0000001 and 724 with TEST0000003

                //Set the allowed move kinds of L21B01.
                setMoveKindsAllowed("L21B01", "TTTTTTTFF", context);
                //Park TEST0000001 on 150 to L21B01.
                assertParkLadenContainer("150", "L21B01", _containerNaturalKey1.toString(), "", context);
                //Park TEST0000003 on 724 to L21B01 should fail.
                assertParkLadenContainer("724", "L21B01", _containerNaturalKey3.toString(), "Park position L21B01 occupied with equipments : " +
                        "Container >TEST0000001< 10193971{0}, Chassis >TEST0000002< 14498177{0}", context);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                // Only trucks 150 and 724 are used; each is forced to the TRUCK kind and mode so
                // the truck forms, not lift forms, apply.
                String[] chNamesNow = {"150", "724",};
                for (String eqid : chNamesNow) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid),
                            inContext);
                    TestCase.assertNotNull(che);

                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    // The truck-to-chassis pairing here must match the chassis prepared above.
                    if (eqid.equals("150")) {
                        becomeAvailableTruckEquipmentWithChassisAttached(eqid, "TEST0000002", inContext);
                    }
                    if (eqid.equals("724")) {
                        becomeAvailableTruckEquipmentWithChassisAttached(eqid, "TEST0000005", inContext);
                    }
                }
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] chNamesNow = {"720", "721"};

                for (String eqid : chNamesNow) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid),
                            inContext);
                    TestCase.assertNotNull(liftChe);

                    // Both RMGs run in REQUIRE_HANDLER mode with no point of work, so lifts are
                    // driven only by the messages sent to 720.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }

            }

            // Action A on FORM_IDLE picks the lift job for the given container; a FORM_DISPATCH
            // response shows the job was accepted.
            private void pickLiftJobOnRmgChe720(String inContainerId, IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                                + "  <che CHID='720' action='A'>"
                                + "    <container EQID='" + inContainerId + "'/>"
                                + "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Action C completes the lift onto the named truck at position FWD; the RMG returns to
            // FORM_IDLE and the truck is told to go laden to its destination.
            private void assertplaceContainerOn150DontSpecifyChassis(String inContainer, String inTruckId, IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>"
                                + "  <che CHID='720' action='C'>"
                                + "    <container EQID='" + inContainer + "'>"
                                + "      <position PPOS='NO_SLOT' CHID='" + inTruckId + "' JPOS='FWD'  />"
                                + "    </container>"
                                + "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get(inTruckId), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

            private void assertDriveLadenToRow(String inTruckId,
                                               String inPosition,
                                               @NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                                + "  <che CHID='" + inTruckId + "' action='B'>"
                                + "    <position PPOS='" + inPosition + "'/>"
                                + "  </che></message>";

                // The same message is checked twice: once for the new form and once that the "to"
                // position carries a parkable attribute, which the later park relies on.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/position[@type='to']/@parkable", inContext);
            }

            private void assertParkLadenContainer(String inTruckId,
                                                  String inParkPosition,
                                                  String inContainerId,
                                                  String inErrorMsg,
                                                  @NotNull IEcn4Context inContext) throws Exception {
                // Message type 2633 with action Park asks to park the laden container at the given
                // position.
                String inputMsg =
                        "<message type='2633' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>"
                                + "  <che CHID='" + inTruckId + "' action='Park'>"
                                + "      <container EQID='" + inContainerId + "'>"
                                + "          <position PPOS='" + inParkPosition + "'/>"
                                + "      </container>"
                                + "  </che></message>";

                // A blank inErrorMsg means the park must succeed; any other text means the park is
                // rejected, the truck stays on FORM_TRUCK_LADEN_AT_DEST and a displayMsg contains
                // that text.
                if (StringUtils.isNotBlank(inErrorMsg)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);
                } else {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                    // The follow-up 2609 request always targets truck 724, whichever truck parked;
                    // it checks the queued display message reads No Error after the successful
                    // park.
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                    //Verify wa is COMPLETED and container parked

                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                    TestCase.assertNotNull(itvWorkAssignment);

                    // wa is completed
                    WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                    TestCase.assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                    //move stage is PLANNED
                    WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                    // After the park the move stage is back at PLANNED while the ITV assignment is
                    // COMPLETED, since a parked container still needs another CHE to fetch it.
                    TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
                    // Container is cached and parked
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            _containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);

                    ContainerPosition position = container.getContainerPosition();
                    String positionStr = position.getLocSlot();
                    TestCase.assertEquals(inParkPosition, positionStr);
                    // Work instruction 1 was set to EAST before its move was prepared, so the
                    // parked container must keep that orientation.
                    TestCase.assertEquals(LocOrientation.EAST.toSerialValue(), position.getLocOrientation().intValue());

                    // The parked work instruction must be flagged for an automatic CHE fetch.
                    TestCase.assertTrue(workInstruction.isMarkedForAutoCheFetch());
                }
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                //Send job dispatch request
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder1), null);

                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void assertReceiveJobOn724(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                // Truck 724 gets work instruction 3 so it carries TEST0000003 into the same park
                // position.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
                        Arrays.asList(_workInstructionKeyHolder3), null);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            // Each truck logs in to the UNASSIGNED pool; only a non-null reply is checked.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                                + "  <che CHID='" + inEqid + "'>"
                                + "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        // All the steps above run inside the cache set up by this call, with the DEFAULT test
        // configuration.
        template.initAndExecute();
    }

	/**
	 * Two trucks pull chassis and an RMG places containers on them.
	 */
	@Test
	public void testRMGPickChassisAlreadyInUse() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				// Get context
				final IEcn4Context context = inBootstrap.getContext();

				// Create container
				createContainer4(context);

				// Clear the container gkey and pkey of the third work instruction
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				// The third work instruction keeps no link to a container once both its container
				// gkey and pkey are set to 0, so only the first two work instructions carry
				// containers in this scenario.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				// Create chassis
				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);

				// Prepare move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A",
											 context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A",
											 context);

				// Prepare trucks
				prepareTrucks(context);

				// Order matters from here on. Truck 725 has to hold its chassis before 724 fetches
				// TEST0000004. The RMG can only pick a container after both trucks are ready.
				prepare725Truck(context);

				// TRAL='Y' names no chassis id, so 725 comes on duty pulling a chassis that is not
				// a specific one.
				pullNonSpecificChassisOn725(context);

				receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);

				// Truck 724 fetches chassis TEST0000004 by id. The name "already in use" in the
				// test points at this chassis: it is the one later named for 725 too.
				pullSpecificChassis("724", context);

				prepareRMGs(context);

				// Containers are lifted and placed one at a time in this order. TEST0000002 goes
				// to 724 before TEST0000001 goes to 725, so the second placement names a chassis
				// that is already carrying a container.
				pickLiftJobOnRmgChe720("TEST0000002", context);

				placeContainerOn724ValidChassis(context);

				pickLiftJobOnRmgChe720("TEST0000001", context);

				// This step only passes when the response shows 'No Error', even though
				// TEST0000004 already carries TEST0000002.
				placeContainerOn725ValidChassis(context);
			}

			// Only a non-null response is checked here. The placement's result is not checked; the
			// final placement on 725 holds the real assertion.
			private void placeContainerOn724ValidChassis(IEcn4Context inContext) {
				// RMG 720 places TEST0000002 on truck 724 with chassis TEST0000004
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='C'>" +
								  "    <container EQID='TEST0000002'>" +
								  "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000004' JPOS='FWD' />" +
								  "    </container>" +
								  "  </che>" +
								  "</message>";
				// sendRequest returns the parsed response document, so a null means no reply came
				// back.
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void pullNonSpecificChassisOn725(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='725' TRAL='Y'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void prepareRMGs(final IEcn4Context inContext) throws Exception {
				// Both 720 and 721 are set up the same way, but only 720 is sent jobs later in
				// this scenario.
				for (String eqid : new String[]{"720", "721"}) {
					final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
							CheNaturalKey.get(eqid), inContext);
					assertNotNull(liftChe);
					// Setting the field directly makes this crane an RMG for the test, whatever
					// kind the loaded data gave it. The enum ordinal is stored as a long, so
					// reordering CheKind would change the stored value.
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					// The mode is stored as an ordinal too. Every step the RMG takes later in this
					// scenario runs under this mode.
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing both the point-of-work reference and its key detaches the crane
					// from any point of work before it logs in.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					// The crane must log in before it can become available, and it must be
					// available before it can be given a lift job through FORM_IDLE.
					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

			private void pullSpecificChassis(@NotNull final String inEqid, final IEcn4Context inContext) throws
					Exception {
				// action='U' on FORM_TRUCK_FETCH_TRAILER, with a YARD position and a CHASSIS id,
				// tells the server which chassis the truck has taken.
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								  "  <che CHID='" + inEqid + "' action='U'>" +
								  "    <position PPOS='YARD' CHASSIS='TEST0000004' />" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void pickLiftJobOnRmgChe720(final String inContainerID, final IEcn4Context inContext) throws
					Exception {
				// action='A' on FORM_IDLE picks the lift job for the named container onto crane
				// 720.
				String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='" + inContainerID + "'/>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void placeContainerOn725ValidChassis(final IEcn4Context inContext) throws Exception {
				// RMG 720 places TEST0000001 on truck 725 with chassis TEST0000004; no error is expected
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='C'>" +
								  "    <container EQID='TEST0000001'>" +
								  "      <position PPOS='NO_SLOT' CHID='725' CHASSIS='TEST0000004' JPOS='FWD' />" +
								  "    </container>" +
								  "  </che>" +
								  "</message>";
				// The XPath must match the displayMsg text exactly, so any change in its wording
				// fails this test.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No Error']", inContext);
			}
		};

		// initAndExecute sets up the cache from TestConfiguration.DEFAULT and then runs execute
		// above.
		template.initAndExecute();
	}

	private void pullSpecificChassis(@NotNull final String inEqid, final IEcn4Context inContext) throws
			Exception {
		// This version sends FORM_TRUCK_UNAVAILABLE with a TRAL value that is a container id, not
		// 'Y'.
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						  "  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
						  "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						  "      <pool name='UNASSIGNED'/>" +
						  "    </user>" +
						  "  </che>" +
						  "</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Checks the dispatch of work instruction 1 to truck 724. The push is matched against
	// outputMsgPush and the 2609 poll against outputMsgPing. The two differ only in ack and MSID:
	// the push carries ack='N' and MSID -1, and the ping echoes MSID 8.
	private void assertReceiveJobOn724RequiringChassisFetch(final IEcn4Context inContext) throws Exception {
		final String outputMsgPush = "<message formId='FORM_TRUCK_FETCH_TRAILER' ack='N' MSID='-1'>" +
									 "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' status='Working' locale='en_US' userID='1234'>" +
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
									 "      TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR'" +
									 " PUTJPOS='CTR' DWTS='0'/>" +
									 "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
									 "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
									 "      </job>" +
									 "    </work>" +
									 "    <displayMsg msgID='0'>No Error</displayMsg>" +
									 "  </che>" +
									 "</message>";
		final String outputMsgPing = "<message formId='FORM_TRUCK_FETCH_TRAILER' ack='Y' MSID='8'>" +
									 "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' status='Working' locale='en_US' userID='1234'>" +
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
									 "      TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR'" +
									 " PUTJPOS='CTR' DWTS='0'/>" +
									 "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
									 "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
									 "      </job>" +
									 "    </work>" +
									 "    <displayMsg msgID='0'>No Error</displayMsg>" +
									 "  </che>" +
									 "</message>";
		// The job list holds only work instruction 1, so the form must show TEST0000001 moving
		// from 303A01.A to 331A01.A.
		assertFormAfterDispatch(CheNaturalKey.get("724"),
								Arrays.asList(_workInstructionKeyHolder1),
								outputMsgPush,
								"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
								outputMsgPing,
								inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		// Even while fetching a chassis, the truck's job step is expected to be
		// TO_ROW_TO_COLLECT_CNTR.
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	private void assertReceiveJobOn150RequiringChassisPark(final IEcn4Context inContext) throws Exception {
		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		// The null third argument is passed as the shown code gives it. Dispatching straight to
		// 150 skips the push form comparison, which is why only the broadcast form id is asserted.
		dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

		assertBroadcastMessageReceived(CheNaturalKey.get("150"),
									   StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);
		// Each 2609 poll below checks a single XPath, so any one missing attribute is reported on
		// its own.
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//che[@CHASSIS='BOMBCART']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//container[@EQID='TEST0000001']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//position[@PPOS='AF211']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//position[@PPOS='269C']",
										  inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	private void assertReceiveWheeledJobOn150(final IEcn4Context inContext) throws Exception {
		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

		// A wheeled job is expected to go straight to FORM_TRUCK_EMPTY_TO_ORIGIN, without a
		// trailer form first.
		assertBroadcastMessageReceived(CheNaturalKey.get("150"),
									   StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"),
									   inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	private void assert724AcknowledgesPullingChassis(final IEcn4Context inContext) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						  "  <che CHID='724' action='U'>" +
						  "  </che>" +
						  "</message>";
		// After the truck acknowledges the fetch with action 'U' and no position, it must move on
		// to FORM_TRUCK_EMPTY_TO_ORIGIN.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//che[@CHASSIS='BOMBCART']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//container[@EQID='TEST0000001']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@PPOS='303A01.A']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@AREA_TYPE='YardRow']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@PPOS='331A01.A']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@AREA_TYPE='YardRow']",
										  inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

    // Fetching with an empty CHASSIS is rejected with an "is not a trailer" message. The truck
    // stays on FORM_TRUCK_FETCH_TRAILER, with no trailer and an empty attached chassis id.
    private void assert724AcknowledgesPullingBlankChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='' />" +
                "  </che>" +
                "</message>";

        // This matches with contains() and not an exact text() match, because the id part of the
        // message is empty here.
        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(., 'is not a trailer')]",
                inContext);

        // A 2609 refresh must show the same form again. This proves the rejection did not move the
        // truck's state forward.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);

        // A rejected fetch must leave both the trailer flag and the attached chassis id unset.
        // Checking only the form would miss a partial update.
        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("", attachedChassisId);
    }

    // An unknown chassis id is rejected, and the reply names the given id in front of "is not a
    // trailer". The truck's state must stay unchanged.
    private void assert724AcknowledgesPullingBadChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='bad' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[text()='bad is not a trailer']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);

        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("", attachedChassisId);
    }

    // TEST0000003 is an existing piece of equipment that is still rejected as a trailer. The
    // outcome must match the unknown-id case: same message format, same form, no trailer.
    private void assert724AcknowledgesPullingNonTrailerChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='TEST0000003' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[text()='TEST0000003 is not a trailer']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);

        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("", attachedChassisId);
    }

    // A valid chassis, TEST0000001, moves the truck to FORM_TRUCK_EMPTY_TO_ORIGIN with a planned
    // job for TEST0000002. The truck is marked as having that specific trailer.
    private void assert724AcknowledgesPullingSpecificChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                inContext);

        // Each 2609 request checks one part of the response. The two requests below check the
        // planned job stage and then the container it carries.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//job[@moveStage='PLANNED']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        // After a specific trailer is accepted, the job step is heading to a row to collect a
        // container.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        // HAS_SPECIFIC_TRAILER is expected here, not HAS_A_TRAILER, because a particular chassis
        // id was named.
        assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("TEST0000001", attachedChassisId);
    }

    // Truck 724 arrives at 303A02.A and must reach FORM_TRUCK_EMPTY_AT_ORIGIN with one unit of
    // work. The job moves TEST0000001 from row position 303A01.A to 331A01.A.
    private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"  +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A02.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);

        // The refreshed response reports the chassis as BOMBCART, not the id the truck fetched
        // with.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//che[@CHASSIS='BOMBCART']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);
        // The next four requests check the source position and then the destination position. Both
        // are reported as YardRow areas.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='303A01.A']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardRow']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='331A01.A']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardRow']",
                inContext);

        // Arriving at the row changes the job step from TO_ROW to AT_ROW_TO_COLLECT_CNTR. The
        // container is not yet loaded.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Truck 150 follows the same empty-to-origin flow. Here the positions are yard blocks (AF211
    // as source, 269C as destination), not yard rows.
    private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"  +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='AF211'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='AF211']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardBlock']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='269C']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardBlock']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // The truck pulls the laden chassis itself at the spot, with no crane lift. The truck's
    // CHASSIS becomes TEST0000003 and the container's position becomes the truck, 150, as an ITV
    // area.
    private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='AF211' />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//che[@CHASSIS='TEST0000003']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='150']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='ITV']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='269C']",
                inContext);
        // The destination 269C is now reported as YardRowWheeled, the area type used for a chassis
        // that is parked with its load.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardRowWheeled']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        // After the pull, the truck is heading to drop the container. This is the same job step a
        // crane load onto the truck leads to.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Crane 720 accepts the lift job for TEST0000001 from its job list, which opens the dispatch
    // form.
    private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);
    }

    // Crane 720 completes the lift onto truck 724 at the FWD slot. The crane returns to its job
    // list, and the truck is told about the change by a broadcast, not by its own request.
    private void placeContainerOn724(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />" +
                "    </container>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        //Assert on the truck that is driving the load
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("724");
        // The variable name says idle, but the state checked here is FORM_TRUCK_LADEN_TO_DEST. The
        // broadcast must send the truck to laden-to-destination.
        StateId formTruckIdleId = StateId.find("FORM_TRUCK_LADEN_TO_DEST");
        assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                inContext);
        // The container's position is now the truck id, 724. This shows the load is on the truck.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='724']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Truck 724 arrives at 331A while laden. The container stays on the truck, at position 724,
    // until a crane takes it off.
    private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='724']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Truck 150 arrives laden at the wheeled row 269C. The container stays at position 150 until
    // the chassis is parked.
    private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='269C'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='150']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // This check expects HAS_A_TRAILER, a trailer with no named chassis, not HAS_SPECIFIC_TRAILER.
    // It reads the state through getECState().
    private void assertTruckConnectedToNonSpecificChassis(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(HasTrailer.HAS_A_TRAILER, che.getECState().getHasTrailerEnum());
    }

    // Parking the laden chassis at 269C01 finishes the job. The truck goes idle and its attached
    // chassis id is cleared, because the chassis stays with the container.
    private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='150' action='Park'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='269C01'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_IDLE']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        CheECState cheECState = che.getCheECState();
        String chassisID = cheECState.getAttachedChassisId();
        assertEquals("", chassisID);

    }

    // Crane 721 accepts the job to take TEST0000001 off the truck. The refreshed response must
    // give the container's source position as truck 724.
    private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
        		"</message>",
                "//position[@PPOS='724']",
                inContext);
    }

    // Crane 721 puts the container at 331A01.A in the CTR slot. A broadcast sends truck 724 to
    // idle, and the truck still reports BOMBCART as its chassis.
    private void placeContainerInYardOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg =
        		"<message type='2630' MSID='8'>" +
        		"  <che CHID='721' action='C'>" +
        		"    <container EQID='TEST0000001'>" +
        		"      <position PPOS='331A01.A' JPOS='CTR' />" +
        		"    </container>" +
        		"  </che>" +
        		"</message>";


        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        //Assert on the truck that is driving the load
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("724");
        // The expected broadcast comes before the explicit 2609 check. The truck must have been
        // pushed into idle, not only have idle returned when asked.
        StateId formTruckIdleId = StateId.find("FORM_TRUCK_IDLE");
        assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);
        assertMessageRequestResponseXPath(
        		"<message type='2609' MSID='8'>" +
        		"  <che CHID='724'/>" +
        		"</message>",
                "/message[@formId='FORM_TRUCK_IDLE']",
                inContext);
        assertMessageRequestResponseXPath(
        		"<message type='2609' MSID='8'>" +
        		"  <che CHID='724'/>" +
        		"</message>",
                "//che[@CHASSIS='BOMBCART']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(che);
        // The job step must be IDLE after the crane takes the container, which confirms the
        // truck's job is closed.
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }


    private void assertReceiveAnotherJobOn724NotRequiringChassisFetch( IEcn4Context inContext ) throws Exception
    {
        String outputMsgPush = "" +
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-4'>" +
                "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' location='331A01.A' locale='en_US' userID='1234'>" +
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
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR'  PUTJPOS='CTR' DWTS='0' />" +
                "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
                "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        String outputMsgPing = "" +
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' " +
                " location='331A01.A' locale='en_US' userID='1234'>" +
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
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Dispatches work instruction 2 to truck 724 and checks both the pushed form and the reply
        // to a 2609 ping. The two expected messages differ only in ack and MSID, so the pushed
        // form and the ping reply must carry the same job.
        assertFormAfterDispatch( CheNaturalKey.get( "724" ),
                Arrays.asList( new IKeyHolder[]{ _workInstructionKeyHolder2 } ),
                outputMsgPush,
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                outputMsgPing, inContext );

        // After dispatch the truck must be heading to the row to collect the container (303A02.A
        // in the expected form), so no chassis fetch step comes in between.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "724" ), inContext );
        assertNotNull( che );
        // The job step state is read from the CHE after dispatch, so this check depends on the
        // dispatch above having already moved the truck on.
        assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum() );
    }

    private void createContainer4( IEcn4Context inContext )
    {
        // The position, container, work execution and work instruction all share gkey 9991, and
        // the container and work instruction point back to it, so that gkey must not clash with
        // any other test data.
        DomainModelTestUtil.createNewContainerPosition( inContext, 9991L,
                Collections.singletonMap( ContainerPositionBizMetafield.LOC_SLOT, "303A04.A" ) );

        Map<MetafieldId, Object> containerValues = new HashMap<>();
        containerValues.put( ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004" );
        containerValues.put( ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9991L );
        DomainModelTestUtil.createNewContainer( inContext, 9991L, containerValues );

        DomainModelTestUtil.createNewWorkExecution( inContext,  9991L );

        Map<MetafieldId, Object> workInstructionValues = new HashMap<>();
        workInstructionValues.put( WorkInstructionBizMetafield.CONTAINER_GKEY, 9991L );
        workInstructionValues.put( WorkInstructionBizMetafield.CONTAINER_PKEY, 9991L );
        // Sequence 4 and move number 1 belong to TEST0000004 at slot 303A04.A.
        workInstructionValues.put( WorkInstructionBizMetafield.SEQUENCE, 4L );
        workInstructionValues.put( WorkInstructionBizMetafield.MOVE_NUMBER, 1D );
        DomainModelTestUtil.createNewWorkInstruction( inContext,  9991L, workInstructionValues );
    }

    private void receiveJobOn724RequiringChassisFetch( IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext ) throws Exception
    {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor( inContext );
        // A null third argument is passed to dispatch, so this only checks that truck 724 gets the
        // FORM_TRUCK_FETCH_TRAILER form. That requires the truck to hold no usable chassis for
        // this work instruction.
        dispatchRequestProcessor.dispatch(
                CheNaturalKey.get( "724" ),
                Arrays.asList( new IKeyHolder[]{ inWorkInstructionKeyHolder } ),
                null );

        assertBroadcastMessageReceived( CheNaturalKey.get( "724" ), StateId.get( "FORM_TRUCK_FETCH_TRAILER" ), inContext );
    }

    private void prepareTrucks( IEcn4Context inContext )
    {
        String[] eqids = new String[]{ "724"  };
        for ( String eqid : eqids )
        {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );
            assertNotNull( che );

            // Set the type of truck
            Ecn4Util.setValue( che, "_cheKind", Long.valueOf( CheKind.TRUCK.ordinal() ) );
            Ecn4Util.setValue( che, "_cheOperatingMode", Long.valueOf( CheOperatingMode.TRUCK.ordinal() ) );

            loginEquipment( eqid, inContext );

            // The truck reports available with TRAL='N', meaning no chassis, so any job that needs
            // a chassis should first send the truck to fetch one.
            becomeAvailableTruckEquipmentNoChassisAttached( eqid, inContext );
        }
    }

    private void prepare725Truck( IEcn4Context inContext )
    {
        String[] eqids = new String[]{ "725"  };
        for ( String eqid : eqids )
        {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );
            assertNotNull( che );

            // Set the type of truck
            Ecn4Util.setValue( che, "_cheKind", Long.valueOf( CheKind.TRUCK.ordinal() ) );
            Ecn4Util.setValue( che, "_cheOperatingMode", Long.valueOf( CheOperatingMode.TRUCK.ordinal() ) );

            // Logs in but sends no availability message, so truck 725 stays logged in and
            // unavailable until pullSpecificChassisOn725 or another availability call reports it
            // available.
            loginEquipment( eqid, inContext );
        }
    }

    private void pullSpecificChassisOn725( IEcn4Context inContext, String inChassisId ) throws Exception
    {
        // TRAL carries the chassis id as given, so the caller picks which chassis truck 725
        // reports as pulled; the form is the truck unavailability form with AVAL='A'.
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='725' TRAL='" + inChassisId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    private void prepareRMGs( IEcn4Context inContext ) throws Exception
    {
        // Setup the RMGs without any drivers/handlers identified yet
        String[] eqids = new String[]{ "720", "721" };
        for ( String eqid : eqids )
        {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );
            assertNotNull( liftChe );

            // Set the type of RMG
            Ecn4Util.setValue( liftChe, "_cheKind", Long.valueOf( CheKind.RMG.ordinal() ) );
            Ecn4Util.setValue( liftChe, "_cheOperatingMode", Long.valueOf( CheOperatingMode.REQUIRE_HANDLER.ordinal() ) );
            Ecn4Util.setValue( liftChe, "_powRef", null );
            Ecn4Util.setValue( liftChe, "_pow", Long.valueOf(0) );

            // Order matters for each RMG: it must be logged in before it can report available, and
            // available before it is asked for a job list.
            loginRMG( inContext, liftChe.getShortName() );

            becomeAvailableRMG( inContext, liftChe.getShortName() );

            joblistRMG( inContext, liftChe.getShortName() );
        }

    }

    private void loginRMG( IEcn4Context inContext, String inCheId )
    {
        loginEquipment( inCheId, inContext );
    }

    private void becomeAvailableRMG( IEcn4Context inContext, String inCheId )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    private void loginEquipment( @NotNull String inEqid, IEcn4Context inContext )
    {
        // AVAL='L' is the login step, while the availability messages send AVAL='A'. Every CHE
        // helper here uses the same user 1234 and pool UNASSIGNED.
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    /**
     * Puts the truck into available state when no chassis attached.
     */
    private void becomeAvailableTruckEquipmentNoChassisAttached( @NotNull String inEqid, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    /**
     * Puts the truck into available state with chassis CHASSIS_2 attached.
     */
    private void becomeAvailableTruckEquipmentChassisAttached( @NotNull String inEqid, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='" + CHASSIS_2 + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    /**
     * Puts the truck into available state when non specific chassis attached.
     */
    private void becomeAvailableTruckEquipmentNonSpecificChassisAttached( @NotNull String inEqid, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }


    private void joblistRMG( IEcn4Context inContext, String inCheID )  throws Exception
    {
        // Request the job list and assert the response form
        String inputMsg = "" +
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        // The RMG must answer the job list request with FORM_JOB_LIST, which shows it was logged
        // in and made available first.
        assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext );

    }

    private void prepareChassis( @NotNull String inEquipmentID, IEcn4Context inContext )
    {
        // Turn the given container into a chassis
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( inEquipmentID ), inContext );
        assertNotNull( container );
        // A container counts as a chassis only once both its equipment type and its Q equipment
        // type are changed, and isChassis is checked after both updates. The container must
        // already exist under this equipment id.
        DomainModelTestUtil.update( container,
                Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ" ), inContext );
        DomainModelTestUtil.update( container,
                Collections.singletonMap( ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C' ), inContext );
        assertTrue( container.isChassis() );
    }

    /**
     * Puts the truck into available state with chassis attached.
     */
    private void becomeAvailableTruckEquipmentWithChassisAttached( @NotNull String inEqid, @NotNull String inChassisId, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='" + inChassisId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }
}
