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

}
