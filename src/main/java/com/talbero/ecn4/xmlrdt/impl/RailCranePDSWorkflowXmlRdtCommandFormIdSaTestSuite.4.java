package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = "xmlrdt")
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


  private final ContainerNaturalKey        _containerNaturalKey1     = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey        _containerNaturalKey2     = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey        _containerNaturalKey3     = ContainerNaturalKey.get("TEST0000003");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


  @Test
  public void testRailPDSLoadFromWheeledSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The shared parameter ECPRM1 is set to 1 before any equipment is prepared. The dispatch
        // and message steps below rely on this value.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
        createRailCar(context);
        prepareRMGs(context);
        // Work instruction 2 is cut off from any container by zeroing both the gkey and the pkey.
        // This leaves work instruction 1 as the only job that dispatch can offer to truck 150.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        // Container 2 is turned into the chassis the truck tows. It must exist before
        // prepareTrucks attaches it to 150 through the TRAL attribute.
        prepareChassis(_containerNaturalKey2.toString(), context);
        prepareGeodeticDataWithCartesianPoints(context);
        // Both yard blocks are given type 3 by the same call.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("L21", 3, context);
        final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        listener.attach();
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        // The RMG starts at slot 203A. DSPT event 9 checks this value as its location slot.
        DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        assertNotNull(truck);
        CheECState ecStateTruck = truck.getCheECState();
        // The truck starts at 211A. TYCO event 3 checks this value as its location slot.
        DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);
        // Work instructions are prepared before the truck logs in and becomes available. The first
        // dispatch to 150 expects to find work instruction 1 waiting.
        prepareWorkInstructions(context);
        prepareTrucks(context);
        //Truck  150
        assertReceiveJobOn150RequiringChassisPark(context);
        assert150AcknowledgesParkingChassis(context);
        assertDrive150EmptyToRow(context);
        assert150PullLadenChassisFromSpot(context);
        assert150DriveLadenChassis(context);
        assert150ParkLadenChassisAtWheeledSpot(context);
        //Truck  150 and RMG 720
        assertPDSLiftAndDivorceChassis(context);
        assertPDSDropToRail(context);
        // Events arrive asynchronously through the listener, so the count is polled rather than
        // read once. The two numbers are handed to waitForEvent as they stand, and the assertion
        // below fails if the count is never reached.
        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            ArrayList<EcEvent> events = listener.getEcEvents();
            // Exactly 11 events are expected: eight from truck 150 (LGON through CMPL) and three
            // from RMG 720 (DSPT, LIFT, DROP). Any new or dropped event in the workflow changes
            // this count, and the check then fails only after the wait gives up.
            return events.size() == 11;
          }
        }, 100, 1000);
        assertTrue("EcEventsSize", eventsSet);
        // The listener is detached before the events are read, so the indexed checks below see a
        // fixed list.
        listener.detach();
        ArrayList<EcEvent> events = listener.getEcEvents();

        EcEvent event1 = events.get(0);
        assertEquals("150", event1.getCheName());
        assertEquals("LGON", event1.getTypeDescription());

        EcEvent event2 = events.get(1);
        assertEquals("150", event2.getCheName());
        assertEquals("AVAL", event2.getTypeDescription());

        EcEvent event3 = events.get(2);
        assertEquals("150", event3.getCheName());
        assertEquals("TYCO", event3.getTypeDescription());
        assertEquals("211A", event3.getLocSlot());
        assertEquals("289A02.A", event3.getUnladenLocSlot());

        EcEvent event4 = events.get(3);
        assertEquals("150", event4.getCheName());
        assertEquals("AYCO", event4.getTypeDescription());

        EcEvent event5 = events.get(4);
        assertEquals("150", event5.getCheName());
        assertEquals("TRDR", event5.getTypeDescription());

        EcEvent event6 = events.get(5);
        assertEquals("150", event6.getCheName());
        assertEquals("ARDR", event6.getTypeDescription());

        EcEvent event7 = events.get(6);
        assertEquals("150", event7.getCheName());
        assertEquals("IDLE", event7.getTypeDescription());

        EcEvent event8 = events.get(7);
        assertEquals("150", event8.getCheName());
        assertEquals("CMPL", event8.getTypeDescription());
        assertEquals("R0173", event8.getLocSlot());
        assertEquals("289A02.A", event8.getLadenLocSlot());

        EcEvent event9 = events.get(8);
        assertEquals("DSPT", event9.getTypeDescription());
        assertEquals("720", event9.getCheName());
        assertEquals("203A", event9.getLocSlot());
        assertEquals("R0173", event9.getUnladenLocSlot());

        EcEvent event10 = events.get(9);
        assertEquals("LIFT", event10.getTypeDescription());
        assertEquals("720", event10.getCheName());

        EcEvent event11 = events.get(10);
        assertEquals("DROP", event11.getTypeDescription());
        assertEquals("720", event11.getCheName());
        assertEquals("R0173", event11.getLadenLocSlot());
      }

      // Gives inEquipmentID chassis type 40CZ with qualifier 'C' and places it at 289A02.A.
      // Container 1 is mounted on it, and both test containers get line operator MSK.
      private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext) {
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        // This checks that the type and qualifier updates really make the unit a chassis, before
        // the later steps depend on it.
        assertTrue(chassis.isChassis());
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID),
                                   inContext);
        for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
          DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),
                                     inContext);
        }
      }

      // Each listed CHE is forced to the RMG kind and the REQUIRE_HANDLER mode by writing enum
      // ordinals straight into its fields. The POW reference is cleared before login and
      // availability.
      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(liftChe);
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      // Container 1 gets type 4200, is mounted on chassis 3 and placed at 289A02.A, and is given a
      // rail load work instruction to MYCAR1.AB1 with location type 'R'.
      private void prepareWorkInstructions(final IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
        // This replaces the chassis set in prepareChassis. assertPDSLiftAndDivorceChassis expects
        // chassis 3 to be on the container before the lift.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()),
                                   inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                                                                              inContext);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),
                                   inContext);
        // The position is set a second time after the work instruction updates, so the container
        // still sits at 289A02.A when dispatch runs.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
      }

      // Each listed CHE is forced to the TRUCK kind and mode, then logged in and made available
      // with chassis 2 attached.
      private void prepareTrucks(final IEcn4Context inContext) {
        String[] eqids = {"150"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
        }
      }

      private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='" + inEqid + "'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      // Sending FORM_TRUCK_UNAVAILABLE with AVAL='A' turns the truck available. TRAL names the
      // chassis it is towing.
      private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='" + inCheId + "'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      // The truck has a chassis attached, so the first job form is PARK_TRAILER and not a direct
      // pickup. The step status is already TO_ROW_TO_COLLECT_CNTR at this point.
      private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
        assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1),
                                     "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                          "  <che CHID='150' action='Park'>" +
                          "    <position PPOS='292A02'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        // Parking the trailer does not advance the job step. The truck is still heading to the row
        // to collect the container.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                          "  <che CHID='150' action='B'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='130.0' Longitude='130.1' Height='440' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        String yardPos = ecState.getLastYardPosition();
        // The geodetic report of 130.0 and 130.1 resolves to yard position 289A. In PDS
        // coordinates that is (81.1, 91.1), and the height of 440 is carried through as Z.
        assertEquals("289A", yardPos);
        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        assertNotNull(yardPoint);
        assertEquals(81.1, yardPoint.getX());
        assertEquals(91.1, yardPoint.getY());
        assertEquals(440.0, yardPoint.getZ());
      }

      private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                          "  <che CHID='150' action='Pull' >" +
                          "    <container EQID='TEST0000001'>" +
                          "    </container>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                          "  <che CHID='150' action='B' >" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='100.0' Longitude='199.0' Height='440' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        String yardPos = cheECState.getLastYardPosition();
        // The position and coordinates match the previous step even though the geodetic input
        // differs. So the location is expected to stay at 289A on the way out with the laden
        // chassis.
        assertEquals("289A", yardPos);
        Point3D yardPoint = cheECState.getCheLocPDSCoordinates();
        assertNotNull(yardPoint);
        assertEquals(81.1, yardPoint.getX());
        assertEquals(91.1, yardPoint.getY());
        assertEquals(440.0, yardPoint.getZ());
      }

      private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                          "  <che CHID='150' action='Park'>" +
                          "    <container EQID='TEST0000001'>" +
                          "      <position PPOS='R0173'/>" +
                          "    </container>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']",
                                          inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
        String chassisID = cheECState.getAttachedChassisId();
        // Once the laden chassis is parked, the truck is expected to have no chassis attached; the
        // ID reads as an empty string.
        assertEquals("", chassisID);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
                                                                              inContext);
        assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        assertNotNull(we);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
        Container container = wi.getContainer();
        assertNotNull(container);
        ContainerPosition position = container.getPosition();
        // The container now sits at the wheeled spot R0173, where the RMG will lift it from.
        assertEquals("R0173", position.getLocSlot());
      }

      private void assertPDSLiftAndDivorceChassis(IEcn4Context inContext) throws Exception {
        final Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(containerBefore);
        // Before the lift, the container must still be on chassis 3, so that the divorce below can
        // be observed.
        assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
        final String inputMsgJobList = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                          "  <che CHID='720'>" +
                                          "    <joblist/>" +
                                          "  </che>" +
                                          "</message>";

        // The job list is requested first so that the container can be picked from FORM_JOB_LIST
        // in the next message.
        final Document outputMessage = RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite.this.sendRequest(inputMsgJobList, inContext);
        assertNotNull(outputMessage);
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='" + _containerNaturalKey1.toString() + "'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='131.0' Longitude='131.1' Height='440' Heading='240.0'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        final Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(containerAfter);
        // Lifting the container off the chassis divorces it, so the chassis field becomes empty.
        assertEquals("", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
      }

      private void assertPDSDropToRail(IEcn4Context inContext) throws Exception {
        String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                           "  <che CHID='720' action='D'>" +
                           "    <position PPOS='' JPOS='CTR'>" +
                           "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='440' Heading='240.0'/>" +
                           "    </position>" +
                           "  </che>" +
                           "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                           _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        // The truck both fetches and carries the container, and the RMG puts it. This is the
        // handoff that the PDS load is expected to record.
        assertEquals("150", workExecution.getFetchCheName());
        assertEquals("150", workExecution.getCarryCheName());
        assertEquals("720", workExecution.getPutCheName());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        ContainerPosition cntrPos = container.getContainerPosition();
        char locType = cntrPos.getLocType();
        assertEquals('R', locType);
        String yardPos = cntrPos.getLocSlot();
        assertEquals("MYCAR1.AB1", yardPos);
        Point3D yardPoint = cntrPos.getLocPdsCoordinates();
        assertNotNull(yardPoint);
        // After the drop, the container's PDS coordinates are expected at (11.1, 22.1, 440.0) on
        // rail slot MYCAR1.AB1.
        assertEquals(11.1, yardPoint.getX());
        assertEquals(22.1, yardPoint.getY());
        assertEquals(440.0, yardPoint.getZ());
      }
    };
    // initAndExecute runs the execute body shown above.
    template.initAndExecute();
  }
}
