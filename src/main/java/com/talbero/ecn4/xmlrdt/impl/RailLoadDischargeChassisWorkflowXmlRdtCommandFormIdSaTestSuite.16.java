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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    //Chassis
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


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

}
