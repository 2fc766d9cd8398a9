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
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static java.util.Collections.singletonMap;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);



    @Test
    public void testPdsContainerLiftFromDecoupledChassisParkedAtTZ() {

        new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                assertNotNull(rmg);

                createRailCar(context);

                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);


                setTransferZoneAssociation("R01", "L21", context);

                prepareMoves(inBootstrap, context);
                prepareChassis("TEST0000003", context);
                prepareRMGs(context);
                prepareTrucks(context);


                rmgJoblist(context, "720");

                mountContainerOntoChassis(_containerNaturalKey1, _containerNaturalKey3.toString(), "R0173", 1l, 5L, context);
                mountContainerOntoChassis(_containerNaturalKey2, _containerNaturalKey3.toString(), "R0173", 3l, 5L, context);

                pdsLiftContainerByTkps("1", "R0173", "FORM_DISPATCH_LIFTED", "Lifted TEST0000001", context);
                assertCancelAfterPDSLift(context);
                rmgJoblist(context, "720");

                pdsLiftContainerByTkps("3", "R0173", "FORM_DISPATCH_LIFTED", "Lifted TEST0000002", context);
                assertCancelAfterPDSLift(context);
                rmgJoblist(context, "720");


            }

            private void mountContainerOntoChassis(ContainerNaturalKey inContainerKey, String inChassis,
                                                   String inLocation, long inTkps, long inUnitCombo, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, singletonMap(ContainerArgoBizMetafield.CHASSIS, inChassis), inContext);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
                assertNotNull(chassis);

                DomainModelTestUtil.update(container, singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);
                DomainModelTestUtil.update(chassis, singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);



                Map<MetafieldId,Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT , inLocation);
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, inTkps);
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
                DomainModelTestUtil.updateContainerPosition(chassis.getNaturalKey(), inLocation, inContext);
            }

            private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='X'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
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
                    assertNotNull(liftChe);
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

            private void pdsLiftContainerByTkps(String inTkps, String inFromLocation, String inExpectedForm, String inLiftContainer, IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630'  MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='4'>" +
                        "<position PPOS='" + inFromLocation + "' TKPS = '" + inTkps + "' JPOS='CTR' /></che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[contains(.,'" + inLiftContainer + "')]", inContext);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(container.isChassis());
            }

            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {

                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "R0173", inContext);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "R0173", _workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "R0173", inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "R0173", _workInstructionKeyHolder2, "MYCAR1.AB2", inContext);

                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                assertNotNull(workQueue);

                DomainModelTestUtil.update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'H'), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);

                DomainModelTestUtil.update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2D), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2D), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'H'), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assert container != null;

            }

            private void prepareTrucks(IEcn4Context inContext) {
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

            private void createRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                assertNotNull(carIBundle);

                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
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
                assertNotNull(xpsCar);
            }
        }.initAndExecute();
    }


}
