package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Container keys used by this suite: _containerNaturalKey1 is the laden unit moved to the
    // rail, _containerNaturalKey2 is turned into a chassis and used as the truck's trailer, and
    // _containerNaturalKey3 is the chassis id assigned on the first work instruction.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    // Work instruction keys must match records already present in the cache set up by
    // TestConfiguration.DEFAULT; only _workInstructionKeyHolder1 is dispatched, while
    // _workInstructionKeyHolder2 is detached from its container in the setup.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    // Walks truck 150 through a rail-load job where it parks its own chassis, pulls a laden
    // chassis, drops it at a wheeled spot and goes idle, then checks that RMG 720 sees the
    // container in its job list.
    @Test
    public void testRailLoadTruckChassisParkAndWaitNoSplitMove() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // RAIL_LOAD=1
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                // GEN_CHS is set on the same ECPRM1 record as RL_LOAD; both must be in place
                // before any job is dispatched, because the first dispatch already expects the
                // chassis-park form.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "1");

                // Create test rail car
                createRailCar(context);

                // Clear the container keys of the second work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.<MetafieldId,Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are zeroed so the second work instruction no longer
                // refers to any container and cannot be dispatched in place of the first one.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.<MetafieldId,Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // Prepare chassis TEST0000002
                prepareChassis(_containerNaturalKey2.toString(), context);

                // Setup the YBT
                //AF = 3 L21 = 8 AG = 8
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // Block types are set before work instructions and trucks are prepared, so the
                // positions used later (289A02, R0173) resolve against these yard block types.
                WorkFlowTestUtil.setYardBlockType("L21", 8, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                // Set the last position of truck 150
                final Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                // The truck's last position is set before it logs in so the dispatcher starts it
                // from 211A rather than from a leftover position.
                assertNotNull(truck);
                final CheECState ecStateTruck = truck.getCheECState();
                // Update it to 211A
                DomainModelTestUtil.update(ecStateTruck,
                        Collections.<MetafieldId,Object>singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"),
                        context);

                // Order matters: work instructions must exist before the trucks become available,
                // since availability triggers dispatch, and the RMG is brought up last so that
                // only the truck competes for the job.
                prepareWorkInstructions(context);
                prepareTrucks(context);
                prepareRMGs(context);

                // assert the unified api stuff
                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150DriveLadenChassis(context);
                assert150ParkAndWaitLadenChassisAtWheeledSpot(context);

                // After truck 150 drops the chassis, the load part of the move is left to RMG 720,
                // which must list TEST0000001 before it can pick it.
                rmgJoblist(context, "720");
                pickLiftJobOnRmgChe720("TEST0000001", context);

            }

            // Creates rail car MYCAR1 with the fixed keys -5001 so that it cannot clash with car
            // keys already in the test cache.
            private void createRailCar(@NotNull final IEcn4Context inContext) {
                final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);   //Car
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

                // The task queue is processed before the car is added, so work queued while the
                // domain object was built is finished before the mapper call.
                final XpsObject xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();

                final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        // Adding to the cache mapper has to happen inside a write action; run
                        // outside one, the add would not go through the action's write path.
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                final ActionResult<Void> actionResult = testAction.execute();
                // Rethrows any failure from the write action, which would otherwise stay hidden
                // inside the result.
                actionResult.throwExceptionIfExists();
                assertNotNull(xpsCar);
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // Right after dispatch the truck is already heading to the row to collect, even
                // though the first form it is shown asks it to park its trailer.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='%LOC%'/>" +
                        "  </che>" +
                        "</message>";
                // The truck parks its own chassis at 293A05, a different spot from the pickup row
                // 289A02, so the pickup spot stays free for the laden chassis.
                String inputMsg150 = inputMsg.replace("%LOC%", "293A05");
                assertMessageRequestResponseXPath(inputMsg150, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // Parking the trailer does not move the job step forward; the truck is still on
                // its way to collect.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // ParkAndWait at the wheeled spot R0173 ends the carry: the chassis is left behind
            // with the container still on it, the truck becomes idle with no trailer, and the
            // park-and-wait flag is already cleared by the time the state is read.
            private void assert150ParkAndWaitLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
                        "  <che CHID='150' action='ParkAndWait'>" +
                        "      <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                final CheECState cheECState = che.getCheECState();
                // The trailer is no longer attached
                boolean hasTrailer = cheECState.isTrailerAttached();
                assertFalse(hasTrailer);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
                Container container = wi.getContainer();
                assertNotNull(container);
                // The container now sits at the drop spot while still mounted, which is why
                // getChassis() must stay non-null.
                assertEquals("R0173", container.getLocSlot());
                assertNotNull(container.getChassis());
                assertFalse(cheECState.isParkedAndWaiting());
            }

            // Pulling TEST0000001 hooks the laden chassis at the origin and switches the job to
            // the rail drop leg.
            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // PPOS UNASSIGNED is enough for the arrival; the system still moves the truck to the
            // at-rail drop state.
            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // 289A02 matches the row where the laden container was placed, so arriving there puts
            // the truck at the collect step.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='" + "289A02" + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Turns the given equipment into a chassis through the 40CZ type with the 'C'
            // equipment class, parks it at 289A02.A and records it as the chassis of container 1.
            private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(chassis.isChassis());
                // The chassis is placed only after its type is changed, so it enters the yard as
                // chassis equipment and not as a box.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02" + ".A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // UNIT_COMBO 9 and the CHASSIS link mount container 1 on this chassis; the pull
                // step depends on that pairing.
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), inContext);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
                // Both units get the same line operator so that the chassis and the container it
                // carries do not differ in operator.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            // Sets up container 1 as a 4200 box at 289A02.A and turns _workInstructionKeyHolder1
            // into a rail load (RLOD) from that spot to R303.A1A.
            private void prepareWorkInstructions(@NotNull final IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // This points the container at TEST0000003 and so replaces the chassis link set in
                // prepareChassis; the work instruction is also assigned TEST0000003 to keep the
                // two consistent.
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02" + ".A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
                // A null TRAN_GKEY keeps the move from being tied to a transaction, leaving it
                // free for dispatch.
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "289A02" + ".A");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02" + ".A", _workInstructionKeyHolder1, "R303.A1A", inContext);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
            }

            private void prepareTrucks(@NotNull final IEcn4Context inContext) {
                String[] eqids = new String[]{"150"};
                for (String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // CHE kind and operating mode are stored as ordinals in long fields, so the
                    // enum order must not change without updating these values.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='%CHEID%' TRAL='%TRALID%'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String s = inputMsg.replace("%CHEID%", inEqid);
                // The truck comes available already towing TEST0000002; that attached trailer is
                // what the first dispatched job asks it to park.
                s = s.replace("%TRALID%", _containerNaturalKey2.toString());
                Document outputMessage = sendRequest(s, inContext);
                assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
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

            private void prepareRMGs(@NotNull final IEcn4Context inContext) {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    // The RMG runs in REQUIRE_HANDLER mode with its pow cleared, so it is not tied
                    // to a pool of work when it asks for jobs.
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void loginRMG(@NotNull final IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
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

            private void pickLiftJobOnRmgChe720(@NotNull String inContainerID, IEcn4Context inContext) {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // The FORM_IDLE request must return the job list form; the follow-up type 2609 request
            // is then checked for a job entry on TEST0000001.
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job//container[@EQID='TEST0000001']", inContext);
            }
        };
        // initAndExecute builds the cache from the default configuration and then runs execute;
        // assertion failures are thrown out of this call.
        template.initAndExecute();
    }

}
