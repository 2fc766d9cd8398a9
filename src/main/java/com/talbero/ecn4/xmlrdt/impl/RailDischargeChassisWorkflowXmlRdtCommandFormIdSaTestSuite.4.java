package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    public static final Character LOC_TYPE_RAIL = 'R';
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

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

}
