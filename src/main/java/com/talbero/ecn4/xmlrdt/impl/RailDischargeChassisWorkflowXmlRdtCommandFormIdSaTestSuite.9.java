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
import com.talbero.ecn4.xmlrdt.states.StateId;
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

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	public static final Character LOC_TYPE_RAIL = 'R';
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126586084L);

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

}
