package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Rail discharge chassis workflow tests driven through XML RDT form-id messages.
 */
@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  public static final Character LOC_TYPE_RAIL = 'R';
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126586084L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(-1126586085L);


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


}
