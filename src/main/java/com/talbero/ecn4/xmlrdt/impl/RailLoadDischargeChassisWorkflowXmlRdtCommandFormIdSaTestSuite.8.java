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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings({"UnusedDeclaration"})
@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @SuppressWarnings({"unchecked"})
    @Test
    public void testRailLoadPDSFromWheeledSlotFromJobListNotFormDispatch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // For PDS
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // Sets the shared ECPRM1 rail load parameter to "1" before any work instruction is
                // prepared, so the handlers see it from the first message on.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context,
                        "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

                prepareRMGs(context);

                createRailCar(context);

                // Each call below also points container 1's CHASSIS at the given chassis, so the
                // last call wins; prepareWorkInstructions sets it to TEST0000003 again anyway.
                prepareChassis(_containerNaturalKey2.toString(), "289A02.A", context);
                prepareChassis(_containerNaturalKey3.toString(), "289A04.A", context);
                // Only container 1 and chassis 3 get the same line operator and unit combo 123456,
                // which makes them a married pair; chassis 2 stays apart as the truck's own
                // trailer.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), context);
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 123456L), context);
                }

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("L21", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                // Work instructions need the containers, chassis and block types set above; the
                // trucks log in only afterwards, so dispatch to 150 finds a planned job.
                prepareWorkInstructions(context);

                prepareTrucks(context);

                assertReceiveJobOn150RequiringChassisPark(context);

                assert150AcknowledgesParkingChassis(context);

                assertDrive150EmptyToRow(context);

                assert150PullLadenChassisFromSpot(context);

                assert150DriveLadenChassis(context);

                assertDriveLadenToWheeledRow(context);

                assert150ParkLadenChassisAtWheeledSpot(context);

                // The steps below run in a fixed order; each expects the form and job step state
                // left by the one before.
                assertPDSLiftAndDivorceChassis("FORM_JOB_LIST", context);

                assertPDSSetBackOnChassisToReMarry(context);

                assertPDSLiftAndDivorceChassis("FORM_DISPATCH", context);


                 // The job ends when the RMG sets the container on car slot MYCAR1.AB1, which is
                 // why createRailCar runs before any message is sent.
                 assertCompleteToRail(context);


            }
            // Builds rail car MYCAR1 on track 4 with negative keys, so it stays apart from any
            // stored cars, and adds it to the cache through a write action.
            private void createRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

                final XpsObject xpsCar = carFactory.createXpsObject(values);
                final ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);

                // The queue is processed before the car goes into the mapper, so the queued work
                // for the new domain object is done first.
                taskQueue.process();

                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                // Rethrows any failure from the write action; without this an error adding the car
                // would pass silently.
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);

            }

            // Turns CHE 720 into an RMG that requires a handler, with no pow, then logs it in and
            // marks it available; all later lift messages are sent as 720.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Kind and mode are stored as ordinal longs, so reordering those enums changes
                    // what is written here.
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

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "" +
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

            private void assertCompleteToRail(IEcn4Context inContext) throws Exception {
                String inputMsg2 = "" +
                        "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='MYCAR1.AB1'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            // Runs twice, once from the job list and once from dispatch, so the container must be
            // married to chassis TEST0000003 on entry; the set-back step between the two calls
            // restores that state.
            private void assertPDSLiftAndDivorceChassis(@NotNull String inStartForm, @NotNull IEcn4Context inContext) throws Exception {


                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                TestCase.assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
                assertMaritalStatus(_containerNaturalKey1, _containerNaturalKey3, true, inContext);

                // Request the job list on 720
                if ("FORM_JOB_LIST".equals(inStartForm)) {
                    String inputMsgJobList = "" +
                            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <joblist/>" +
                            "  </che>" +
                            "</message>";
                    Document outputMessage = sendRequest(inputMsgJobList, inContext);
                    TestCase.assertNotNull(outputMessage);
                }

                String inputMsg2 = "" +
                        "<message type='2630' formId='" + inStartForm + "' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <container EQID='"  + _containerNaturalKey1.toString()  +  "'/>" +
                        "      <position PPOS='R0173' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);



                //RMG lifted, the chassis management hook will have unmarried chassis
                assertMaritalStatus(_containerNaturalKey1, _containerNaturalKey3, false, inContext);

                // Once divorced, the container's chassis property is empty
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                // The check reads containerBefore, the instance fetched before the lift, so it
                // passes only if that same cached object was updated in place; the CHASSIS value
                // is expected to be the empty string, not null.
                TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

            private void assertPDSSetBackOnChassisToReMarry(IEcn4Context inContext) throws Exception {

                String inputMsg1 = "" +
                        "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <container EQID='"  + _containerNaturalKey1.toString() +  "'/>" +
                        "      <position PPOS='R0173' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMaritalStatus(_containerNaturalKey1, _containerNaturalKey3, true, inContext);
            }

            private void assertMaritalStatus(final ContainerNaturalKey inContainerNaturalKey1, final ContainerNaturalKey inContainerNaturalKey2, final boolean inIsMarried, final IEcn4Context inContext) {
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        // Both lookups run again on each poll so the check sees the current cached
                        // objects, not the ones fetched before waiting.
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
                        TestCase.assertNotNull(container);
                        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
                        TestCase.assertNotNull(chassis);
                        if (inIsMarried) {
                            // Married means both units carry the same non-zero unit combo; a zero
                            // combo on the container never counts as married.
                            return container.getUnitCombo() != 0 && container.getUnitCombo().equals(chassis.getUnitCombo());
                        } else {
                            // When the container still has a combo, divorce means the chassis
                            // combo differs; when the container's combo is zero, the chassis must
                            // be zero as well, so a half-cleared pair keeps the check waiting.
                            if (container.getUnitCombo() != 0) {
                                return !container.getUnitCombo().equals(chassis.getUnitCombo());
                            } else {
                                return container.getUnitCombo().equals(chassis.getUnitCombo());
                            }
                        }
                    }
                }, 500L, 30000L));
            }

            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                //DROP CONTAINER
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // After parking, truck 150 is idle with no attached chassis, the carry stage is
            // complete, and both container 1 and chassis 3 sit at the park slot R0173.
            private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                // PARK

                String parkPosition = "R0173";

                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='"+ parkPosition +"'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                TestCase.assertEquals("", chassisID);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                TestCase.assertNotNull(we);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());

                for (ContainerNaturalKey containerNaturalKey : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
                    ContainerPosition position = container.getPosition();
                    // Container and chassis must share the slot, which shows they moved together
                    // as one married unit.
                    TestCase.assertEquals(parkPosition, position.getLocSlot());
                }
            }
            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {

                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                // CONTAINER PICKED, DRIVE LADEN CHASSIS TO DEST
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
            // Dispatching work instruction 1 to 150 with its own trailer attached must first ask
            // it to park that trailer.
            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception{
                // DRIVE TO ROW
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The empty trailer is dropped at 293A05, away from row 289A02 where the laden chassis
            // waits.
            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                // WE PARKED THE TRAILER AT X
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='293A05'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // Marks the unit as a 40CZ chassis of kind 'C' at the start position and sets it as
            // container 1's chassis; the isChassis check fails if those updates do not take.
            private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inStartPosition, IEcn4Context inContext) {
                // Define our chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), inStartPosition, inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

            }

            // Container 1 is put on chassis 3 at 289A02.A, planned, then given a rail load
            // instruction with location type 'R'.
            private void prepareWorkInstructions(IEcn4Context inContext) {

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);


                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                // Re-position the container on its chassis source position
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);

                }
            }

            // The TRAL attribute attaches chassis TEST0000002 to the truck as it becomes
            // available, which is what makes dispatch ask for a trailer park first.
            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "" +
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

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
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
        };
        // Nothing in the anonymous template runs until this call initializes the cache and calls
        // execute.
        template.initAndExecute();
    }


}
