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

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = "xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testRailLoadNoPDSFromWheeledSlot() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Sets the RL_LOAD shared parameter to "1" before any equipment or work is
                // created. The whole rail load flow below depends on this parameter being in
                // effect.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                {
                    createRailCar(context);
                    prepareRMGs(context);

                    // Detach the container from the second work instruction.
                    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                    // Both CONTAINER_GKEY and CONTAINER_PKEY are zeroed on the second work
                    // instruction. TEST0000002 can then be turned into a chassis by prepareChassis
                    // without still being a container that this instruction moves.
                    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                    // TEST0000002 becomes the empty chassis the truck arrives with; see the TRAL
                    // attribute in becomeAvailableTruckEquipmentChassisAttached. It also receives
                    // the first container in prepareChassis, and that assignment is later
                    // overridden by prepareWorkInstructions.
                    prepareChassis(_containerNaturalKey2.toString(), context);
                    WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                    WorkFlowTestUtil.setYardBlockType("L21", 3, context);
                    WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                    // Must run after prepareChassis. Both methods set CHASSIS on the first
                    // container, and the later call wins, leaving TEST0000003 as the chassis that
                    // the final assertions check.
                    prepareWorkInstructions(context);
                    // Log in the trucks
                    prepareTrucks(context);

                    // Each step sends the form the previous step left the truck on. The order is
                    // fixed: park trailer, drive empty, pull, drive laden, then park. Reordering
                    // the steps makes the expected formId and JobStepStatus fail.
                    assertReceiveJobOn150RequiringChassisPark(context);
                    assert150AcknowledgesParkingChassis(context);
                    // Drives to 289A02, the row where both the container and the chassis were
                    // placed at 289A02.A.
                    assertDrive150EmptyToRow(context);
                    assert150PullLadenChassisFromSpot(context);
                    assert150DriveLadenChassis(context);
                    // Sends the same B action from FORM_TRUCK_LADEN_TO_DEST as
                    // assert150DriveLadenChassis. The expected state stays AT_RAIL_TO_DROP_CNTR.
                    assertDriveLadenToWheeledRow(context);
                    assert150ParkLadenChassisAtWheeledSpot(context);
                    // The RMG is logged in and made available in prepareRMGs. It can pick the job
                    // only after the truck has parked the container at the wheeled spot.
                    pickJobOnRmgChe720(context);
                    assertCompleteToRailAndDivorceChassis(context);

                }
            }

            // Builds car MYCAR1 with both keys set to -5001 and a flipped direction. It goes
            // through a TaskQueue, then is added to the mapper with Updater.CACHE inside a write
            // action. Any failure in that action is rethrown by throwExceptionIfExists.
            private void createRailCar(IEcn4Context inContext) {
                final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                assertNotNull(carIBundle);
                final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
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
                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                // The queue is processed before the mapper add, so tasks queued while the domain
                // object was created have already run.
                taskQueue.process();
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                final ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                assertNotNull(xpsCar);
            }

            // Requests the job list on CHE 720 first. Accepting the container with action 'A'
            // should then move the form to FORM_DISPATCH.
            private void pickJobOnRmgChe720(IEcn4Context inContext) throws Exception {
                //Pick the job for container 'TEST0000001' on 720
                String inputMsgJobList = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsgJobList, inContext);
                assertNotNull(outputMessage);

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + _containerNaturalKey1.toString() + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{
                        "720"
                };
                for (String eqid : eqids) {
                    Che liftChe = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    // These fields are set by name through Ecn4Util.setValue. The enums are stored
                    // as long ordinals, so reordering CheKind or CheOperatingMode changes the
                    // stored values.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // _powRef is cleared and _pow is set to 0 before login.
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
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Reads CHASSIS twice. The first read must equal TEST0000003, the chassis hooked up in
            // prepareWorkInstructions, which replaced TEST0000002. The second read, after
            // completion, must be empty. Both reads use containerBefore, so the check passes only
            // if that object reflects the update, not the containerAfter fetch.
            private void assertCompleteToRailAndDivorceChassis(IEcn4Context inContext) throws Exception {
                final Container containerBefore = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerBefore);
                assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='MYCAR1.AB1'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // Completing with action 'C' at MYCAR1.AB1 returns 720 to FORM_JOB_LIST. The
                // execution must show 150 as both fetch and carry CHE and 720 as the put CHE.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertEquals("150", workExecution.getFetchCheName());
                assertEquals("150", workExecution.getCarryCheName());
                assertEquals("720", workExecution.getPutCheName());

                final Container containerAfter = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerAfter);
                //Verify that the chassis disappeared from the container.
                assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <container EQID='TEST0000001'>" +
                        //Park position for the container
                        "      <position PPOS='R0173'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // After parking at R0173 the truck goes idle with no attached chassis. The move
                // stage is CARRY_COMPLETE, and the container's slot is R0173.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                final String chassisID = cheECState.getAttachedChassisId();
                assertEquals("", chassisID);

                final WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                final WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
                final Container container = wi.getContainer();
                assertNotNull(container);
                final ContainerPosition position = container.getPosition();
                assertEquals("R0173", position.getLocSlot());
            }

            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);

                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Dispatching the first work instruction to 150 must open FORM_TRUCK_PARK_TRAILER,
                // because the truck arrives carrying chassis TEST0000002.
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='293A05'/>" +
                        "  </che>" +
                        "</message>";
                // After parking the trailer at 293A05 the form moves on to empty-to-origin. The
                // job step state is still TO_ROW_TO_COLLECT_CNTR.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                // Assure that the equipment named is a chassis
                Container chassis = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(chassis);
                // The equipment type "40CZ" and qualifier 'C' together must make isChassis()
                // return true; the assertion below checks this.
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(chassis.isChassis());
                // Place the chassis in the yard
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                // Put the first container on this chassis
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                // Make them both coming from MSK.
                for (final ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    // Both the container and the chassis get line operator MSK.
                    DomainModelTestUtil.update(key, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareWorkInstructions(IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // Make the container a 42
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // Hook up a chassis
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);

                // The position is set before assertContainerPlan and before the work instruction
                // is prepared. It is set again after LOC_TYPE and MOVE_KIND change, so the
                // container still sits at 289A02.A after those updates.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                // The work instruction targets MYCAR1.AB1, so the MYCAR1 car built in
                // createRailCar must already exist. The completion message in
                // assertCompleteToRailAndDivorceChassis puts the container at this same position.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
                final WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                // LOC_TYPE 'R' with move kind RLOD makes this a rail load job. That is what routes
                // it through a truck carry and then an RMG put onto the car.
                DomainModelTestUtil.update(wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[]{
                        "150"
                };
                for (String eqid : eqids) {
                    Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    // The TRAL attribute reports the second key as the trailer attached when the
                    // truck becomes available.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'" +
                        " TRAL='" + _containerNaturalKey2.toString() + "'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>      <pool name='UNASSIGNED'/>    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

        }.initAndExecute();
    }

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * These keys must match work instructions present in the DEFAULT test configuration. The
     * second one only has its container detached and is never dispatched.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
}
