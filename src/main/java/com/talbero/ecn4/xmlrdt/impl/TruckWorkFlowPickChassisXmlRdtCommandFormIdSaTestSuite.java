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
}
