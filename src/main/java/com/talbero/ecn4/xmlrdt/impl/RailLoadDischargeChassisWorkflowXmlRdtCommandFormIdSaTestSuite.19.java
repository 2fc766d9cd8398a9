package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testRailDispatchTruckJobAppearsinDestinationRMGJoblistAttrib() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Order matters: the rail car must exist before the container is positioned on it,
                // and both CHEs must be logged in and available before dispatch.
                createRailCar(context);
                prepareRailDischarge(context);
                prepareRMG720(context);
                prepareTrucks(context);
                // Truck 150 must be dispatched and standing at the rail car before the discharge
                // event, since the event names it as the carrying equipment.
                assertReceiveJobOn150(context);
                //the RMG job list starts out empty
                validateRMGJobCount(context, 0);
                //discharge the container from the rail car onto truck 150
                bentoDischargeToTruck(context, "150");
                // Exactly one job must now be listed for the RMG, the truck's drop of the
                // discharged container.
                validateRMGJobCount(context, 1);
                // The job count alone does not prove which job arrived; this checks that the
                // container discharged from the rail car is the one listed for RMG 720.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", context);
            }

            private void prepareRailDischarge(IEcn4Context inContext) {
                // The rail load parameter is set to "1" before any work instruction is prepared,
                // so the rail workflow applies to every step that follows.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
                WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(ContainerPositionBizMetafield.LOC_TYPE, LOC_TYPE_RAIL);
                map.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB2");

                // The move kind must be set before prepareSingleWorkInstruction runs; it is
                // overwritten with RDSC further down.
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),
                        inContext);
                Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(cntr1);

                // The container is placed on rail car MYCAR1, which createRailCar must already
                // have cached, or the slot "MYCAR1.AB2" would name an unknown car.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map, inContext);
                ContainerPosition cntrPos = cntr1.getPosition();
                assertNotNull(cntrPos);

                String locSlot3 = cntrPos.getLocSlot();
                assertEquals("MYCAR1.AB2", locSlot3);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                // The work instruction is switched to a rail location and then to RDSC, so the job
                // dispatched to truck 150 is a rail discharge even though the instruction was
                // first marked RLOD.
                DomainModelTestUtil.update(wi, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                String locSlot1 = wi.getLocSlot();
                assertEquals("330A04.A", locSlot1);
            }

            // Sends the same job-list request three times, checking the form, the total count and
            // the error text separately; each request must return FORM_JOB_LIST with "No Error".
            private void validateRMGJobCount(IEcn4Context inContext, int inJobCount) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[che/joblist/@totalCnt='" + inJobCount + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Simulates a rail discharge event from CHE K31 with truck inCheID as the receiving
            // equipment, then checks the work instruction and the truck state it produces.
            private void bentoDischargeToTruck(IEcn4Context inContext, String inCheID) {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "railDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                // The target location is yard with an empty slot, so the container is not put down
                // at a fixed position but stays on the truck.
                subjectNode.addString("eventLocType", "Y");
                subjectNode.addString("eventLocSlot", "");
                subjectNode.addString("eventChe", inCheID);
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The envelope is built with the number 20010; the response must be a node named
                // "response" that reports success.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The discharge onto a truck leaves the move mid-carry: K31 did the fetch and
                // truck 150 now carries, so the stage must be CARRY_UNDERWAY rather than complete.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal(), workExecution.getMoveStage().intValue());
                assertEquals("K31", workExecution.getFetchCheName());
                assertEquals("150", workExecution.getCarryCheName());

                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, inContext);
                assertNotNull(che2);
                // After the discharge the truck holds the container and heads to its drop row;
                // this state is what makes the job visible to the RMG.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che2.getCheECState().getJobStepStateEnum());
            }

            // Builds rail car MYCAR1 in memory and adds it to the cache through a write action,
            // since mapper updates run inside an action.
            private void createRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<>();
                // The negative keys keep this test car apart from keys loaded from test data.
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
                values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                final XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                // The queue is processed before the car is added, so tasks queued while the domain
                // object was created have already run.
                taskQueue.process();
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                // Rethrows any failure raised inside the write action; without this a failed add
                // would go unnoticed and fail later steps in a less clear way.
                actionResult.throwExceptionIfExists();
                assertNotNull(xpsCar);
            }

            // CHE 720 is turned into an RMG that needs a handler, logged in and made idle, so that
            // it can receive a job list.
            private void prepareRMG720(IEcn4Context inContext) throws Exception {
                //mark Che 720 as RMG
                final String eqid = "720";

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                assertNotNull(liftChe);
                // The kind and mode are written as long ordinals straight into the fields, which
                // is how the domain object stores them.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                //login RMG.
                loginRMG(inContext, liftChe.getShortName());
                //and mark it as ready to work.
                becomeAvailableRMG(inContext, liftChe.getShortName());

                // A new CHE zone is created only after the RMG is logged in and idle.
                DomainModelTestUtil.createNewCheZone(inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
                // Moves the logged-in RMG to available status in pool UNASSIGNED, after
                // loginEquipment has logged it in.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='" + inCheId + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheId + "'>    <joblist/>  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Each listed CHE is marked as a truck, logged in and made available; only "150" is
            // listed.
            private void prepareTrucks(IEcn4Context inContext) {
                //mark truck 150
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // The TRAL='Y' flag is sent when the truck is made available.
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid + "' TRAL='Y'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Dispatches the work instruction to truck 150 and steps it from driving to the rail
            // car to standing at it, checking the job step state before and after.
            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CHE_150_NK, Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                // action='B' moves the truck from FORM_TRUCK_EMPTY_TO_ORIGIN on to
                // FORM_TRUCK_EMPTY_AT_ORIGIN.
                String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='150' action='B' >       <position PPOS='UNASSIGNED'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg3,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, inContext);
                assertNotNull(che2);
                assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }


    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        // AVAL='L' logs the equipment in; the availability messages sent after this use AVAL='A'.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid + "'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    public static final Character LOC_TYPE_RAIL = 'R';
    public static final Character LOC_TYPE_YARD = 'Y';

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("UNASSIGNED");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");

    /**
     * Holds a container key, a work instruction key, from and planned positions and a sequence
     * value.
     */
    private static class TestConfig {

        private final ContainerNaturalKey _containerNaturalKey;
        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder;
        private final String _plannedPos;
        private final String _fromPos;
        private final long _sequence;

        private TestConfig(ContainerNaturalKey inContainerNaturalKey, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inFromPos, String inPlannedPos, long inSequence) {
            _containerNaturalKey = inContainerNaturalKey;
            _workInstructionKeyHolder = inWorkInstructionKeyHolder;
            _plannedPos = inPlannedPos;
            _fromPos = inFromPos;
            _sequence = inSequence;
        }

        public ContainerNaturalKey getContainerNaturalKey() {
            return _containerNaturalKey;
        }

        public IKeyHolder<WorkInstruction> getWorkInstructionKeyHolder() {
            return _workInstructionKeyHolder;
        }

        public String getPlannedPos() {
            return _plannedPos;
        }

        public long getSequence() {
            return _sequence;
        }

        public String getFromPos() {
            return _fromPos;
        }
    }
}
