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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048l);
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136l);

    @Test
    public void testRailLoadTruckParkingLadenChassisAndRMGMarkedForFetch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Yard blocks AF, CF and AG are given their block types before any equipment or
                // moves are set up.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                // The setup order matters: the car must exist before the rail instruction points
                // at MYCAR1.AB1, and the chassis and instructions must be ready before the trucks
                // log in and ask for work.
                createRailCar(context);
                prepareChassis(context);
                prepareRMG(context);
                prepareWorkInstructions(context);
                prepareTrucks(context);
                // truck 724 receives its job -> FORM_TRUCK_EMPTY_TO_ORIGIN
                assertReceiveJobOn724(context);
                // 2630/FORM_TRUCK_EMPTY_TO_ORIGIN (action B, position 289A02.A) -> FORM_TRUCK_EMPTY_AT_ORIGIN
                assertDrive150EmptyToRow(context);
                // 2630/FORM_TRUCK_EMPTY_AT_ORIGIN (action Pull, container TEST0000001) -> FORM_TRUCK_LADEN_TO_DEST
                assert150PullLadenChassis(context);
                // 2630/FORM_TRUCK_LADEN_TO_DEST (action B) -> FORM_TRUCK_LADEN_AT_DEST
                assert150DriveLadenChassis(context);
                // 2630/FORM_TRUCK_LADEN_AT_DEST (action Park, container TEST0000001, position R0173) -> FORM_TRUCK_IDLE
                assert150ParkContainerInRTZ(context);
                // 2724/FORM_IDLE -> FORM_JOB_LIST for 720
                progressRMGtoFormJobList(context);
                // 2630/FORM_JOB_LIST -> FORM_DISPATCH for 720
                progressRMGtoFormDispatch(context);
                // Rail load completes
                completeRailMoveToRailCar(context);
            }

            // Builds rail car MYCAR1 (slot 3, track 4, direction flipped) with negative keys
            // -5001. The car is built through a task queue that is processed right away, then
            // added to the cache inside a write action.
            private void createRailCar(final IEcn4Context inContext) {
                final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<>();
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
                // The queued tasks from createDomainObject are run before the car is added, so the
                // domain object is complete when it goes into the cache.
                taskQueue.process();

                // add the new car to the cache inside a write action
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                // Fails the test if the write action recorded an exception.
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Dispatching _wi to truck 724 must return FORM_TRUCK_EMPTY_TO_ORIGIN and put the
            // truck in TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOn724(final IEcn4Context inContext) throws Exception {
                //Truck asks for a job
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("724"),
                        Arrays.asList(_wi),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext
                );
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void progressRMGtoFormJobList(@NotNull final IEcn4Context inContext) throws Exception {
                // Fixed five-second pause before crane 720 asks for its job list; it adds that
                // much wall-clock time to every run, and any change to it should be checked
                // against the job-list assertion that follows.
                TimeUnit.SECONDS.sleep(5);
                final String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']/che/joblist/job/container[@EQID='TEST0000001']",
                        inContext
                );
                final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
            }

            private void progressRMGtoFormDispatch(@NotNull final IEcn4Context inContext) throws Exception {

                final String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext
                );
            }

            private void completeRailMoveToRailCar(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001' >" +
                                "      <position PPOS='MYCAR1.AB1'/>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext
                );

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("MYCAR1.AB1", container.getLocSlot());
            }

            private void assert150ParkContainerInRTZ(final IEcn4Context inContext) throws Exception {
                // The rail instruction must still exist before the truck parks, since the crane
                // job-list step depends on it.
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);

                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='Park' >" +
                                "   <container EQID='TEST0000001'>" +
                                "       <position PPOS='R0173'/>" +
                                "   </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);

                TestCase.assertNotNull(container);
                TestCase.assertEquals("R0173", container.getLocSlot());
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                // After the park, the truck's ITV work assignment on the first instruction must
                // already be COMPLETED before the crane is driven.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The yard move's work execution is forced to COMPLETE here, so the crane steps
                // that follow start from a finished truck leg rather than waiting on the truck's
                // work execution.
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, ((long) (WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()))), inContext);
            }

            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }

            private void assert150DriveLadenChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B' >" +
                                "       <position PPOS='UNASSIGNED'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='Pull' >" +
                                "    <container EQID='TEST0000001'>" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {

                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='289A02.A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = {"724"};
                for (String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are written as ordinals cast to long through
                    // Ecn4Util.setValue; reordering the CheKind or CheOperatingMode enums changes
                    // the stored values.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // Login has to come before the availability message, so that 724 is logged in
                    // when it is made available and can be handed a job.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                final String inputMsg =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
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


            private void prepareChassis(IEcn4Context inContext) {

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // Qualifier 'C' together with type 40CZ has to make isChassis() true; the
                // assertion that follows checks this before the chassis is placed.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());

                DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // The chassis link is set through the container's natural key and the chassis id
                // string, so the container rides on TEST0000002 and the truck pull takes both.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);

                List<ContainerNaturalKey> samenessKeys = Arrays.asList(_containerId, _chassisId);
                // Both the container and the chassis get the same line operator, MSK.
                for (ContainerNaturalKey samenessKey : samenessKeys) {
                    DomainModelTestUtil.update(samenessKey, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }

            }


            private void prepareWorkInstructions(IEcn4Context inContext) {
                // The yard move takes the container from 289A02.A, where prepareChassis put the
                // chassis, to R01-73; the truck later parks it at R0173 and the test asserts that
                // slot.
                WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "R01-73", inContext);
                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue);
                // The first instruction is a YARD move with move number 1.0; the rail load below
                // gets 2.0, placing the truck leg ahead of the crane leg.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                // This is a Java assert, so it only runs with -ea; without it a missing container
                // surfaces later as a NullPointerException on getKey() instead of an assertion
                // failure.
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                // The same container key goes into both the gkey and the pkey, so the second
                // instruction carries the container the truck moves.
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);

                DomainModelTestUtil.update(workInstruction, values, inContext);
                // The rail load targets slot MYCAR1.AB1 on the car made by createRailCar, which
                // completeRailMoveToRailCar checks at the end.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);

                final WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
                TestCase.assertNotNull(workQueue2);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);

                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                // The rail-load instruction is put on the same "yard-Admin" queue as the yard
                // move, not on "Rail Queue"; workQueue2 is fetched and checked above but never
                // assigned.
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
            }
        };
        // Builds the cache from TestConfiguration.DEFAULT and runs execute against it.
        template.initAndExecute();
    }

}
