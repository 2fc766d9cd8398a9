package com.talbero.ecn4.xmlrdt.impl;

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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "xmlrdt" })
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testGeodeticOutboundFilterFromRailTzBlock() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The shared parameter must be set before the visits and equipment are created, so
                // that everything built afterwards sees this value for the rail-load setting.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(),
                              "1");
                createRailCarIbObVisits(context);
                prepareRMGs(context);
                // Clearing both container keys leaves the second work instruction with no
                // container, so dispatch for truck 150 can only offer the first instruction.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // The second container is turned into a chassis before the trucks log in, because
                // truck 150 reports it as its attached trailer when it becomes available.
                prepareChassis(_containerNaturalKey2.toString(), context);
                prepareGeodeticData(context);
                prepareGeometryDataWithCartesianPoints(context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("L21", 3, context);

                // The listener must be attached before any work instruction or truck change, so
                // that the events those changes raise reach the event pipeline under test.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();


                final Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(rmg);

                final CheECState ecState = rmg.getCheECState();
                // The seeded last positions give the lift and the truck a known starting point for
                // the position queries made later.
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);

                final Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(truck);

                final CheECState ecStateTruck = truck.getCheECState();
                DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);


                prepareWorkInstructions(context);
                prepareTrucks(context);



                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150DriveLadenChassis(context);
                assert150ParkLadenChassisAtWheeledSpot(context);
                // The steps run in a fixed order. Each one sends the form that the previous step's
                // response returned, and checks the job step state that step left behind.
                // Reordering or dropping a step makes every later request arrive on the wrong
                // form.
                assertPDSLiftAndDivorceChassis(context);
                assertPDSDropToRail(context);
            }

            private void prepareChassis(@NotNull final String inEquipmentID, final IEcn4Context inContext) {
                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // The chassis check below depends on both the equipment type and the qualifier
                // just written. It fails if either update is skipped.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());
                // The chassis is placed in a yard slot here. Later steps take it out of that slot
                // when the truck picks it up as its trailer.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // This assigns the chassis to the first container. prepareWorkInstructions later
                // reassigns it to the third key, and assertPDSLiftAndDivorceChassis expects the
                // third key.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                // Both the first container and the chassis get the same line operator, so neither
                // is filtered out by operator.
                for(ContainerNaturalKey key : Arrays.asList( _containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            // Each lift must log in before it becomes available. The availability form is only
            // sent for equipment that already has a session.
            private void prepareRMGs(final IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The kind and mode are written straight into fields by name, so renaming
                    // those fields breaks this setup without a compile error. Ordinals are widened
                    // to long because the fields hold long values.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pool reference and setting the pool key to zero leaves the lift
                    // unpooled, matching the UNASSIGNED pool in the login message.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void prepareWorkInstructions(final IEcn4Context inContext) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);

                // The container starts at the wheeled spot that truck 150 later drives to empty
                // and parks at again.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);

                // The first container must already be planned before its work instruction is
                // prepared on top of that plan.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                // Location type 'R' and the RLOD move kind make this a rail load. The final step
                // checks for 'R' and the same car slot.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
            }



            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = new String[]{"150"};
                for (String eqid : eqids)
                {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull( che);
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment( eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            // Every login sends the same user and pool. Only the equipment id changes.
            private void loginEquipment( @NotNull final String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document  outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void loginRMG(final IEcn4Context inContext, final String inCheId) {
                loginEquipment( inCheId, inContext);
            }

            // The TRAL attribute reports the second container as the attached chassis. This is why
            // the first job asks the truck to park that trailer before it collects the laden
            // chassis.
            private void becomeAvailableTruckEquipmentChassisAttached( @NotNull final String inEqid, final IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'" +
                        " TRAL='" + _containerNaturalKey2.toString() + '\'' +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document  outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document  outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Dispatch with only the first instruction must open the park-trailer form. The truck
            // is already heading to the row to collect, even before it has parked its own chassis.
            private void assertReceiveJobOn150RequiringChassisPark(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath( CheNaturalKey.get("150"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150"), inContext);
                TestCase.assertNotNull( che);
                TestCase.assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Parking the attached chassis moves the form on, but the job step stays at going to
            // the row to collect.
            private void assert150AcknowledgesParkingChassis(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='292A02'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                // The type 2609 requests query the truck's from and to positions after each
                // transition. They are sent for their checks, not to move the truck.
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Arriving with JPOS CTR at the container's spot moves the job step to at-row, and
            // records that spot as the last yard position.
            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='R0173' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                String yardPos = ecState.getLastYardPosition();
                TestCase.assertEquals("R0173", yardPos);
            }

            private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // After the pull, the laden chassis is on the truck, so the position query reports
                // the truck's own id as the position.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='150']", inContext);
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // NO_SLOT is sent as the arrival position. The last yard position is expected to stay
            // at the pickup spot and not take that value.
            private void assert150DriveLadenChassis(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='150']", inContext);
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='150'/></message>");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                final CheECState cheECState = che.getCheECState();
                String yardPos = cheECState.getLastYardPosition();
                TestCase.assertEquals("R0173", yardPos);
            }

            // Parking at the same spot ends the carry. The truck goes idle with no chassis, the
            // work execution reaches carry complete, and the container sits in that slot.
            private void assert150ParkLadenChassisAtWheeledSpot(final IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R0173'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                final CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
                String chassisID = cheECState.getAttachedChassisId();
                // An empty string, not null, means no chassis is attached.
                TestCase.assertEquals("", chassisID);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);

                WorkExecution we = wi.getWorkExecution();
                TestCase.assertNotNull(we);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
                Container container = wi.getContainer();
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getPosition();
                TestCase.assertEquals("R0173", position.getLocSlot());
            }

            // The lift first asks for its job list, then selects the container, lifts it and drops
            // it. Each form has to be the response to the one before.
            private void assertPDSLiftAndDivorceChassis(final IEcn4Context inContext) throws Exception{
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( _containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull( containerBefore);
                // Before the lift the container still carries the third key as its chassis. The
                // lift is expected to divorce it.
                TestCase.assertEquals( _containerNaturalKey3.toString(), containerBefore.getValue( ContainerArgoBizMetafield.CHASSIS));

                String inputMsgJobList = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsgJobList, inContext);

                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");

                TestCase.assertNotNull(outputMessage);

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + _containerNaturalKey1.toString() + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");

                String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='131.0' Longitude='131.1' Height='290' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // A successful lift answers with the lifted form. This shows the geodetic position
                // was accepted in place of a slot.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertFromPosition(inContext,  "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");
                assertToPosition(inContext, "<message type='2609'  MSID='8'>  <che CHID='720'/></message>");

                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( _containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull( containerAfter);
                TestCase.assertEquals( "", containerBefore.getValue( ContainerArgoBizMetafield.CHASSIS));
            }

            private void assertPDSDropToRail(final IEcn4Context inContext) throws Exception{
                String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='290' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // After the drop the lift returns to its job list. The container must then sit on
                // the rail-car slot of the first work instruction, with location type 'R'.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                final ContainerPosition cntrPos = container.getContainerPosition();

                final char locType = cntrPos.getLocType();
                TestCase.assertEquals('R', locType);

                final String yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals("MYCAR1.AB1", yardPos);
            }
        };

        // Setup and every step run inside this one template call. A failure at any step aborts the
        // rest of the sequence.
        template.initAndExecute();
    }
}
