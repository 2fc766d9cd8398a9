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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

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
}
