package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import org.apache.commons.lang.StringUtils;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getYardModel;
import static com.talbero.ecn4.model.impl.WorkInstructionMoveKind.YARD;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.prepareMove;
import static java.util.Collections.singletonMap;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;
import java.io.Serializable;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.model.impl.WorkAssignment;
import java.util.Arrays;
import org.jdom.Document;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.ArrayList;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.StorageIndex;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import com.talbero.xpscache.WorkExecutionBizMetafield;


@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126586084L);

    public static final Character LOC_TYPE_RAIL = 'R';
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(-1126586085L);

	public static final Character LOC_TYPE_YARD = 'Y';


	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder7 = WorkInstructionKeyHolder.get(9997L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder55 = WorkInstructionKeyHolder.get(9998L);
  private final ContainerNaturalKey _containerNaturalKey7 = ContainerNaturalKey.get("TEST0000007");
  private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");

  protected JdbcTemplate _db;


  private static final Logger LOGGER = Logger.getLogger(RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite.class);
    private static final String CHASSIS_YARD_POSITION = "269A01.A";
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);

  @Test
  public void testRailDischargeFromDifferentTrainsToSameChassis() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        createRailCar(1, context);
        createRailCar(2, context);

        WorkFlowTestUtil.createNewContainer(context, 9995L, _containerNaturalKey5, "R0173");
        WorkFlowTestUtil.createNewContainer(context, 9996L, _containerNaturalKey6, "R0175");
        prepareChassis("TEST0000005", "R0173", context);
        prepareChassis("TEST0000006", "R0175", context);

        prepareMoves(context);
        prepareRMG(context);

        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), "0");

        assertDefaultJobListPOSC(context, "720");
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), "1");
        assertReverseJobListPOSC(context, "720");
      }

      private void assertDefaultJobListPOSC(final IEcn4Context inContext, final String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist sortType='MVKD EstMoveTime'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000001']//following-sibling::position[@PPOS='R0173' and @TKPS='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000002']//following-sibling::position[@PPOS='R0175' and @TKPS='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000003']//following-sibling::position[@PPOS='R0173' and @TKPS='3']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000004']//following-sibling::position[@PPOS='R0175' and @TKPS='3']", inContext);
      }

      private void assertReverseJobListPOSC(final IEcn4Context inContext, final String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist sortType='MVKD EstMoveTime'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000001']//following-sibling::position[@PPOS='R0173' and @TKPS='3']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000002']//following-sibling::position[@PPOS='R0175' and @TKPS='3']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000003']//following-sibling::position[@PPOS='R0173' and @TKPS='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//job//container[@EQID='TEST0000004']//following-sibling::position[@PPOS='R0175' and @TKPS='1']", inContext);
      }

      private void prepareMoves(final IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "RCAR1.AB1", _workInstructionKeyHolder1, "R0173", inContext);
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "RCAR1.AB2", _workInstructionKeyHolder2, "R0175", inContext);
        assertContainerPlan(_containerNaturalKey2, true, inContext);
        DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0175"), inContext);
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container2);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "RCAR2.AB1", _workInstructionKeyHolder3, "R0173", inContext);
        assertContainerPlan(_containerNaturalKey3, true, inContext);
        DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
        Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container3);
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder4.getKey(), 2L, 2L, _containerNaturalKey4, "RCAR2.AB2");
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "RCAR2.AB2", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "RCAR2.AB2", _workInstructionKeyHolder4, "R0175", inContext);
        assertContainerPlan(_containerNaturalKey4, true, inContext);
        DomainModelTestUtil.update(_containerNaturalKey4, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0175"), inContext);
        Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container4);
        WorkQueue workQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
        TestCase.assertNotNull(workQueue1);
        WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
        TestCase.assertNotNull(workQueue2);
        WorkShift workShift1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkShift.class, -1571543783L, inContext);
        TestCase.assertNotNull(workShift1);
        Ecn4Util.setValue(workQueue1, "_firstRelatedShiftRef", workShift1);
        AbstractAction<PointOfWork> getPowAction = new AbstractReadAction<PointOfWork>(inContext) {

          @Override
          protected void run(final ActionResult<PointOfWork> inResult) throws Throwable {
            inResult.setResultValue(workQueue2.getCurrentPointOfWork(inContext));
          }
        };
        ActionResult<PointOfWork> actionResult = getPowAction.execute();
        PointOfWork pointOfWork2 = actionResult.getResultValue();
        TestCase.assertNotNull(pointOfWork2);
        Ecn4Util.setValue(workShift1, "_ownerPowRef", pointOfWork2);

        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue1.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000005"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + 4 * 60 * 1000)), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000005"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + 6 * 60 * 1000)), inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue1.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000006"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + 8 * 60 * 1000)), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000006"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + 10 * 60 * 1000)), inContext);
      }

      private void createRailCar(final long inCarNum, final IEcn4Context inContext) {
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        TestCase.assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<>();
        final String inCarName = "RCAR" + String.valueOf(inCarNum);
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L - inCarNum);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L - inCarNum);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarName);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.CAR_ID, inCarName);
        values.put(CarBizMetafield.SLOT, String.valueOf(inCarNum));
        values.put(CarBizMetafield.TRACK, String.valueOf(inCarNum));
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.FALSE);
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {

          @Override
          protected void run(@NotNull final ActionResult<Void> inResult) {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        TestCase.assertNotNull(xpsCar);
      }
    }.initAndExecute();
  }

    @Test
    public void testRailDischargeTruckChassisParkAndWaitRMGDropsContainerBackToRailCar() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                prepareMoves(inBootstrap, context);

                prepareChassis("TEST0000002", "269A01.A", context);
                prepareTrucks(context);
                prepareRMG(context);

                dispatchTruckToPrePosMove(context);
                doDriveEmptyToRow("269A01.A", context);
                truckPullsChassis(context);
                truckArrivesAtRailTZWithChassis("R01", context);
                assert150ParkAndWaitUnLadenChassisAtTP(context);
                rmgJoblist(context, "720");
                rmgLift(context);
                rmgDrop(context);
            }


            private void rmgDrop(IEcn4Context inContext) throws SAXException, IOException, XpathException
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "      <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String refresh = "<message type='2630' MSID='8'>" +
                        "  <che CHID='150' action='Refresh'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction wi  = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                assertMessageRequestResponseXPath(refresh,"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }


            private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException
            {
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']" , inContext);
                String input = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(input, "//work[@count='1']" , inContext);
                assertMessageRequestResponseXPath(input, "//container[@EQID='TEST0000001']" , inContext);
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }


            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext)
            {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "MYCAR1.AB1", _workInstructionKeyHolder1,"289A01.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil
                        .update(_containerNaturalKey1,
                                Collections
                                        .singletonMap(
                                                ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT,
                                                "R0173"), inContext);

                Container container1 = DomainObjectHandlerTestUtil
                        .getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil
                        .update(container1.getContainerPosition(),
                                Collections.singletonMap(
                                        ContainerPositionBizMetafield.LOC_TYPE,
                                        AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                 WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        "293A05.A", _workInstructionKeyHolder2,"R0173", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"),
                        inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.MOVE_KIND,
                                        WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                        workQueue.getKey()), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.MOVE_NUMBER,
                                                1.0), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                ' '), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.ASSIGNED_CHASS_ID,
                                                "TEST0000002"), inContext);

                DomainModelTestUtil
                        .update(_workInstructionKeyHolder2,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.MOVE_KIND,
                                        WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder2,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                        workQueue.getKey()), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder2,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.MOVE_NUMBER,
                                                2.0), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder2,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.ASSIGNED_CHASS_ID,
                                                "TEST0000002"), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder2,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                ' '), inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,
                        inContext);
                assert container != null;
                // move the first work instruction to the yard-Admin work queue
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"),
                        inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                        workQueue2.getKey()), inContext);
            }
        };
        template.initAndExecute();
    }


    /**
     * The RMG lifts a rail discharge container planned to rail and drops it on a chassis
     * in a wheeled row that is not a transfer zone; the move is then complete.
     */
    @Test
    public void testRailDischargePlannedToRailAndDroppedOnWheeledButNotATransferZone() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareMoves(inBootstrap, context);
                prepareChassis("TEST0000002", "269A01.A", context);
                prepareRMG(context);
                rmgJoblist(context, "720");
                rmgLift(context);
                assertRMGdropOnWheeledNotATransferZone(context);
            }

            private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                String input = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(input, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(input, "//container[@EQID='TEST0000001']", inContext);
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            private void assertRMGdropOnWheeledNotATransferZone(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "      <position PPOS='269A01.A' CHASSIS='TEST0000002' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                WorkExecution workExecution = wi.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
            }

            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext)
            {
                WorkFlowTestUtil.setYardBlockType("AF", 3, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "MYCAR1.AB1", _workInstructionKeyHolder1, "Rail", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                Container container1 = DomainObjectHandlerTestUtil
                        .getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil
                        .update(container1.getContainerPosition(),
                                Collections.singletonMap(
                                        ContainerPositionBizMetafield.LOC_TYPE,
                                        AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"),
                        inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.MOVE_KIND,
                                        WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections.singletonMap(
                                        WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                        workQueue.getKey()), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.MOVE_NUMBER,
                                                1.0), inContext);
                DomainModelTestUtil
                        .update(_workInstructionKeyHolder1,
                                Collections
                                        .singletonMap(
                                                WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                'H'), inContext);
                WorkShift workShift1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkShift.class, -1571543783L, inContext);
                TestCase.assertNotNull(workShift1);
                Ecn4Util.setValue(workQueue,
                        "_firstRelatedShiftRef", workShift1);
                AbstractAction<PointOfWork> getPowAction =
                        new AbstractReadAction<PointOfWork>(inContext) {
                            @Override
                            protected void run(ActionResult<PointOfWork> inResult)
                                    throws Throwable {
                                inResult.setResultValue(workQueue.getCurrentPointOfWork(inContext));
                            }
                        };
                ActionResult<PointOfWork> actionResult = getPowAction.execute();
                PointOfWork pointOfWork2 = actionResult.getResultValue();
                TestCase.assertNotNull(pointOfWork2);
                Ecn4Util.setValue(workShift1, "_ownerPowRef",
                        pointOfWork2);
            }
        };
        template.initAndExecute();
    }

	@Test
    public void testRailDischargeTruckChassisParkAndWaitAfterDropToCorrectChassis() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);

                prepareMoves(inBootstrap, context);

                prepareChassis("TEST0000002", "269A01.A", context);
                prepareTrucks(context);

                prepareRMG(context);

                dispatchTruckToPrePosMove(context);
                doDriveEmptyToRow("269A01.A", context);

                truckPullsChassis(context);
                truckArrivesAtRailTZWithChassis("R01", context);
                assert150ParkAndWaitUnLadenChassisAtTP(context);
                rmgJoblist(context, "720");
                rmgLift(context);
                rmgDrop(context);

            }
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A",
						inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey1, true, inContext);
				DomainModelTestUtil.update(_containerNaturalKey1,
						Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"),
						inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,
						inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container.getContainerPosition(),
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE,
								AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173",
						inContext);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, true, inContext);

                WorkQueue workQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue1);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue1.getKey()),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"),
                        inContext);


				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue1.getKey()),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d),
						inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"),
                        inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						inContext);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
						inContext);

			}

			private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg;
				inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				String inputMsg3 = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg3, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg3, "//container[@EQID='TEST0000001']", inContext);

				inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void rmgDrop(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg;
				inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				final CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				boolean trailer = cheECState.isTrailerAttached();
				TestCase.assertTrue(trailer);
				String assignedChassId = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000002", assignedChassId);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertTrue(container.isChassisLike());
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), container.getLocSlot());
			}
        };
		cacheTemplate.initAndExecute();
	}

    @Test
    public void testRailDischargeTruckChassisParkAndWaitAfterDropToCorrectChassisPosition() {
        // special chassis has been assigned, no need to retrieve one
        // try alow to wait at TP after drop if target row of chassis is ok
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                createRailCar(ecn4Context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, ecn4Context);
                prepareMoves(inBootstrap, ecn4Context);
                prepareChassis("TEST0000002", "269A01.A", ecn4Context);
                prepareTrucks(ecn4Context);
                prepareRMG(ecn4Context);
                dispatchTruckToPrePosMove(ecn4Context);
                doDriveEmptyToRow("269A01.A", ecn4Context);
                truckPullsChassis(ecn4Context);
                truckArrivesAtRailTZWithChassis("R0173", ecn4Context);
                assert150ParkAndWaitUnLadenChassisAtTP(ecn4Context);
                rmgJoblist(ecn4Context, "720");
                rmgLift(ecn4Context);
                rmgDrop(ecn4Context);
            }

            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                // first move - has to find row A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1",
                        _workInstructionKeyHolder1, "289A01.A", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(
                        ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

                // second move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A",
                        _workInstructionKeyHolder2, "R0173", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, true, inContext);

                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assert container != null;

                final WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);

            }

            private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String lliftlm = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(lliftlm, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                    "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                    "//container[@EQID='TEST0000001']", inContext);

                String rliftlm = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(rliftlm, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

            }

            private void rmgDrop(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String dropm = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "      <position PPOS='R0173' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(dropm, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                final CheECState cheECState = che.getCheECState();
                TestCase.assertNotNull(cheECState);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                boolean hasTrailer = cheECState.isTrailerAttached();
                TestCase.assertTrue(hasTrailer);
                String chassisID = cheECState.getAttachedChassisId();
                TestCase.assertEquals("TEST0000002", chassisID);

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(chassis);
                TestCase.assertTrue(chassis.isChassisLike());
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

            }
        };
        cacheTemplate.initAndExecute();

    }

	@Test
	public void testRailDischargeChassisPrepositionTruckParksAtLandSideTZWhileLadenTo() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("L27", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				setTransferZoneAssociation("M27", "L27", context);
				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
				prepareMoves(inBootstrap, context);

				prepareChassis("TEST0000002", "269A01.A", context);
				prepareTrucks(context);

				// pre-positioning move
				dispatchTruckToPrePosMove(context);

				doDriveEmptyToRow("269A01.A", context);
				truckPullsChassis(context);
				assertTruckReceivesParkAtLandSideTP(context);
			}

			private void assertTruckReceivesParkAtLandSideTP(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='15'>" +
							"  <che CHID='150' action='Park'>" +
							"      <position PPOS='L27A01'/>" +
							"  </che>" +
							"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				//truck should be IDLE
				Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				assertNotNull(cheECState);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				assertFalse(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				assertTrue(StringUtils.isBlank(chassisID));

				// Move should be PLANNED
				WorkInstruction wi = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				assertNotNull(we);
				assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());

				//chass should be in L27
				Container chassis = wi.getContainer();
				assertNotNull(chassis);
				assertTrue(chassis.isChassisLike());
				assertEquals("L27A01", chassis.getLocSlot());

				//trk position should be L27A01
				String truckPosition = che.getCheECState().getLastPosition();
				assertEquals("Y:L27A01", truckPosition);
			}

			private void truckPullsChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// <che Pull> at 269A01.A
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <position PPOS='269A01.A' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				// truck 150 sends a 2609 message
				String DSCMessageTruck150 = "<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>";
				assertMessageRequestResponseXPath(DSCMessageTruck150, "//position[@PPOS='R0173']", inContext);
			}

			private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
				prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);

				assertContainerPlan(_containerNaturalKey1, true, inContext);

				// place the first container on rail
				update(_containerNaturalKey1, singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
				Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container1);
				update(container1.getContainerPosition(), singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

				prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);

				assertContainerPlan(_containerNaturalKey2, true, inContext);
				WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				assertNotNull(workQueue);

				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, YARD.name()), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, YARD.name()), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				update(_workInstructionKeyHolder2, singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

				// move the first work instruction to the yard-Admin queue
				WorkQueue workQueue2 = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				assertNotNull(workQueue2);
				update(_workInstructionKeyHolder1, singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);

			}

			private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
				IXpsYardModel yardModel = getYardModel(inContext);
				assert yardModel != null;
				IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
			}
		};
		template.initAndExecute();
	}

	@Test
	/**
	 * A truck prepositioned for a rail discharge chassis move is told to park before pulling the trailer.
	 */

	public void testRailDischargeChassisPrepositionTruckParksBeforePullingTrailer() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.setYardBlockType("L27", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				final String zoneBlock = "M27";
				setTransferZoneAssociation(zoneBlock, "L27", context);

				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
				prepareMoves(inBootstrap, context);
				prepareChassis("TEST0000002", "269A01.A", context);
				prepareTrucks(context);

				dispatchTruckToPrePosMove(context);

				doDriveEmptyToRow("269A01.A", context);

				assert150ReceivesParkAtLandSideTP(context);


			}

			private void assert150ReceivesParkAtLandSideTP(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='15'>"
								+ "  <che CHID='150' action='Park'>"
								+ "      <position PPOS='R0173'/>"
								+ "  </che>"
								+ "</message>";
				assertMessageRequestResponseXPath(
						inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get("150"), inContext );
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

				boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertFalse(hasTrailer);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				TestCase.assertNotNull(we);
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());

				Container chassis = wi.getContainer();
				TestCase.assertNotNull(chassis);
				TestCase.assertTrue(chassis.isChassisLike());
				TestCase.assertEquals("269A01.A", chassis.getLocSlot());
				String truckPosition = che.getCheECState().getLastPosition();
				TestCase.assertEquals("Y:269A", truckPosition);



			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
				assertContainerPlan(_containerNaturalKey1, true, inContext);
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2D), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container!=null;

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
				IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
				assert yardModel != null;
				IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
			}

		};
		template.initAndExecute();
	}

	/**
	 * If a discharge move is waiting for loads, and the TP goes directly to park and wait, an error should not be returned.
	 */
	 @Test
	 public void testRailDischargeTruckChassisParkAndWaitAfterDropToTheGroundPosition() {
		 CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			 @Override
			 protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				 // Prepare:
				 final IEcn4Context context = inBootstrap.getContext();
				 createRailCar(context);
				 WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				 prepareMoves(inBootstrap, context);
				 prepareChassis("TEST0000002", "269A01.A", context);

				 prepareTrucks(context);
				 prepareRMG(context);

				 dispatchTruckToPrePosMove(context);
				 doDriveEmptyToRow("269A01.A", context);
				 truckPullsChassis(context);
				 truckArrivesAtRailTZWithChassis("R01", context);
				 assert150ParkAndWaitUnLadenChassisAtTP(context);
				 // RMG must lift
				 rmgJoblist(context, "720");
				 rmgLift(context);
				 // RMG drops the container to a valid ground position instead of onto the chassis
				 rmgDropToValidGroundPosition(context);
			 }

			 private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				 WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
				 assertContainerPlan(_containerNaturalKey1, true, inContext);
				 DomainModelTestUtil.update(
						 _containerNaturalKey1,
						 Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"),
						 inContext);
				 Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 _containerNaturalKey1,
						 inContext);
				 TestCase.assertNotNull(container);
				 DomainModelTestUtil.update(container.getContainerPosition(),
				                            Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL),
				                            inContext);
				 WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
				 assertContainerPlan(_containerNaturalKey2, true, inContext);
				 WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 WorkQueueNaturalKey.get("Rail Queue"),
						 inBootstrap.getContext());
				 TestCase.assertNotNull(workQueue);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"),
						 inContext);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder2,
						 Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						 inContext);
				 container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 _containerNaturalKey1,
						 inContext);
				 assert (container != null);

				 WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						 WorkQueueNaturalKey.get("yard-Admin"),
						 inBootstrap.getContext());
				 TestCase.assertNotNull(workQueue2);
				 DomainModelTestUtil.update(
						 _workInstructionKeyHolder1,
						 Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
						 inContext);
			 }


			 private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				 final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						 "  <che CHID='720' action='A'>" +
						 "    <container EQID='TEST0000001'/>" +
						 "  </che>" +
						 "</message>";
				 assertMessageRequestResponseXPath(
						 inputMsg1,
						 "/message[@formId='FORM_DISPATCH']",
						 inContext);
				 assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                   "  <che CHID='720'/>" +
				                                   "</message>",
				                                   "//work[@count='1']",
				                                   inContext);
				 assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                   "  <che CHID='720'/>" +
				                                   "</message>",
				                                   "//container[@EQID='TEST0000001']",
				                                   inContext);
				 final String
						 inputMsg =
						 "<message type='2630' MSID='8'>" +
						 "  <che CHID='720' action='L'>" +
						 "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
						 "  </che>" +
						 "</message>";
				 assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			 }


			 private void rmgDropToValidGroundPosition(IEcn4Context inContext) throws
					 SAXException,
					 IOException,
					 XpathException {

				 final String inputMsg =
						 "<message type='2630' MSID='8'>" +
						 "  <che CHID='720' action='D'>" +
						 "      <position PPOS='R0163' JPOS='CTR'/>" +
						 "  </che>" +
						 "</message>";

				 assertMessageRequestResponseXPath(inputMsg,
				                                   "/message[@formId='FORM_JOB_LIST']",
				                                   inContext);
				 // Ensure that the truck goes into an IDLE state and that it's container is the chassis. We will check
				 // the chassis to see if the move was completed correctly.
				 assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
				 Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				 TestCase.assertNotNull(che);
				 CheECState cheECState = che.getCheECState();
				 TestCase.assertNotNull(cheECState);
				 TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				 boolean hasTrailer = cheECState.isTrailerAttached();
				 TestCase.assertTrue(hasTrailer);
				 String chassisID = cheECState.getAttachedChassisId();
				 TestCase.assertEquals("TEST0000002", chassisID);
				 Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(
						 "TEST0000002"),
						 inContext);
				 TestCase.assertNotNull(chassis);
				 TestCase.assertTrue(chassis.isChassisLike());
				 TestCase.assertEquals(
						 "R0173",
						 chassis.getLocSlot());
				 WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						 WorkInstruction.class,
						 _workInstructionKeyHolder1.getKey(), inContext);
				 TestCase.assertNotNull(workInstruction);
				 WorkExecution workExecution = workInstruction.getWorkExecution();
				 TestCase.assertNotNull(workExecution);
				 TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
				 Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(
						 "TEST0000001"),
						 inContext);
				 TestCase.assertNotNull(container);
				 TestCase.assertEquals(
						 "R0163",
						 container.getLocSlot());
			 }
		 };
		 template.initAndExecute();
	 }

    @Test
    public void testTruckChassisParkAndWaitDropToTheGroundPositionCompletesMove() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                prepareMoves(inBootstrap, context);
                prepareChassis("TEST0000002", "269A01.A", context);
                prepareTrucks(context);
                prepareRMG(context);
                dispatchTruckToPrePosMove(context);
                doDriveEmptyToRow("269A01.A", context);

                truckPullsChassis(context);
                truckArrivesAtRailTZWithChassis("R01", context);

                assert150ParkAndWaitUnLadenChassisAtTP(context);

                rmgJoblist(context, "720");
                rmgLift(context);
                rmgDropToValidGroundPosition(context);
            }

            private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
                // prepare move jobs
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, (Serializable) "R0173"), inContext);

                // the first container sits in a rail car slot
                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, (Serializable) AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);

                // add work assignments
                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Serializable) WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Serializable) workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Serializable) Double.valueOf(1)), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Serializable) ' '), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, (Serializable) "TEST0000002"), inContext);

                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Serializable) WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Serializable) workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Serializable) Double.valueOf(2)), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, (Serializable) "TEST0000002"), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Serializable) ' '), inContext);

                // move the first job to the yard admin queue
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assert container != null;

                final WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Serializable) workQueue2.getKey()), inContext);
            }

            @SuppressWarnings("Duplicates")
            private void rmgLift(final IEcn4Context inContext) throws SAXException, IOException, XpathException {


                final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);


                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            }

            private void rmgDropToValidGroundPosition(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "      <position PPOS='R0163' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                final CheECState cheECState = che.getCheECState();
                TestCase.assertNotNull(cheECState);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                final boolean hasTrailer = cheECState.isTrailerAttached();
                TestCase.assertTrue(hasTrailer);
                final String chassisID = cheECState.getAttachedChassisId();
                TestCase.assertEquals("TEST0000002", chassisID);

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(chassis);
                TestCase.assertTrue(chassis.isChassisLike());
                TestCase.assertEquals("R0173", chassis.getLocSlot());

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                final WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("R0163", container.getLocSlot());
            }
        };
        template.initAndExecute();
    }

	/**
	 * Trucks 150 and 151 pull chassis to the rail transfer zone and park and wait there. The RMG lifts the first container
	 * from the rail car and drops it onto the chassis of truck 151; the resulting truck, chassis and work instruction states
	 * are then checked.
	 */
	@Test(enabled = true)
	public void testRailDischargeTruckChassisParkAndWaitAfterDropToDifferentChassisConnectedToOtherTruck()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				prepareMoves(inBootstrap, context);
				prepareChassis("TEST0000002", "269A01.A", context);
				prepareChassis("TEST0000003", "269A03.A", context);
				prepareTrucks(context);
				prepareRMG(context);
				dispatchTrucksToPrePosition(context);
				doDriveEmptyToRow("269A01.A", context);
				doDrive151EmptyToRow("269A03.A", context);
				trucksPullChassis(context);
				truckArrivesAtRailTZWithChassis("R01", context);
				secondTruckArrivesAtRailTzWithChassis("R01", context);
				assert150ParkAndWaitUnLadenChassisAtTP(context);
				assert151ParkAndWaitUnLadenChassisAtTP(context);
				rmgJoblist(context, "720");
				rmgLiftsFirstContainer(context);
				rmgDropIntoTheOtherTruck(context);
				assertSwapOccurred(context);
			}

			private void doDrive151EmptyToRow(@NotNull String inOriginLocSlot, @NotNull IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				                  "  <che CHID='151' action='B'>" +
				                  "    <position PPOS='" + inOriginLocSlot + "'/>" +
				                  "  </che>" +
				                  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			private void secondTruckArrivesAtRailTzWithChassis(@NotNull final String inLocSlot, @NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException
			{
				final String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='151' action='B'>" +
						"    <position PPOS='" + inLocSlot + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
			}

			private void trucksPullChassis(@NotNull final IEcn4Context inContext) throws Exception
			{
				truckPullsChassis(inContext);
				// Truck 151 pulls chassis TEST0000003
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
				                        "  <che CHID='151' action='U'>" +
				                        "    <position PPOS='269A03.A' CHASSIS='TEST0000003' />" +
				                        "  </che>" +
				                        "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='151'/>" + "</message>",
				                                  "//position[@PPOS='R0163']", inContext);
			}

			private void dispatchTrucksToPrePosition(@NotNull final IEcn4Context inContext) throws Exception
			{
				dispatchTruckToPrePosMove(inContext);
				// Manually dispatch truck 151 to the move of container 3
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("151"), Arrays.asList(_workInstructionKeyHolder3), _containerNaturalKey3);
				TestCase.assertNotNull(workAssignment);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='151'/>" + "</message>",
				                                  "//position[@PPOS='R0163']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='151'/>" + "</message>",
				                                  "//position[@PPOS='269A03']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='151'/>" + "</message>",
				                                  "//position[@pullable='Y']", inContext);
			}

			private void prepareMoves(final Ecn4Bootstrap inBootstrap, IEcn4Context inContext)
			{
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder4.getKey(), 4L, 1L, _containerNaturalKey4, "338C15.A");

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
				assertContainerPlan(_containerNaturalKey1, true, inContext);
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "MYCAR1.AB2", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "MYCAR1.AB2", _workInstructionKeyHolder4, "279A01.A", inContext);
				assertContainerPlan(_containerNaturalKey4, true, inContext);
				DomainModelTestUtil.update(_containerNaturalKey4, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0163"), inContext);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
				TestCase.assertNotNull(container2);
				DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
				DomainModelTestUtil.update(container2.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "269A03.A", _workInstructionKeyHolder3, "R0163", inContext);
				assertContainerPlan(_containerNaturalKey3, true, inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003"), inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2d), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			private void rmgLiftsFirstContainer(final IEcn4Context inContext) throws SAXException, IOException, XpathException
			{
				final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				                         "  <che CHID='720' action='A'>" +
				                         "    <container EQID='TEST0000001'/>" +
				                         "  </che>" +
				                         "</message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" + "</message>",
				                                  "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" + "</message>",
				                                  "//container[@EQID='TEST0000001']", inContext);

				// RMG lifts the container from the rail car
				final String inputMsg = "<message type='2630' MSID='8'>" +
				                        "  <che CHID='720' action='L'>" +
				                        "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>" +
				                        "  </che>" +
				                        "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void assertSwapOccurred(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException
			{
				assertBroadcastMessageReceived(CheNaturalKey.get("151"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='151'/>" + "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				Che truck151 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				TestCase.assertNotNull(truck151);
				CheECState cheECState = truck151.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck151.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertTrue(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000003", chassisID);
				Container chassis151 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				TestCase.assertNotNull(chassis151);
				TestCase.assertTrue(chassis151.isChassisLike());
				TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis151.getLocSlot());
				final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				final WorkExecution workExecution1 = wi1.getWorkExecution();
				TestCase.assertNotNull(workExecution1);
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution1.getConfMoveStageEnum());

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='150'/>" + "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), inContext);
				TestCase.assertNotNull(wi2);
				final WorkExecution workExecution2 = wi2.getWorkExecution();
				TestCase.assertNotNull(workExecution2);
				Che dispatchedChe = workExecution2.getItvWorkAssignment().getChe();
				TestCase.assertNotNull(dispatchedChe);
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution2.getConfMoveStageEnum());
				Che truck150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(truck150);
				TestCase.assertTrue(truck150.equalsByKey(dispatchedChe));
				CheECState cheECState2 = truck150.getCheECState();
				// Truck 150 is still parked and waiting with chassis TEST0000002
				TestCase.assertTrue(cheECState2.isParkedAndWaiting());
				TestCase.assertTrue(cheECState2.isTrailerAttached());
				TestCase.assertEquals("TEST0000002", cheECState2.getAttachedChassisId());
				Container chassis150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(chassis150);
				TestCase.assertTrue(chassis150.isChassisLike());
				TestCase.assertEquals("R0173", chassis150.getLocSlot());
			}

			private void rmgDropIntoTheOtherTruck(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException
			{
				final String inputMsg =
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"      <position PPOS='R0163' CHASSIS='TEST0000003' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void assert151ParkAndWaitUnLadenChassisAtTP(final IEcn4Context inContext) throws Exception
			{
				final String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
						"  <che CHID='151' action='ParkAndWait'>" +
						"      <position PPOS='R0163'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertTrue(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000003", chassisID);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				TestCase.assertNotNull(we);
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
				Container chassis = wi.getContainer();
				TestCase.assertNotNull(chassis);
				TestCase.assertTrue(chassis.isChassisLike());
				TestCase.assertEquals("R0163", chassis.getLocSlot());
				String truckPosition = che.getCheECState().getLastPosition();
				TestCase.assertEquals("Y:R0163", truckPosition);
			}

		};
		template.initAndExecute();
	}


  @Test(enabled = false)
  public void notAtestRailDischargeTruckChassisParkAndWaitAfterDropToDifferentChassisConnectedToOtherIdleTruck() {
    //Scenario Description
    //Two trucks (150 and 151) pull chassis TEST0000002 and TEST0000003 and arrive at the rail TZ.
    // Both trucks park and wait with their unladen chassis.
    // RMG 720 drops the first container onto chassis TEST0000005 at R0171, which no truck is connected to,
    // so truck 150 goes to idle while still connected to its chassis.
    // RMG 720 then drops the second container onto chassis TEST0000002 at R0173, connected to truck 150,
    // so a swap is expected and truck 151 goes to idle.

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

        //step1 - prepare database;
        IEcn4Context context = inBootstrap.getContext();
        createRailCar(context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        prepareChassis("TEST0000002", "269A01.A", context);
        prepareChassis("TEST0000003", "269A03.A", context);
        prepareMoves(inBootstrap, context);
        prepareChassis("TEST0000005", "R0171", context);
        prepareTrucks(context);
        prepareRMG(context);

        //step2 - Let's move a pair of trucks to a pre-pos move:
        dispatchTrucksToPrePosition(context);

        //step3 - drive empty trucks with chassis to particular row.
        doDriveEmptyToRow("269A01.A", context);
        doDrive151EmptyToRow("269A03.A", context);

        //step4 - pair of trucks have to pick up chassis.
        trucksPullChassis(context);

        //step5 - both trucks arrive at the rail TZ with their chassis
        truckArrivesAtRailTZWithChassis("R01", context);
        secondTruckArrivesAtRailTzWithChassis("R01", context);

        //step6 - both trucks go to Park and Wait with unladen chassis.
        assert150ParkAndWaitUnLadenChassisAtTP(context);
        assert151ParkAndWaitUnLadenChassisAtTP(context);

        //step7 - perform 2 lifts from crane and drop them into the not connected chassis and the chassis of truck 150.
        rmgJoblist(context, "720");
        rmgLiftsFirstContainer(context);
        rmgDropsFirstContainerIntoTheThirdNotConnectedChassis(context);
        assert150GoesToIdleButStillConnected(context);
        rmgJoblistSecondContainer(context, "720");
        rmgLiftsSecondContainer(context);
        rmgDropsSecondContainerIntoTheFirstChassisConnectedTo150(context);
        assertSwapOccurredAnd151GoesToIdle(context);
      }

      private void rmgJoblistSecondContainer(IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID + "'>" +
        "    <joblist/>" +
        "  </che>" +
        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job//container[@EQID='TEST0000004']", inContext);
      }

      private void rmgLiftsFirstContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
        String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
      }

      private void rmgDropsFirstContainerIntoTheThirdNotConnectedChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "      <position PPOS='R0171' CHASSIS='TEST0000005' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void rmgLiftsSecondContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000004'/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000004']", inContext);
        String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='MYCAR1.AB2' JPOS='CTR'/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
      }

      private void rmgDropsSecondContainerIntoTheFirstChassisConnectedTo150(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
                          "  <che CHID='720' action='D'>" +
                          "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='CTR'/>" +
                          "  </che>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }

      private void assert150GoesToIdleButStillConnected(@NotNull final IEcn4Context inContext) throws Exception {
        String message = "<message type='2609'  MSID='8'>  <che CHID='150'/></message>";
        assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        final CheECState cheECState = che.getCheECState();
        TestCase.assertNotNull(cheECState);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        boolean hasTrailer = cheECState.isTrailerAttached();
        TestCase.assertTrue(hasTrailer);
        String chassisID = cheECState.getAttachedChassisId();
        TestCase.assertEquals("TEST0000002", chassisID);
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(wi2);
        WorkExecution workExecution2 = wi2.getWorkExecution();
        TestCase.assertNotNull(workExecution2);
        WorkAssignment itvWorkAssignment = workExecution2.getItvWorkAssignment();
        TestCase.assertNull(itvWorkAssignment);
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, workExecution2.getMoveStageEnum());
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(chassis);
        TestCase.assertTrue(chassis.isChassisLike());
        TestCase.assertEquals("R0173", chassis.getLocSlot());
      }

      private void assertSwapOccurredAnd151GoesToIdle(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        Che truck150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(truck150);
        final CheECState cheECState = truck150.getCheECState();
        TestCase.assertNotNull(cheECState);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck150.getCheECState().getJobStepStateEnum());
        boolean hasTrailer = cheECState.isTrailerAttached();
        TestCase.assertTrue(hasTrailer);
        String chassisID = cheECState.getAttachedChassisId();
        TestCase.assertEquals("TEST0000002", chassisID);
        TestCase.assertFalse(cheECState.isParkedAndWaiting());
        Container chassis150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(chassis150);
        TestCase.assertTrue(chassis150.isChassisLike());
        TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis150.getLocSlot());
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), inContext);
        TestCase.assertNotNull(wi1);
        WorkExecution workExecution1 = wi1.getWorkExecution();
        TestCase.assertNotNull(workExecution1);
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution1.getMoveStageEnum());
        Container firstContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
        TestCase.assertNotNull(firstContainer);
        Container notConnectedChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000005"), inContext);
        TestCase.assertNotNull(notConnectedChassis);
        TestCase.assertEquals(firstContainer.getUnitCombo(), notConnectedChassis.getUnitCombo());
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        Che truck151 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
        TestCase.assertNotNull(truck151);
        final CheECState cheECState2 = truck151.getCheECState();
        TestCase.assertFalse(cheECState2.isParkedAndWaiting());
        TestCase.assertTrue(cheECState2.isTrailerAttached());
        TestCase.assertEquals("TEST0000003", cheECState2.getAttachedChassisId());
        Container chassis151 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
        TestCase.assertNotNull(chassis151);
        TestCase.assertTrue(chassis151.isChassisLike());
        TestCase.assertEquals("R0163", chassis151.getLocSlot());
      }

      private void trucksPullChassis(@NotNull IEcn4Context inContext) throws Exception {
        truckPullsChassis(inContext);
        String pickupChassisMessage = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='151' action='U'>" +
            "    <position PPOS='YARD' CHASSIS='TEST0000003' />" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(pickupChassisMessage, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        String message = "<message type='2609'  MSID='8'>  <che CHID='151'/></message>";
        assertMessageRequestResponseXPath(message, "//position[@PPOS='R0163']", inContext);
      }

      private void dispatchTrucksToPrePosition(@NotNull final IEcn4Context inContext) throws Exception {
        dispatchTruckToPrePosMove(inContext);
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

        WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("151"),
            Arrays.asList(_workInstructionKeyHolder5),
            _containerNaturalKey3);

        TestCase.assertNotNull(workAssignment);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='R0163']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='269A03']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@pullable='Y']", inContext);
      }

      private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder4.getKey(), 4L, 1L, _containerNaturalKey4, "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder5.getKey(), 5L, 1L, _containerNaturalKey3, "259A01.A");
        WorkFlowTestUtil.createNewContainer(inContext, 9998L, _containerNaturalKey5, "R0171");
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);
        final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "MYCAR1.AB2", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "MYCAR1.AB2", _workInstructionKeyHolder4, "279A01.A", inContext);
        assertContainerPlan(_containerNaturalKey4, true, inContext);
        DomainModelTestUtil.update(_containerNaturalKey4, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0163"), inContext);
        final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        TestCase.assertNotNull(container2);

        DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
        DomainModelTestUtil.update(container2.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "269A01.A", _workInstructionKeyHolder2, "R0173", inContext);
        assertContainerPlan(_containerNaturalKey2, true, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "269A03.A", _workInstructionKeyHolder5, "R0163", inContext);
        assertContainerPlan(_containerNaturalKey3, true, inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
        TestCase.assertNotNull(workQueue);

        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder5, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder5, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder5, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assert container != null;
            WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
            TestCase.assertNotNull(workQueue2);

            DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
      }

      private void secondTruckArrivesAtRailTzWithChassis(@NotNull final String inLocSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='151' action='B'>" +
                "    <position PPOS='" + inLocSlot + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
      }

      private void assert151ParkAndWaitUnLadenChassisAtTP(IEcn4Context inContext) throws Exception {
        String pickupChassisMessage = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>  <che CHID='151' action='ParkAndWait'>      <position PPOS='R0163'/>  </che></message>";
        assertMessageRequestResponseXPath(pickupChassisMessage, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
        TestCase.assertNotNull(che);
        final CheECState cheECState = che.getCheECState();
        TestCase.assertNotNull(cheECState);
        TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        boolean hasTrailer = cheECState.isTrailerAttached();
        TestCase.assertTrue(hasTrailer);
        String chassisID = cheECState.getAttachedChassisId();
        TestCase.assertEquals("TEST0000003", chassisID);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder5.getKey(), inContext);
        TestCase.assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        TestCase.assertNotNull(we);
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
        Container chassis = wi.getContainer();
        TestCase.assertNotNull(chassis);
        TestCase.assertTrue(chassis.isChassisLike());
        TestCase.assertEquals("R0163", chassis.getLocSlot());
        String truckPosition = che.getCheECState().getLastPosition();
        TestCase.assertEquals("Y:R0163", truckPosition);
      }

      private void doDrive151EmptyToRow(@NotNull final String inOriginLocSlot, @NotNull final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='151' action='B'>" +
                "    <position PPOS='" + inOriginLocSlot + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
      }
    };

    template.initAndExecute();
  }


	@Test
	public void testRailDischargeTruckChassisParkAndWaitAfterDropToDifferentNotConnectedChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				prepareMoves(inBootstrap, context);
				prepareChassis("TEST0000002", "269A01.A", context); //Assigned to Import container.
				prepareTrucks(context);
				prepareRMG(context);

                dispatchTruckToPrePosMove(context);
				doDriveEmptyToRow("269A01.A", context);
                truckPullsChassis(context);

                truckArrivesAtRailTZWithChassis("R01", context);

                assert150ParkAndWaitUnLadenChassisAtTP(context);

				//RMG lifts TEST0000001 from MYCAR1.AB1
				//drop container on different non-connected chassis
				prepareChassis("TEST0000003", "R0163", context);
				rmgJoblist(context, "720");
				rmgLift(context);
				rmgDrop(context);
            }

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);
				assertContainerPlan(_containerNaturalKey1, true, inContext);
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"), inContext);

                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);

                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, Character.valueOf(' ')), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(2.0)), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, Character.valueOf(' ')), inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;
				WorkQueue workQueue2 =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			private void rmgLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg;
				inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
					+ "  <che CHID='720' action='A'>"
					+ "    <container EQID='TEST0000001'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				//execute the move in job list
				inputMsg = "<message type='2630' MSID='8'>"
					+ "  <che CHID='720' action='L'>"
					+ "    <position PPOS='MYCAR1.AB1' JPOS='CTR'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void rmgDrop(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg;
				inputMsg = "<message type='2630' MSID='8'>"
					+ "  <che CHID='720' action='D'>"
					+ "      <position PPOS='R0163' CHASSIS='TEST0000003' JPOS='CTR'/>"
					+ "  </che>"
					+ "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
					+ "  <che CHID='150'/>"
					+ "</message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				//Assert truck 150 is really at chassis R0173 with the chassis
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertTrue(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000002", chassisID);
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(chassis);
				TestCase.assertTrue(chassis.isChassisLike());
				TestCase.assertEquals("R0173", chassis.getLocSlot());

				//Assert the work execution of the first work instruction is at move stage CARRY_READY.
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				TestCase.assertNotNull(we);
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, we.getMoveStageEnum());

				Container anotherChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				TestCase.assertNotNull(anotherChassis);
				TestCase.assertTrue(anotherChassis.isChassisLike());


				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals(container.getUnitCombo(), anotherChassis.getUnitCombo());
				TestCase.assertEquals("R0163", container.getLocSlot());

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRailDischargeTruckChassisParkAndWaitTwoWorkInstructions() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Prepare Cache
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				prepareMoves(inBootstrap, context);
				prepareChassis("TEST0000002", "269A01.A", context);

				prepareTrucks(context); // 150
				prepareRMG(context); // 720
				dispatchTruckToPrePosMove(context);
				doDriveEmptyToRow("269A01.A", context);
				truckPullsChassis(context);
				truckArrivesAtRailTZWithChassis("R01", context);
				assert150ParkAndWaitUnLadenChassisAtTP(context);
				rmgJoblist(context, "720");
			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMoveUpdateWiUnitReference(_containerNaturalKey1, "R0173", _workInstructionKeyHolder3, "289A01.A", inContext);
				assertContainerPlan(_containerNaturalKey1, true, inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "R0173", inContext);
				assertContainerPlan(_containerNaturalKey1, true, inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);

				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name())
						, inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
						WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_NUMBER, 0.5), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
						WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_NUMBER, 1.5), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder3,
						Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"),
						inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);

			}

			private void assert150ParkAndWaitUnLadenChassisAtTP(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
						"  <che CHID='150' action='ParkAndWait'>" +
						"      <position PPOS='R0173'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertTrue(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				TestCase.assertEquals("TEST0000002", chassisID);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				TestCase.assertNotNull(we);
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
				Container chassis = wi.getContainer();
				TestCase.assertNotNull(chassis);
				TestCase.assertTrue(chassis.isChassisLike());
				TestCase.assertEquals("R0173", chassis.getLocSlot());
				String truckPosition = che.getCheECState().getLastPosition();
				TestCase.assertEquals("Y:R0173", truckPosition);
			}

			private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		}.initAndExecute();
	}

    @Test
    public void testChassisPrepositionInRailTzSlot() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Set up railTZ.
                WorkFlowTestUtil.setYardBlockType("AF",  3, context);
                prepareMoves(inBootstrap, context);
                prepareChassis("TEST0000002", context);
                prepareTrucks(context);
                dispatchTruckToPrePosMove(context);
                doDriveEmptyToRow(context);
                truckPullsChassis(context);
                truckArrivesAtRailTZWithChassis(context);
                assert150ParkAndChassisInventoriedToRailTZ(context);
            }

            private void prepareMoves(Ecn4Bootstrap bootstrap, IEcn4Context context) {

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", context);
                assertContainerPlan( _containerNaturalKey2, true, context);
                // Update the Containers workqueue to be "Rail Queue"
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("Rail Queue"), bootstrap.getContext());
                assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
                // Make it the 0.5 move
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 0.5d), context);
                // Put a chassis on it.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), context);

                // Clear the fetch state and turn it into a yard move in the "yard-Admin" queue.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("yard-Admin"), bootstrap.getContext());
                assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
            }

            private void prepareChassis(@NotNull String equipmentID, IEcn4Context context) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get(equipmentID), context);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), context);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), context);
                assertTrue(container.isChassis());

                DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), "269A01.A", context);
            }

            private void prepareTrucks(IEcn4Context context) {
                final String[] equipmentIds = new String[]{ "150" };
                for (String eqid : equipmentIds) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), context);
                    assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, context);
                    becomeAvailableTruckEquipment(eqid, context);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String eqid, IEcn4Context context) {
                String MESSAGE_TRUCK_UNAVAILABLE = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + eqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(MESSAGE_TRUCK_UNAVAILABLE, context);

                assertNotNull(outputMessage);
            }

            private void dispatchTruckToPrePosMove(@NotNull IEcn4Context context) throws Exception {

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(context);
                WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey2);
                assertNotNull(workAssignment);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='R0173']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='269A01']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@pullable='Y']", context);

            }

            private void doDriveEmptyToRow(@NotNull IEcn4Context context) throws Exception {
                String MESSAGE_TRUCK_EMPTY_TO_ROW = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='269A01.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(MESSAGE_TRUCK_EMPTY_TO_ROW, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);
            }

            private void truckPullsChassis(@NotNull IEcn4Context context) throws SAXException, IOException, XpathException {
                String MESSAGE_TRUCK_EMPTY_AT_ROW = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(MESSAGE_TRUCK_EMPTY_AT_ROW, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='R0173']", context);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                Container chassis = wi.getContainer(); //TEST0000002
                assertNotNull(chassis);
                assertTrue(chassis.isChassisLike());
            }

            private void truckArrivesAtRailTZWithChassis(@NotNull IEcn4Context context) throws SAXException, IOException, XpathException {
                String message = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='R01'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", context);
            }


            private void assert150ParkAndChassisInventoriedToRailTZ(IEcn4Context context) throws Exception {
                String parkRequest = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                String parkResponseXPath = "/message[@formId='FORM_TRUCK_IDLE']";
                assertMessageRequestResponseXPath(parkRequest, parkResponseXPath, context );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), context);
                assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                assertNotNull(cheECState);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                // assert that the chassis has been detached.
                boolean hasTrailer = cheECState.isTrailerAttached();
                assertFalse(hasTrailer);
                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("", chassisID);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
                Container chassis = wi.getContainer(); //TEST0000002
                assertNotNull(chassis);
                assertTrue(chassis.isChassisLike());
                assertEquals("R0173", chassis.getLocSlot());
                String truckPosition = che.getCheECState().getLastPosition();
                assertEquals("Y:R0173", truckPosition);
            }

        };
        template.initAndExecute();
    }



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

	public void testRailDischargeWithDecoupledChassisParkedAtTZNoChassisInSetMessage() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
		        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CHE_720_NK, context );
		        TestCase.assertNotNull(rmg);
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				setTransferZoneAssociation("R01","L21",context);
				prepareMoves( inBootstrap, context );
				prepareChassis("TEST0000003", context);
				prepareRMGs(context);
				prepareTrucks(context);
				rmgJoblist(context,"720");
				pickLiftJobOnRmgChe720("TEST0000001",context);
				assertPlaceContainerOnUnattachedChassis(context);
				dispatchTruckToPull(context);
				truckPullLadenChassis(context);
				assertDriveLadenAtRow(context);
			}
			private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock,
					@NotNull final IEcn4Context inContext) {
				IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
				assert yardModel != null;
				IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
				XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
				tzAssocManager.addRecord(xpsTransferZoneAssociation);
			}
			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{"720"};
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
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='"+inCheId+"'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='"+inContainerID+"'/>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" +  inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( _containerNaturalKey1.toString() ), inContext );
				TestCase.assertNotNull( containerBefore );
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"      <position PPOS='L21C01' JPOS='FWD'  />" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);
				boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get( _containerNaturalKey1.toString() ), inContext);
						if (container == null) {
							return false;
						}
						final String containerLocSlot = container.getLocSlot();
						TestCase.assertEquals("L21C01", containerLocSlot);
						String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
						return _containerNaturalKey3.toString().equals(chassisID);
					}
				}, 100L, 1000L);
				TestCase.assertTrue("Chassis ID set",chassisSet);
				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CHE_720_NK, inContext );
				TestCase.assertNotNull( rmg );
				CheECState ecState = rmg.getCheECState();
				TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
			}
			private void dispatchTruckToPull(@NotNull IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList( _workInstructionKeyHolder1 ), _containerNaturalKey1);
				TestCase.assertNotNull( workAssignment );
				assertBroadcastMessageReceived( CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext );
				String inputMessage = "<message type='2609'  MSID='8'>"  +
						"  <che CHID='150'/>" +
						"</message>";
				String xpathExpression = "//position[@PPOS='L21C01']";
				assertMessageRequestResponseXPath( inputMessage, xpathExpression, inContext );
			}
			private void truckPullLadenChassis( @NotNull IEcn4Context inContext ) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <position PPOS='L21C01' CHASSIS='TEST0000003' />" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);
		        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ), inContext );
		        TestCase.assertNotNull( che );
				TestCase.assertEquals( JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum() );
			}
			private void assertDriveLadenAtRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='L21'/>" +
						"  </che>" +
						"</message>";
				String xpathExpr = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, xpathExpr, inContext);
		        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ), inContext );
		        TestCase.assertNotNull( che );
				TestCase.assertEquals( JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum() );
			}
			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());
				DomainModelTestUtil.updateContainerPosition( ContainerNaturalKey.get( inEquipmentID ), "L21C01", inContext);
			}
			private void prepareMoves( Ecn4Bootstrap inBootstrap, IEcn4Context inContext ) {
				WorkFlowTestUtil.prepareMove( _containerNaturalKey1, "AF211", _workInstructionKeyHolder1, " M27F29.A", inContext );
				assertContainerPlan( _containerNaturalKey1, true, inContext );
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
				assert container != null;
			}
			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};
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
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='"+inEqid+"' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
				TestCase.assertNotNull( outputMessage );
			}
			private void createRailCar(IEcn4Context inContext) {
				final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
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
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();
				final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}
		};
		template.initAndExecute();
	}

	@Test(enabled = true)

	public void testPdsPullPairedContainerAndSwapDispatchedPaired() {
		CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che720);

				System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "6");
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				createContainerIfNotInDatabase(context, _containerNaturalKey6, "293A07", 9996L);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A05", context);
				prepareMoves(inBootstrap, context);
				prepareChassis(_containerNaturalKey3.toString(), context);
				prepareChassis(_containerNaturalKey6.toString(), context);
				prepareTrucks(context);
				//Laden Chassis after work performed
				mountContainerOntoChassis(_containerNaturalKey1, _containerNaturalKey3.toString(), "293A05", 1L, 5L, context);
				mountContainerOntoChassis(_containerNaturalKey2, _containerNaturalKey3.toString(), "293A05", 3L, 5L, context);

				mountContainerOntoChassis(_containerNaturalKey4, _containerNaturalKey6.toString(), "293A07", 1L, 6L, context);
				mountContainerOntoChassis(_containerNaturalKey5, _containerNaturalKey6.toString(), "293A07", 3L, 6L, context);

				dispatchTruckToPull(context);
				truckPullLadenChassis(context);

			}

			private void mountContainerOntoChassis(ContainerNaturalKey inContainerKey, String inChassis, String inLocation, long inTkps, long inUnitCombo, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inChassis), inContext);

				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
				TestCase.assertNotNull(chassis);

				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, inUnitCombo), inContext);

				Map<MetafieldId, Object> mapC = new HashMap<>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, inLocation);
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, inTkps);

				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
			}

			private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {
				DomainModelTestUtil.createNewContainerPosition(inContext, inPkey,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));

				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);

				DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
			}

			private void dispatchTruckToPull(@NotNull IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				TestCase.assertNotNull(workAssignment);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//position[@PPOS='293A05']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
			}

			private void truckPullLadenChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>  <che CHID='150' action='Pull'>    <position PPOS='293A07' JPOS='CTR'/>  </che></message>";
				String inputMsg2 = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>  <che CHID='150' action='Pull' >" +
						"<container EQID='TEST0000004' JPOS='CTR'>    <position PPOS='293A07'/></container>  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER_PULLED']", inContext);
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>", "//displayMsg[contains(.,'Container TEST0000001 TEST0000002 is swapped with TEST0000004 yard-Admin 4 4 TEST0000005 yard-Admin 5 5')]", inContext);

			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());

			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, " M27F29.A", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AF211", _workInstructionKeyHolder2, " M27F30.A", inContext);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "AF211", inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 4L, _containerNaturalKey4, "AF212");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 5L, _containerNaturalKey5, "AF212");

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey4.toString()), "293A07", inContext);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey5.toString()), "293A07", inContext);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey6.toString()), "293A07", inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "293A07", _workInstructionKeyHolder7, "M27F29.A", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey5, "293A07", _workInstructionKeyHolder55, "M27F29.A", inContext);

				assertContainerPlan(_containerNaturalKey1, true, inContext);
				assertContainerPlan(_containerNaturalKey2, true, inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

				DomainModelTestUtil.update(WorkInstructionKeyHolder.get(9997L),
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(WorkInstructionKeyHolder.get(9998L),
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

				//changes made to create a yard trip.
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9997L, inBootstrap.getContext());
				TestCase.assertNotNull(wi1);
				Ecn4Util.setValue(wi1, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9998L, inBootstrap.getContext());
				TestCase.assertNotNull(wi2);
				Ecn4Util.setValue(wi2, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

				WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder7.getKey(), inBootstrap.getContext());
				TestCase.assertNotNull(wi3);
				Ecn4Util.setValue(wi3, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

				Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
				DomainModelTestUtil.update(container4, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
				Container container5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, inContext);
				DomainModelTestUtil.update(container5, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = {"150"};

				for (String eqid : eqids) {
					Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(truck);

					Ecn4Util.setValue(truck, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(truck, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}

			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid + "' TRAL='N'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

		};
		ct.initAndExecute();
	}

	@Test
	public void testRailDischargeToDecoupledChassisParkedAtTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//Clean up initial RMG's state
				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(rmg);
				CheECState ecState = rmg.getCheECState();
				DomainModelTestUtil.update(ecState,
						Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"),
						context);
				//Create rail car with slot 3 and track 4
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("L21", 3, context);
				// create the rail discharge WI and set its metafields
				prepareMoves(inBootstrap, context);
				// make TEST0000003 a chassis
				prepareChassis("TEST0000003", context);
				//Set up the RMG and the truck
				prepareRMGs(context);
				prepareTrucks(context);
				dispatchTruckToMove(context);
				// should go to FORM_TRUCK_EMPTY_AT_ORIGIN for 150
				doDriveEmptyToRow(context);
				//Simulate truck pulled chassis for the job list on TZ
				truckPullChassis(context);
				//Truck arrives at the rail transfer zone with the chassis
				truckArrivesAtRailTZWithChassis(context);
				//Set move kind
				setMoveKindsAllowed("R0173", "TTTTTTTTTT", context);
				// truck 150 parks the unladen chassis at R0173.
				// should go to FORM_TRUCK_IDLE
				assert150ParkUnLadenChassisAtTP(context);
				//Make RMG joblist
				rmgJoblist(context, "720");
				//RMG get job list, choose pick a container, drop to Truck Chassis.
				pickLiftJobOnRmgChe720("TEST0000001", context);
				// RMG confirms the put onto the parked chassis. container should be on chassis TEST0000003
				assertPlaceContainerOnUnattachedChassis(context);

			}

			private void prepareRMGs(final IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{"720"};
				for(String eqid : eqids){
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					Ecn4Util.setValue(liftChe,"_cheKind",(long)CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe,"_cheOperatingMode",(long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(liftChe,"_powRef",null);
					Ecn4Util.setValue(liftChe,"_pow",0L);
					loginRMG(inContext,liftChe.getShortName());
					becomeAvailableRMG(inContext,liftChe.getShortName());

				}
			}

			private void loginRMG(final IEcn4Context inContext,final String che) {
				loginEquipment(che,inContext);
			}

			private void becomeAvailableRMG(final IEcn4Context inContext,String inCheId) {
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
			private void pickLiftJobOnRmgChe720(final String inContainerID, final IEcn4Context inContext)throws Exception{
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='" + inContainerID + "'/>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void rmgJoblist(final IEcn4Context inContext, String inCheID)
					throws Exception{
				final String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='" + inCheID + "'>" +
								"    <joblist/>" +
								"  </che>" +
								"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception{
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext
				);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='R0173' CHASSIS='TEST0000003' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']",inContext);

				boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
						if (container == null) {
							return false;
						}
						String containerLocSlot = container.getLocSlot();
						TestCase.assertEquals("R0173", containerLocSlot);
						String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
						return _containerNaturalKey3.toString().equals(chassisID);
					}
				}, 100, 1000);
				TestCase.assertTrue("Chassis ID set", chassisSet);
				// check RMG's state is  IDLE
				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(rmg);
				CheECState ecState = rmg.getCheECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
			}

			private void dispatchTruckToMove(@NotNull final IEcn4Context inContext) throws Exception {
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				final WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1), _containerNaturalKey1);

				TestCase.assertNotNull(workAssignment);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												  "  <che CHID='150'/>" +
												  "</message>",
						"//position[@PPOS='289A02']", inContext);
			}

			private void doDriveEmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								  "  <che CHID='150' action='B'>" +
								  "    <position PPOS='289A02.A'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			private void truckPullChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <position PPOS='R0173' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>","//position[@PPOS='R0173']", inContext);
			}

			//Check that truck arrives with the chassis at L22 and is laden at destination
			private void truckArrivesAtRailTZWithChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='L22'/>" +
						"  </che>" +
						"</message>";
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
			}

			private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container,
						Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"),
						inContext);
				DomainModelTestUtil.update(container,
						Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
						inContext);
				TestCase.assertTrue(container.isChassis());
			}

			@SuppressWarnings({"OverlyLongMethod", "SpellCheckingInspection"})
			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				final ContainerNaturalKey containerPlacedNk = _containerNaturalKey1;
				final String dropPosition = "289A02.A";
				final String pickPosition = "R0173";

				DomainModelTestUtil.updateContainerPosition(containerPlacedNk, dropPosition, inContext);
				WorkFlowTestUtil.prepareMove(containerPlacedNk, dropPosition,
						_workInstructionKeyHolder1, pickPosition, inContext);

				assertContainerPlan(containerPlacedNk, true, inContext);

				final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						inContext
				);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
						inContext
				);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
						inContext
				);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						inContext
				);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
						inContext
				);

			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};
				for(String eqid : eqids){
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che,"_cheKind",(long)CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid,inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					    "  <che CHID='" + inEqid + "' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void createRailCar(IEcn4Context inContext) {
				final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L); // persisted key
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L); // persisted key
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "MYCAR1");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

				final XpsObject xpsCar = carFactory.createXpsObject(values);

				final ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();
				AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};

				final ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();

				TestCase.assertNotNull(xpsCar);
			}

			private void assert150ParkUnLadenChassisAtTP(IEcn4Context inContext)
					throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
						"  <che CHID='150' action='Park'>" +
						"      <position PPOS='R0173'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']",inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				final CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				final boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertFalse(hasTrailer);
				String truckPosition = che.getCheECState().getLastPosition();
				TestCase.assertEquals("Y:R0173",truckPosition);
			}


		};
		template.initAndExecute();
	}

    // .........................
    // Test cases -- begin
    // .........................
	
	@Test
	public void testRailDischargeBentoToSpecifiedUnattachedChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareMoves(context);
				assertBentoRailDischargeMarryChassis(context);
				assertPlaceContainerOnUnattachedChassis(context);
			}

			private void assertBentoRailDischargeMarryChassis(final IEcn4Context inContext) {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
			    TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
				BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "railDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventLocId", "Y");
                subjectNode.addString("eventLocSlot", "303A06.A");
                subjectNode.addString("eventChassis", "TEST0000003");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(
                    requestNode, 20010)).getMessage();
                TestCase.assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
					public boolean eventOccured() {
						Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
						if(containerAfter == null)
							return false;
                        String chassisID = (String) containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS);
                        return "TEST0000003".equals(chassisID);
					}
                }, 100L, 1000L);

                TestCase.assertTrue("Chassis ID set", chassisSet);
			}
			
			private void prepareMoves(final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
				WorkQueue wq = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(wq);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
				    , _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				
				ContainerPosition pos = container1.getContainerPosition();
				TestCase.assertNotNull(pos);
				DomainModelTestUtil.update(pos, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);
				
				for(ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)){
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}
			
			private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext){
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());
			}
			private void assertPlaceContainerOnUnattachedChassis(final IEcn4Context inContext) throws Exception {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals(_containerNaturalKey3.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}
	
	@Test
	public void testRailDischargeToSpecifiedUnattachedChassis() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

            	EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
            	listener.attach();
            	
            	Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
            	TestCase.assertNotNull(che720);
            	CheECState euState = che720.getCheECState();
                DomainModelTestUtil.update(euState, Collections.singletonMap(
                    CheECStateBizMetafield.LAST_POSITION, "203A"), context);
            	prepareMoves(context);
            	prepareRMGs(context);
            	rmgJoblist(context, "720");
            	pickLiftJobOnRmgChe720("TEST0000001", context);
            	assertPlaceContainerOnUnattachedChassis(context);
            	
            	boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
					public boolean eventOccured() {
                    	ArrayList<EcEvent> events = listener.getEcEvents();
                        return events.size() == 4;
                    }
                }, 100L, 1000L);
            	
            	TestCase.assertTrue("EcEventsSize", eventsSet);	
            	
            	listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();
                
                EcEvent logOn = events.get(0);
                TestCase.assertEquals("720", logOn.getCheName());
                TestCase.assertEquals("LGON", logOn.getTypeDescription());
                
                EcEvent availEvent = events.get(1);
                TestCase.assertEquals("720", availEvent.getCheName());
                TestCase.assertEquals("AVAL", availEvent.getTypeDescription());
                
                EcEvent dispatchEvent = events.get(2);
                TestCase.assertEquals("720", dispatchEvent.getCheName());
                TestCase.assertEquals("DSPT", dispatchEvent.getTypeDescription());
                TestCase.assertEquals("203A", dispatchEvent.getLocSlot());
                TestCase.assertEquals("331A04.A", dispatchEvent.getUnladenLocSlot());

                EcEvent completeEvent = events.get(3);
                TestCase.assertEquals("720", completeEvent.getCheName());
                TestCase.assertEquals("CMPL", completeEvent.getTypeDescription());
                TestCase.assertEquals("331A15.A", completeEvent.getLocSlot());
                TestCase.assertEquals("331A04.A", completeEvent.getLadenLocSlot());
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
            };
            
			private void loginRMG(final IEcn4Context inContext, final String inCheId) {
				 loginEquipment(inCheId, inContext);
			}
			
			private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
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
		    	String inputMsg = 
		                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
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
			
			private void prepareMoves(final IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
				WorkQueue wq = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(wq);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class
						, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);

				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);
				
				for(ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)){
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}
			
			private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext){
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());
			}
			
			private void assertPlaceContainerOnUnattachedChassis(final IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
			    TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
				String inputMsg = 
		                "<message type='2630' MSID='8'>" +
		                "  <che CHID='720' action='C'>" +
		                "    <container EQID='TEST0000001'>" +
		                "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
		                "    </container>" +
		                "  </che>" +
		                "</message>";
		
		        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
					public boolean eventOccured() {
						Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
						if(containerAfter == null)
							return false;
                        String chassisID = (String) containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS);
                        return _containerNaturalKey3.toString().equals(chassisID);
					}
                }, 100L, 1000L);

				TestCase.assertTrue("Chassis ID set", chassisSet);
			}
		};
		template.initAndExecute();
	}
    // .........................
    // Test cases -- end
    // .........................




  @Test
  public void testRailDischargeToSpecifiedUnknownChassis() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        listener.attach();

        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        DomainModelTestUtil.update(ecState,
            Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"),
            context);
        prepareMoves(context);
        prepareRMGs(context);
        rmgJoblist(context, "720");

        pickLiftJobOnRmgChe720("TEST0000001", context);

        assertPlaceContainerOnUnknownChassis(context);

        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            ArrayList<EcEvent> events = listener.getEcEvents();
            return events.size() == 4;
          }
        }, 100, 1000);
        assertTrue("EcEventsSize", eventsSet);

        listener.detach();

        ArrayList<EcEvent> events = listener.getEcEvents();
        EcEvent event1 = events.get(0);
        assertEquals("720", event1.getCheName());
        assertEquals("LGON", event1.getTypeDescription());

        EcEvent event2 = events.get(1);
        assertEquals("720", event2.getCheName());
        assertEquals("AVAL", event2.getTypeDescription());

        EcEvent event3 = events.get(2);
        assertEquals("720", event3.getCheName());
        assertEquals("DSPT", event3.getTypeDescription());
        assertEquals("203A", event3.getLocSlot());
        assertEquals("331A04.A", event3.getUnladenLocSlot());

        EcEvent event4 = events.get(3);
        assertEquals("720", event4.getCheName());
        assertEquals("CMPL", event4.getTypeDescription());
        assertEquals("331A15.A", event4.getLocSlot());
        assertEquals("331A04.A", event4.getLadenLocSlot());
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
        // language=XML
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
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
        // language=XML
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='" + inContainerID + "'/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
        // language=XML
        String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
        // todo: do assertions here
      }

      private void prepareMoves(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        assertNotNull(workQueue);
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
            WorkInstructionMoveKind.RDSC.name()), inContext);

        // we prepare chassis here
        prepareChassis(_containerNaturalKey3.toString(), inContext);

        // give container and chassis the same line operator
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis);
        for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
          DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR,
              "MSK"), inContext);
        }
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
      }

      private void assertPlaceContainerOnUnknownChassis(IEcn4Context inContext) throws Exception {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(containerBefore);
        assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
        // language=XML
        String inputMessage =
            "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='331A15.A' CHASSIS='TEST0000012' JPOS='FWD' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMessage,
            "/message[@formId='FORM_JOB_LIST']", inContext);
        boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
              if (container == null) {
                  // domain object under test is not (yet) available in the cache.
                  return false;
              }
              String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
              return _containerNaturalKey3.toString().equals(chassisID);
          }
        }, 100, 1000);
        assertFalse("Chassis ID set", chassisSet);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        assertEquals("331A15.A", position.getLocSlot());
      }
    }.initAndExecute();
  }

	@Test
	public void testRailDischargeToSpecifiedUnknownChassisDrop() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				//Get a EventDomainModelListener and attach it
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
				listener.attach();

                //Set current pos on che
                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(rmg);
                CheECState ecState = rmg.getCheECState();
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);
                //Create Move for container (to be able to do 2630 pick)
                prepareMoves(context);
                //Make lifts logged in/available for all specified RMGs
                prepareRMGs(context);

                //Prepare a job request for RMG-720
                rmgJoblist(context, "720");
                // Pick container of RMG-720
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPDSDropContainerOnUnattachedChassis(context);

                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        return events.size() == 4;
                    }
                }, 100, 1000);
                TestCase.assertTrue("EcEventsSize", eventsSet);
                listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("720", event1.getCheName());
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                TestCase.assertEquals("720", event2.getCheName());
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                TestCase.assertEquals("720", event3.getCheName());
                TestCase.assertEquals("DSPT", event3.getTypeDescription());
                TestCase.assertEquals("203A", event3.getLocSlot());
                TestCase.assertEquals("331A04.A", event3.getUnladenLocSlot());

                EcEvent event4 = events.get(3);
                TestCase.assertEquals("720", event4.getCheName());
                TestCase.assertEquals("DROP", event4.getTypeDescription());
                TestCase.assertEquals("331A15.A", event4.getLocSlot());
                TestCase.assertEquals("331A04.A", event4.getLadenLocSlot());
			}

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{
                        "720"
                };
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
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +// - das ist der lifttruck
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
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
            }


			private void prepareMoves(IEcn4Context inContext) {
				//Rail discharge move for TEST0000001
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(workQueue);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

				//Prepare the chassis
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);

				// Set the line operator on the container and the chassis
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
				TestCase.assertTrue(container.isChassis());
			}

			private void assertPDSDropContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));//expected as we are unattached before the drop

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +//chid - the rmg id, action - dropping
						"    <position PPOS='331A15.A' CHASSIS='TEST0000012' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				ContainerPosition position = container.getContainerPosition();
				TestCase.assertEquals("331A15.A", position.getLocSlot());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRailDischargeToSpecifiedLadenChassisDrop() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A15.A", context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000012"), context);	//chassis attached

				//Create Move for container (to be able to do 2630 pick)
				prepareMoves(context);
				//Make lifts logged in/available for all specified RMGs
				prepareRMGs(context);

				//Prepare a job request for RMG-720
				rmgJoblist(context, "720");
				// Pick container of RMG-720
				pickLiftJobOnRmgChe720("TEST0000001", context);
				assertPDSDropContainerOnRetiredChassis(context);
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{
						"720"
				};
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
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +// - das ist der lifttruck
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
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
			}

			private void prepareMoves(IEcn4Context inContext) {
				//Rail discharge move for TEST0000001
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(workQueue);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

				//Prepare the chassis
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);

				// Set the line operator on the container and the chassis
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
				TestCase.assertTrue(container.isChassis());
			}

			private void assertPDSDropContainerOnRetiredChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));//expected as we are unattached before the drop

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +//chid - the rmg id, action - dropping
						"    <position PPOS='331A15.A' CHASSIS='TEST0000012' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				ContainerPosition position = container.getContainerPosition();
				TestCase.assertEquals("331A15.A", position.getLocSlot());

				Container ladenContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()), inContext);
				TestCase.assertNotNull(ladenContainer);
				TestCase.assertEquals("TEST0000012", ladenContainer.getValue(ContainerArgoBizMetafield.CHASSIS));

				ContainerPosition ladenPosition = ladenContainer.getContainerPosition();
				TestCase.assertEquals("331A15.A", ladenPosition.getLocSlot());
			}
		};
		template.initAndExecute();
	}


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



    @Test(enabled = false)
    public void notAtestRailLoadFromDeCoupledChassis()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Turn container 3 into a chassis
         		prepareChassis(_containerNaturalKey3.toString(), context);

                createRailCar(context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3,Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                        0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3,Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l),
                        context);

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);

                //put container onto chassis
                mountContainerOntoChassis(_containerNaturalKey1.toString(), context);
                mountContainerOntoChassis(_containerNaturalKey2.toString(), context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A05", context);

                prepareMoves(context);
                prepareRMGs(context);

                rmgJoblist(context, "720");
            }


            private void prepareRMGs(IEcn4Context context) throws Exception
            {
                String[] eqids = new String[]{"720"};

                for (String eqid : eqids)
                {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid), context);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0l);

                    loginRMG(context, liftChe.getShortName());
                    becomeAvailableRMG(context, liftChe.getShortName());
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

            private void mountContainerOntoChassis(String inContainer, IEcn4Context inContext)
            {
                // Link the given container to the chassis and set the chassis slot
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inContainer), inContext);

                Map<MetafieldId,Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(),mapC,inContext);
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


                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@TKPS='1']",
                        inContext);


                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@TKPS='3']",
                        inContext);
            }

            private void prepareMoves(IEcn4Context inContext)
            {
                //Container 1 will be pairwith container 2 later

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "293A05", _workInstructionKeyHolder1, "MYCAR1", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05", _workInstructionKeyHolder2, "MYCAR1", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()),
                        inContext);
                TestCase.assertNotNull(workQueue);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')),inContext);
                DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),inContext);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2,Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')),inContext);
                DomainModelTestUtil.update(wi2,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()),inContext);

                // Turn container 3 into a chassis
         		prepareChassis(_containerNaturalKey3.toString(), inContext);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3,inContext);
                TestCase.assertNotNull(chassis);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,inContext);
                TestCase.assertNotNull(container1);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2,inContext);
                TestCase.assertNotNull(container2);

                //pair with
                DomainModelTestUtil.update(wi1,Collections.singletonMap(WorkInstructionBizMetafield.PAIR_WITH, container2.getEquipmentId()),inContext);
                DomainModelTestUtil.update(wi2,Collections.singletonMap(WorkInstructionBizMetafield.PAIR_WITH, container1.getEquipmentId()),inContext);

                WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                TestCase.assertNotNull(wi3);
                DomainModelTestUtil.update(wi3,Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, null),inContext);

            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext)
            {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);

                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext);

                DomainModelTestUtil.update(container,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext);

                TestCase.assertTrue(container.isChassis());
            }
            
            private void assertDropContainerOnUnattachedChassis(IEcn4Context inContext, String inContainer, String inPosition, String inTkps, String inExpectedForm, String inExpectedError) throws Exception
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



                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='" + inExpectedForm + "']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//position[@TKPS = '" + inTkps + "']",
                        inContext);

                // Verify the container's slot matches the dropped position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertEquals(inPosition, position.getLocSlot());
            }

        };

        template.initAndExecute();
    }


    @Test
    public void testRailDischargeToSpecifiedReservedChassisDrop() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), context);
                prepareMoves(context);
                prepareRMGs(context);
                rmgJoblist(context, "720");
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPDSDropContainerOnUnattachedChassis(context);

            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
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

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "" + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";


                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "" +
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

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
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

                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A15.A' CHASSIS='TEST0000003' TKPS='3' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("TEST0000003", container.getValue(ContainerArgoBizMetafield.CHASSIS));
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertEquals("331A15.A", position.getLocSlot());
            }
        }.initAndExecute();
    }

    @Test
    public void testRailDischargeToDeliveryChassisDrop() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "TIP", context);


                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 7L), context);
                DomainModelTestUtil.update(_containerNaturalKey3, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 7L), context);
                prepareMoves(context);
                prepareRMGs(context);
                rmgJoblist(context, "720");
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPDSDropContainerOnUnattachedChassis(context);

            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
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

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "" + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";


                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "" +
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

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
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

                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("TEST0000003", container.getValue(ContainerArgoBizMetafield.CHASSIS));
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertEquals("331A15.A", position.getLocSlot());

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                TestCase.assertNotNull(chassis);
                TestCase.assertEquals("331A15.A", chassis.getLocSlot());
            }

        }

                .

                initAndExecute();
    }

    @Test
    public void testRailDischargeBentoToSpecifiedUnattachedCassette() {
        CacheTemplate ecn4ContextTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                prepareMoves(ecn4Context);
                assertBentoRailDischargeMarryChassis(ecn4Context);
                assertPlaceContainerOnUnattachedChassis(ecn4Context);
            }

            private void assertBentoRailDischargeMarryChassis(IEcn4Context inContext) {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);

                TestCase.assertNotNull(containerBefore);
                TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                BentoNode requestMessage = new BentoNode("EcEvent");
                requestMessage.addString("eventType", "railDischarge");
                requestMessage.addInstant("eventTime", new Date());
                requestMessage.addString("eventChe", "K31");

                BentoNode subjects = new BentoNode("eventSubjects");
                BentoNode subject = new BentoNode("eventSubject");
                subject.addString("eventEquipment", "TEST0000001");
                subject.addString("eventLocId", "Y");
                subject.addString("eventLocSlot", "303A06.A");
                subject.addString("eventChassis", "TEST0000003");
                subject.addString("eventSlotOnCarriage", "3");
                subjects.addChildNode(subject);
                requestMessage.addChildNode(subjects);

                IBentoRequestProcessor processor = new EcEventMessageProcessor(inContext);
                BentoNode response = processor.process(BentoNodeEnvelope.fromMessage(requestMessage, 20010)).getMessage();

                TestCase.assertEquals("response", response.getName());
                BentoMessageAssert.assertSuccessResponse(response);

                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                TestCase.assertEquals("3", containerAfter.getPosition().getLocSlotOnCarriage().toString());

                // the chassis is married asynchronously, so poll until it shows up on the container
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        return "TEST0000003".equals(containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
                    }
                }, 100L, 1000L);

                TestCase.assertTrue(success);
            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                prepareCassette(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);

                for (ContainerNaturalKey c : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(c, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
                }
            }

            private void prepareCassette(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);

                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'S'), inContext);
                TestCase.assertTrue(chassis.isCassette());
            }

            private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                TestCase.assertEquals(_containerNaturalKey3.toString(), containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };

        ecn4ContextTemplate.initAndExecute();
    }

    //RMG lifts containers from a rail car and drops them onto a decoupled, untracked chassis
    @Test
    public void testRailDischargeToDeCoupledUnTrackedChassisDrop() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context, "Indigo");
                createContainerIfNotInDatabase(context, _containerNaturalKey6, "330A06.A", 9994L);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 2L, _containerNaturalKey7, "Indigo");

                prepareChassis(_containerNaturalKey6.toString(), context);
                prepareChassis(_containerNaturalKey3.toString(), context);

                //setup yard blocks and transfer zone association
                WorkFlowTestUtil.setYardBlockType("AE", 3, context);
                WorkFlowTestUtil.setYardBlockType("AF", 8, context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                setTransferZoneAssociation("AF", "AG", context);
                prepareMoves(context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3
                        , Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L)
                        , context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3
                        , Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L)
                        , context);

                DomainModelTestUtil.update(_workInstructionKeyHolder7
                        , Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L)
                        , context);
                DomainModelTestUtil.update(_workInstructionKeyHolder7
                        , Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L)
                        , context);

                prepareRMGs(context);
                rmgJoblist(context, "720");
                pickLiftJobOnRmgChe720(_containerNaturalKey1.toString(), context);
                assertDropContainerOnUnTrackedTrailer(context, _containerNaturalKey1.toString(), "330A04.A", "3", "FORM_JOB_LIST", false, "");
                mountContainerOntoChassis(_containerNaturalKey1.toString(), _containerNaturalKey3.toString(), "330A04.A", 3L, context);
                returnToJoblist(context, "720", "1", "3");

                pickLiftJobOnRmgChe720(_containerNaturalKey2.toString(), context);
                assertDropContainerOnUnTrackedTrailer(context, _containerNaturalKey2.toString(), "330A04.A", "3", "FORM_DISPATCH", true, "3 already occupied by TEST0000001 cannot place TEST0000002 at TKPS 3");
            }

            private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
                IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
                assert yardModel != null;
                IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
                XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
                tzAssocManager.addRecord(xpsTransferZoneAssociation);
            }

            private void createRailCar(IEcn4Context inContext, String inRailCar) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inRailCar);
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                values.put(CarBizMetafield.CAR_ID, "Indigo");
                values.put(CarBizMetafield.SLOT, "2");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                XpsObject xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();
                final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid),
                            inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) { //inCheID is the same as ShortName
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL=\'A\' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS='1']", inContext);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS='3']", inContext);
            }

            private void returnToJoblist(IEcn4Context inContext, String inCheID, String inTruckPosition1, String inTruckPosition2) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                if (StringUtils.isNotBlank(inTruckPosition1) && StringUtils.isNotBlank(inTruckPosition2)) {
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS = '" + inTruckPosition1 + "']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS = '" + inTruckPosition2 + "']", inContext);
                }
                if (StringUtils.isNotBlank(inTruckPosition2)) {
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS = '" + inTruckPosition1 + "']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TKPS = '" + inTruckPosition2 + "']", inContext);
                }
            }

            private void mountContainerOntoChassis(String inContainer, String inChassisid, String inPosition, long inPositionOnCarriage, IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisid), inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis.getEquipmentId()), inContext);
                Ecn4Util.setValue(container.getPosition(), "_locSlotOnCarriage", inPositionOnCarriage);
                final Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, inPosition);
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
            }

            private void prepareMoves(IEcn4Context inContext) {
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
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), inContext);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), inContext);

                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), inContext);
                TestCase.assertNotNull(wi4);
                DomainModelTestUtil.update(wi4, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi4, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(wi4, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey6.toString()), inContext);

                WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder5.getKey(), inContext);
                TestCase.assertNotNull(wi5);
                DomainModelTestUtil.update(wi5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(wi5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey6.toString()), inContext);

                WorkInstruction wi7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder7.getKey(), inContext);
                TestCase.assertNotNull(wi7);
                DomainModelTestUtil.update(wi7, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi7, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(wi7, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _containerNaturalKey3.toString()), inContext);

                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);//ctr at rail
                TestCase.assertNotNull(container1);
                Ecn4Util.setValue(container1.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);//ctr at rail
                TestCase.assertNotNull(container2);
                Ecn4Util.setValue(container2.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);//ctr at rail
                TestCase.assertNotNull(container4);
                DomainModelTestUtil.update(container1, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
                DomainModelTestUtil.update(container2, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
                DomainModelTestUtil.update(container4, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
                Ecn4Util.setValue(container4.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
                DomainModelTestUtil.update(container4, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);

                Container container5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, inContext);//ctr at rail
                TestCase.assertNotNull(container5);
                Ecn4Util.setValue(container5.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
                DomainModelTestUtil.update(container5, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);

                Container container7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey7, inContext);//ctr at rail
                TestCase.assertNotNull(container7);
                Ecn4Util.setValue(container7.getPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
                DomainModelTestUtil.update(container7, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);

            }

            private void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {
                DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));
                Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
                values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
                values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
                DomainModelTestUtil.createNewContainer(inContext, inPkey, values1);
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void assertDropContainerOnUnTrackedTrailer(IEcn4Context inContext,
                                                               String inContainer, String inPosition, final String inTkps, String inExpectedForm,
                                                               boolean inErrorCheck, String inErrorMsg)
                    throws Exception {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH'  MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='" + inContainer + "'>" +
                        "    <position PPOS='" + inPosition + "'  TKPS='" + inTkps + "' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                if (!inErrorCheck) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
                    TestCase.assertNotNull(container);

                    ContainerPosition position = container.getContainerPosition();
                    TestCase.assertEquals(inPosition, position.getLocSlot());
                    if (StringUtils.isNotBlank(inTkps)) {
                        TestCase.assertEquals(inTkps, String.valueOf(position.getLocSlotOnCarriage()));
                    }
                }
                if (inErrorCheck) {
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                }
            }
        };
        template.initAndExecute();
    }

  /**
   * RMG 720 discharges two containers from a rail car onto one unattached chassis at AF211.
   * Truck 150 then pulls the laden chassis to the transfer zone of block L28, where the ASC
   * completes the move of the second container, and afterwards on to block L27 for the first one.
   */
  @Test
  public void testRailDischargeContainersPlannedToDifferentBlocksWithDecoupledChassis()
  {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
    {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();

        //1.0 Set appropriate POW of the 720 CHE to be UNASSIGNED.
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(rmg);
        PointOfWork newPointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
        assertNotNull(newPointOfWork);
        Ecn4Util.setValue(rmg, "_powRef", newPointOfWork);
        Ecn4Util.setValue(rmg, "_pow", newPointOfWork.getKey());
        createRailCar(context );
        WorkFlowTestUtil.setYardBlockType("AG", 8, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        setTransferZoneAssociation("M27", "L27", context);
        setTransferZoneAssociation("M28", "L28", context);

        //3.0 Prepare WIs' and work queue
        prepareMoves(inBootstrap, context);

        //3.1 Loads Chassis.
        prepareChassis("TEST0000003", context);
       
        //4.0 Prepare RMG and Truck CHEs
        prepareRMGs( context);
        prepareTrucks(context);

        rmgJoblist(context, "720");
        //Discharge Container 1 from railcar and put on an unattached
        // empty chassis (aka Jeep) in the transfer zone parking slot.
        pickLiftJobOnRmgChe720(_containerNaturalKey1.toString(), context);
        // Put on the jeep
        assertPlaceContainerOnUnattachedChassis(context, _containerNaturalKey1.toString(), "1");
        mountContainerOntoChassis(_containerNaturalKey1, _containerNaturalKey3.toString(), "AF211", 1l, 5l, context);


        pickLiftJobOnRmgChe720(_containerNaturalKey2.toString(), context);
        // Put the second container on the same chassis
        assertPlaceContainerOnUnattachedChassis(context, _containerNaturalKey2.toString(), "3");
        mountContainerOntoChassis(_containerNaturalKey2, _containerNaturalKey3.toString(), "AF211", 3l, 5l, context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "AF211", context);
        // chassis earlier ladened at rail deck, dispatch  to truck.
        dispatchTruckToPull(Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
        truckPullLadenChassis("FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "AF211", context);
        assertDriveLadenAtRow("FORM_TRUCK_LADEN_TO_DEST", "FORM_TRUCK_LADEN_AT_DEST", context);
        assertParkLadenChassisAtSpot("L28A01", Arrays.asList(_workInstructionKeyHolder2, _workInstructionKeyHolder1), "FORM_TRUCK_IDLE", context);

        //ASC prepare to handle the 1st leg and status to set
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        assertNotNull(truck);
        handleASCDispatchToSet(_workInstructionKeyHolder2, context);

        // Verify that
        //   1. The job1 is still PLANNED.
        //   2. The job2 is COMPLETE.

        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        assertEquals(WorkExecutionMoveStage.PLANNED, wi.getWorkExecution().getMoveStageEnum());

        final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
        assertEquals(WorkExecutionMoveStage.COMPLETE, wi2.getWorkExecution().getMoveStageEnum());

        // 5. Dispatch 2nd leg of job 1 to same truck
        dispatchTruckToPull(Arrays.asList(_workInstructionKeyHolder1), "FORM_TRUCK_EMPTY_AT_ORIGIN", context);
        truckPullLadenChassis("FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "L28A01", context);
        assertDriveLadenATRow("150", "L27", "FORM_TRUCK_LADEN_AT_DEST", context);
        assertParkLadenChassisAtSpot("L27A01", Arrays.asList(_workInstructionKeyHolder1), "FORM_TRUCK_IDLE", context);
      }

      private void handleASCDispatchToSet(IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);
        batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(inWorkInstructionIKeyHolder);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
        assert wi != null;
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        assert toSlot != null;
        assert fromSlot != null;
        dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toSlot), StorageIndex.getBinNameForSlot(fromSlot));
        TimeUnit.SECONDS.sleep(10); // to let ASC dbintf to pick up the basic assignment.
        String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
        assertEquals("[{CONTAINER_ID=" + wi.getContainer().getEquipmentId() + ", TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled())
          LOGGER.info("TO:\n" + result);

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 5, LOGGER);

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 5, LOGGER);
        batchUpdate(
                new String[]
                        {"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 5, LOGGER);

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 10, LOGGER);
        // Check if WA carry underway at this point of time
        final String waIdentifier = "dbintf:0";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>()
        {
          public boolean accept(WorkAssignment inCandidate)
          {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        },
                inContext);
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext)
        {

          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable
          {
            assert wa != null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        assert we != null;
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                        }, 10, LOGGER);

        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
      }

      protected int[] batchUpdate(final @NotNull String[] inSQLStatements, final int inSleepTime, final @Nullable Logger inLogger)
      {
        _db = AscDbTestHelper.getDbHandler();
        int[] retval = _db.batchUpdate(inSQLStatements);
        if (inLogger != null && inLogger.isInfoEnabled())
        {
          for (String sql : inSQLStatements)
            inLogger.info(sql);
        }
        try
        {
          TimeUnit.SECONDS.sleep(inSleepTime);
        }
        catch (InterruptedException e)
        {
          // do nothing, it is just a time out
        }
        return retval;
      }

      private void assertParkLadenChassisAtSpot(String inPosition, List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys, String inExpectedToForm, IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='" + inPosition + "'/>" +
                        "  </che>" +
                        "</message>";

        // Override the move kinds so any move kind is valid at this slot.
        setMoveKindsAllowed(inPosition, "TTTTTTTTTT", inContext);
        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedToForm + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructionKeys) {
          WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), inContext);
          assertEquals(WorkExecutionMoveStage.PLANNED, wi.getWorkExecution().getMoveStageEnum());
          assertEquals(inPosition, wi.getContainer().getLocSlot());
        }
      }

      private void mountContainerOntoChassis(ContainerNaturalKey inContainerKey, String inChassis, String inLocation, long inTkps, final long inUnitCombo, IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, (Object) inChassis), inContext);
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
        assertNotNull(chassis);


        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, (Object) inUnitCombo), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, (Object) inUnitCombo), inContext);


        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocation);
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, (Object) inTkps);
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

        DomainModelTestUtil.updateContainerPosition(chassis.getNaturalKey(), inLocation, inContext);

      }


      private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
      }


      /**
       * Sets up RMG 720, logs it in and makes it available.
       */
      private void prepareRMGs(final IEcn4Context inContext) throws Exception {
        String[] eqids = new String[]{"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(liftChe);
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      /**
       * Log RMG in.
       *
       * @param inCheId RMG id
       */
      private void loginRMG(final IEcn4Context inContext, final String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg;
        Document outputMessage;
        inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      /**
       * Make RMG available for job assignment.
       *
       * @param inCheId RMG id
       */
      private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
        String inputMsg;
        Document outputMessage;
        inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      private void pickLiftJobOnRmgChe720(String inContainerID, final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void rmgJoblist(final IEcn4Context inContext, String inCheID) throws Exception {

        // Request the job list.
        String inputMsg =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";


        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      /**
       * RMG 720 puts the container on chassis TEST0000003 at AF211 and waits until the container is attached to it.
       *
       * @param inJpOS position of the container on the chassis
       */
      private void assertPlaceContainerOnUnattachedChassis(final IEcn4Context inContext, final String inContainer, String inJpOS) throws Exception {

        {
          Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
          assertNotNull(containerBefore);
          assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
        }


        String inputMsg =
                "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "      <position PPOS='AF211' CHASSIS='TEST0000003' TKPS='" + inJpOS + "'  />" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);

            if (container == null) {
              return false;
            }

            String containerLocSlot = container.getLocSlot();
            assertEquals("AF211", containerLocSlot);

            // Check to make sure the container is now attached to the chassis
            String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
            return _containerNaturalKey3.toString().equals(chassisID);

          }
        }, 100, 1000);
        assertTrue("Chassis ID set", chassisSet);

        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        // No Error message
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);


      }

      /**
       * Dispatch Truck to coupled chassis to pull.
       *
       * @param inWorkInstructionKeys work instructions to dispatch
       * @param inExpectedForm       expected form of the truck
       * @param inContext            context
       * @throws Exception
       */
      private void dispatchTruckToPull(@NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                       String inExpectedForm,
                                       @NotNull IEcn4Context inContext) throws Exception {

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructionKeys) {

          dispatcherDelegate.dispatchWorkInstructions(CheNaturalKey.get("150"), Arrays.asList(workInstructionIKeyHolder), null);
        }
        // We expect the Truck's new state to be "Empty dispatch to fetch coupled chassis from xxx"

        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get(inExpectedForm), inContext);
        // No Error message
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

      }

      private void truckPullLadenChassis(String inFromForm, String inExpectedToForm, String inPullLocation, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg =
                "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "    <position PPOS='" + inPullLocation + "' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        // Make sure there were no errors
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
      }

      private void assertDriveLadenAtRow(String inFromForm, String inExpectedToForm, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='L28'/>" +
                        "  </che>" +
                        "</message>";

        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedToForm + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
      }

      private void assertDriveLadenATRow(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST'  MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='B'>" +
                        "    <position PPOS='" + inLocation + "' />" +
                        "  </che>" +
                        "</message>";

        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Object) "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, (Object) 'C'), inContext);
        assertTrue(container.isChassis());
      }

      private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "M27F29.A", inContext);
        // Verify that there is WIs and plan
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AF211", _workInstructionKeyHolder2, "M28F29.A", inContext);

        assertContainerPlan(_containerNaturalKey2, true, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0l), inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
        assertNotNull(workQueue);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Object) 1d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Object) 'D'), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Object) 2d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Object) 'D'), inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assert container != null;
      }

      private void prepareTrucks(final IEcn4Context inContext) {
        String[] eqids = new String[]{"150"};

        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);

        }
      }


      private void becomeAvailableTruckEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg;
        Document outputMessage;
        inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void createRailCar(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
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
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);

        taskQueue.process();
        AbstractAction<java.lang.Void> testAction = new AbstractWriteAction<java.lang.Void>(inContext)
        {
          @Override
          protected void run(@NotNull ActionResult<java.lang.Void> inResult)
          {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
        ActionResult<java.lang.Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
      }


    };

    template.initAndExecute();
  }

    /**
     * In this test rail discharge flow is checked to ensure that a container can be placed on an
     * unattached cassette by specifying the cassette id in the position of the container.
     *
     */
    @Test
    public void testRailDischargeToSpecifiedUnattachedCassette() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // prepare move for the container, then prepare and log on the RMG
                prepareMoves(context);
                prepareRMGs(context);

                rmgJoblist(context, "720");
                pickLiftJobOnRmgChe720("TEST0000001", context);

                assertPlaceContainerOnUnattachedCassette(
                    context);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] cheIDs = new String[]{"720"};
                for (String eqid : cheIDs) {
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
                final String inputMsg =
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
                final String inputMsg =
                    "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                final String inputMsg =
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
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                prepareCassette(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);

                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MLS"), inContext);
                }
            }

            private void prepareCassette(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'S'), inContext);
                TestCase.assertTrue(container.isCassette());
            }

            private void assertPlaceContainerOnUnattachedCassette(IEcn4Context inContext) throws Exception {
                // Get the container and ensure the chassis is not attached yet
                final Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                final String inputMsg =
                    "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='331A15.A' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                    inputMsg,
                    "/message[@formId='FORM_JOB_LIST']",
                    inContext);

                // wait until the cassette is set as the container's chassis
                boolean chassisSet = Ecn4Util.waitForEvent(
                    new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            // re-read the container to see its latest state
                            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                            if (container == null) {
                                return false;
                            }
                            String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);

                            return _containerNaturalKey3.toString().equals(chassisID);
                        }
                    }, 100L, 500L);
                TestCase.assertTrue("Chassis ID set", chassisSet);
            }
        };

        template.initAndExecute();
    }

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

    private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inLocSlot, @NotNull IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "C40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
        assertTrue(container.isChassis());
        DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), inLocSlot, inContext);

    }

    private void truckArrivesAtRailTZWithChassis(@NotNull String inRailTzSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        //Truck arrives at RailDestTZ
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='" + inRailTzSlot + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
    }

    private void dispatchTruckToPrePosMove(@NotNull IEcn4Context inContext) throws Exception {

        //dispatch the truck to the chassis work instruction
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey2);
        assertNotNull(workAssignment);
        //Evaluate the prepositioned truck position
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='R0173']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='269A01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@pullable='Y']", inContext);
    }

    private void truckPullsChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg;
        inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='R0173']", inContext);
    }

    private void assert150ParkAndWaitUnLadenChassisAtTP(IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
                "  <che CHID='150' action='ParkAndWait'>" +
                "      <position PPOS='R0173'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertNotNull(cheECState);
        assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        boolean hasTrailer = cheECState.isTrailerAttached();
        assertTrue(hasTrailer);
        String chassisID = cheECState.getAttachedChassisId();
        assertEquals("TEST0000002", chassisID);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        assertNotNull(we);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
        Container chassis = wi.getContainer();
        assertNotNull(chassis);
        assertTrue(chassis.isChassisLike());
        assertEquals("R0173", chassis.getLocSlot());
        String truckPosition = che.getCheECState().getLastPosition();
        assertEquals("Y:R0173", truckPosition);

    }


    private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg;
        inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //See the job for TEST0000001
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//job//container[@EQID='TEST0000001']", inContext);
    }

    private void doDriveEmptyToRow(@NotNull String inOriginLocSlot, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg;


        inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='" + inOriginLocSlot + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }
}
