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

/**
 * This TestNG suite in the xmlrdt group drives one rail load flow through XML RDT messages. Truck
 * 150 parks its own chassis, pulls a laden chassis, and drops it at a wheeled spot. RMG 720 then
 * lifts the container to rail.
 */
@Test(groups = "xmlrdt")
@SuppressWarnings("unchecked")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The three natural keys are: the container that is loaded, the chassis first attached to the
     * truck, and the chassis the container is mounted on.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * The work instructions are looked up by these fixed keys. They must match the instructions in
     * the cached test data that the template loads.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailLoadPDSUsingRefIDFromWheeledSlot() {
        // All setup and steps run inside one CacheTemplate execution, so every step shares the
        // same context and cache state.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // setup environment
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                prepareRMGs(context);
                // The second work instruction is unhooked from any container by zeroing both its
                // container gkey and pkey, so only the first instruction stays tied to TEST0000001
                // during dispatch.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                prepareChassis(_containerNaturalKey2.toString(), context);
                // The yard blocks are given types so the slots used below are treated by their
                // block kind, for example for the wheeled row.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("L21", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                // The listener is attached before any state changes so domain events from the
                // following steps are observed. It is created with a null first argument.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(rmg);

                CheECState ecState = rmg.getCheECState();
                // LAST_POSITION values give the RMG and the truck known starting positions before
                // any messages are sent.
                DomainModelTestUtil.update(ecState,
                        Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"),
                        context);

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(truck);

                CheECState ecStateTruck = truck.getCheECState();
                DomainModelTestUtil.update(ecStateTruck,
                        Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"),
                        context);
                // Work instructions are prepared before the trucks log in and become available, so
                // truck 150 already has the rail load job waiting when it is dispatched.
                prepareWorkInstructions(context);
                prepareTrucks(context);

                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);
                assertDrive150EmptyToRow(context);
                // The order of these steps follows the truck job-step states. Each step asserts
                // the form and JobStepStatus that the next step's message expects as its formId,
                // so reordering or removing one breaks every later step.
                assert150PullLadenChassisFromSpot(context);
                assert150DriveLadenChassis(context);
                assertDriveLadenToWheeledRow(context);
                assert150ParkLadenChassisAtWheeledSpot(context);
                // This can only run after truck 150 has parked the laden chassis at R0173, because
                // the RMG lifts the container from that wheeled spot.
                assertPDSLiftAndDivorceChassis(context);
                assertCompleteToRail(context);
            }

            // Only CHE 720 is prepared. It becomes an RMG that requires a handler, then it is
            // logged in and made available.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);

                    // Enum ordinals are stored as long in raw fields. Renumbering CheKind or
                    // CheOperatingMode changes what is written here.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // The RMG's _powRef is cleared and _pow is set to zero before login, so the
                    // machine starts without that link.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            // A type 2632 message with AVAL='A' from FORM_UNAVAILABLE makes the machine available
            // in the UNASSIGNED pool. Only a non-null response is checked.
            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // The RMG sends action 'D' with a rail refID to complete the drop. The test then
            // expects the job list again, the fetch and carry work on 150, the put work on 720,
            // and the container in slot R303.A1A, the slot given to the work instruction.
            private void assertCompleteToRail(IEcn4Context inContext) throws Exception {
                String inputMsg2 = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "      <position refID='R.MAIN:R303.A.A.1' JPOS='CTR'  PPOS=''/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg2,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("150", workExecution.getFetchCheName());
                TestCase.assertEquals("150", workExecution.getCarryCheName());
                TestCase.assertEquals( "720", workExecution.getPutCheName());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();

                TestCase.assertEquals( "R303.A1A",containerPosition.getLocSlot());

            }

            // The RMG goes from idle to job list, then to dispatch by choosing the container, and
            // then lifts it with action 'L'. The final check expects the chassis field to be empty
            // after the lift.
            private void assertPDSLiftAndDivorceChassis(IEcn4Context inContext) throws Exception {

                // precondition - check chassis not null and == _containerNaturalKey3
                Container  containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull( containerBefore);
                // This guards the lift step: the container must still be mounted on chassis
                // TEST0000003, as set in prepareWorkInstructions. Otherwise the later divorce
                // check proves nothing.
                TestCase.assertEquals( _containerNaturalKey3.toString(),containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // FORM_IDLE-->FORM_JOB_LIST
                String inputMsgJobList= "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsgJobList, inContext);
                TestCase.assertNotNull(outputMessage);

                // FORM_JOB_LIST-->FORM_DISPATCH
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + _containerNaturalKey1.toString() + "'/>" +
                        "  </che>" +
                        "</message>"
                        ;
                // Selecting the container with action 'A' must move the RMG to FORM_DISPATCH
                // before a lift is accepted.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);


                 // FORM_DISPATCH-->FORM_DISPATCH_LIFTED
                 String inputMsg2 = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "      <position refID='Y.MAIN:R01.001.73.' JPOS='CTR'  PPOS=''/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg2,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // post-condition - check that container.CHASSIS is ""
                Container  containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull( containerAfter );
                TestCase.assertEquals( "",containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

            // Driving laden with action 'B' to an UNASSIGNED position must leave the truck at the
            // rail drop state, AT_RAIL_TO_DROP_CNTR.
            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Parking the laden chassis at R0173 leaves the truck idle with no attached chassis.
            // It also completes the carry stage and leaves the container at R0173.
            private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R0173'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // Assert the truck no longer has an attached chassis id.
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                TestCase.assertEquals("", chassisID);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                TestCase.assertNotNull(we);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());

                // the container is at the spot where the chassis was parked
                Container container = wi.getContainer();
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getPosition();
                TestCase.assertEquals("R0173", position.getLocSlot());
            }

            // The 'Pull' action picks up the laden chassis carrying TEST0000001 and sends the
            // truck toward the rail.
            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // This sends the same message as assertDriveLadenToWheeledRow and expects the same
            // state, so that step repeats this drive from the same state.
            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >   " +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Dispatch must answer with FORM_TRUCK_PARK_TRAILER because the truck arrives with
                // chassis TEST0000002 attached, which it has to park before it can collect the
                // laden chassis.
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Driving empty to 289A02, the slot where the chassis and container were placed,
            // brings the truck to AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Parking the truck's own chassis at 293A05 keeps the job step at
            // TO_ROW_TO_COLLECT_CNTR and moves the form to the empty-to-origin screen.
            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='293A05'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The given equipment is turned into a chassis by its type and qualifier and placed at
            // 289A02.A. Both test containers are given the same line operator.
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                // Prepare chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE,
                        "40CZ"), inContext);
                // The equipment type and the 'C' qualifier are both written before isChassis is
                // checked, so the assertion below holds only after both updates.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                        'C'), inContext);

                TestCase.assertTrue(chassis.isChassis());

                // The chassis is placed in slot 289A02.A, the same slot the container is later
                // placed in.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The first container is first pointed at the chassis being prepared.
                // prepareWorkInstructions later overwrites this with TEST0000003, so the value
                // seen by the lift step comes from that later call.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                for (ContainerNaturalKey containerNaturalKey : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(containerNaturalKey, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            // The first container gets a 4200 type and a chassis, and is placed at 289A02.A. Its
            // single work instruction targets R303.A1A, and that instruction becomes a rail
            // (LOC_TYPE 'R') RLOD move.
            private void prepareWorkInstructions(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE,
                        "4200"), inContext);

                // This chassis value is the one the lift precondition expects. It must be written
                // after prepareChassis, since that method sets CHASSIS on the same container.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
                        _containerNaturalKey3.toString()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
                // The container must already have a plan before the work instruction is built on
                // it.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "R303.A1A", inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);

                DomainModelTestUtil.update(wi,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                // The position is set a second time after the work instruction is created. This
                // keeps the container at 289A02.A in case preparing the instruction changed its
                // position.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
            }

            // Only truck 150 is prepared. Its kind and mode are set as raw ordinals before login,
            // so the login sees a truck.
            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[]{"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    // The truck becomes available with TRAL set to the second container, which is
                    // how the chassis counts as attached to truck 150.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Login uses AVAL='L' in the UNASSIGNED pool. Only a non-null response is checked.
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
        };
        // initAndExecute sets up the cache configuration and runs execute. Any assertion failure
        // inside it fails this test.
        template.initAndExecute();
    }

}
