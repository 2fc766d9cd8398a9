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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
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
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  public static final Character LOC_TYPE_RAIL = 'R';

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
  private final ContainerNaturalKey _containerNaturalKey7 = ContainerNaturalKey.get("TEST0000007");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126586084L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(-1126586085L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder7 = WorkInstructionKeyHolder.get(9997L);


  @Test
  public void testRailDischargeToDeCoupledChassisDrop()
  {
    CacheTemplate _testTemplate = new CacheTemplate(TestConfiguration.DEFAULT)
    {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {

        final IEcn4Context context = inBootstrap.getContext();
        createRailCar(context, "Indigo");
        createContainerIfNotInDatabase(context, _containerNaturalKey6, "330A06.A", 9994L);
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 2L, _containerNaturalKey7, "Indigo");
        prepareChassis(_containerNaturalKey6.toString(), context);
        prepareChassis(_containerNaturalKey3.toString(), context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "330A04.A", context);
        WorkFlowTestUtil.setYardBlockType("AE", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 8, context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        setTransferZoneAssociation("AF", "AG", context);
        prepareMoves(context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder7, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder7, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        prepareRMGs(context);
        rmgJoblist(context, "720");
        pickLiftJobOnRmgChe720(_containerNaturalKey1.toString(), context);
        assertDropContainerOnUnattachedChassis(context, _containerNaturalKey1.toString(), "330A04.A", "3", "FORM_JOB_LIST", false, "");
        mountContainerOntoChassis(_containerNaturalKey1.toString(), _containerNaturalKey3.toString(), "330A04.A", 3, context);
        returnToJoblist(context, "720", "1", "3");
        pickLiftJobOnRmgChe720(_containerNaturalKey2.toString(), context);
        assertDropContainerOnUnattachedChassis(context, _containerNaturalKey2.toString(), "330A04.A", "3", "FORM_DISPATCH", true, "3 already occupied by TEST0000001 cannot place TEST0000002 at TKPS 3");
        assertDropContainerOnUnattachedChassis(context, _containerNaturalKey2.toString(), "330A04.A", "1", "FORM_JOB_LIST", false, "");
        returnToJoblist(context, "720", "1", "3");
        pickLiftJobOnRmgChe720(_containerNaturalKey4.toString(), context);
        assertDropContainerOnUnattachedChassis(context, _containerNaturalKey4.toString(), "330A06.A", "33", "FORM_JOB_LIST", true, "Invalid position on carriage 33");
        assertDropContainerOnUnattachedChassis(context, _containerNaturalKey4.toString(), "330A06.A", "3", "FORM_JOB_LIST", false, "");
        mountContainerOntoChassis(_containerNaturalKey4.toString(), _containerNaturalKey6.toString(), "330A06.A", 3, context);
        returnToJoblist(context, "720", "1", "");
      }

      private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext)
      {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation =  new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
      }


      private void createRailCar(final IEcn4Context inContext, String inRailCar)
      {
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        TestCase.assertNotNull(carIBundle);
        final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inRailCar);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "Indigo");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, true);
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        final ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext)
        {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult)
          {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();

        TestCase.assertNotNull(xpsCar);
      }

      private void prepareRMGs(IEcn4Context inContext) throws Exception
      {
        final String[] eqids = new String[]{"720"};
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

      private void loginRMG(IEcn4Context inContext, String inCheId)
      {

        loginEquipment(inCheId, inContext);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId)
      {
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

      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='" + inContainerID + "'/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception
      {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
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

      private void returnToJoblist(IEcn4Context inContext, String inCheID, String inTruckPosition1, String inTruckPosition2) throws Exception
      {
        String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        if(StringUtils.isNotBlank(inTruckPosition1) && StringUtils.isNotBlank(inTruckPosition2) )
        {
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@TKPS = '" + inTruckPosition1 + "']", inContext);

          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@TKPS = '" + inTruckPosition2 + "']", inContext);
        }
        if(StringUtils.isNotBlank(inTruckPosition2))
        {
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@TKPS = '" + inTruckPosition1 + "']", inContext);

          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//position[@TKPS = '" + inTruckPosition2 + "']", inContext);
        }


      }
      private void mountContainerOntoChassis(String inContainer, String inChassisid, String inPosition, long inPositionOnCarriage, IEcn4Context inContext)
      {
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisid), inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis.getEquipmentId()), inContext);
        Ecn4Util.setValue(container.getPosition(), "_locSlotOnCarriage", inPositionOnCarriage);
        Map<MetafieldId, Object> mapC = new HashMap<>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, inPosition);
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
      }

      private void prepareMoves(IEcn4Context inContext)
      {
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "Indigo", inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "Indigo", _workInstructionKeyHolder1, "330A04.A", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "Indigo", _workInstructionKeyHolder2, "330A04.A", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey7, "Indigo", _workInstructionKeyHolder7, "330A04.A", inContext);

        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder4.getKey(), 3L, 1L, _containerNaturalKey4, "330A06.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder5.getKey(), 4L, 1L, _containerNaturalKey5, "330A06.A");

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "Indigo", inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "Indigo", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "Indigo", _workInstructionKeyHolder4, "330A06.A", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey5, "Indigo", _workInstructionKeyHolder5, "330A06.A", inContext);


        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), inContext);

        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(wi2);
        DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), inContext);

        WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), inContext);
        TestCase.assertNotNull(wi4);
        DomainModelTestUtil.update(wi4, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(wi4, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey6.toString()), inContext);

        WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder5.getKey(), inContext);
        TestCase.assertNotNull(wi5);
        DomainModelTestUtil.update(wi5, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(wi5, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey6.toString()), inContext);

        WorkInstruction wi7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder7.getKey(), inContext);
        TestCase.assertNotNull(wi7);
        DomainModelTestUtil.update(wi7, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(wi7, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), inContext);

        prepareChassis(_containerNaturalKey3.toString(), inContext);
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(chassis);

        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        Ecn4Util.setValue(container1.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container2);
        Ecn4Util.setValue(container2.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        TestCase.assertNotNull(container4);


        DomainModelTestUtil.update(container1, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
        DomainModelTestUtil.update(container2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
        DomainModelTestUtil.update(container4, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
        Ecn4Util.setValue(container4.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        DomainModelTestUtil.update(container4, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);

        Container container5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, inContext);
        TestCase.assertNotNull(container5);
        Ecn4Util.setValue(container5.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
        DomainModelTestUtil.update(container5, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
        Container container7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey7, inContext);
        TestCase.assertNotNull(container7);
        Ecn4Util.setValue(container7.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
        DomainModelTestUtil.update(container7, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
      }

      private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey)
      {
        DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
        DomainModelTestUtil.createNewContainer(inContext, inPkey, values);

      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext)
      {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        TestCase.assertTrue(container.isChassis());
      }

      private void assertDropContainerOnUnattachedChassis(IEcn4Context inContext, String inContainer, String inPosition, String inTkps, String inExpectedForm, boolean inErrorCheck, String inErrorMsg) throws Exception
      {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        TestCase.assertNotNull(containerBefore);
        String inputMsg = "<message type='2630' formId='FORM_DISPATCH'  MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='" + inContainer + "'>" +
            "    <position PPOS='" + inPosition + "'  TKPS='" + inTkps + "' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        if (!inErrorCheck)
        {
          assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
              "  <che CHID='720'/>" +
              "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

          Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
          TestCase.assertNotNull(container);

          ContainerPosition position = container.getContainerPosition();
          TestCase.assertEquals(inPosition, position.getLocSlot());

        }

        if (inErrorCheck)
        {
          assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);

        }
      }
    };
    _testTemplate.initAndExecute();
  }



}
