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
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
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
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 * Rail load workflow tests with a chassis over XML RDT command forms.
 */
@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    public static final Character LOC_TYPE_RAIL = 'R';
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("UNASSIGNED");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");

    /**
     * Truck 150 carries a container on a chassis to the rail and parks and waits there;
     * RMG 720 then lifts the container onto the rail car.
     */
    @Test
    public void testCoupledRailLoadSplitMoveAndTruckParkAndWaitWithChassisAtRailTZ() {
        // Everything below runs inside one cache bootstrap built from the default test
        // configuration, so each helper reads and writes the same in-memory domain objects. Setup
        // has to finish before the first RDT message is sent.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The RL_LOAD parameter is set to "1" and GEN_CHS to "0" before any domain object
                // is touched, so dispatch already sees these values when truck 150 gets its first
                // job.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");

                // Blocks AF and CF get type 3 and block AG gets type 8. The walk later uses slots
                // 289A02 and 293A05, so these block types must be in place before the truck
                // reports any position.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_150_NK, context);
                assertNotNull(truck);
                CheECState ecStateTruck = truck.getCheECState();

                // truck 150 starts at 211A
                DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                        "211A"), context);

                // The order matters. The rail car has to exist before MYCAR1.AB2 can be a move
                // target, the chassis and container link has to exist before the work instructions
                // reference container 1, and the trucks and RMG are logged in last, once there is
                // work to dispatch.
                prepareRailCar(context);
                prepareChassis(_containerNaturalKey2.toString(), context);
                prepareWorkInstructions(context);
                prepareTrucks(context);
                prepareRMGs(context);

                // Truck 150 walks through its forms in a fixed sequence: park its own trailer,
                // drive empty to the row, pull the laden chassis, drive to the rail, then park and
                // wait. Each step sends the form the previous step returned, so none of them can
                // be reordered.
                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150DriveLadenChassis(context);
                // The joblist is checked once before the truck parks and once after. Container
                // TEST0000001 must be listed for RMG 720 both times.
                rmgJoblist(context, "720");
                assert150ParkAndWaitLadenChassisAtWheeledSpot(context);
                rmgJoblist(context, "720");

                // The RMG lift at R0173 and the drop on the car only succeed after the truck has
                // parked and waited there. This is because the second move starts where the first
                // one carried the container.
                pickLiftJobOnRmgChe720("TEST0000001", context);
                dropJobOnRailCar(context);
            }

            private void prepareRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                // The entity name is the same value as CAR_ID, so the car can be reached under
                // "MYCAR1", which is the prefix of the drop position MYCAR1.AB2.
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");          // also use for carId
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

                XpsObject xpsCar = carFactory.createXpsObject(values);
                // Creating the domain object queues tasks. Processing the queue before the write
                // action lets the car be added to the mapper fully built.
                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();

                // The cache mapper is only written inside a write action. Any failure from that
                // action is rethrown right after, so a bad car fails the test here and not later
                // during dispatch.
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

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                // trailer: 40CZ chassis
                Container attachedTrailer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                assertNotNull(attachedTrailer);
                DomainModelTestUtil.update(attachedTrailer, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(attachedTrailer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                // clear the container of work instruction 2
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);

                // update chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);

                // Both the chassis and container 1 get unit combo 9 and the chassis link. This
                // makes them a single wheeled unit that the truck pulls together.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                // This check protects the rest of the flow: if type 40CZ with qualifier 'C' is not
                // recognised as a chassis, the pull and park-and-wait steps would test the wrong
                // thing.
                assertTrue(chassis.isChassis());

                // place the chassis at 289A02.A
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                // update ctr unit
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), inContext);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
                // All three units get the same line operator.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            /**
             * Sets up two rail load moves for container 1: 289A02.A to R0173 and R0173 to MYCAR1.AB2.
             */
            private void prepareWorkInstructions(IEcn4Context inContext) {

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey2.toString()), inContext);
                Long containerKey = Ecn4Util.getKey(container);

                // Work instruction 3 is move number 2, from R0173 to MYCAR1.AB2. It is prepared
                // first so that work instruction 1 (move number 1) chains into it at R0173.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0d), inContext);
                // A null transaction key together with location type 'R' and move kind RLOD marks
                // both moves as rail loads rather than truck visits.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey), inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder3, "MYCAR1.AB2", inContext);
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                assertNotNull(wi2);

                // rail wi1
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey), inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder1, "R0173", inContext);
                // The container is placed back at 289A02.A after prepareMove. This way the truck
                // finds it on the chassis slot when it pulls.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);
                // The split only holds together if both moves carry the same container.
                assertEquals(wi1.getContainer().getEquipmentId(), wi2.getContainer().getEquipmentId());

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // With the UNASSIGNED point of work in manual dispatch mode, jobs only reach a CHE
                // through the explicit dispatch in assertReceiveJobOn150RequiringChassisPark.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[] { "150" };
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // The kind and operating mode are written directly as ordinals of type long,
                    // because the field stores the enum as a number.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login has to come before the availability message, since the availability
                    // message changes the status of a user who is already logged in.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // TRAL attaches chassis container 3 to the truck as it becomes available, with
                // AVAL='A'.
                String inputMsg = "<message " +
                        "type='2632' " +
                        "formId='FORM_TRUCK_UNAVAILABLE' " +
                        "MSID='8'" +
                        ">" +
                        "  <che CHID='" + inEqid + "' " +
                        "TRAL='" + _containerNaturalKey3.toString() + "'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            /**
             * Logs the CHE in to the UNASSIGNED pool.
             */
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {

                // AVAL='L' logs the CHE in under the UNASSIGNED pool.
                String inputMsg = "<message " +
                        "type='2632' " +
                        "formId='FORM_LOGIN' " +
                        "MSID='8'" +
                        ">" +
                        "  <che CHID='" + inEqid + "'" +
                        ">" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                // The RMG is put in REQUIRE_HANDLER mode. This is so that it waits for the truck
                // to be parked and waiting before the lift.
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());

                // force UNASSIGNED pool
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
                assertNotNull(pool);
                // The pool is forced after login because login alone may not leave the CHE in
                // UNASSIGNED. The point of work below uses the same pool as its owner.
                DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // rail only POW
                PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
                assertNotNull(railPOW);
                DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                // The UNASSIGNED point of work is flagged as a rail point of work, owned by the
                // RMG's pool, and then assigned to the RMG. This lets the rail move show up in
                // 720's joblist.
                DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
                DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);

                DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message " +
                        "type='2632' " +
                        "formId='FORM_UNAVAILABLE' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='" + inCheId + "'" +
                        ">" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            /**
             * Dispatches work instruction 1 to truck 150 and expects the park trailer form.
             */
            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Because the truck still carries trailer container 3, the first dispatched form
                // must be the park trailer form. Its job step stays at going to the row to collect
                // the container.
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                // The truck parks its own trailer at 293A05. It then has to drive empty to the
                // origin, and its job step does not change.
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_TRUCK_PARK_TRAILER' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='" + "150" + "' " +
                        "action='Park'" +
                        ">" +
                        "    <position PPOS='293A05'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_TRUCK_EMPTY_TO_ORIGIN' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='150' " +
                        "action='B'" +
                        ">" +
                        "    <position PPOS='289A02'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                // Pulling TEST0000001 takes its linked chassis 2 along, so the truck moves on to
                // the rail drop step.
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_TRUCK_EMPTY_AT_ORIGIN' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='" + "150" + "' " +
                        "action='Pull' " +
                        ">" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_TRUCK_LADEN_TO_DEST' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='150' " +
                        "action='B'" +
                        " >" +
                        "    " +
                        "   <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkAndWaitLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                // ParkAndWait at R0173 returns the same laden-at-destination form rather than the
                // next one. Move 1 is complete at that point, while move 2 is still planned.
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_TRUCK_LADEN_AT_DEST' " +
                        "MSID='15'" +
                        ">" +
                        "  <che " +
                        "CHID='150' " +
                        "action='ParkAndWait'" +
                        ">" +
                        "      <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // assert jobs
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);
                WorkExecution we = wi1.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                assertNotNull(wi2);
                WorkExecution we2 = wi2.getWorkExecution();
                assertNotNull(we2);
                assertEquals(WorkExecutionMoveStage.PLANNED, we2.getMoveStageEnum());

                // truck still has the chassis attached
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // After park and wait, the job step falls back to AT_ROW_TO_COLLECT_CNTR, but
                // chassis TEST0000002 stays attached to the truck.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                CheECState cheECState = che.getCheECState();
                boolean hasTrailer = cheECState.isTrailerAttached();
                assertTrue(hasTrailer);
                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("TEST0000002", chassisID);

                // chassis is updated with the position on the wi
                Container container = wi1.getContainer();
                assertNotNull(container);
                // Both the container and its chassis must report slot R0173. The second check
                // reads the chassis through the container's link, so it also proves the link
                // survived.
                assertEquals("R0173", container.getLocSlot());
                assertNotNull(container.getChassis());
                assertTrue(cheECState.isParkedAndWaiting());
                // assert target of the link:
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(container.getChassis()), inContext);
                assertNotNull(chassis);
                assertEquals("R0173", chassis.getLocSlot());
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws SAXException, IOException, XpathException {
                // The idle form asks for the joblist. The message of type 2609 that follows reads
                // it back, so the container assertion is run against 720's current list.
                String inputMsg = "<message " +
                        "type='2724' " +
                        "formId='FORM_IDLE' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='" + inCheID + "'" +
                        ">" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // expect the container in the job list of 720
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  " +
                        "<che CHID='720'/></message>", "//job//container[@EQID='TEST0000001']", inContext);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) {
                // Action 'A' on the joblist picks the job for the named container. Only a non-null
                // reply is checked here, and the lift result is checked in dropJobOnRailCar.
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_JOB_LIST' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='720' " +
                        "action='A'" +
                        ">" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            /**
             * RMG 720 lifts at R0173 and drops on MYCAR1.AB2.
             */
            private void dropJobOnRailCar(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message " +
                        "type='2630' " +
                        "formId='FORM_DISPATCH' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='720' " +
                        "action='L'" +
                        ">" +
                        "    <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                // The lift at R0173 must be accepted before the drop form exists.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String inputMsg1 = "<message " +
                        "type='2630' " +
                        "formId='FORM_DISPATCH_LIFTED' " +
                        "MSID='8'" +
                        ">" +
                        "  <che " +
                        "CHID='720' " +
                        "action='D'" +
                        ">" +
                        "    <position PPOS='MYCAR1.AB2' " +
                        "JPOS='CTR'" +
                        "/>" +
                        "  </che>" +
                        "</message>";
                // After the drop on MYCAR1.AB2, the RMG goes back to its joblist.
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Truck 150 is still shown the laden-at-destination form after the drop.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  " +
                        "<che CHID='150'/></message>", "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
            }
        };
        // initAndExecute builds the bootstrap and runs execute. Any assertion error or exception
        // there fails this test.
        template.initAndExecute();
    }

}
