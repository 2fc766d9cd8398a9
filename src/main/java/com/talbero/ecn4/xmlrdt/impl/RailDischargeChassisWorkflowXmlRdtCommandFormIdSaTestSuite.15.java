package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);

    @Test
    public void testRailDischargeWithDecoupledChassisParkedAtTZ() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(rmg);

                createRailCar(context);

                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                setTransferZoneAssociation("R01", "L21", context);
                prepareMoves(inBootstrap, context);

                createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);//TEST0000004 is chassis currently unattached

                prepareChassis("TEST0000004", context);

                prepareRMGs(context);
                prepareTrucks(context);
                rmgJoblist(context, "720");

                //The Truck driver in this case makes all chassis moves from AF211
                pickLiftJobOnRmgChe720("TEST0000001", context);

                assertPlaceContainerOnUnattachedChassis(context);

                //Moves for the Truck driver
                dispatchTruckToPull(context);

                truckPullLadenChassis(context);

                assertDriveLadenAtRow(context);

            }

            private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
                DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
                        Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));

                Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
                values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
                values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);//Match  Position gkey
                DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
            }

            private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
                IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
                assert (yardModel != null);

                IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
                XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);

                tzAssocManager.addRecord(xpsTransferZoneAssociation);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720"};
                for (String eqid : eqids) {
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
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'> " +
                                " <che CHID='" + inCheId + "'> " +
                                "   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
                                "     <pool name='UNASSIGNED'/> " +
                                "   </user> " +
                                " </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'> " +
                                " <che CHID='720' action='A'> " +
                                "   <container EQID='" + inContainerID + "'/> " +
                                " </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'> " +
                                " <che CHID='" + inCheID + "'> " +
                                "   <joblist/> " +
                                " </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext)
                    throws Exception {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));//nothing

                String inputMessage = "<message type='2630' MSID='8'> " +
                        " <che CHID='720' action='D'> " +
                        "     <position PPOS='AF211' CHASSIS='TEST0000004' JPOS='FWD'  /> " +
                        " </che>" +
                        "</message>";

                String responseMessageXPath =
                        "/message[@formId='FORM_JOB_LIST']";

                assertMessageRequestResponseXPath(inputMessage, responseMessageXPath, inContext);

                // Wait until the container is placed on the chassis
                boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                        if (container == null) {
                            return false;
                        }

                        String containerLocSlot = container.getLocSlot();
                        TestCase.assertEquals("AF211", containerLocSlot);

                        // Check if Chassis is set or not
                        String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
                        return (_containerNaturalKey4.toString()).equals(chassisID);
                    }
                }, 100, 1000);
                TestCase.assertTrue("Chassis ID set", chassisSet);

                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(rmg);

                CheECState ecState = rmg.getCheECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            }

            private void dispatchTruckToPull(@NotNull IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder1), _containerNaturalKey1);

                TestCase.assertNotNull(workAssignment);

                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='150'/>" +
                                "</message>",
                        "//position[@PPOS='AF211']",
                        inContext);
            }

            private void truckPullLadenChassis(@NotNull IEcn4Context inContext)
                    throws SAXException, IOException, XpathException {

                String inputMessage =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='150' action='Pull'>" +
                                "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                                "  </che>" +
                                "</message>";

                String responseMessageXPath =
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";

                assertMessageRequestResponseXPath(inputMessage, responseMessageXPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void assertDriveLadenAtRow(@NotNull IEcn4Context inContext)
                    throws Exception {

                String inputMessage = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='L21'/>" +
                        "  </che>" +
                        "</message>";

                String responseMessageXPath =
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";

                assertMessageRequestResponseXPath(inputMessage, responseMessageXPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                //Get and Update the chassis equipment
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);

                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40")//BC40 Chassis equipment type
                        , inContext);
                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),//C for Chassis
                        inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {

                // Plan the move and set the work instruction's move kind, queue, move number and fetch state
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1, "AF211", _workInstructionKeyHolder1, " M27F29.A", inContext);

                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey1, inContext);
                assert (container != null);

            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'> " +
                                " <che CHID='" + inEqid + "' TRAL='N'> " +
                                "   <user AVAL='A' PGRM='CHE' LOGN='1234'> " +
                                "     <pool name='UNASSIGNED'/> " +
                                "   </user> " +
                                " </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void createRailCar(IEcn4Context inContext) {
                final Car car;
                final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);

                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                XpsObject xpsCar;
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

                xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
                car = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();

                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(car, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                TestCase.assertNotNull(xpsCar);
            }


        };

        template.initAndExecute();
    }
}
