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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  private void prepareDataDischarge40Top20BottomeData(IEcn4Context inContext) {
    // Setting the shared RL_LOAD parameter to "1" is the first step in every preparation method,
    // before any block or container is touched.
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    // Blocks "AF" and "AG" get their types first, and the transfer zone association between them
    // is set only after that, in every preparation method.
    setTransferZoneAssociation("AF", "AG", inContext);
    Map<MetafieldId, Object> map = new HashMap();
    // A location type of 'R' together with a "car.position" slot places the container on the rail
    // car "MYCAR1"; slot AB2 is the second bottom position of that car.
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB2");
    // Clearing both container keys on work instruction 3 detaches it from container 3, so only
    // instructions 1 and 2 stay linked to containers while container 3 is placed as an obstacle on
    // the car.
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    // The container object fetched above is read again after the position update, so the
    // assertions that follow check that updateContainerPosition changed that same instance.
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, map, inContext);
    ContainerPosition cntrPos = cntr3.getPosition();
    assertNotNull(cntrPos);
    String locSlot3 = cntrPos.getLocSlot();
    assertEquals("MYCAR1.AB2", locSlot3);
    Map<MetafieldId, Object> map1 = new HashMap();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    // AT1 is the top position over AB1, so container 1 sits above container 2 in this discharge
    // setup.
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AT1");
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals("MYCAR1.AT1", cntrSlot1);
    // prepareSingleWorkInstruction receives the yard destination, so for a discharge the
    // instruction's slot is the wheeled yard position, not the car slot.
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    // The move kind has to be set after the location type, and the slot is checked afterwards to
    // confirm that neither update changed it.
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);
    Map<MetafieldId, Object> map2 = new HashMap();
    map2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map2.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.AB1");
    Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(cntr2);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, map2, inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A06.A", inContext);
    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
    assertNotNull(wi2);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot2 = wi2.getLocSlot();
    assertEquals("330A06.A", locSlot2);
  }

  // Only one discharge instruction is set up here; container 3 is moved to a yard slot so that AB1
  // is the only car position that is occupied.
  private void prepareDataDischargeBottom20Data(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    // This overload takes only a slot string; with no location type passed in, the slot alone
    // identifies the yard position.
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "330A08.A", inContext);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A04.A", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
    String locSlot1 = wi.getLocSlot();
    assertEquals("330A04.A", locSlot1);
  }

  // Load case: container 1 moves from the yard to car bottom AB1. Instructions 2 and 3 are
  // detached from their containers so that only instruction 1 can be dispatched.
  private void prepareDataLoadSingle20(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "330A04.A", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
    String locSlot = wi.getLocSlot();
    assertEquals("MYCAR1.AB1", locSlot);
  }

  // Load case with a 20 at the bottom and a 40 on top: container 3 already fills AB2, container 1
  // goes to AB1, and container 2 is a 40 going to AT1.
  private void prepareDataLoad20Bottom40Top(IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
    setTransferZoneAssociation("AF", "AG", inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    Container cntr3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
    assertNotNull(cntr3);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "MYCAR1.AB2", inContext);
    ContainerPosition cntrPos = cntr3.getPosition();
    assertNotNull(cntrPos);
    String locSlot3 = cntrPos.getLocSlot();
    assertEquals("MYCAR1.AB2", locSlot3);
    Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(cntr1);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "330A04.A", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "MYCAR1.AB1", inContext);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(wi);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
    String locSlot = wi.getLocSlot();
    assertEquals("MYCAR1.AB1", locSlot);
    Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(cntr2);
    // The equipment type is changed to a 40 before the position and instruction are set, so the
    // top slot AT1 is planned for a 40-foot box.
    DomainModelTestUtil.update(cntr2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40DR"), inContext);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "330A06.A", inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "MYCAR1.AT1", inContext);
    WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
    assertNotNull(wi2);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
    DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
    String locSlot2 = wi2.getLocSlot();
    assertEquals("MYCAR1.AT1", locSlot2);
  }

  // Builds rail car "MYCAR1", whose name and car id match the car part of every "MYCAR1.*" slot
  // used above, and adds it to the cache mapper.
  private void createRailCar(IEcn4Context inContext) {
    IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    Map<MetafieldId, Object> values = new HashMap<>();
    // Negative gkey and pkey values keep this test car apart from keys that come from the loaded
    // data; both use the same value, -5001.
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
    values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
    XpsObject xpsCar = carFactory.createXpsObject(values);
    ITaskQueue taskQueue = new TaskQueue(inContext);
    // The task queue has to be processed before the car is added to the mapper, so that any work
    // the factory queued is already done.
    Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();
    // The mapper add runs inside a write action because the cache mapper is changed only within
    // such an action; the result is checked for exceptions so that a failed add ends the test.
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

  // Turns CHE "720" into an RMG that requires a handler and logs it in as available. Its last
  // position is then cleared so that it has no starting bin.
  private void prepareRMGs(IEcn4Context inContext) throws Exception {
    String[] eqids = {"720"};
    for (String eqid : eqids) {
      Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(liftChe);
      // The enum ordinals are stored as long values because the fields are set directly through
      // reflection by field name, bypassing setters.
      Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
      Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
      // Clearing the POW reference and setting the POW to 0 leaves the crane unassigned to any
      // point of work.
      Ecn4Util.setValue(liftChe, "_powRef", null);
      Ecn4Util.setValue(liftChe, "_pow", 0L);
      loginAvailableRMG(liftChe.getShortName(), inContext);
    }
    Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(rmg);
    CheECState ecState = rmg.getCheECState();
    // An empty last position depends on the matching empty-slot bin mapping that is registered in
    // prepareGeodeticDataWithCartesianPoints.
    DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, ""), inContext);
  }

  // Login is followed by two requests, in order: an availability form with AVAL 'A', then an idle
  // form with an empty job list. This leaves the CHE idle and ready for job requests.
  private void loginAvailableRMG(String inCheId, IEcn4Context inContext) {
    loginEquipment(inCheId, inContext);

    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

    String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <joblist />" +
        "  </che>" +
        "</message>";

    Document outputMessage1 = sendRequest(inputMsg1, inContext);
    assertNotNull(outputMessage1);
  }

  // AVAL 'L' marks the login request; the same message type 2632 with AVAL 'A' is later used for
  // availability.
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

  // Each mapping links a coordinate pair and a CHE id to a bin slot. Several CHE ids (440, 444,
  // 730, 445, 835) map to the same coordinates for AB1, so any of those CHEs resolves to that
  // slot.
  private static void prepareGeodeticDataWithCartesianPoints(@NotNull IEcn4Context inContext) {
    IGeodeticManager geodeticManager = inContext.getGeodeticManager();
    IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

    messenger.addBinMapping("100.0", "101.0", "440", "240.0", "11.1", "22.1", "440.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "444", "240.0", "11.3", "22.3", "444.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "730", "240.0", "11.2", "22.2", "730.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "445", "240.0", "11.5", "22.5", "445.0", null, "MYCAR1.AB1", "Rail", false);
    messenger.addBinMapping("100.0", "101.0", "835", "240.0", "11.7", "22.7", "835.0", null, "MYCAR1.AB1", "Rail", false);

    // AB2 is reachable only by CHE ids 440 and 730, and at coordinates that differ from AB1, so
    // positions on the two car slots can be told apart.
    messenger.addBinMapping("110.1", "111.1", "440", "240.0", "44.1", "55.1", "440.0", null, "MYCAR1.AB2", "Rail", false);
    messenger.addBinMapping("110.1", "111.1", "730", "240.0", "44.2", "55.2", "730.0", null, "MYCAR1.AB2", "Rail", false);

    // The yard slots 330A04.A and 330A06.A sit at nearby but distinct coordinates (120.0/121.0 and
    // 120.1/121.1), so a reported position can be resolved to exactly one of them.
    messenger.addBinMapping("120.0", "121.0", "440", "240.0", "77.1", "88.1", "440.0", null, "330A04.A", "Wheeled", false);
    messenger.addBinMapping("120.1", "121.1", "440", "240.0", "77.8", "88.8", "440.0", null, "330A06.A", "Wheeled", false);

    messenger.addBinMapping("130.0", "130.1", "440", "240.0", "81.1", "91.1", "440.0", null, "289A02.A", "Wheeled", false);

    messenger.addBinMapping("131.0", "131.1", "440", "240.0", "82.1", "92.1", "440.0", null, "R0173", "Wheeled", false);

    // This catch-all Rail mapping spans 100.0 to 199.0 and maps to an empty slot name, so a CHE at
    // any of those coordinates resolves to the empty position set as the last position above.
    messenger.addBinMapping("100.0", "199.0", "440", "240.0", "82.2", "92.4", "440.0", null, "", "Rail", false);
  }
}
