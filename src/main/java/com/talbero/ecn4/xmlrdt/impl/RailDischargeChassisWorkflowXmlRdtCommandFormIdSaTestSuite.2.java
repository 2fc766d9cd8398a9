package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(
        groups = {"xmlrdt"}
)
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    public static final Character LOC_TYPE_RAIL = 'R';
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey
            .get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey
            .get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder
            .get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder
            .get(-203975136L);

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
}
