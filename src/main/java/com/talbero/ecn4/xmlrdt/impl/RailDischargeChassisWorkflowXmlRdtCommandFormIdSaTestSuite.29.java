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
import com.talbero.ecn4.model.impl.JobStepStatus;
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
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    public static final Character LOC_TYPE_RAIL = 'R';
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testRailDischarge2x20Container40ChassisValidateChassisLength() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", context);
                assertContainerPlan(_containerNaturalKey2, true, context);


                // Updating container 1 with RAIL TZ R0173
                prepareMoves(_containerNaturalKey1, _workInstructionKeyHolder1,
                        "MYCAR1.AB1",
                        "289A01.A", context);

                // Updating container 3 with RAIL TZ R0173
                prepareMoves(_containerNaturalKey3, _workInstructionKeyHolder3,
                        "MYCAR1.AB2",
                        "289B01.A", context);

                // Preparing chassis at 269A01.A
                prepareChassis("TEST0000002", "269A01.A", context);

                // Preparing trucks
                prepareTrucks(context);

                //Preparing RMG
                prepareRMG(context);

                dispatchTruckToPrePosMove(context);

                doDriveEmptyToRow("269A01.A", context);

                truckPullsChassis(context);

                truckArrivesAtRailTZWithChassis("R01", context);

                assert150ParkAndWaitUnLadenChassisAtTP(context);


                //At RMG

                rmgJoblist(context, "720");

                rmgDispatch(_containerNaturalKey1.toString(), context);

                rmgComplete(_containerNaturalKey1.toString(), _workInstructionKeyHolder1, context);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                WorkExecution workExecution = wi.getWorkExecution();

                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
                        (long) WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), context);

                rmgDispatch(_containerNaturalKey3.toString(), context);

                rmgComplete(_containerNaturalKey3.toString(), _workInstructionKeyHolder3, context);


                // For existing trailer @chassis empty at origin will come if tractor has trailer attached.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//displayMsg[contains(.,'No Error')]", context);

            }

            private void prepareMoves(ContainerNaturalKey inContainerNaturalKey, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inRailSlot, String inToSlot, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inRailSlot, inWorkInstructionIKeyHolder, inToSlot, inContext);
                assertContainerPlan(inContainerNaturalKey, true, inContext);

                DomainModelTestUtil.update(inContainerNaturalKey, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                assertNotNull(container1);
                DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

                //assigning queue type manually ("rail") and move kind manually ("RDSC")
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
                assertNotNull(workQueue);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

                // Second move step
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                assert container != null;

                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                assertNotNull(workQueue2);
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);


            }


            private void rmgDispatch(String inContainerID, IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg1 =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='" + inContainerID + "']", inContext);

            }


            private void rmgComplete(String inContainerID, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "<container EQID='" + inContainerID + "'>" +
                                "      <position PPOS='R0173' JPOS='CTR'/>" +
                                "     " +
                                "</container>"+
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);

                CheECState cheECState = che.getCheECState();
                assertNotNull(cheECState);
                assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                //verify chassis attached
                boolean hasTrailer = cheECState.isTrailerAttached();
                assertTrue(hasTrailer);


                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("TEST0000002", chassisID);


                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                assertNotNull(chassis);
                assertTrue(chassis.isChassisLike());
                assertEquals("R0173", chassis.getLocSlot());


                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());

                //verify container is combined with the chassis

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainerID), inContext);
                assertNotNull(container);
                assertEquals(container.getUnitCombo(), chassis.getUnitCombo());
                assertEquals("R0173", container.getLocSlot());

            }

        };
        template.initAndExecute();
    }

    private void prepareTrucks(IEcn4Context inContext) {
        String[] eqids = {"150", "151"};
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
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(liftChe);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);
        loginRMG(inContext, liftChe.getShortName());

        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    private void loginRMG(@NotNull IEcn4Context inContext, String inCheId) {
        // operator logs in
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

    private void createRailCar(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<>();

        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "3");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);
        XpsObject xpsCar = carFactory.createXpsObject(values);

        ITaskQueue taskQueue = new TaskQueue(inContext);
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();

        assertNotNull(xpsCar);
    }

}
