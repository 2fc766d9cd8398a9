package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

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
public class GeodeticOutboundMessageFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    private void assertFromPosition(IEcn4Context inContext, String inClientPingMsg) throws IOException, SAXException, XpathException {

        // Expected values match the "R0173" Wheeled mapping in prepareGeodeticData; the message's
        // geodetic Height keeps the string form "290" while the cartesian Height is "290.0", so
        // both spellings must be kept as registered.
        assertMessageRequestResponseXPath(inClientPingMsg, "//position[@PPOS='R0173']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//geodeticData[@Latitude='131.0' and @Longitude='131.1' and @Height='290' and @Heading='240.0']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//cartesianData[@XCoordinate='82.1' and @YCoordinate='92.1' and @Height='290.0']", inContext);
    }

    private void assertToPosition(IEcn4Context inContext, String inClientPingMsg) throws IOException, SAXException, XpathException {

        // Expected values match the first "MYCAR1.AB1" Rail mapping (100.0/101.0, cartesian
        // 11.3/22.3/294.0), not the second mapping at 100.9/101.9 that is registered under the
        // same position name; changing the registration order can change which one these XPaths
        // must match.
        assertMessageRequestResponseXPath(inClientPingMsg, "//position[@PPOS='MYCAR1.AB1']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//geodeticData[@Latitude='100.0' and @Longitude='101.0' and @Height='290' and @Heading='240.0']", inContext);
        assertMessageRequestResponseXPath(inClientPingMsg, "//cartesianData[@XCoordinate='11.3' and @YCoordinate='22.3' and @Height='294.0']", inContext);
    }

    // Creates rail car "MYCAR1" holding both an inbound train "MYTRAIN1" and an outbound train
    // "MYTRAIN2"; the three car helpers share keys -5001, so only one of them should be called per
    // test context.
    private void createRailCarIbObVisits(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // Create the domain object
        ITaskQueue taskQueue = new TaskQueue(inContext);
        // The domain object is built through a task queue that must be processed before the car is
        // added to the mapper inside a write action.
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        // And run it
        ActionResult<Void> actionResult = testAction.execute();
        // Rethrows any failure raised inside the write action so setup errors stop the test here.
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    // Same car as createRailCarIbObVisits but with only the inbound train set.
    private void createRailCarIBVisit(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // Create the domain object
        ITaskQueue taskQueue = new TaskQueue(inContext);
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        // And run it
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    // Same car as createRailCarIbObVisits but with only the outbound train set.
    private void createRailCarOBVisit(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);

        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        // Create the domain object
        ITaskQueue taskQueue = new TaskQueue(inContext);
        Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        // And run it
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Create transfer zone association between stack block and tz block.
     *
     * @param inStackBlock Stack block.
     * @param inTZBlock TZ block.
     * @param inContext Ecn4 context.
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert (yardModel != null);
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        // The association is added straight to the yard model's manager and is not removed
        // afterwards.
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Prepare alt data.
     *
     * @param inContext Ecn4 context.
     * @param use40ftContainer Indicate if use 40FT container.
     * @param inFromPosition Origin position.
     * @param inPlannedPosition Planned position.
     * @param inTrainVisit Train visit.
     */
    private void prepareAltData(IEcn4Context inContext, boolean use40ftContainer, @NotNull String inFromPosition, @NotNull String inPlannedPosition, @NotNull String inTrainVisit) {
        // The rail load parameter is set to "1" before any yard or order data is prepared.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

        // Set yard block types for block 'AF' and 'AG'.
        WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
        // Block "AG" gets type 3 and "AF" type 8; the association below links stack block "AF" to
        // transfer-zone block "AG".
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
        // Set transfer zone association between block 'AF' and 'AG'.
        setTransferZoneAssociation("AF", "AG", inContext);

        // Clear order.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);

        // Prepare container rail position.
        Map<MetafieldId, Object> map1 = new HashMap<MetafieldId, Object>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        // The rail position needs type 'R' with the train visit as its id and the car slot as the
        // position, e.g. "MYCAR1.AB1".
        map1.put(ContainerPositionBizMetafield.LOC_ID, inTrainVisit); // Train id.
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, inFromPosition);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        // Reading back the slot checks that the position update reached the container object held
        // by the cache.
        assertEquals(inFromPosition, cntrSlot1);

        // Prepare container, TEST0000001.
        // Set equipment sz/tp/ht to 40ST.
        if (use40ftContainer) {
            Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
            map2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
            DomainModelTestUtil.update(_containerNaturalKey1, map2, inContext);
        }

        // Prepare planned order load1.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, inPlannedPosition, inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi);
        // Set loc type
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        String locSlot1 = wi.getLocSlot();
        assertEquals(inPlannedPosition, locSlot1);
    }

    /**
     * Login RMGs.
     *
     * @param inContext Ecn4 context.
     */
    private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = new String[]{"720"};
        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            // Fields are written by name through Ecn4Util.setValue, so a renamed field in Che
            // fails here at run time, not at compile time; enum ordinals are stored as long
            // values.
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0l);
            // Login must follow the field changes above so the crane logs in as an RMG needing a
            // handler with no point of work.
            loginAvailableRMG(liftChe.getShortName(), inContext);
        }

        // Reset RMG (720) LAST_POSITION
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        // Clearing the last position keeps a position left from earlier setup out of the messages
        // this crane produces.
        DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, ""), inContext);
    }

    // Logs in with availability 'L' in the unassigned pool; only a non-null reply is checked.
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        // Login equipment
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

    /**
     * Logs in the crane, makes it available and sends an idle message to ECS.
     *
     * @param inCheId Crane id.
     * @param inContext Ecn4 context.
     */
    private void loginAvailableRMG(String inCheId, IEcn4Context inContext) {
        // Login equipment
        loginEquipment(inCheId, inContext);

        // Make available in ECS
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

        // Send idle message
        String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <joblist />" +
                "  </che>" +
                "</message>";

        Document outputMessage1 = sendRequest(inputMsg1, inContext);
        assertNotNull(outputMessage1);
    }


    // Registers position-to-coordinate mappings with the geodetic messenger so outbound messages
    // can carry geodeticData and cartesianData for the positions the tests use.
    private static void prepareGeodeticData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

        // Straddle mappings carry only geodetic values; the cartesian arguments and the centre
        // type are left empty or null.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1222", "260", "245.5", "", "", "", null, "331A02", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1111", "260", "245.5", "", "", "", null, "303A12", "Straddle", false);

        // Two mappings share the position "MYCAR1.AB1"; assertToPosition expects the values of
        // this first one, so keep it ahead of the 100.9/101.9 entry or change the assertions with
        // it.
        messenger.addBinMapping("100.0", "101.0", "290", "240.0", "11.3", "22.3", "294.0", "railCenter", "MYCAR1.AB1", "Rail", false);
        messenger.addBinMapping("100.5", "101.5", "290", "240.5", "11.5", "22.5", "294.5", "railCenter", "MYCAR1.AB2", "Rail", false);
        messenger.addBinMapping("100.9", "101.9", "290", "240.9", "11.9", "22.9", "294.9", "railCenter", "MYCAR1.AB1", "Rail", false);

        // Values here must stay in step with the XPaths in assertFromPosition, which compare
        // attribute text exactly, e.g. Latitude '131.0' rather than '131'.
        messenger.addBinMapping("131.0", "131.1", "290", "240.0", "82.1", "92.1", "290.0", "railCenter", "R0173", "Wheeled", false);

    }
}
