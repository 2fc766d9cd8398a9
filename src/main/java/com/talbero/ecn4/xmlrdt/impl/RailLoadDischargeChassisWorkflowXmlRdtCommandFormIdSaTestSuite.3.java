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
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.updateContainerPosition;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.setSharedParameterValue;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.createEcEventDomainModelListener;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.prepareSingleWorkInstruction;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.setYardBlockType;
import static java.util.Collections.singletonMap;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


    @Test
    public void testRailLoadPdsLiftUsingTkps() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // RL_LOAD is set to "1" before any equipment logs in so the rail load settings
                // apply to every message that follows.
                setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

                prepareRMGs(context);
                // Clearing both container keys on the second work instruction keeps it from
                // matching a container, so only work instruction 1 is dispatched to truck 150.
                update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                prepareChassis(_containerNaturalKey2.toString(), context);
                setYardBlockType("AF", 3, context);
                setYardBlockType("L21", 3, context);
                setYardBlockType("AG", 8, context);

                // The listener is attached before positions and work instructions change, so the
                // domain events those updates raise are seen by it.
                EcEventDomainModelListener listener = createEcEventDomainModelListener(null, context);
                listener.attach();

                // Set the RMG's last position
                Che rmg = getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(rmg);
                CheECState ecState = rmg.getCheECState();
                update(ecState, singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);

                // Set the truck's last position
                Che truck = getDomainObjectByNaturalKey(CHE_150_NK, context);
                assertNotNull(truck);
                CheECState ecStateTruck = truck.getCheECState();
                update(ecStateTruck, singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);
                prepareWorkInstructions(context);
                // Container 1 goes onto chassis 3 with TKPS 2 and unit combo 6; the RMG later
                // lifts at TKPS='2', so the two values must stay equal.
                mountContainerOntoChassis(_containerNaturalKey1, _containerNaturalKey3.toString(), "", 2, 6, context);
                // Trucks log in last, after the work instructions exist, so the first dispatch to
                // 150 already has the rail load job waiting.
                prepareTrucks(context);

                // single lift
                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150DriveLadenChassis(context);
                assert150ParkLadenChassisAtWheeledSpot(context);
                assertPDSLiftAndDivorceChassis(context);
            }

            // Sets RMG kind and REQUIRE_HANDLER mode through raw field writes, then logs in and
            // makes the machine available, so it can take part in the PDS lift with no prior
            // state.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String equipments[] = {"720"};
                for (String eqid : equipments) {
                    Che liftChe = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    // Enum ordinals are stored as long values, so reordering CheKind or
                    // CheOperatingMode changes what these writes mean.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            // Sends a 2632 FORM_UNAVAILABLE message with AVAL='A' to switch the RMG to available
            // in the UNASSIGNED pool.
            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg
                        = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inCheId + "'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Checks that the RMG lift at TKPS 2 takes container 1 off chassis 3, leaving its
            // CHASSIS field empty.
            private void assertPDSLiftAndDivorceChassis(IEcn4Context inContext) throws Exception {
                // Validate-Container with chassis

                Container containerBefore = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerBefore);
                // Before the lift the container must still show chassis 3, otherwise the empty
                // value checked later proves nothing.
                assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // RMG Job list
                String inputMsgJobList
                        = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist/>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsgJobList, inContext);
                assertNotNull(outputMessage);


                String inputMsg
                        = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='720' action='A'>"
                        + "    <container EQID='" + _containerNaturalKey1.toString() + "'/>"
                        + "  </che>"
                        + "</message>";
                // Picking container 1 from the job list must lead to the dispatch form before the
                // lift message is accepted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String inputMsg2
                        = "<message type='2635' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "      <position refID='Y.MAIN:R01.001.73.' TKPS='2'   PPOS=''/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // Type 2609 asks the CHE for its display message; it must report the lift of
                // container 1.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

                Container containerAfter = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerAfter);
                // This reads the CHASSIS value from containerBefore, the object fetched before the
                // lift, not from containerAfter, so it passes only if the lookup returns the same
                // instance or the lift updated that object in place.
                assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
            // An empty or blank inLocation leaves LOC_SLOT as it is, and only the carriage slot
            // (TKPS) is written.
            private void mountContainerOntoChassis(ContainerNaturalKey inContainerKey, String inChassis, String inLocation, long inTkps, long inUnitCombo, IEcn4Context inContext) {
                Container container = getDomainObjectByNaturalKey(inContainerKey, inContext);
                assertNotNull(container);
                update(container, singletonMap(ContainerArgoBizMetafield.CHASSIS, inChassis), inContext);

                Container chassis = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
                assertNotNull(chassis);

                update(container, singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);
                update(chassis, singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);
                update(chassis, singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // EQUIPMENT_TYPE "40CZ" together with Q_EQUIPMENT_TYPE 'C' is what makes
                // isChassis() true below.
                update(chassis, singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(chassis.isChassis());

                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                if (StringUtils.isNotBlank(inLocation)) {
                    mapC.put(ContainerPositionBizMetafield.LOC_SLOT, inLocation);
                }
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, inTkps);
                update(container.getContainerPosition(), mapC, inContext);
            }

            // Parking at wheeled spot R0173 must leave the truck IDLE with no attached chassis,
            // and the container and chassis 3 must both sit in slot R0173.
            private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>"
                                + "  <che CHID='150' action='Park'>"
                                + "    <container EQID='TEST0000001'>"
                                + "      <position PPOS='R0173'/>"
                                + "    </container>"
                                + "  </che>"
                                + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("", chassisID);

                WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                // After the park the move has reached CARRY_COMPLETE, so the RMG lift that follows
                // belongs to the next stage.
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());

                Container container = wi.getContainer();
                assertNotNull(container);
                ContainerPosition position = container.getPosition();
                assertEquals("R0173", position.getLocSlot());

                Container chassis = getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertEquals("R0173", chassis.getLocSlot());

            }

            // Pulling the laden chassis moves the truck into TO_RAIL_TO_DROP_CNTR.
            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
                                + "  <che CHID='150' action='Pull' >"
                                + "    <container EQID='TEST0000001'>"
                                + "    </container>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }

            // Arriving at the destination with action 'B' moves the truck to AT_RAIL_TO_DROP_CNTR.
            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                                + "  <che CHID='150' action='B' >"
                                + "       <position PPOS='UNASSIGNED'/>"
                                + "  </che>"
                                + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Because the truck arrives with chassis 2 attached, dispatching work instruction 1
            // must first ask it to park that trailer.
            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Driving empty to row 289A02, where container 1 sits, moves the truck to
            // AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                                + "  <che CHID='150' action='B'>"
                                + "    <position PPOS='289A02'/>"
                                + "  </che>"
                                + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Parking at 293A05 drops the attached chassis 2 there; the job step stays
            // TO_ROW_TO_COLLECT_CNTR.
            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>"
                                + "  <che CHID='150' action='Park'>"
                                + "    <position PPOS='293A05'/>"
                                + "  </che>"
                                + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Container chassis = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertEquals("293A05", chassis.getLocSlot());

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Turns the given unit into a chassis at 289A02.A, mounts container 1 on it and sets a
            // line operator on containers 1 and 2.
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container chassis = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(chassis.isChassis());
                // The chassis gets the same slot "289A02.A" as container 1, so the truck finds
                // both at the row it drives to empty (PPOS 289A02).
                updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // Container 1 is first put on this chassis (container 2) so the truck must park it
                // before collecting; prepareWorkInstructions later moves container 1 to container
                // 3 and mountContainerOntoChassis confirms that.
                update(container.getNaturalKey(), singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    update(key, singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareWorkInstructions(IEcn4Context inContext) {

                // prepare containers
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
                updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
                // The container plan for container 1 must exist before the work instruction is
                // built on it.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                // prepare work instructions
                prepareSingleWorkInstruction(_workInstructionKeyHolder1, "R303.A1A", inContext);
                WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                // LOC_TYPE 'R' together with move kind RLOD sets this instruction up as a rail
                // load.
                DomainModelTestUtil.update(wi, singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                // The position is written again after the work instruction is prepared so that
                // slot 289A02.A is the final value.
                updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String equipments[] = {"150"};
                for (String eqid : equipments) {
                    Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    // TRAL attaches chassis 2 to the truck when it becomes available, and this is
                    // what makes the first dispatch ask for a park.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg
                        = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Login uses AVAL='L'; the truck or RMG is made available by a separate 2632 message
            // afterwards.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg
                        = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }
        }.initAndExecute();
    }

}
