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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import org.apache.commons.lang.StringUtils;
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
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import static junit.framework.TestCase.assertFalse;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Date;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import static com.talbero.ecn4.util.Ecn4Util.setValue;
import static java.util.Arrays.asList;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.List;


@Test(groups = { "xmlrdt" })
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey
            .get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey
            .get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder
            .get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder
            .get(-203975136L);

    private static final String YARD_QUEUE = "yard-Admin";
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    public static final Character LOC_TYPE_RAIL = 'R';
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("UNASSIGNED");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");
    public static final Character LOC_TYPE_YARD = 'Y';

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

    @Test
    public void testFlipJoblistAttrib() {
        // Order matters: car, then moves referencing it, then RMG login, then the joblist request
        // that checks the result.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRailMoves(context);
                prepareRMGs(context);
                // The CHE id must match the one logged in by prepareRMGs and the CHID hard-coded
                // in the 2609 requests.
                rmgJoblist(context, "720");
            }

            private void prepareRailMoves(IEcn4Context inContext) {
                // Load move: from yard slot R0172 to car slot MYCAR1.AB1. The car must already
                // exist, so createRailCar runs before this.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.RLOD, 'Y', "R0172", 'R',
                        "MYCAR1.AB1", inContext);
                // Discharge move: from the same car slot MYCAR1.AB1 back to yard slot R0173,
                // giving the joblist one job in each direction.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        _workInstructionKeyHolder2,
                        WorkInstructionMoveKind.RDSC, 'R', "MYCAR1.AB1", 'Y',
                        "R0173", inContext);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID)
                    throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='"
                        + inCheID
                        + "'>    <joblist/>  "
                        + "</che></message>";
                // The joblist request must answer with the job list form before the per-job flip
                // attributes are checked.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                // The discharge move (container 2) starts on the rail car, so the flip attribute
                // is expected on its 'from' position.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/></message>",
                        "//job//container[@EQID='TEST0000002']/../position["
                                + "@type='from'][@FLIP='Y']", inContext);

                // The load move (container 1) ends on the rail car, so the flip attribute is
                // expected on its 'to' position rather than 'from'.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/></message>",
                        "//job//container[@EQID='TEST0000001']/../position["
                                + "@type='to'][@FLIP='Y']", inContext);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                // Each listed CHE must already exist in the cache; the assertion fails the test
                // otherwise.
                final String[] eqids = { "720" };
                for (final String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil
                            .getDomainObjectByNaturalKey(
                                    CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Enum fields are stored as long ordinals, so the kind and operating mode are
                    // written as ordinal values cast to long.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG
                            .ordinal());
                    Ecn4Util
                            .setValue(liftChe, "_cheOperatingMode",
                                    (long) CheOperatingMode.REQUIRE_HANDLER
                                            .ordinal());
                    // Clearing the point-of-work reference and key leaves the RMG unattached
                    // before login places it in the unassigned pool.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                }
            }

            private void createRailCar(IEcn4Context inContext) {
                final IBundle<Car> carIBundle = inContext.getBundleManager()
                        .getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                final IDomainObjectFactory<Car> carFactory = carIBundle
                        .getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Global and primary keys are negative test values, kept equal here.
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                // The entity name and car id both use MYCAR1, matching the car part of the
                // "MYCAR1.AB1" slot used by the moves.
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
                values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                // The car is flagged direction-flipped; the joblist assertions below expect
                // FLIP='Y' on the rail-side positions, which relies on this flag being set.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar,
                        taskQueue);
                // The task queue must be processed before the car is added to the mapper, so that
                // the tasks queued during domain object creation have run first.
                taskQueue.process();

                // Add the car to the mapper
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(
                        inContext) {
                    @Override
                    protected void run(@NotNull
                    ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject,
                                Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Logs the RMG in and makes it available in the unassigned pool.
            private void loginRMG(IEcn4Context inContext, String inCheId) {

                loginEquipment(inCheId, inContext);

                // Marks the CHE available (AVAL='A') and places it in the UNASSIGNED pool; only a
                // non-null reply is checked.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='"
                        + inCheId
                        + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      "
                        + "<pool name='UNASSIGNED'/>    </user>"
                        + "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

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


	@Test
	public void testPDSLiftUsingRefIDFromIdleToRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Enables the rail load parameter for this run; the block types below set up the
				// yard blocks the moves pass through.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("L21", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				clearWorkInstruction(_workInstructionKeyHolder1, context);
				prepareRMGs(context);
				prepareChassis(_containerNaturalKey2.toString(), context);
				assertPDSLiftRehandle(context);
				assertPDSDropFromRehandle(context);
			}

			private void assertPDSDropFromRehandle(IEcn4Context inContext) throws Exception {

				// Moves _containerNaturalKey3 to 331A15.A before the drop, so that container holds
				// that slot while the drop targets 289A02.A.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A15.A", inContext);
				// Reloaded through a fresh natural key so the assertion reads the state left by
				// the lift step; after the rehandle lift the container must no longer carry a
				// chassis, shown by an empty CHASSIS value.
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='289A02.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// After a drop that ends the rehandle, the RMG goes back to the idle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				// The drop is checked by the container's slot, which must equal the PPOS sent in
				// the message.
				TestCase.assertEquals("289A02.A", position.getLocSlot());
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[] {"720"};
				for (String eqid : eqids) {
					Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(rmg);
					// Kind and operating mode are written as ordinals cast to long, since that is
					// the form these fields hold; power references are cleared so no pool ties up
					// the RMG.
					Ecn4Util.setValue(rmg, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(rmg, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(rmg, "_powRef", null);
					Ecn4Util.setValue(rmg, "_pow", 0L);
					// Login comes before the availability message, and the last position is set
					// only after both.
					loginRMG(inContext, rmg.getShortName());
					becomeAvailableRMG(inContext, rmg.getShortName());
					CheECState ecState = rmg.getCheECState();
					DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), inContext);
				}
			}

			private void loginRMG(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
				// The request carries formId FORM_UNAVAILABLE with AVAL='A', taking the CHE from
				// unavailable to available in the UNASSIGNED pool.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertPDSLiftRehandle(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// Precondition from prepareChassis: the container still rides on the chassis keyed
				// by _containerNaturalKey2 before the RMG lifts it.
				TestCase.assertEquals(_containerNaturalKey2.value(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"      <position refID='Y.MAIN:R01.001.73.' JPOS='CTR' " + " PPOS=''/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_REHANDLE']", inContext);
				// A 2609 request for CHE 720 must show TEST0000001 as the carried container, so
				// the lift really attached it to the RMG.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>", "//container[@EQID='TEST0000001']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message/che/displayMsg[@msgID='517']",
						inContext);
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				// Equipment type, its qualifier and the CARRIAGE role are set together so that
				// isChassis() holds for the next assertion.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQ_UNIT_ROLE, (long) EqUnitRoleEnum.CARRIAGE.toSerialValue()), inContext);
				TestCase.assertTrue(chassis.isChassis());
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "R0173", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// Both the chassis and the container are placed at R0173, so the container sits on
				// the chassis at the slot the lift refID points to.
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);
			}

			// Resets the work instruction: move number zero and no container keys, so no earlier
			// assignment steers the RMG.
			private void clearWorkInstruction(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext) {
				Map<MetafieldId, Object> wiValues = new HashMap<>();
				wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 0.0);
				wiValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
				wiValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
				DomainModelTestUtil.update(inWorkInstructionKeyHolder, wiValues, inContext);
			}
		};
		template.initAndExecute();
	}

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

	/**
	 * Rail load of a container parked on a chassis in a wheeled spot, lifted off its chassis and dropped onto an unattached chassis.
	 */
	@Test
	public void testRailLoadPDSFromWheeledSlotRehandle() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// This enables the RL_LOAD shared parameter before any equipment logs in, so the
				// rail-load workflow is active for every message that follows.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				prepareRMGs(context);

				// reset wi accordingly
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);
				// Both chassis are placed at 289A02.A, the same slot as the laden container.
				// TEST0000002 becomes the chassis the truck pulls, and TEST0000003 becomes the
				// chassis the container is dropped on.
				prepareChassis(_containerNaturalKey2.toString(), context);
				prepareChassis(_containerNaturalKey3.toString(), context);
				// These yard block types must be set before prepareWorkInstructions, because the
				// planned slots depend on the block layout.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("L21", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				// Order matters here: the RMG, chassis and yard setup must exist before the work
				// instruction is planned. Trucks log in last, so dispatch of work instruction 1
				// happens only once everything else is in place.
				prepareWorkInstructions(context);
				prepareTrucks(context);
				assertReceiveJobOn150RequiringChassisPark(context);
				assert150AcknowledgesParkingChassis(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150DriveLadenChassis(context);
				assertDriveLadenToWheeledRow(context);
				assert150ParkLadenChassisAtWheeledSpot(context);
				assertPDSLiftAndDivorceChassis(context);
				assertPDSDropContainerOnUnattachedChassis(context);
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				final String[] eqids = new String[]{"720"};
				for (final String eqid : eqids) {
					final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					// Kind and operating mode are written as ordinals through Ecn4Util.setValue,
					// so reordering either enum would silently change what this setup means.
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing _powRef and zeroing _pow detaches the crane from any pool link
					// before login.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0l);

					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				// Giving equipment type 40CZ and qualifier C makes the unit a chassis. The
				// assertion that follows guards against the type change not taking effect.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				// Only TEST0000001 and TEST0000002 get the MSK line operator; TEST0000003 keeps
				// its existing operator.
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareWorkInstructions(IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				// This overrides the CHASSIS value set in each prepareChassis call, because
				// prepareChassis runs earlier and its last call writes TEST0000002 and then
				// TEST0000003. The container therefore sits on TEST0000003, which later becomes
				// the unattached chassis it is dropped onto.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

				// The container must already be planned before its work instruction is prepared.
				assertContainerPlan(_containerNaturalKey1, true, inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				// LOC_TYPE 'R' together with move kind RLOD marks work instruction 1 as a rail
				// load, which is what drives the truck to the TO_RAIL job steps.
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

				// The position is written again after the work instruction is prepared and edited,
				// so the container still starts at 289A02.A when the truck arrives.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) {
				final String[] eqids = new String[]{"150"};
				for (final String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			private void loginRMG(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The TRAL attribute attaches chassis TEST0000002 to the truck as it becomes
			// available. This attached chassis is why the first form is FORM_TRUCK_PARK_TRAILER,
			// not a normal pickup.
			private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Dispatching work instruction 1 to a truck that already carries a chassis must first
			// ask it to park that chassis at a slot.
			private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <position PPOS='293A05'/>" +
						"  </che>" +
						"</message>";

				// Parking the empty chassis moves the form on to FORM_TRUCK_EMPTY_TO_ORIGIN, but
				// the job step stays TO_ROW_TO_COLLECT_CNTR.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='289A02'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// The Pull action hooks the truck to the container's wheeled chassis in place; the
			// container is not lifted.
			private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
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

			// This sends the same FORM_TRUCK_LADEN_TO_DEST message that
			// assertDriveLadenToWheeledRow sends next. The second send must be idempotent, ending
			// again in FORM_TRUCK_LADEN_AT_DEST with job step AT_RAIL_TO_DROP_CNTR.
			private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B' >" +
						"       <position PPOS='UNASSIGNED'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='UNASSIGNED'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Parking the container on its chassis at wheeled slot R0173 completes the carry stage
			// and leaves the truck idle. The RMG then takes over from that slot.
			private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='R0173'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				CheECState cheECState = che.getCheECState();
				String chassisID = cheECState.getAttachedChassisId();
				// Parking the laden chassis leaves truck 150 with no attached chassis, and
				// getAttachedChassisId reports this as an empty string, not null.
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

			// The RMG lift is a two-message exchange. First an 'L' action at R0173 asks for
			// container confirmation, and then FORM_CONFIRM_CONTAINER leads to
			// FORM_DISPATCH_LIFTED.
			private void assertPDSLiftAndDivorceChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// Before the lift, container TEST0000001 must still reference TEST0000003 as its
				// chassis, as set up in prepareWorkInstructions; the lift step then proves the
				// divorce.
				TestCase.assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg1 = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"      <position PPOS='R0173' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='" + _containerNaturalKey1.toString() + "' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// The lift must clear the container's CHASSIS value to the empty string, and the
				// drop step asserts the same value before it proceeds.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
			}

			private void assertPDSDropContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				// This message carries no formId. The 'D' drop names TEST0000003 as the chassis,
				// which re-mounts the container on a chassis that no truck holds.
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A15.A' " +
						"CHASSIS='TEST0000003' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				// After the drop, the container is on chassis TEST0000003 at slot 331A15.A.
				TestCase.assertEquals("TEST0000003", container.getValue(ContainerArgoBizMetafield.CHASSIS));
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertEquals("331A15.A", position.getLocSlot());
			}
		}.initAndExecute();
	}
    /**
     * rail-load simple workflow test
     */
    @Test
    public void testRailLoadBentoFromWheeledSlot() {
        // rail-load workflow

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // arrange

                IEcn4Context ecn4Context = inBootstrap.getContext();

                // detach the second work instruction from its container
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), ecn4Context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), ecn4Context);

                // TEST0000002 becomes the empty chassis that truck 150 logs in with (TRAL), and
                // that it must park before collecting the load.
                prepareChassis(_containerNaturalKey2.toString(), ecn4Context);

                // Block types for AF, CF and AG are set before any work instruction or truck
                // exists, so the routing in the later steps sees them.
                WorkFlowTestUtil.setYardBlockType("AF", 3, ecn4Context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, ecn4Context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, ecn4Context);

                prepareWorkInstructions(ecn4Context);

                prepareTrucks(ecn4Context);

                // The steps below form a chain of form transitions and each one expects the form
                // returned by the step before it, so their order must not change.
                assertReceiveJobOn150RequiringChassisPark(ecn4Context); // i.e., trucker receives job

                assert150AcknowledgesParkingChassis(ecn4Context); // i.e., trucker done parking trailer

                // Sent with formId FORM_TRUCK_EMPTY_TO_ORIGIN, the form returned by the parking
                // step.
                assertDrive150EmptyToRow(ecn4Context); // FORM_TRUCK_EMPTY_TO_ORIGIN

                assert150PullLadenChassisFromSpot(ecn4Context);

                assert150DriveLadenChassis(ecn4Context);

                // Repeats the laden drive from assert150DriveLadenChassis; the expected form and
                // state are the same, so sending FORM_TRUCK_LADEN_TO_DEST a second time must leave
                // the truck unchanged.
                assertDriveLadenToWheeledRow(ecn4Context);

                assert150ParkLadenChassisAtWheeledSpot(ecn4Context);

                assertBentoRailLoadDivorceChassis(ecn4Context);
            }

            private void assertBentoRailLoadDivorceChassis(IEcn4Context inContext) {
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container1);
                // Precondition for the divorce check: prepareWorkInstructions linked TEST0000001
                // to TEST0000003, overwriting the link to TEST0000002 that prepareChassis set
                // earlier.
                TestCase.assertEquals(_containerNaturalKey3.toString(), container1.getValue(ContainerArgoBizMetafield.CHASSIS));

                // The rail-load event names slot 303A14.A with location type R, so the container
                // is first placed at that slot and marked as on rail, which is the state the event
                // describes.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "303A14.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);

                BentoNode bentoRequest = new BentoNode("EcEvent");
                bentoRequest.addString("eventType", "railLoad");
                bentoRequest.addInstant("eventTime", new Date()); // Now
                bentoRequest.addString("eventChe", "K31");

                BentoNode eventSubjectsNode = new BentoNode("eventSubjects");

                BentoNode eventSubjectNode = new BentoNode("eventSubject");
                eventSubjectNode.addString("eventEquipment", "TEST0000001");
                eventSubjectNode.addString("eventLocId", "R");
                eventSubjectNode.addString("eventLocSlot", "303A14.A");

                eventSubjectsNode.addChildNode(eventSubjectNode);

                bentoRequest.addChildNode(eventSubjectsNode);

                final IBentoRequestProcessor requestProcessor = new EcEventMessageProcessor(inContext);
                // The envelope is built with 20010 as its second argument, and the reply is read
                // back from the returned envelope.
                BentoNode bentoResponse = requestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequest, 20010)).getMessage();

                TestCase.assertEquals("response", bentoResponse.getName());

                BentoMessageAssert.assertSuccessResponse(bentoResponse);

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container2);
                // container1 is the instance fetched before the event, so this checks the chassis
                // link on that earlier object, not on container2; the test relies on the event
                // clearing the value on the same object the cache returned before.
                TestCase.assertEquals("", container1.getValue(ContainerArgoBizMetafield.CHASSIS));

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);

                WorkExecution execution = wi.getWorkExecution();
                // After the event both fetch and carry stay credited to truck 150, the truck that
                // drove the job, not to K31, the CHE named in the event.
                TestCase.assertEquals("150", execution.getFetchCheName());
                TestCase.assertEquals("150", execution.getCarryCheName());
            }

            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                final String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_LADEN_TO_DEST' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='B'>" +
                    "    <position PPOS='UNASSIGNED'/>" +
                    "  </che>" +
                    "</message>";

                // Driving laden with an UNASSIGNED position must still bring the truck to the
                // laden-at-destination form.
                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                // The container is parked at R0173; the check below expects its chassis
                // TEST0000003 to end up in that same slot.
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_LADEN_AT_DEST' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='R0173'/>" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_IDLE']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                // After parking the laden chassis the truck has no attached chassis, which shows
                // as an empty string rather than null.
                TestCase.assertEquals("", chassisID);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                TestCase.assertNotNull(chassis);
                // Chassis TEST0000003 takes the slot named in the park request.
                TestCase.assertEquals("R0173", chassis.getLocSlot());
            }

            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                // The Pull action names the container, not the chassis; the truck hitches the
                // chassis under TEST0000001 from the row.
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_EMPTY_AT_ORIGIN' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='Pull' >" +
                    "    <container EQID='TEST0000001'>" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_LADEN_TO_DEST' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='B' >" +
                    "       <position PPOS='UNASSIGNED'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Dispatching the first work instruction to a truck that still pulls the empty
                // chassis TEST0000002 must first ask the driver to park that trailer.
                assertFormAfterDispatchXpath(
                    CheNaturalKey.get("150"),
                    Arrays.asList(_workInstructionKeyHolder1),
                    "/message[@formId='FORM_TRUCK_PARK_TRAILER']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // The job step already reads as heading to the row to collect, even though the
                // next form asks for the trailer to be parked first.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                final String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_EMPTY_TO_ORIGIN' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='B'>" +
                    "    <position PPOS='289A02.A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                // The trailer is parked at 300A02, which differs from the pickup row 289A02.A used
                // in later steps.
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_PARK_TRAILER' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "    <position PPOS='300A02'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);

                // The equipment type and the qualifier C together make the unit count as a
                // chassis, which the assertion below checks.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());

                // The chassis is placed in the same slot, 289A02.A, that the laden container later
                // uses as its origin.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // This chassis link is replaced with TEST0000003 in prepareWorkInstructions.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                // Both units get the same line operator.
                for (ContainerNaturalKey caKey : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(caKey, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }
            private void prepareWorkInstructions(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The unitCombo field is written directly through Ecn4Util.setValue, not through a
                // metafield update; the same value 2 is given to chassis TEST0000003 so the
                // container and its chassis share a combo.
                Ecn4Util.setValue(container, "_unitCombo", 2L);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
                // The plan check runs after the position update so it sees the container at
                // 289A02.A.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                // These private fields are set directly with no metafield update, so no update
                // event is raised for container3.
                Ecn4Util.setValue(container3, "_qEquipmentType", 'C');
                Ecn4Util.setValue(container3, "_unitCombo", 2L);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                // Location type R together with move kind RLOD makes the work instruction a rail
                // load whose destination is 303A14.A.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
            }
            private void prepareTrucks(IEcn4Context inContext) {
                String[] EQIDs = {"150"};
                for (String eqid : EQIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    // The kind and the operating mode are stored as the enum ordinal cast to long;
                    // reordering either enum changes the stored value.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // Login must come before availability: the availability message is sent from
                    // FORM_TRUCK_UNAVAILABLE, the state a logged-in truck is in.
                    loginEquipment(eqid, inContext);

                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                // TRAL attaches TEST0000002 as the truck's trailer when it becomes available, and
                // that is the chassis the first dispatch asks to park.
                String request = "<message type='2632' " +
                    "formId='FORM_TRUCK_UNAVAILABLE' " +
                    "MSID='8'>" +
                    "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + // login is now '1234'
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                final Document document = sendRequest(request, inContext);
                TestCase.assertNotNull(document);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String request = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='" + inEqid + "'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                final Document document = sendRequest(request, inContext);
                TestCase.assertNotNull(document);
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * Test Bento event Rail Load: FROM WHEELED SLOT (LIVE LOAD)
     */

    @Test()
    public void testRailLoadBentoFromWheeledSlotLiveLoad() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
                // Clear the container keys of the second work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // Set up data
                prepareChassis(_containerNaturalKey2.toString(), context);
                // Yard block types are set before the work instructions and trucks are prepared,
                // because the later steps resolve positions in blocks AF, CF and AG.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                // Order matters: the chassis must exist and be placed before the work instruction
                // refers to container 1, and trucks log in last so dispatch sees the finished
                // plan.
                prepareWorkInstructions(context);
                prepareTrucks(context);
                //Work Instruction: Park the attached chassis
                assertReceiveJobOn150RequiringChassisPark(context);

                //Work Instruction: Driver acknowledges parking a chassis on spot
                assert150AcknowledgesParkingChassis(context);

                //Work Instruction: Appears Drive chassis without a container to row
                assertDrive150EmptyToRow(context);

                //Work Instruction: Truck driver pulls the laden chassis from the row
                assert150PullLadenChassisFromSpot(context);

                // Work Instruction: Truck operator acknowledges AtRailToDropCntr
                assert150DriveLadenChassis(context);

                // This repeats the laden drive step and asserts the same AT_RAIL_TO_DROP_CNTR
                // state, so sending a second drive message from the at-destination state must
                // leave the truck there.
                assertDriveLadenToWheeledRow(context);

                assertBentoRailLoadDivorceChassis(context, dataSource);
            }

            private void assertBentoRailLoadDivorceChassis(IEcn4Context inContext, MuleTestDataSource inDataSource)
                    throws Exception {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerBefore);
                // prepareWorkInstructions overwrote the chassis that prepareChassis had set, so
                // container 1 now sits on the chassis keyed by container 3, not container 2.
                assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // update the move stage of the work instruction's work execution
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                Map<MetafieldId, Object> valuesWE = workExecution.getValues();
                // The values map is copied so the live map held by the work execution is never
                // changed directly; the new state enters the cache only through createXpsObject.
                Map<MetafieldId, Object> valuesCopyWE = new HashMap<MetafieldId, Object>(valuesWE);
                // Move stage 4 is written into a copy of the work execution values and fed back
                // through the bundle factory, so the cached work execution is at this stage before
                // the railLoad event is processed.
                valuesCopyWE.put(WorkExecutionBizMetafield.MOVE_STAGE, 4L);
                IBundle<WorkExecution> bundleWe = inContext.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
                assert bundleWe != null;
                bundleWe.getFactory().createXpsObject(valuesCopyWE);
                // update container position
                ContainerPosition position = containerBefore.getContainerPosition();
                Map<MetafieldId, Object> values = position.getValues();
                Map<MetafieldId, Object> valuesCopy = new HashMap<MetafieldId, Object>(values);
                valuesCopy.put(ContainerPositionBizMetafield.LOC_SLOT, "303A14.A");
                valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');

                IBundle<ContainerPosition> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                assert bundle != null;
                // The rebuilt position puts container 1 at rail slot 303A14.A with location type
                // 'R', the same slot and type the railLoad event carries below and that the work
                // instruction was given in prepareWorkInstructions.
                XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
                // The data source mock is updated as well as the cache, so the position change
                // also arrives through the data source path.
                inDataSource.mockUpdate(xpsObject);

                // wait for services to respond
                CacheHelper.sleep(5);
                // send Bento EcEventMessage
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "railLoad");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventLocId", "R");
                subjectNode.addString("eventLocSlot", "303A14.A");

                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The message is wrapped with 20010 as the second envelope argument; the response
                // is expected to be named "response" and to report success.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerAfter);
                // Reads containerBefore rather than containerAfter, so the empty CHASSIS check
                // holds only if the lookup returns the same cached instance that the railLoad
                // event updated.
                assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // See that a broadcast form message is sent to the truck
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_AT_DEST"), inContext);

                // and check that truck 150 is still the fetch and carry CHE
                assertEquals("150", workExecution.getFetchCheName());
                assertEquals("150", workExecution.getCarryCheName());
            }

            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // The truck must stay at rail waiting to drop after the repeated laden-drive
                // message.
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                // Truck operator pulls the laden chassis
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // Pulling container 1 moves the truck from collecting at the row to heading for
                // the rail drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                // Chassis loaded with container. Drive to rail
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "   " +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Dispatching work instruction 1 to a truck that has a chassis attached should
                // first ask the driver to park that trailer.
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                // The reply reaches the at-origin form once PPOS names row 289A02.A, where both
                // the chassis and container 1 were placed.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                // Truck operator acknowledges parking a chassis on spot
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='300A02'/>" +
                        "  </che>" +
                        "</message>";
                // After the park is acknowledged the truck is sent empty to the origin row, but
                // its job step state stays TO_ROW_TO_COLLECT_CNTR.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(chassis);
                // The equipment type and Q type 'C' together must make isChassis true, or later
                // chassis handling would treat this unit as a plain container.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
                assertTrue(chassis.isChassis());
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // Container 1 is first mounted on this chassis by natural key;
                // prepareWorkInstructions later replaces the chassis value.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                //Setting up LINE_OPERATOR for container 1 and container 2
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    // Both containers get the same line operator "MSK"; the workflow is expected
                    // to need a line operator on each.
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareWorkInstructions(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

                // Container 1 must already have a plan before its work instruction is set up.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                // Location type 'R' and move kind RLOD make work instruction 1 a rail load to slot
                // 303A14.A.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

            }

            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    //Transform machine to truck
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // The CHE kind and operating mode are written as the enum ordinals cast to
                    // long, so reordering either enum would change what is stored.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // The login has to come before the availability message, which also attaches
                    // chassis container 2 through TRAL.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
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

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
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
        };
        // initAndExecute sets up the cache and then runs execute, the body of the whole workflow.
        cacheTemplate.initAndExecute();
    }




  @Test
  public void testRailDischargeToAttachedChassis() {


    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        prepareMoves(context);
        prepareRMG(context);

        // truck which will collect the container at the rail
        prepareTrucks(context, "721" );

        // login truck
        doLogin("721", context);

        // Clearing the container keys on work instruction 3 leaves it without a container of its
        // own, so TEST0000003 can be used as the trailer instead of a move target.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);


        // Both units get the same UNIT_COMBO value before the truck selects its trailer, so the
        // lift later treats the container and the chassis as one combination.
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3l), context);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3l), context);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), context);
        TestCase.assertNotNull(chassis);

        // Precondition for the final check: the chassis must not start in a CITC slot, or the
        // later equality would pass without the placement doing anything.
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

        assertBecomeAvailableEnterTrailer(
                "721",
                _containerNaturalKey3.toString(),
                context);


        // The RMG must request its job list before it picks a job, or the pick refers to a list it
        // never received.
        rmgJoblist(context, "720");
        // The RMG picks the rail container, which work instruction 1 already dispatched to truck
        // 721.
        pickLiftJobOnRmgChe720("TEST0000001", context);

        assertPlaceContainerOnChassis(context);

        // The chassis object was fetched before the placement and is read again here. The test
        // expects the same instance to show the new slot, not a fresh lookup.
        TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());
      }

      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);

          // The kind and mode are written straight into the Che fields as ordinal longs.
          // Reordering CheKind or CheOperatingMode changes what is stored here.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        }
      }

      // The login uses the shared unassigned pool and the same login value as the RMG. Only a
      // non-null reply is checked.
      private void doLogin(@NotNull final String inCheId, @NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }


      // This runs the truck from unavailable to available, then trailer selection, dispatch, and
      // arrival at the rail. Each step depends on the state left by the one before.
      private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

        String inputMsg2 = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage2 = sendRequest(inputMsg2, inContext);
        TestCase.assertNotNull(outputMessage2);

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Dispatch happens only after the trailer is attached, so the truck gets work instruction
        // 1 as a rail collection with a trailer already on board.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolder1), null);
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertTrue(che.getCheECState().isTrailerAttached());

        // The job step must be "to rail" before the arrival message. The next assertion then shows
        // the arrival moved it to "at rail".
        TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        // Action B with an unassigned position reports the truck as arrived at the origin, which
        // should answer with the at-origin form.
        String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='B' >" +
                "       <position PPOS='UNASSIGNED'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN" +
                        "']",
                inContext);

        Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che2);

        TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
      }

      private void prepareRMG(IEcn4Context inContext) throws Exception {
        String[] eqids = {"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);

          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          // Clearing the pow reference and zeroing the pow leaves the RMG outside any pool before
          // login, so the unassigned pool sent in the availability message applies.
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);

          // Login must come before availability; the availability form is sent to a CHE that is
          // already logged in.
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
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // The CHE id 720 is fixed in the message, so this only works for the RMG set up in
      // prepareRMG.
      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='" + inContainerID + "'/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareMoves(IEcn4Context inContext) {

        // The block type has to be set before prepareMove so the yard positions used by the move
        // resolve inside a block of that type.
        WorkFlowTestUtil.setYardBlockType("AG", 8, inContext);

        // make moves
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "203A14.A", inContext);

        // look up work queue
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        TestCase.assertNotNull(workQueue);


        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(wi1);

        // put container on rail
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);

        // Moving the container to location type R and marking the instruction RDSC turns the
        // generic move into a rail discharge.
        DomainModelTestUtil.update(container.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);


        prepareChassis(_containerNaturalKey3.toString(), inContext);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);


        // Container and chassis share one line operator, so the pairing is not rejected for mixing
        // operators.
        for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
          DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
        }


      }

      private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);

        // Both the equipment type and the qualifier are changed. The isChassis assertion below
        // fails if either one is missing.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);

        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

        TestCase.assertTrue(container.isChassis());
      }


      private void assertPlaceContainerOnChassis(IEcn4Context inContext) throws Exception {

        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString()),
                inContext);
        TestCase.assertNotNull(containerBefore);


        // Before the lift the container must carry no chassis; the empty string is what the field
        // holds when nothing is mounted.
        TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

        String msg = "<message type='2630" +
                "' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position    PPOS='NO_SLOT' CHID='721' CHASSIS='TEST0000003' JPOS='FWD' />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(msg,
                "/message[@formId='FORM_JOB_LIST" +
                        "']",
                inContext);


        // The truck, not the RMG, must be pushed to the laden-to-destination form. This proves the
        // placement advanced the truck's job step.
        assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // The truck's own state must report the attached chassis after the move, not only the
        // container record.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>",
                "//che[@CHASSIS='TEST0000003']",
                inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get(_containerNaturalKey1.toString())
                , inContext);
        TestCase.assertNotNull(container);

        TestCase.assertEquals(_containerNaturalKey3.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
      }


    };
    // Setup and all assertions run inside the template against a fresh cache built from the
    // default configuration.
    template.initAndExecute();
  }

    @Test
    public void testRailDischargeToWrongPoolAttachedChassis() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap bootstrap) throws Exception {
                final IEcn4Context context = bootstrap.getContext();
                // Moves, the chassis and line operators are prepared first because the RMG and
                // truck steps that follow read them.
                prepareMoves(context);
                prepareRMG(context);
                // The truck kind and operating mode must be set before the login below. Otherwise
                // the truck logs in with its old kind.
                prepareTrucks(context, "721");
                doLogin("721", context);
                // detach work instruction 3 from its container and give the chassis another line operator
                update(_workInstructionKeyHolder3, singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are zeroed, so work instruction 3 no longer refers to
                // TEST0000003 by either key. The chassis is then only a piece of equipment the
                // truck carries as its trailer.
                update(_workInstructionKeyHolder3, singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // Runs after prepareMoves, which sets both containers to MSK, so the chassis ends
                // up with MSC and the later placement sees a line operator mismatch. Reordering
                // these steps removes the mismatch this test depends on.
                update(_containerNaturalKey3, singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

                // Runs after the key and line operator changes, so the truck takes TEST0000003 as
                // its trailer with those values already in place.
                assertBecomeAvailableEnterTrailer("721", _containerNaturalKey3.toString(), context);
                rmgJoblist(context, "720");

                // TEST0000001 is the container that work instruction 1 moves. Handler 720 lifts it
                // here before setting it down on the truck's chassis.
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPlaceContainerOnChassis(context);
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // setValue writes the stored field directly, which holds the enum as a long
                    // ordinal rather than the enum value. Reordering CheKind or CheOperatingMode
                    // changes what is stored here.
                    setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                }
            }

            private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                // Log in
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
                // Become available
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                String inputMsg2 = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage2 = sendRequest(inputMsg2, inContext);
                assertNotNull(outputMessage2);

                // Dispatch the rail discharge work instruction to the truck
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the rail discharge work instruction 1 is dispatched to the truck. Work
                // instruction 3 is never part of the job.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), asList(_workInstructionKeyHolder1), null);

                // Assert that CHE is instructed to travel to the Origin. Also check that CHE has a trailer attached and job step state
                assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
                // The trailer was attached by the trailer selection message sent above, and the
                // dispatch must keep it.
                assertTrue(che.getCheECState().isTrailerAttached());
                assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


                // Arrive Empty at Origin
                String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                // The response to arriving at the origin must carry the empty-at-origin form, and
                // the stored job step must move from travelling to at-rail.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che2 = getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che2);
                assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
            }

            private void prepareRMG(IEcn4Context inContext) throws Exception {

                // Set CHE kind and operating modes for RMGs
                final String[] eqids = new String[]{"720"};
                    for (String eqid : eqids) {
                        Che liftChe = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                        assertNotNull(liftChe);

                        // Modify attributes directly
                        setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                        setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                        // The pow reference and key are both cleared, so the RMG is not tied to
                        // any pool of work before it logs in and becomes available.
                        setValue(liftChe, "_powRef", null);
                        setValue(liftChe, "_pow", 0L);

                        // Login CHEs on Rail RMGs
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
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // Pick up the container
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                // The response is only checked for being non-null. The effect of the lift shows up
                // later, in the placement response.
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                // Look for new job
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                // Handler 720 asks for its job list so the dispatched rail discharge is offered
                // before it picks TEST0000001.
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void prepareMoves(IEcn4Context inContext) {
                // The yard block and move are set up first because the lookups of work instruction
                // 1 and the container below need them to exist.
                WorkFlowTestUtil.setYardBlockType("AG", 8, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "203A14.A", inContext);
                WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                assertNotNull(workQueue);
                WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);

                // Set location type to 'R'
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // A location type of 'R' puts the container at a rail position, which matches the
                // RDSC move kind set below. Together they make this a rail discharge.
                update(container.getContainerPosition(), singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);

                // Set the WI move kind
                update(wi1, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);


                // Turn TEST0000003 into a chassis
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertNotNull(chassis);

                // Set Container line operator
                for (ContainerNaturalKey key : asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    update(key, singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);

                // Change equipment type to 40CZ
                update(container, singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // The equipment type and its qualifier 'C' are both changed before isChassis is
                // checked, and the assertion confirms the pair marks the unit as a chassis.
                update(container, singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(container.isChassis());
            }

            private void assertPlaceContainerOnChassis(IEcn4Context inContext) throws Exception {
                // assert flex string not set
                Container containerBefore = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerBefore);
                // The container's chassis field must start empty so that the check at the end
                // shows the mismatched placement did not fill it.
                assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // Place TEST0000001 on top of TEST0000003
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='721' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String response = assertMessageRequestResponse(inputMsg, inContext);

                // Expect a line operator mismatch message and the dispatch form
                assertXPath("//displayMsg[contains(., 'Line Operator Mismatch')]", response);
                assertXPath("/message[@formId='FORM_DISPATCH']", response);
                // The truck is told to stay in the empty-at-origin state, so the rejected
                // placement does not move its job step forward.
                assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

                //check chassis updated but flexstring not set
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000003']", inContext);
                Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(container);
                // After the mismatch the truck still records the chassis, as the query just above
                // shows, but the container's chassis field stays empty.
                assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };
        template.initAndExecute();
    }

  @Test
  public void testRailDischargeToSpecifiedUnattachedWrongPoolChassis(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Order matters: the move and chassis must exist before the RMG asks for its job list and
        // picks the lift job for TEST0000001.
        prepareMoves(context);
        prepareRMGs(context);
        rmgJoblist(context, "720");
        pickLiftJobOnRmgChe720("TEST0000001", context);
        assertPlaceContainerOnUnattachedChassis(context);
      }


      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {
            "720"
        };
        for(String eqid : eqids){
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);
          // Kind and operating mode are stored as the long of the enum ordinal, so reordering
          // CheKind or CheOperatingMode would change what is written.
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          // The pow reference is cleared and pow set to 0 before login so the CHE starts with no
          // pool of work attached.
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          // Login must happen before the availability message, which reports the CHE as available
          // (AVAL='A') in the UNASSIGNED pool.
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                          + "  <che CHID='" + inCheId + "'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Action 'A' on FORM_JOB_LIST selects the job for the given container on CHE 720; only a
      // non-null reply is checked.
      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" + "    <container EQID='" + inContainerID + "'/>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                  String inputMsg =   "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                                    + "  <che CHID='" + inCheID + "'>"
                                    + "    <joblist/>"
                                    + "  </che>"
                                    + "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareMoves(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        TestCase.assertNotNull(workQueue);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                               _workInstructionKeyHolder1.getKey(),
                                                                               inContext);
        TestCase.assertNotNull(wi1);
        // The work instruction gets location type R and move kind RDSC so the move is handled as a
        // rail discharge.
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        prepareChassis(_containerNaturalKey3.toString(), inContext);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);
        // The two line operators are set to differ on purpose; the mismatch warning asserted later
        // depends on MSC and MLS not being equal.
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), inContext);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        // Equipment type 40CZ with qualifier C is set so that isChassis() is true, and the check
        // right after confirms it.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        TestCase.assertTrue(container.isChassis());
      }

      private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(containerBefore);
        // The container must have no chassis before placement; this is the baseline for the check
        // after placement.
        TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));


        String inputMsg =   "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='C'>" +
                            "    <container EQID='TEST0000001'>" +
                            "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                            "    </container>" +
                            "  </che>" +
                            "</message>";
        // The first confirm with chassis TEST0000003 must be answered with a Line Operator
        // Mismatch message, because prepareMoves gives the container line MLS and the chassis line
        // MSC.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

        // The identical message is sent again; the test expects this repeat to be accepted and
        // answered with FORM_DISPATCH instead of the mismatch warning, so the first send must come
        // before it.
        inputMsg =  "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(container);
        // Even after the accepted placement, the container's CHASSIS field is still expected to be
        // empty, the same as it was before the placement.
        TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

      }
    };
    template.initAndExecute();
  }


  @Test
  public void testRailDischargeToSpecifiedUnattachedWrongPoolChassisDrop(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT){

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Same setup as the first test, but the container is then lifted and dropped through
        // separate messages rather than placed with a single confirm.
        prepareMoves(context);
        prepareRMGs(context);
        rmgJoblist(context, "720");
        pickLiftJobOnRmgChe720("TEST0000001", context);
        assertPDSLiftContainer(context);
        assertPDSDropContainerOnUnattachedChassis(context);
      }

      // The lift is taken from 331A04.A, the source slot given to prepareMove, at job position
      // CTR.
      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                          "  <che CHID='720' action='L'>" +
                          "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {
            "720"
        };
        for(String eqid : eqids){
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);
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
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                          + "  <che CHID='" + inCheId + "'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='720' action='A'>" + "    <container EQID='" + inContainerID + "'/>" + "  </che>"
                          + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                  String inputMsg =   "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                                    + "  <che CHID='" + inCheID + "'>"
                                    + "    <joblist/>"
                                    + "  </che>"
                                    + "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareMoves(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        TestCase.assertNotNull(workQueue);

        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                               _workInstructionKeyHolder1.getKey(),
                                                                               inContext);
        TestCase.assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        prepareChassis(_containerNaturalKey3.toString(), inContext);

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), inContext);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        TestCase.assertTrue(container.isChassis());
      }

      private void assertPDSDropContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(containerBefore);
        TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

        String inputMsg =   "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='D'>" +
                            "    <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='CTR'  />" +
                            "  </che>" +
                            "</message>";

        // The drop onto chassis TEST0000003 must first be refused with Line Operator Mismatch,
        // since the container (MLS) and chassis (MSC) lines differ.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

        // Resending the same drop is expected to be accepted and lead to FORM_DISPATCH; the order
        // of these two sends matters.
        inputMsg =  "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='CTR'  />" +
                    "  </che>" +
                    "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
        TestCase.assertNotNull(chassis);
        // The chassis slot is checked only to differ from the CITC purpose name.
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

        ContainerPosition position = container.getContainerPosition();
        // After the accepted drop the container's slot must match the PPOS sent in the drop
        // message.
        TestCase.assertEquals("331A15.A", position.getLocSlot());
      }
    };
    template.initAndExecute();
  }

    @Test
    public void testRailDischargeValidateRefIDLogicalBlockSpecialCharacters() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRailDiscMoves(context);
                prepareRMGs(context);
                // The job list can only be requested once the car, both moves and the logged-in,
                // available RMG exist. That is why the steps run in this order.
                rmgJoblist(context, "720");
            }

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
                // The car is created with a flipped direction, on track 4 at slot 3. The rail
                // positions MYCAR1.AB1 and MYCAR1.AB2 in prepareRailDiscMoves resolve against this
                // car.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

                XpsObject xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
                // Creating the domain object queues work on taskQueue. It must be processed before
                // the car is added to the cache.
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);

                taskQueue.process();

                // The car is added to the cache inside a write action. Any failure surfaces
                // through throwExceptionIfExists rather than at add.
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };

                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            private void prepareRMGs(IEcn4Context inContext)
                    throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The CHE fields are set by name from enum ordinals, so reordering CheKind or
                    // CheOperatingMode changes what is stored. Clearing _powRef and setting _pow
                    // to 0 detaches the CHE from any pool.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    // Logs in, then sends the availability message. Here loginRMG also sends the
                    // same availability message, so it is sent twice.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void prepareRailDiscMoves(IEcn4Context inContext) {
                // prepare rail discharge moves 1 and 2
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "RL1-01", inContext);
                // Each move is marked as a rail discharge (RDSC) after it is prepared. The job
                // list checks below expect rail discharge jobs.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "MYCAR1.AB2", _workInstructionKeyHolder2, "R0173", inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                // Asking for the job list from the idle form must move the CHE to the job list
                // form. The 2609 requests below depend on that.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//job//container[@EQID='TEST0000001']/../position[@type='to'][@refID='Y.MAIN:RL1-01...01']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//job//container[@EQID='TEST0000002']/../position[@type='to'][@refID='Y.MAIN:R01.001.73.']", inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);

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
        };
        template.initAndExecute();
    }

    @Test
    public void testRailDischargeToSpecifiedUnattachedChassisDrop() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareRMGs(context);
                rmgJoblist(context, "720");
                // A container is picked from the job list, then lifted from its PPOS, then
                // dropped. The lift position must match the from-position set in prepareMoves.
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPDSLiftContainer("331A04.A", context);
                // The first drop goes onto an empty chassis at carriage position 1. The second
                // drop puts container 2 on the same chassis at position 3, so the chassis is no
                // longer empty.
                assertPDSDropContainerOnUnattachedChassis(true, _containerNaturalKey1.toString(), "1", context);

                pickLiftJobOnRmgChe720("TEST0000002", context);
                assertPDSLiftContainer("331A07.A", context);
                assertPDSDropContainerOnUnattachedChassis(false, _containerNaturalKey2.toString(), "3", context);

            }

            private void assertPDSLiftContainer(String inPPos, IEcn4Context inContext) throws Exception {
                // action='L' lifts the container from the given PPOS, taking it at the centre job
                // position.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='" + inPPos + "' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String eqid = "720";
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

            // Unlike the first test, logging in here sends only the login, and availability is
            // sent on its own afterwards.
            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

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

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // action='A' takes the job for the given container from the job list of CHE 720.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);


            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A07.A", _workInstructionKeyHolder2, "303A14.A", inContext);

                // Only checks that the yard-Admin work queue exists. It is not linked to the moves
                // here.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);


                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Location type 'Y' and move kind RDSC are set one field per update, in this
                // order, on both work instructions.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                // prepare unattached chassis: a container used as chassis.
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);

                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2, _containerNaturalKey3)) {
                    // All three containers get the same line operator, MSK, so the container and
                    // the chassis share an operator.
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);

                // Equipment type 40CZ together with qualifier 'C' must make isChassis() true. The
                // assertion below fails the test otherwise.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                TestCase.assertTrue(container.isChassis());
            }

            // Checks the drop of a picked container onto the unattached chassis TEST0000003 at
            // PPOS 331A15.A, then checks that the container records that chassis, that slot and
            // the given TKPS as its slot on the carriage. inIsChassisEmpty only gates the
            // pre-check, and that pre-check always reads container 1, whatever inContainer is.
            private void assertPDSDropContainerOnUnattachedChassis(boolean inIsChassisEmpty, String inContainer, String inContainerPosition, IEcn4Context inContext) throws Exception {
                // Always looks up container 1, so the empty-chassis pre-check runs only on the
                // first drop. The second call passes false, because by then container 1 already
                // sits on the chassis.
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                if (inIsChassisEmpty) {
                    TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
                }

                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='331A15.A' CHASSIS='TEST0000003' TKPS='" + inContainerPosition + "' />" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
                TestCase.assertNotNull(container);
                // The CHASSIS field must now name the chassis given in the drop message.
                TestCase.assertEquals(_containerNaturalKey3.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
                TestCase.assertEquals("331A15.A", container.getContainerPosition().getLocSlot());
                // The slot on the carriage comes back as a number, so it is turned into a string
                // before comparing with TKPS. For example, "1" for the first container and "3" for
                // the second.
                TestCase.assertEquals(inContainerPosition, String.valueOf(container.getContainerPosition().getLocSlotOnCarriage()));
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testRailLoadFromDeCoupledChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChassis(_containerNaturalKey3.toString(), context);
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                createRailCar(context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                // Zeroing both the container gkey and pkey detaches the third work instruction
                // from any container; its queue reference is cleared later in prepareMoves.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, Long.valueOf(0)), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, Long.valueOf(0)), context);

                // Both calls write the CHASSIS field of the same chassis, TEST0000003, so the
                // second call replaces the first and the chassis ends up referring to TEST0000002.
                mountContainerOntoChassis(_containerNaturalKey1.toString(), context);
                mountContainerOntoChassis(_containerNaturalKey2.toString(), context);
                // The chassis slot is set again here, after the mounts, so its final position is
                // 293A05 whatever the mounts wrote.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A05", context);
                // Moves are prepared before the RMG logs in and asks for its job list, because
                // rmgJoblist asserts that both containers already appear in that list.
                prepareMoves(context);
                prepareRMGs(context);
                rmgJoblist(context, "720");
                pickLiftJobOnRmgChe720("TEST0000001", context);
                // The expected slot MYCAR1.AB1 is the destination given to the first work
                // instruction in prepareMoves.
                assertDropContainerOnUnattachedChassis(context, "TEST0000001", "MYCAR1.AB1", "", "FORM_JOB_LIST", "No Error");
            }

            private void createRailCar(IEcn4Context inContext) {

                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);

                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

                // The negative gkey and pkey keep this car apart from the positive keys of cached
                // objects.
                values.put(XpsObjectSharedBizMetafield.G_KEY, Long.valueOf(-5001));
                values.put(XpsObjectSharedBizMetafield.P_KEY, Long.valueOf(-5001));
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, Long.valueOf(6));
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                // The car is created with its direction flipped, so the slots below are used on a
                // flipped car.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

                final XpsObject xpsCar = carFactory.createXpsObject(values);
                final ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                // The queue is processed before the write action, so tasks queued while the domain
                // object was created have run before the car is added to the cache.
                taskQueue.process();

                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {

                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);

                    }
                };

                ActionResult<Void> actionResult = testAction.execute();
                // A failure inside the write action is held in the result, and this rethrows it so
                // the test fails at this point.
                actionResult.throwExceptionIfExists();

                TestCase.assertNotNull(xpsCar);

            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The fields are written by name, so the enum ordinals are widened to long
                    // before they are stored.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Both the pow reference and the pow value are cleared, so the RMG is not tied
                    // to a pool of work.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    // The RMG logs in before it is marked available, and both steps run for every
                    // id in eqids.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                // AVAL='A' together with the UNASSIGNED pool is the request that makes the
                // logged-in CHE available.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Sets the given container as the chassis reference of the chassis and places the chassis at slot 293A05.
             */
            private void mountContainerOntoChassis(String inContainer, IEcn4Context inContext) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inContainer), inContext);
                final Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // Each check sends a fresh 2609 request for CHE 720. The TKPS values 1 and 3 match
                // the _locSlotOnCarriage values set on the two containers in prepareMoves.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@TKPS='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@TKPS='3']", inContext);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L27A01.A", _workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
                // The second move targets the whole car, MYCAR1, while the first targets the slot
                // MYCAR1.AB1.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "L27A01.A", _workInstructionKeyHolder2, "MYCAR1", inContext);

                // Rail load moves for the first two containers
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // The location type 'R' and the move kind RLOD together turn this move into a rail
                // load.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

                //Preparing chassis
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis= DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);
                Container container1=DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,inContext);
                TestCase.assertNotNull(container1);
                // These carriage slots, 1 and 3, are the values the job list reports as TKPS.
                Ecn4Util.setValue(container1.getPosition(), "_locSlotOnCarriage", 1l);
                Container container2=DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2,inContext);
                TestCase.assertNotNull(container2);
                Ecn4Util.setValue(container2.getPosition(), "_locSlotOnCarriage", 3l);
                // Pair each of the two work instructions with the other's container
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.PAIR_WITH, container2.getEquipmentId()), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.PAIR_WITH, container1.getEquipmentId()), inContext);

                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                // Clearing the queue reference removes the third work instruction from its work
                // queue.
                DomainModelTestUtil.update(wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, null), inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);

                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // The assertion below requires that these two type updates make the container
                // count as a chassis.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                TestCase.assertTrue(container.isChassis());
            }

            private void assertDropContainerOnUnattachedChassis(IEcn4Context inContext, String inContainer, String inPosition, String inTkps, String inExpectedForm, String inExpectedError) throws Exception {
                final Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH'  MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='" + inContainer + "' JPOS='CTR'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // The response to the dispatch must return the expected form id.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // After the drop, the container's slot must equal the expected position.
                TestCase.assertEquals(inPosition, position.getLocSlot());
            }

        };
        template.initAndExecute();
    }

  /**
   * Rail TZPPOS Validation
   *
   * 1.Prepare rail car
   * 2.Prepare a split rail load move - from yard to R0173, then from R0173 to the rail car
   * 3.Login reach stacker and make it available
   * 4.Dispatch job
   * 5.Complete move without position - container is put to R0173
   * 6.Change move stage of the first move to COMPLETE
   * 7.Dispatch job again
   * 8.Complete move with an invalid rail position
   * 9.Error Invalid railcar position, container is not put to that position
   */
		@Test
	public void testRailLoadSplitMoveRailTZPPOSValidation() {
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// RL_LOAD is turned on and GEN_CHS off before any move is prepared, because both
				// shared parameters are read when the dispatch and complete messages are handled.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
				TestCase.assertNotNull(truck);

				CheECState ecStateTruck = truck.getCheECState();
				// The truck's last position is set to a yard row so that truck CHE 150 has a
				// defined location during the test.
				DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);

				prepareRailCar(context);

				prepareWorkInstructions(context);

				prepareReachStacker(context);

				doJobList(context);

				assertDispatchJob(context);

				// An empty position sends a complete with no PPOS element, so the container lands
				// at the first leg's destination, R0173.
				assertCompleteJob(context, "");

				// The container is looked up again by a fresh natural key built from the same id,
				// because the earlier reference may be out of date after the move.
				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
				TestCase.assertNotNull(containerAfter);
				TestCase.assertEquals("R0173", containerAfter.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertEquals(WorkExecutionMoveStage.PUT_COMPLETE.getXpsOrdinal(), workExecution.getMoveStage().intValue());

				// Forcing the first leg from PUT_COMPLETE to COMPLETE lets the next dispatch offer
				// the second leg. Without it, the second assertDispatchJob would not find a job
				// for the container.
				long moveStageComplete = WorkExecutionMoveStage.COMPLETE.getXpsOrdinal();
				DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStageComplete), context);

				assertDispatchJob(context);

				// An unknown rail position must be rejected with "Invalid railcar position", and
				// the container must stay where it was.
				assertCompleteJob(context, "invalid.rail");

        Container containerAfter1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
        TestCase.assertNotNull(containerAfter1);
        assertNotEquals("invalid.rail", containerAfter1.getLocSlot());

			}

			private void prepareRailCar(IEcn4Context inContext) {
				IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// Gkey and pkey are both -5001 so that the negative key cannot collide with cache
				// rows loaded from the test configuration. The car id MYCAR1 is what the second
				// leg's destination "MYCAR1.AB2" refers to.
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "MYCAR1");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, true);
				final XpsObject xpsCar = carFactory.createXpsObject(values);
				// The domain object is built through a task queue, and the queue must be processed
				// before the car is added to the mapper. The add has to run inside a write action,
				// and any error it hit is rethrown to fail the test.
				ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();

				AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}

			private void prepareWorkInstructions(IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// Equipment type 4200 is set before the moves are prepared, so both work
				// instructions see the updated container.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);
				Long containerKey = Ecn4Util.getKey(container);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey), inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "MYCAR1.AB2", inContext);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi2);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey), inContext);
				// The first leg is prepared after the second leg, and the container is then moved
				// back to 289A02.A. The earlier updateContainerPosition to R0173 only served the
				// second leg's prepareMove, so the dispatch starts from the yard slot.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder3, "R0173", inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				// Both legs must refer to the same container, or the split move would not chain.
				TestCase.assertEquals(wi1.getContainer().getEquipmentId(), wi2.getContainer().getEquipmentId());

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The UNASSIGNED pool is switched to manual dispatch, so the reach stacker only
				// gets jobs it asks for through the job list and dispatch messages.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
			}

			private void prepareReachStacker(IEcn4Context inContext) {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// Kind and operating mode are written straight into fields by name. SELF_COMPLETE
				// lets the reach stacker complete its own move with a C action, with no second
				// machine.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

				// The machine must be logged in before the availability message, which is sent
				// from FORM_UNAVAILABLE with AVAL='A'.
				loginReachStacker(inContext, liftChe.getShortName());
				becomeAvailableReachStacker(inContext, liftChe.getShortName());
			}

			private void loginReachStacker(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void becomeAvailableReachStacker(IEcn4Context inContext, String inCheId) {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The request asks for a job list filtered to the test container with size 1. Its
			// response is not checked; it only moves the device to the idle job-list state before
			// dispatch.
			private void doJobList(IEcn4Context inContext) throws Exception {
				String request = "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				sendRequest(request, inContext);
			}

			private void assertCompleteJob(IEcn4Context inContext, String inPosition) throws Exception {
				String request = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" + (inPosition.isEmpty() ? "" : ("      <position PPOS='" + inPosition + "'/>")) +
						"   </container>" +
						"  </che>" +
						"</message>";
				// A successful complete returns to FORM_JOB_LIST. A rejected position keeps the
				// device on FORM_DISPATCH, which is confirmed by a follow-up 2609 refresh.
				if (inPosition.isEmpty()) {
					assertMessageRequestResponseXPath(request, "/message[@formId='FORM_JOB_LIST']", inContext);
				} else {
					assertMessageRequestResponseXPath(request, "//displayMsg[contains(.,'Invalid railcar position')]", inContext);
					assertMessageRequestResponseXPath(new StringBuilder("<message type='2609'  MSID='8'>").
							append("  <che CHID='720'/></message>").toString(), "/message[@formId='FORM_DISPATCH']", inContext);
				}
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String jobListForContainerRequest = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(jobListForContainerRequest, "/message[@formId='FORM_DISPATCH']", inContext);
				// Two separate 2609 refreshes check the single offered work item and the container
				// it carries. Each refresh is its own request, so the two XPath checks do not
				// share one response.
				assertMessageRequestResponseXPath(new StringBuilder("<message type='2609'  MSID='8'>").
						append("  <che CHID='720'/></message>").toString(), "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(new StringBuilder("<message type='2609'  MSID='8'>").
						append("  <che CHID='720'/></message>").toString(), "//container[@EQID='TEST0000001']", inContext);
			}
		};
		cacheTemplate.initAndExecute();
	}

    @Test
    public void testValidateRailLoadStraddleSwapOnDispatchToleranceSTRLSR() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_LST.getLiteral(), "0");
                // With STR_LST at "0" and STR_LSR at "3", the dispatch tolerance is set so the
                // straddle may swap to a different instruction on its way to the row; the swap
                // asserted at the end depends on these two values.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_LSR.getLiteral(), "3");

                // The rail car must exist before the instructions are prepared, since they carry a
                // rail location type.
                prepareRailCar(context);
                // The straddle is logged in and made available before any instruction is created,
                // so the dispatch below has an idle machine to work with.
                prepareStraddle(context);
                prepareWorkInstructions(context);
                // Dispatch must come first: the empty-drive message below is only accepted once
                // the straddle is on the FORM_EMPTY_TO_ORIGIN form that this step returns.
                assertDispatch(context, CHE_720_NK, _containerNaturalKey1);
                // Right after dispatch only the first instruction is assigned; the swap happens
                // later, on the empty drive.
                assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, _workInstructionKeyHolder1);
                assertDriveEmptyToRow(context, CHE_720_NK, "289A");

                // the first work instruction is no longer assigned to the straddle, the third one is
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction1);
                // Looks up the work assignment by the kind of the straddle, so a null here means
                // the straddle no longer holds the first instruction after the empty-drive step.
                WorkAssignment workAssignment1 = workInstruction1.getWorkExecution().getWorkAssignmentByCheKind(Ecn4Util.lookupChe(CHE_720_NK, context));
                TestCase.assertNull(workAssignment1);
                // The third instruction, the one also picked up from row "289A02", is read back
                // here, not the second; the straddle is expected to have swapped onto it.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkAssignment workAssignment2 = workInstruction2.getWorkExecution().getWorkAssignmentByCheKind(Ecn4Util.lookupChe(CHE_720_NK, context));
                TestCase.assertNotNull(workAssignment2);
                TestCase.assertEquals(CHE_720_NK, workAssignment2.getChe().getNaturalKey());

            }

            // Builds a rail car from raw field values, creates its domain object through a task
            // queue, then adds it to the cache inside a write action.
            private void prepareRailCar(IEcn4Context inContext) {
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
                // The queued tasks run here, before the write action adds the car, so the domain
                // object is complete when the mapper stores it.
                taskQueue.process();

                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                // Rethrows any failure from the write action so a failed add stops the test here
                // rather than at a later assertion.
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Sets up three rail-load moves with sequences 1 to 3. The first and third both start
            // in row "289A02" (tiers A and B), and the second starts in "289A05".
            private void prepareWorkInstructions(IEcn4Context inContext) {
                TestConfig[] testConfigs = {new TestConfig(_containerNaturalKey1, _workInstructionKeyHolder1, "289A02.A", "R013", 1L),
                                            new TestConfig(_containerNaturalKey2, _workInstructionKeyHolder2, "289A05.A", "R014", 2L),
                                            new TestConfig(_containerNaturalKey3, _workInstructionKeyHolder3, "289A02.B", "R015", 3L)};
                for (TestConfig testConfig : testConfigs) {
                    ContainerNaturalKey containerKey = testConfig.getContainerNaturalKey();
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = testConfig.getWorkInstructionKeyHolder();
                    String fromPos = testConfig.getFromPos();
                    String plannedPos = testConfig.getPlannedPos();
                    long sequence = testConfig.getSequence();

                    Container container =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerKey, inContext);
                    TestCase.assertNotNull(container);
                    DomainModelTestUtil.update(container, Collections.singletonMap(
                            ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);


                    // The move has to exist before the updates below, since each of them is looked
                    // up through the same key holder.
                    WorkFlowTestUtil.prepareMove(containerKey, fromPos, workInstructionKeyHolder, plannedPos, inContext);
                    WorkFlowTestUtil.setPrioritizationValue(workInstructionKeyHolder, 'D', inContext);
                    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), inContext);
                    TestCase.assertNotNull(wi2);

                    // The same fields are set on every instruction, so sequence is the only
                    // ordering field that differs between them.
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 1), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID, "TESTVSL"), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                    DomainModelTestUtil.update(workInstructionKeyHolder,
                            Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, Ecn4Util.getKey(container)), inContext);
                    PointOfWork pointOfWork = DomainObjectHandlerTestUtil
                            .getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pointOfWork);
                    // The unassigned pool is set to optimize dispatch on every pass; repeating it
                    // three times leaves the same value.
                    DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.OPTIMIZE.ordinal()), inContext);
                }

                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // The read action is only built here; it runs further down, after the work queue
                // and point of work are looked up.
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(final ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K31"), inContext);
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();
                // Only the first shift owned by point of work K31 is started, for 3600 seconds
                // from now, and then linked as the work queue's first related shift; the break
                // leaves any other matching shifts untouched.
                if (workShifts != null) {
                    // start the first shift owned by the point of work now and relate it to the work queue
                    for (WorkShift workShift : workShifts) {
                        // Calls equalsByKey on pointOfWork, so the lookup of K31 above has to
                        // succeed for this to work.
                        if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                            Date now = new Date();
                            DomainModelTestUtil.update(workShift,
                                    Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(workShift,
                                    Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            DomainModelTestUtil.update(workQueue,
                                    Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            break;
                        }
                    }
                }
            }

            // Changes the CHE to straddle kind and self-complete mode by writing ordinals straight
            // into its fields, then logs it in and makes it available under its short name.
            private void prepareStraddle(IEcn4Context inContext) {
                // change the CHE to straddle & self-complete mode
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // The kind and operating mode are stored as long ordinals, so reordering either
                // enum would change what these lines set.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.STRAD.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());

                loginStraddle(inContext, liftChe.getShortName());
                //Make the straddle available
                becomeAvailableStraddle(inContext, liftChe.getShortName());
            }

            private void loginStraddle(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableStraddle(IEcn4Context inContext, String inCheId) {
                // Availability message: AVAL='A' marks the straddle available in the UNASSIGNED
                // pool, and the response is only checked for being non-null.
                String inputMsg = ""
                    + "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                    + "  <che CHID='" + inCheId + "'>"
                    + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                    + "      <pool name='UNASSIGNED'/>"
                    + "    </user>"
                    + "  </che>"
                    + "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Sends an idle-form dispatch request for the given container and expects the
            // FORM_EMPTY_TO_ORIGIN form back.
            private void assertDispatch(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String containerID = inContainerNaturalKey.value();
                String inputMsg = ""
                        + "<message type='2630' MSID='4' formId='FORM_IDLE'>"
                        + "  <che CHID='" + cheID + "' action='A'>"
                        + "    <container EQID='" + containerID + "'/>"
                        + "  </che>"
                        + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            @SafeVarargs
            private final void assertWorkInstructionsAssignedToCHE(final IEcn4Context inContext, final CheNaturalKey inCHEid, final IKeyHolder<WorkInstruction>... inWIKeyHolders) {
                //Get CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
                TestCase.assertNotNull(che);

                boolean allWIMatch = true;
                for (IKeyHolder<WorkInstruction> keyHolder : inWIKeyHolders) {
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    TestCase.assertNotNull(workExecution);

                    WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
                    TestCase.assertNotNull(workAssignment);

                    Che assignedChe = workAssignment.getChe();
                    TestCase.assertNotNull(assignedChe);

                    // Matches on CHE id instead of object identity, so a separate instance of the
                    // same machine still counts as a match.
                    if (!workExecution.isDispatched(che) || !assignedChe.getCheId().equals(che.getCheId())) {
                        allWIMatch = false;
                        break;
                    }
                }

                TestCase.assertTrue(allWIMatch);
            }

            // Reports the straddle at the given row with action 'B' and expects
            // FORM_EMPTY_AT_ORIGIN back; this is the step that drives the swap checked afterwards.
            private void assertDriveEmptyToRow(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, String inPpos) throws Exception {
                String inputMsg = ""
                    + "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                    + "  <che CHID='" + inCheNaturalKey + "' action='B'>"
                    + "    <position PPOS='" + inPpos + "'/>"
                    + "  </che>"
                    + "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }
        };
        // Initialises the cache for the default test configuration and then runs execute against
        // it.
        template.initAndExecute();
    }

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
}
